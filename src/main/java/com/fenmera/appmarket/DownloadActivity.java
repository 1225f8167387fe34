/*
 * Shows every entry held by the shared download manager as a list row with size, name, icon, star
 * rating and a download button, and lets the user expand a row to reach the redownload, delete and
 * detail actions. Row data always comes from the manager by position, so the adapter, the click
 * listeners and the install receiver all index the same list. Each button action changes the
 * manager and then calls notifyDataSetChanged to redraw. A package-added broadcast, registered in
 * onCreate and unregistered in onDestroy, marks a matching entry as installed on a worker thread
 * and hands the redraw to a handler on the main thread.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.DisplayImageOptionsUtils;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理页面
 * 
 */
public class DownloadActivity extends Activity {

	@ViewInject(R.id.lv)
	private ListView lv;

	// 要删除的应用信息
	public static List<RecommendBoutique> deleteApp = new ArrayList<RecommendBoutique>();

	/**
	 * Obtained from DownloadService in onCreate; every later lookup by position goes through this
	 * instance.
	 */
	private DownloadManager downloadManager;

	private DownloadListAdapter downloadListAdapter;

	private Context mAppContext;

	@ViewInject(R.id.btn_search)
	private Button btnSearch;

	@ViewInject(R.id.btn_back)
	private Button btn_back;

	private StateBarTop barTop = new StateBarTop();

	// 下载逻辑处理类
	public DownloadUITackle downloadUITackle;

	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private InstallReceiver receiver;

	/**
	 * Built during construction on the main thread, so the messages that the receiver's worker
	 * thread sends to it are handled on the main thread.
	 */
	DAHandler handler = new DAHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_download);

		// 注册安装成功应用的监听广播
		receiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so the filter must name that scheme or
		// ACTION_PACKAGE_ADDED is not delivered.
		filter.addDataScheme("package");
		registerReceiver(receiver, filter);

		// Both the download button handler and updateData in getView use this object to act on and
		// show the download state.
		if (downloadUITackle == null) {
			downloadUITackle = new DownloadUITackle();
		}

		// Injection runs after setContentView so the annotated views, including btn_back just
		// below, can be found in the inflated layout.
		ViewUtils.inject(this);
		btn_back.setText(" 下载管理");
		// 获取Applications的Context
		mAppContext = getApplicationContext();
		downloadManager = DownloadService.getDownloadManager(mAppContext);
		downloadListAdapter = new DownloadListAdapter();
		lv.setAdapter(downloadListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggling only flips the expend flag on the stored entry; getView reads that flag
				// to show or hide llExpand and the divider view.
				RecommendBoutique downloadInfo = downloadManager
						.getDownloadInfo(position);
				if (downloadInfo.expend) {
					downloadInfo.setExpend(false);
				} else {
					downloadInfo.setExpend(true);
				}
				downloadListAdapter.notifyDataSetChanged();
			}
		});
		// 如果下载管理里没有保存任何应用信息，显示搜索按钮
		if (downloadManager.getDownloadInfoListCount() == 0) {
			btnSearch.setVisibility(View.VISIBLE);
			btnSearch.bringToFront();
		}
	}

	@Override
	public void onResume() {
		// Redraws on return so changes made to the manager's entries while the page was hidden are
		// shown.
		super.onResume();
		// 刷新适配器
		downloadListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// 收起所有展开的条目
		new Thread() {
			@Override
			public void run() {
				// Runs on a worker thread and clears every entry's expend flag, so rows start
				// collapsed the next time the list is shown.
				int downloadInfoListCount = downloadManager
						.getDownloadInfoListCount();
				for (int i = 0; i < downloadInfoListCount; i++) {
					downloadManager.getDownloadInfo(i).setExpend(false);
				}
			}
		}.start();
		super.onDestroy();
	}

	static class DAHandler extends Handler {
		WeakReference<DownloadActivity> mReference;

		public DAHandler(DownloadActivity activity) {
			mReference = new WeakReference<DownloadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Code 0 is the only one handled and means redraw the list; InstallReceiver sends it
			// after marking an entry installed.
			DownloadActivity activity = mReference.get();
			switch (msg.what) {
			case 0:
				activity.downloadListAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 填充数据的适配器
	 */
	class DownloadListAdapter extends BaseAdapter {
		/**
		 * One set of display options is shared by every icon this adapter loads.
		 */
		private DisplayImageOptions options = DisplayImageOptionsUtils
				.getOptions();

		@Override
		public int getCount() {
			// Returns 0 while the manager is unset, so the list then shows no rows.
			return downloadManager == null ? 0 : downloadManager
					.getDownloadInfoListCount();
		}

		@Override
		public Object getItem(int position) {
			return downloadManager.getDownloadInfo(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when entries are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Captured so the listeners below look up whatever entry sits at this row's position
			// when clicked, instead of holding the entry object.
			final int index = position;
			final RecommendBoutique recommendBoutique = downloadManager
					.getDownloadInfo(position);
			Viewholder holderApp = null;
			// A new row view gets a fresh Viewholder bound to this entry; a recycled view keeps
			// its holder from the tag and is rebound to the new entry through update.
			if (convertView == null) {
				convertView = View.inflate(mAppContext,
						R.layout.item_download, null);
				// 新建下载数据与视图组件的关联
				holderApp = new Viewholder(mAppContext, recommendBoutique);
				ViewUtils.inject(holderApp, convertView);
				// These fields are filled by hand after injection has filled the annotated ones.
				holderApp.tvDes = (TextView) convertView
						.findViewById(R.id.tv_downloadNum);
				holderApp.medium = convertView.findViewById(R.id.rb_starNum);
				holderApp.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holderApp.tvSpeed = (TextView) convertView
						.findViewById(R.id.tv_speed);
				holderApp.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_download);
				holderApp.btnDownLoad = (Button) convertView
						.findViewById(R.id.btn_download);
				holderApp.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holderApp.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				convertView.setTag(holderApp);
				holderApp.refresh();
			} else {
				holderApp = (Viewholder) convertView.getTag();
				holderApp.update(recommendBoutique);
			}
			// 填充控件数据
			String des = "大小: " + recommendBoutique.getApkSize();
			holderApp.tvDes.setText(des);
			holderApp.tvName.setText(recommendBoutique.getApkName());
			// The URL is stored as the tag and the default logo is set before the loader runs, so
			// a recycled row starts from the default logo instead of a previous app's icon.
			holderApp.ivIcon.setTag(recommendBoutique.getLargeIcon());
			holderApp.ivIcon.setImageResource(R.drawable.large_logo_default_4);
			ImageLoader.getInstance().displayImage(
					recommendBoutique.getLargeIcon(), holderApp.ivIcon,
					options);
			// The stored star value is halved for the RatingBar; for example "8" shows as 4.0
			// stars.
			if (recommendBoutique.getStarNum() != null) {
				// 设置星数量
				((RatingBar) holderApp.medium).setRating(Float
						.valueOf(recommendBoutique.getStarNum()) / 2);
			}

			// Installed apps are opened by the name that InstallReceiver matches against the
			// installed package; otherwise DownloadUITackle acts on the current HttpHandler state,
			// and then the list is redrawn.
			holderApp.btnDownLoad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 拿到当前点击的item应用信息
					RecommendBoutique rb = downloadManager.getDownloadInfo(index);
					// 已经安装就直接打开应用
					if (rb.isInstall()) {
						InstallApkUtils.startApk(mAppContext, rb.getName());
					} else {
						HttpHandler.State state = rb.getState();
						downloadUITackle.tackleDownloadState(mAppContext,
								downloadManager, rb, state);
						notifyDataSetChanged();
					}
				}
			});

			// Redownload removes the entry and re-adds it at the same index with the same apk URL
			// and a fresh target path. A failure while adding logs and sends UNTACKLE; a failure
			// while removing only logs and skips the re-add.
			holderApp.btnRedownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// 获取item应用
						RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(index);
						// 移除他
						downloadManager.removeDownload(downloadInfo);
						String target = FilePathUtils.getDownloadAPkPath(DownloadActivity.this);
						// 构建新的应用信息并存入下载信息管理
						try {
							downloadManager.addNewDownload(downloadInfo.getApkpath(),
									"示例公司", target, true, false, null, downloadInfo, index);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
							new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
						}
						notifyDataSetChanged();
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}

				}
			});
			
			// 详细介绍
			holderApp.btnDescription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtils.i(index+"");
					// Opens the detail page for this row's index and passes this activity's class
					// name as a string.
					startActivity(ToastUtils.jump2AppDesActivity(DownloadActivity.this, index, "com.fenmera.appmarket.DownloadActivity"));
				}
			});

			// 显示或隐藏一些可隐藏的信息
			if (recommendBoutique.isExpend()) {
				holderApp.llExpand.setVisibility(View.VISIBLE);
				holderApp.view.setVisibility(View.VISIBLE);
			} else {
				holderApp.llExpand.setVisibility(View.GONE);
				holderApp.view.setVisibility(View.GONE);
			}
			// 已经安装的应用显示打开
			if (recommendBoutique.isInstall()) {
				holderApp.btnDownLoad.setText("打开");
			}
			// 更新下载数据和控件
			downloadUITackle.updateData(holderApp, recommendBoutique);
			return convertView;
		}
	}

	/**
	 * 下载信息组件的关联类
	 * 
	 *
	 */
	class Viewholder extends ViewHolderDownloadBase {
		/**
		 * Adds the expandable action row to the shared download view holder; the injected fields
		 * come from the item layout, while tvName and ivIcon are set by hand in getView.
		 */
		@ViewInject(R.id.btn_reDownload)
		Button btnRedownload;
		@ViewInject(R.id.btn_description)
		Button btnDescription;
		@ViewInject(R.id.view)
		View view;

		@ViewInject(R.id.ll_expand)
		LinearLayout llExpand;

		TextView tvName;
		ImageView ivIcon;

		@ViewInject(R.id.btn_delete)
		Button btnDelete;

		@OnClick(value = { R.id.btn_delete })
		public void remove(View view) {
			// Clears the entry's state, queues it in the static deleteApp list, removes it from
			// the manager, then redraws; if removal throws, the error is logged, UNTACKLE is sent
			// and no redraw happens.
			try {
				
				// 把需要删除的信息添加到集合中
				downloadInfo.setState(null);
				deleteApp.add(downloadInfo);
				// 将信息从下载管理中删除
				downloadManager.removeDownload(downloadInfo);
				// 刷新界面的listview
				downloadListAdapter.notifyDataSetChanged();

			} catch (DbException e) {
				// 不能删除
				new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
				LogUtils.e(e.getMessage(), e);
			}
		}

		public Viewholder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}

	}

	/**
	 * 返回事件
	 * @param view
	 */
	@OnClick(value = { R.id.btn_back })
	public void btn_back(View view) {
		finish();
	}

	/**
	 * 搜索跳转事件
	 * @param view
	 */
	@OnClick(value = { R.id.btn_search })
	public void btnSearchClick(View view) {
		startActivity(new Intent(mAppContext, SearchActivity.class));
	}

	class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form package:<name>, so substring(8) drops the
				// 8-character prefix; for example package:com.example.app gives com.example.app.
				final String packName = intent.getDataString().substring(8);
				new Thread() {
					public void run() {
						// Scans the entries, skips those without a name, marks the first whose
						// name equals the package as installed and stops there.
						for (int i = 0; i < downloadManager
								.getDownloadInfoListCount(); i++) {
							RecommendBoutique re = downloadManager
									.getDownloadInfo(i);
							if (re.getName() == null) {
								continue;
							}
							// 判断当前安装的应用在不在现在的适配器中
							if (re.getName().equals(packName)) {
								re.setInstall(true);
								// 不能在子线程里刷新适配器，所以要先发送消息
								Message msg = handler.obtainMessage();
								msg.what = 0;
								handler.sendMessage(msg);
								break;
							}
						}
					};
				}.start();
			}
		}

	}

}
