/*
 * Lists the installation packages held in the static installApks list shared with
 * CleanCacheActivity. The user can tick them and delete the ticked files on a background task, or
 * send one file to the system package installer. onCreate writes the title and registers an
 * InstallReceiver for package-added broadcasts, and onStart rebuilds the list, its adapter and
 * listeners on every start. Each deletion removes the entry on the main thread through
 * onProgressUpdate and lowers the shared apkSum, which the adapter redraws into the title. After
 * an install started here, the receiver passes that file's path and list index to
 * DeleteFileService.
 */
package com.fenmera.appmarket;

import static com.fenmera.appmarket.CleanCacheActivity.apkSum;
import static com.fenmera.appmarket.CleanCacheActivity.installApks;
import static com.fenmera.appmarket.CleanCacheActivity.isStop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.UnInstallApk;
import com.fenmera.appmarket.service.DeleteFileService;

import java.io.File;

public class CleanApkActivity extends Activity {

	/**
	 * Static so other code can reach the current adapter; every onStart replaces it with a new
	 * one.
	 */
	public static CleanApkAdapter adapter;

	private StateBarTop barTop = new StateBarTop();
	private Context mContext;
	/**
	 * Static like adapter; it is enabled only if the shared isStop flag is true when onStart runs.
	 */
	public static Button btn_all;
	private CheckBox cb_all;
	private ListView lv_cleanapk;
	private TextView tvTitle;
	/**
	 * Index of the entry in installApks whose path matches the file last installed from here, set
	 * by InstallReceiver; -1 when no entry has that path.
	 */
	private int apkIndex;
	/**
	 * Absolute path of the file last sent to the installer by installApk; InstallReceiver does
	 * nothing while this is null.
	 */
	private String fileDeletePath;
	// 已安装应用 信息 广播接收者
	InstallReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_cleanapk);
		mContext = this;
		Button btnDes = (Button) this.findViewById(R.id.btn_cleanapk_des);
		btnDes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// Must run before onStart, because the adapter's getView writes into tvTitle, which this
		// assigns.
		showApksInfo();
		// 接收已安装应用的监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		filter.addDataScheme("package");
		receiver = new InstallReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	/**
	 * 显示安装包的总数量及可删除的内存信息
	 */
	private void showApksInfo() {
		tvTitle = (TextView) this.findViewById(R.id.tv_cleanapk_title);
		// Sizes are strings parsed as longs; for example, "1048576" and "2097152" sum to 3145728,
		// shown as about 3 MB. Later redraws in getView use apkSum instead of this local sum.
		long sum = 0L;
		for (UnInstallApk apk : installApks) {
			sum += Long.valueOf(apk.getSize());
		}
		tvTitle.setText("共有" + installApks.size() + "个安装包  ,清理可节省"
				+ Formatter.formatFileSize(mContext, sum) + "空间");

	}

	@Override
	protected void onStart() {

		super.onStart();
		// initView runs on every start, so each return to this screen builds a fresh adapter and
		// reads isStop again.
		initView();
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void initView() {
		lv_cleanapk = (ListView) this.findViewById(R.id.lv_cleanapk);// 清理安装包层
		cb_all = (CheckBox) this.findViewById(R.id.cb_cleanapk_all);// 全选按钮
		btn_all = (Button) this.findViewById(R.id.btn_cleanapk_all);// 清理按钮
		// While isStop is false, the button stays disabled in its default style.
		btn_all.setEnabled(isStop);
		if (isStop) {
			btn_all.setBackgroundResource(R.color.bottom_bg);
			btn_all.setTextColor(Color.WHITE);
		}

		// 设置数据
		adapter = new CleanApkAdapter();
		lv_cleanapk.setAdapter(adapter);

		// 设置监听
		cb_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					boolean isChecked) {

				adapter.notifyDataSetChanged();
			}
		});

		// Select-all is applied in onClick rather than onCheckedChanged, so setChecked calls from
		// the row checkboxes change the box without re-ticking every entry.
		cb_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean isChecked = checkBox.isChecked();

				if (isChecked) {
					for (UnInstallApk apk : installApks) {
						apk.setCheck(true);
					}
				} else {
					for (UnInstallApk apk : installApks) {
						apk.setCheck(false);
					}
				}

			}
		});

		btn_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked fires only the checked-change listener, not onClick, so the entries
				// keep their ticks for the task below.
				cb_all.setChecked(false);
				deleteApks();
			}

			/**
			 * 删除安装包
			 */
			private void deleteApks() {
				new AsyncTask<Void, UnInstallApk, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// Walks a copy of the list, so the removals in onProgressUpdate, on the main
						// thread, neither wait for this loop nor shift it.
						for (UnInstallApk apk : installApks.toArray(new UnInstallApk[0])) {
							// 判断当前item是否被选中
							if (apk.isCheck()) {
								// 如果是null 直接continue不进行任何操作 false不操作
								if (apk.getPath() == null) {
									// Entries without a path are skipped, so they stay in the list
									// and in apkSum.
									continue;// 继续
								}
								File file = new File(apk.getPath());
								if (file != null) {
									file.delete();
									// The entry is published whatever delete returns, so it leaves
									// the list and apkSum either way.
									publishProgress(apk);
								}
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(UnInstallApk... values) {
						super.onProgressUpdate(values);
						synchronized (installApks) {
							// The title's total drops by each removed package's size.
							if (installApks.remove(values[0])) {
								// For example, apkSum 5000000 with a removed size of "2000000"
								// leaves 3000000.
								apkSum -= Long.valueOf(values[0].getSize());
							}
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					protected void onPostExecute(Void result) {
						// Progress messages are queued before this result, so the list is final by
						// the time the toast shows.
						Toast.makeText(CleanApkActivity.this, "清理完成", Toast.LENGTH_LONG).show();
						adapter.notifyDataSetChanged();

					}

				}.execute();

			}
		});

		/**
		 * 安装包清理界面 点击安装安装包的监听
		 */
		lv_cleanapk.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes installApks directly, so it only matches the row while the
				// list is unchanged since the last refresh.
				File file = new File(installApks.get(position).getPath());
				showDialog(file, installApks.get(position).getName());

			}
		});
	}

	/**
	 * Reuses the dialog_bigfile layout, hides its info icon and relabels its second button to
	 * install.
	 */
	private void showDialog(final File file, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = View.inflate(CleanApkActivity.this,
				R.layout.dialog_bigfile, null);
		TextView tv_dialog_title = (TextView) dialogView
				.findViewById(R.id.tv_dialog_title);
		tv_dialog_title.setText("提示");
		ImageView iv_dialog_infodialog = (ImageView) dialogView
				.findViewById(R.id.iv_dialog_info);
		iv_dialog_infodialog.setVisibility(View.GONE);
		TextView tv_dialog_infodialog = (TextView) dialogView
				.findViewById(R.id.tv_dialog_info);
		tv_dialog_infodialog.setText("是否安装" + name);
		builder.setView(dialogView);

		final AlertDialog dialog = builder.create();
		Button cancle = (Button) dialogView.findViewById(R.id.btn_dialog_cancle);
		Button clean = (Button) dialogView.findViewById(R.id.btn_dialog_clean);
		clean.setText("安裝");
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});
		clean.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
				if (file != null) {
					installApk(file);
				}

			}
		});

		dialog.show();

	}

	protected void installApk(File file) {
		if (file != null) {
			// Recorded before the installer starts, so InstallReceiver can match the package that
			// is added afterwards.
			fileDeletePath = file.getAbsolutePath();
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// A file URI with the APK MIME type lets the system package installer handle the
			// intent.
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	/**
	 * Reads installApks on every call, so rows and counts follow the shared list as soon as
	 * notifyDataSetChanged is called.
	 */
	class CleanApkAdapter extends BaseAdapter {
		/**
		 * Holds only the most recently bound entry; the row listeners use position instead.
		 */
		private UnInstallApk apk;

		@Override
		public int getCount() {
			return installApks.size();
		}

		@Override
		public Object getItem(int position) {
			return installApks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// 1. 初始化对象
			ViewHolder holder = null;
			// Recycled rows take their ViewHolder from the tag and skip findViewById.
			if (convertView == null) {
				// 2. 创建view
				// 2.1. 创建自定义布局对象
				convertView = View.inflate(CleanApkActivity.this,
						R.layout.item_cleanapk, null);
				// 2.2. 创建ViewHolder对象
				holder = new ViewHolder();
				// 2.3. 找控件:设置tag
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_item_cleanapk);
				holder.tv_des = (TextView) convertView
						.findViewById(R.id.tv_item_cleanapk_des);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_item_cleanapk_name);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_item_cleanapk_size);
				holder.tv_version = (TextView) convertView
						.findViewById(R.id.tv_item_cleanapk_version);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.cb_item_cleanapk);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			apk = installApks.get(position);
			holder.iv_icon.setImageBitmap(apk.getIcon());
			holder.tv_des.setText(apk.getState());
			holder.tv_name.setText(apk.getName());

			holder.tv_size.setText(Formatter.formatFileSize(mContext,
					Long.valueOf(apk.getSize())));

			holder.tv_version.setText("v:" + apk.getVersion());
			// Set before setChecked below, so binding a recycled row fires it with this row's
			// position and stored flag, which writes the same flag back and reruns the select-all
			// check.
			holder.cb
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (buttonView.isChecked()) {
								installApks.get(position).setCheck(true);
							} else {
								installApks.get(position).setCheck(false);
								// setChecked triggers only the list refresh, not the onClick that
								// changes every entry.
								cb_all.setChecked(false);
							}
							// 全选按钮勾选 方法
							for (int i = 0; i < installApks.size(); i++) {

								UnInstallApk unInstallApk = installApks.get(i);
								if (unInstallApk.isCheck()) {
									cb_all.setChecked(true);

								} else {
									// 只要其中有一个item不选中 全选 按钮就setChecked(false);
									cb_all.setChecked(false);
									break;
								}
							}
						}

					});

			holder.cb.setChecked(apk.isCheck());

			// Redrawn on every row bind using apkSum, which each delete here lowers, not the sum
			// computed in showApksInfo.
			tvTitle.setText("共有" + installApks.size() + "个安装包  ,清理可节省"
					+ Formatter.formatFileSize(mContext, apkSum) + "空间");

			return convertView;
		}

	}

	/**
	 * Caches one row's views, stored as that row view's tag.
	 */
	static class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_des;
		TextView tv_size;
		TextView tv_version;
		CheckBox cb;
	}

	/**
	 * 安装应用的广播接收者 ,监听安装应用。删除安装包
	 */
	class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the install of the package in the file last installed from here, and
			// sends that file's entry's index in the list as it stands now.
			PackageInfo info = fileDeletePath == null ? null
					: getPackageManager().getPackageArchiveInfo(fileDeletePath, 0);
			// The added package's name is the scheme-specific part of its package: URI; it is
			// compared with the name read from the recorded archive.
			if (info == null || !info.packageName.equals(intent.getData().getSchemeSpecificPart())) {
				return;
			}
			// If several entries share the path, the last one's index wins.
			apkIndex = -1;
			for (int n = 0; n < installApks.size(); n++) {
				if (fileDeletePath.equals(installApks.get(n).getPath())) {
					apkIndex = n;
				}
			}
			// The service gets both the index and the path of the installed file.
			Intent deleteIntent = new Intent(context, DeleteFileService.class);
			deleteIntent.putExtra("index", apkIndex);
			deleteIntent.putExtra("path", fileDeletePath);
			context.startService(deleteIntent);
		}
	}
}
