/*
 * Shows the big files held in the static bigFiles list shared with CleanCacheActivity. Files can
 * be deleted all at once, as the ticked entries on a background task, or one at a time after a
 * confirmation dialog. onCreate calls initView, which sets the title from bigFileSum, builds the
 * adapter, and enables the clean button only if isStop is already true. Every deletion removes the
 * BigFile by object on the main thread and lowers bigFileSum, and every row bind redraws the title
 * from the list size and that sum. Row clicks open the dialog only once isStop is set.
 */
package com.fenmera.appmarket;

import static com.fenmera.appmarket.CleanCacheActivity.bigFileSum;
import static com.fenmera.appmarket.CleanCacheActivity.bigFiles;
import static com.fenmera.appmarket.CleanCacheActivity.isStop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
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

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.BigFile;

import java.io.File;
import java.text.DecimalFormat;

public class CleanBigFileActivity extends Activity {

	private StateBarTop barTop = new StateBarTop();
	private Context mContext;

	private ListView mListView;// 显示所有大文件 listview
	private Button btn_cleanbigfile_back;
	private TextView tvDes;// 大文件信息描述

	/**
	 * Static and reassigned in each onCreate; onStart depends on initView having set it.
	 */
	public static BigFileAdapter adapter;// 大文件适配器
	/**
	 * Always gives two decimals and no forced leading zero; for example, 0.5 formats as ".50" and
	 * 3.14159 as "3.14".
	 */
	DecimalFormat decimalFormat = new DecimalFormat(".00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_cleanbigfile);
		mContext = this;
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		mListView = (ListView) this.findViewById(R.id.lv_cleanbigfile);// ListView
		btn_cleanbigfile_back = (Button) this
				.findViewById(R.id.btn_cleanbigfile_back);

		// Must run before the adapter is set, because getView writes into tvDes.
		showBigFilesInfo();
		btn_cleanbigfile_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CleanBigFileActivity.this.finish();
			}
		});

		// 设置大文件适配器
		adapter = new BigFileAdapter();
		mListView.setAdapter(adapter);

		Button btnClean = (Button) this
				.findViewById(R.id.btn_activity_cleanbigfile_all);
		// isStop is read only here, so a scan that finishes later does not enable the button until
		// the activity is created again.
		btnClean.setEnabled(isStop);
		if (isStop) {
			btnClean.setBackgroundResource(R.color.bottom_bg);
			btnClean.setTextColor(Color.WHITE);
			btnClean.setText("一键清理");
		} else {
			btnClean.setText("正在扫描...");
		}

		/**
		 * 一键清理 大文件
		 */
		btnClean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFileAll();
			}

			/**
			 * 清理所有被选中的大文件
			 */
			private void deleteFileAll() {
				new AsyncTask<Void, BigFile, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						// Walks a copy of the list, so the removals in onProgressUpdate, on the main
						// thread, neither wait for this loop nor shift it.
						Log.i("apk",
								new StringBuilder().append(bigFiles.size())
										.append("-------").toString());
						for (BigFile bigFile : bigFiles.toArray(new BigFile[0])) {

							Log.i("apk",
									new StringBuilder().append(
											bigFile.isCheck()).toString());
							if (bigFile.isCheck()) {
								File file = new File(bigFile.getSource());
								file.delete();
								// The entry is published whatever delete returns, so it leaves the
								// list and bigFileSum either way.
								publishProgress(bigFile);
							}

						}
						return null;

					}

					@Override
					protected void onProgressUpdate(BigFile... values) {
						super.onProgressUpdate(values);
						synchronized (bigFiles) {
							// Removes by object, not by index, so the entry removed is the
							// published one; the title's total drops by its size.
							if (bigFiles.remove(values[0])) {
								// For example, bigFileSum 300000000 with a removed size of
								// "100000000" leaves 200000000.
								bigFileSum -= Long.valueOf(values[0].getSize());
							}
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						adapter.notifyDataSetChanged();
					}

				}.execute();
			}
		});

		/**
		 * 大文件清理 点击
		 */
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While scanning, clicks on rows are ignored.
				if (isStop) {
					showMessage(position);
				}
			}

		});

	}

	/**
	 * 点击listView大文件进行删除
	 */
	private void showMessage(final int position) {
		// The entry is fetched now and held by the dialog, so later list changes do not alter
		// which file is deleted.
		final BigFile bigFile = bigFiles.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = View.inflate(CleanBigFileActivity.this,
				R.layout.dialog_deletebigfile, null);
		TextView tvName = (TextView) dialogView
				.findViewById(R.id.tv_dialog_bigfile_name);
		tvName.setHint("名称: " + bigFile.getName());
		TextView tvSize = (TextView) dialogView
				.findViewById(R.id.tv_dialog_bigfile_size);
		tvSize.setHint("大小:"
				+ Formatter.formatFileSize(mContext,
						Long.valueOf(bigFile.getSize())));
		TextView tvPath = (TextView) dialogView
				.findViewById(R.id.tv_dialog_bigfile_path);
		tvPath.setHint("位置: " + bigFile.getSource());

		builder.setView(dialogView);

		final AlertDialog dialog = builder.create();
		Button cancle = (Button) dialogView
				.findViewById(R.id.btn_dialog_bigfile_cancle);
		Button clean = (Button) dialogView
				.findViewById(R.id.btn_dialog_bigfile_delete);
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

				File file = new File(bigFile.getSource());
				deleteFile(file, bigFile);

			}

		});

		dialog.show();
	}

	private void deleteFile(final File file, final BigFile bigFile) {

		// The file is deleted off the main thread. The list entry is removed by object in
		// onPostExecute, so rows removed meanwhile do not shift it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				file.delete();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// remove returns false if the bulk task already removed this entry, and the sum is
				// then left unchanged.
				if (bigFiles.remove(bigFile)) {
					bigFileSum -= Long.valueOf(bigFile.getSize());
				}
				adapter.notifyDataSetChanged();

			}
		}.execute();
	}

	private void showBigFilesInfo() {
		tvDes = (TextView) this.findViewById(R.id.tv_cleanbigfile_des);
		tvDes.setText("共有" + bigFiles.size() + "个大文件  ,清理可节省"
				+ Formatter.formatFileSize(mContext, bigFileSum) + "空间");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The adapter was set by initView in onCreate, which runs before onStart.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 大文件适配器
	 */

	class BigFileAdapter extends BaseAdapter {

		/**
		 * Holds only the most recently bound entry; the checkbox listener uses position.
		 */
		private BigFile bigFile;

		@Override
		public int getCount() {
			return bigFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return bigFiles.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(CleanBigFileActivity.this,
						R.layout.item_cleanbigfile, null);
				holder = new ViewHolder();
				holder.ivicon = (ImageView) convertView
						.findViewById(R.id.iv_item_cleanbigfile);
				// 大文件 名字
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_item_cleanbigfile_name);
				// 大文件 大小
				holder.tvSize = (TextView) convertView
						.findViewById(R.id.tv_item_cleanbigfile_size);
				// 大文件 路径
				holder.tvPath = (TextView) convertView
						.findViewById(R.id.tv_item_cleanbigfile_location);

				holder.cb = (CheckBox) convertView
						.findViewById(R.id.cb_item_cleanbigfile);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			bigFile = bigFiles.get(position);
			holder.tvName.setText(bigFile.getName());

			holder.tvPath.setText(bigFile.getSource());

			holder.tvSize.setText("大小:"
					+ Formatter.formatFileSize(mContext,
							Long.valueOf(bigFile.getSize())));

			// Set before setChecked below, so binding a recycled row fires it with this row's
			// position and writes the stored flag back.
			holder.cb
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (buttonView.isChecked()) {
								bigFiles.get(position).setCheck(true);
							} else {
								bigFiles.get(position).setCheck(false);
							}

						}

					});

			holder.cb.setChecked(bigFile.isCheck());

			// Redrawn on every bind: the count follows the live list, and the size comes from
			// bigFileSum, which each delete here lowers.
			tvDes.setText("共有" + bigFiles.size() + "个大文件  ,清理可节省"
					+ Formatter.formatFileSize(mContext, bigFileSum) + "空间");

			return convertView;
		}

	}

	/**
	 * Caches one row's views, stored as that row view's tag.
	 */
	static class ViewHolder {
		ImageView ivicon;
		TextView tvName;
		TextView tvSize;
		TextView tvPath;
		CheckBox cb;
	}
}
