/*
 * Lists apps that have updates available and drives their downloads. onCreate turns the UpdateInfo
 * extra back into JSON with Gson, and parserJson builds the boutiques list from its data array,
 * swapping in stored download records that already have progress. Adapter draws each entry through
 * ViewHolder and DownloadUITackle. Its per-row button, or the all-update button, starts new
 * downloads or hands existing ones to the shared DownloadManager and DownloadUITackle.
 * InstallReceiver marks entries as installed on a worker thread and posts to AUAHandler, so the
 * list is redrawn on the main thread.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.domain.UpdateInfo;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.utils.BadgeUtil;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateActivity extends Activity {
	/**
	 * Intent extra key under which the UpdateInfo to show is passed; onCreate reads it with
	 * getSerializableExtra.
	 */
	public static String CONTENT = "info";
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.btn_all_update)
	private Button btn_all_update;
	@ViewInject(R.id.lv)
	private ListView lv;
	/**
	 * Rows of the list, filled by parserJson; each entry is either a freshly parsed item or a
	 * DownloadManager record reused because it already has progress.
	 */
	private List<RecommendBoutique> boutiques = new ArrayList<RecommendBoutique>();
	/**
	 * Installed apps from AppInfoProvider; getView looks them up by an entry's getName() to show
	 * the version that is installed now.
	 */
	private Map<String, String> installApp;
	private UpdateInfo info;
	private Context mContext;
	private DownloadManager downloadManager;
	private DownloadUITackle downloadUITackle;
	/**
	 * 是否全部更新
	 */
	private boolean isAll;
	Adapter adapter;
	InstallReceiver receiver;
	private StateBarTop barTop = new StateBarTop();

	/**
	 * Entry last tapped in the list, set in the item click listener just before the detail screen
	 * starts.
	 */
	public static RecommendBoutique rb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_update_app);
		ViewUtils.inject(this);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the update notification, whose id is the title string resource, and resets the
		// launcher badge count.
		manager.cancel(R.string.app_notify_update_title);
		BadgeUtil.resetBadgeCount(AppUpdateActivity.this);
		installApp = AppInfoProvider.getInstallApp(this);
		receiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package-added broadcasts carry a package: URI, so the filter needs this data scheme or
		// the receiver would not match them.
		filter.addDataScheme("package");
		registerReceiver(receiver, filter);
		mContext = this;
		downloadManager = DownloadService.getDownloadManager(mContext);
		if (downloadUITackle == null) {
			downloadUITackle = new DownloadUITackle();
		}
		Intent intent = getIntent();
		info = (UpdateInfo) intent.getSerializableExtra(CONTENT);
		// The extra is round-tripped through Gson so parserJson can read it as JSON with a
		// top-level code and a data array.
		Gson gson = new Gson();
		String infoJson = gson.toJson(info);
		parserJson(infoJson);
		// Title shows the entry count, so three parsed updates give (3); parserJson must run
		// before this line.
		btn_back.setText(" 应用游戏升级" + "(" + boutiques.size() + ")");
		adapter = new Adapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the tapped entry in the static field rb, then starts the screen built by
				// ToastUtils.jump2AppDesActivity with the position and this class's name.
				rb = boutiques.get(position);
				startActivity(ToastUtils.jump2AppDesActivity(mContext, position, "com.fenmera.appmarket.AppUpdateActivity"));
			}
		});
	}

	@OnClick(R.id.btn_back)
	public void btn_back(View view) {
		finish();
	}

	/**
	 * 一键升级
	 */
	private synchronized void updateAll() {
		// Set before the loop so that the next press of the all-update button calls stopAll.
		isAll = true;
		// Entries with no state yet get a new download; running ones keep running. The rest go to
		// tackleDownloadState, which resumes or installs them.
		for (RecommendBoutique recommendBoutique : boutiques) {
			HttpHandler.State state = recommendBoutique.getState();
			if (state == null) {
				// Each new download goes to the APK directory from FilePathUtils; a DbException
				// skips only that entry, and the loop goes on.
				String target = FilePathUtils.getDownloadAPkPath(mContext);
				try {
					downloadManager.addNewDownload(recommendBoutique.getApkpath(), "示例公司",
							target, true, false, null, recommendBoutique);
				} catch (DbException e) {
					e.printStackTrace();
				}
			} else if (state != HttpHandler.State.WAITING && state != HttpHandler.State.STARTED
					&& state != HttpHandler.State.LOADING) {
				downloadUITackle.tackleDownloadState(mContext, downloadManager, recommendBoutique, state);
			}
		}
	}

	@OnClick(R.id.btn_all_update)
	public void btn_all_update(View view) {
		// isAll picks the action: false starts or continues every download and relabels the button
		// to pause all, true stops them and relabels it back.
		if (!isAll) {
			updateAll();
			btn_all_update.setText("暂停所有");
		} else {
			stopAll();
			btn_all_update.setText("一键升级");
		}
		// Rows are redrawn so each button and progress bar shows the changed states.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Stops every entry whose download state is set and is not SUCCESS; entries with no state were
	 * never queued and are skipped. isAll is cleared only if no DbException interrupts the loop.
	 */
	private synchronized void stopAll() {
		try {
			for (int i = 0; i < boutiques.size(); i++) {
				RecommendBoutique recommendBoutique = boutiques.get(i);
				HttpHandler.State state = recommendBoutique.getState();
				if (state != null) {
					if (state != HttpHandler.State.SUCCESS) {
						downloadManager.stopDownload(recommendBoutique);
					}

				}
			}
			isAll = false;

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自定义{@link Adapter}
	 */
	class Adapter extends BaseAdapter {

		public int getCount() {
			return boutiques.size();
		}

		public Object getItem(int position) {
			return boutiques.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh view gets a new ViewHolder with its views injected and looked up; a recycled
		 * view rebinds its holder to this position's entry with update. Either way the icon, name,
		 * size and version line are set, and updateData from DownloadUITackle finishes the
		 * download part.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RecommendBoutique rb = boutiques.get(position);
			final int index = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_update, null);
				holder = new ViewHolder(mContext, rb);
				ViewUtils.inject(holder, convertView);
				holder.tvDes = (TextView) convertView.findViewById(R.id.tv_version);
				holder.medium = convertView.findViewById(R.id.tv_size);
				holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
				holder.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
				convertView.setTag(holder);
				holder.refresh();
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.update(rb);
			}
			Picasso.with(mContext).load(rb.getLargeIcon()).placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error).into(holder.iv_icon);
			holder.tv_name.setText(rb.getApkName());
			((TextView) holder.medium).setText(rb.getApkSize());
			// With 1.0 stored for this package and an entry version of 1.2, the line reads
			// 从1.0更新到->1.2.
			String oldVersion = installApp.get(rb.getName());
			holder.tvDes.setText("从" + oldVersion + "更新到->" + rb.getVersion());
			// An entry counts as ready to open only when InstallReceiver has marked it installed
			// and its progress equals its total.
			if (rb.isInstall() && rb.getProgress() == rb.getTotal()) {
				holder.btnDownLoad.setText("打开");
			}
			
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list is read at click time rather than the captured rb, so the entry now
					// at this index is used.
					RecommendBoutique rb = boutiques.get(index);
					if (rb.isInstall() && (rb.getProgress() == rb.getTotal())) {// 打开应用

						InstallApkUtils.startApk(mContext, rb.getName());
					} else {// 启动下载
						HttpHandler.State state = rb.getState();
						// No state means no download yet, so a new one is queued; any existing
						// state is handed to tackleDownloadState.
						if (state == null) {
							try {
								String target = FilePathUtils.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(), "bt", target, true,
										false, null, rb);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext, downloadManager, rb, state);
						}

						Adapter.this.notifyDataSetChanged();
					}
				}
			});
			downloadUITackle.updateData(holder, rb);
			return convertView;
		}

	}

	/**
	 * Adds the annotated icon and name views to the download views of ViewHolderDownloadBase;
	 * getView fills the base fields with findViewById.
	 */
	class ViewHolder extends ViewHolderDownloadBase {
		@ViewInject(R.id.iv_icon)
		ImageView iv_icon;
		@ViewInject(R.id.tv_name)
		TextView tv_name;

		public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}

	}

	/**
	 * 注销广播监听
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver does not outlive the activity.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws rows whenever the screen becomes visible again, so states that changed
		// meanwhile, such as an install, are shown.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 解析json
	 * 
	 * @param result
	 */
	private void parserJson(String result) {
		// Parses only while the list is empty, so a second call keeps the existing entries.
		if (boutiques.size() == 0) {
			String name = "";
			String apkpath = "";
			String smallIcon = "";
			String version = "";
			String apkSize = "";
			String apkName = "";
			String appID = "";
			// Read once before the loop; each parsed item is checked against every one of these
			// records.
			int listCount = downloadManager.getDownloadInfoListCount();
			try {
				JSONObject rootJS = new JSONObject(result);
				String code = rootJS.getString("code");
				// Any code other than success leaves the list empty and shows no message.
				if ("success".equals(code)) {
					JSONArray jsonArray = rootJS.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						RecommendBoutique rb = new RecommendBoutique();
						apkSize = json.getString("apkSize");
						name = json.getString("name");
						apkpath = json.getString("apkpath");
						smallIcon = json.getString("smallIcon");
						version = json.getString("version");
						apkName = json.getString("apkName");
						appID = json.getString("id");
						String starNum = json.getString("starNum");
						rb.setAppId(appID);
						rb.setStarNum(starNum);
						rb.setApkName(apkName);
						rb.setName(name);
						rb.setVersion(version);
						rb.setApkpath(apkpath);
						rb.setApkSize(apkSize);
						rb.setLargeIcon(smallIcon);
						// A stored download with the same app id and progress above zero replaces
						// the fresh entry, so its state and progress carry over, and it takes the
						// new version. For example, a paused download at 40 of 100 shows as paused
						// rather than as a new update.
						for (int j = 0; j < listCount; j++) {
							RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(j);
							if ((downloadInfo.getAppId()).equals(appID)) {
								if (downloadInfo.getProgress() > 0) {
									rb = downloadInfo;
									rb.setVersion(version);
								}
							}
						}
						boutiques.add(rb);
					}
				}

			} catch (JSONException e) {
				// A malformed payload or a missing field ends parsing; entries added before it
				// stay, and the handler shows a no-updates toast.
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = "暂无更新程序~";
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 监听新安装的app
	 */
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form package:<name>, and substring(8) drops the
				// eight-character prefix.
				final String packName = intent.getDataString().substring(8);
				// The list is scanned off the main thread, and only the first entry with a
				// matching name is marked. The redraw is posted to the handler because views may
				// only be touched on the main thread.
				new Thread() {
					@Override
					public void run() {
						for (RecommendBoutique re : boutiques) {
							// Entries without a name are skipped, so equals is never called on
							// null.
							if (re.getName() == null) {
								continue;
							}
							if (re.getName().equals(packName)) {
								re.setInstall(true);
								Message msg = handler.obtainMessage();
								msg.what = 0;
								msg.obj = adapter;
								handler.sendMessage(msg);
								break;
							}
						}
					}
				}.start();

			}
		}
	}

	/**
	 * 创建弱引用的handler
	 * 
	 */
	static class AUAHandler extends Handler {
		/**
		 * Holds the activity weakly, so a queued message does not keep a finished activity in
		 * memory.
		 */
		WeakReference<AppUpdateActivity> mReference;

		AUAHandler(AppUpdateActivity reference) {
			mReference = new WeakReference<AppUpdateActivity>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			AppUpdateActivity activity = mReference.get();
			// what 0 comes from InstallReceiver and redraws the title and list; what 2 comes from
			// parserJson and shows msg.obj as a long toast.
			switch (msg.what) {
			case 0:
				activity.btn_back.setText("应用游戏升级" + "(" + activity.boutiques.size() + ")");
				activity.adapter.notifyDataSetChanged();
				break;
			case 2:
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Initialized with the other instance fields before onCreate runs, so parserJson can post to
	 * it during onCreate.
	 */
	AUAHandler handler = new AUAHandler(this);
}
