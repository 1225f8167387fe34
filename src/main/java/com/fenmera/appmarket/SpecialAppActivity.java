/*
 * Shows the apps of one topic, chosen by the mtypeCode extra, as a paged list with download and
 * open buttons. loadData posts the topic code and the current page. preData parses the reply on
 * OkHttp's thread, merges each app with any existing download record and the installed-app list,
 * and sends the rows through handler so that success appends them on the main thread and advances
 * page. Load-more repeats that cycle until page reaches the server's total. An install receiver,
 * registered in onCreate and removed in onDestroy, marks a row installed when its package appears
 * and asks for a redraw.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.inet.MessageTackle;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description : 专题应用
 */
public class SpecialAppActivity extends Activity implements INetData,
		MessageTackle, BSRTListView.IXListViewListener {
	// The install receiver walks the rows on its own thread while pages are added.
	private List<RecommendBoutique> boutiques = new CopyOnWriteArrayList<RecommendBoutique>();
	/**
	 * Next page to request. It starts at 1 and only success increases it, so after an error or
	 * failure the next load-more asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Topic code taken from the launching intent and sent as typeCode in every page request.
	 */
	private String mtypeCode;

	@ViewInject(R.id.bsrt_lv)
	private BSRTListView bsrt_lv;

	/**
	 * Once onCreate calls setMessageTackle, messages sent through this handler reach success,
	 * error or failure below.
	 */
	private HandlerMsgTackle handler = new HandlerMsgTackle();
	private Adapter adapter;
	private Context mContext;
	/**
	 * Server's total from the last reply, which success compares with page as a page count. It is
	 * parsed with Integer.valueOf, so a non-numeric value throws there.
	 */
	private String total;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.pro)
	private ProgressBar pro;
	private StateBarTop barTop = new StateBarTop();
	private InstallReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_special_app);
		ViewUtils.inject(this);
		receiver = new InstallReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		// A filter with no data scheme matches only intents that carry no data, and PACKAGE_ADDED
		// carries a package: URI, so the receiver needs this scheme to fire.
		intentFilter.addDataScheme("package");
		registerReceiver(receiver, intentFilter);
		mContext = this;
		handler.setMessageTackle(this);
		Intent intent = getIntent();
		mtypeCode = intent.getStringExtra("mtypeCode");
		adapter = new Adapter();
		btn_back.setText(" 专题应用");
		downloadManager = DownloadService.getDownloadManager(mContext);
		downloadUITackle = new DownloadUITackle();
		bsrt_lv.setAdapter(adapter);
		bsrt_lv.setXListViewListener(this);
		bsrt_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the list position, so position 1 is the first app. The row is
				// stored in the static rb before the description screen is started with the same
				// index.
				rb = boutiques.get(position - 1);
				startActivityForResult(
						ToastUtils
								.jump2AppDesActivity(mContext, position - 1,
										"com.fenmera.appmarket.SpecialAppActivity"),
						0);

			}

		});
		// Only load-more is used; onRefresh is left empty.
		bsrt_lv.setPullRefreshEnable(false);
		// Called last, after the adapter and download manager exist, because preData reads
		// downloadManager and success updates adapter.
		loadData();

	}

	@OnClick(value = R.id.btn_back)
	public void btn_back(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws all rows whenever the screen started from a row click returns, whatever its
		// result code.
		adapter.notifyDataSetChanged();
	}

	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return boutiques.size();
		}

		@Override
		public Object getItem(int position) {
			return boutiques.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final RecommendBoutique rb = boutiques.get(position);
			ViewHolder mHolder = null;
			int index = position;

			// A new row builds a holder bound to this app and refreshes it; a recycled row rebinds
			// its existing holder to the new app with update.
			if (convertView == null) {
				mHolder = new ViewHolder(mContext, rb);
				convertView = View.inflate(mContext, R.layout.item_rating, null);
				mHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				mHolder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				mHolder.tvDes = (TextView) convertView
						.findViewById(R.id.tv_downloadNum);
				mHolder.tvPro = (TextView) convertView
						.findViewById(R.id.tv_pro);
				mHolder.tvSpeed = (TextView) convertView
						.findViewById(R.id.tv_speed);
				mHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_download);
				mHolder.medium = convertView
						.findViewById(R.id.rb_starNum);
				mHolder.btnDownLoad = (Button) convertView
						.findViewById(R.id.btn_download);
				convertView.setTag(mHolder);
				mHolder.refresh();
			} else {
				mHolder = (ViewHolder) convertView.getTag();
				mHolder.update(rb);
			}

			mHolder.tvName.setText(rb.getApkName());
			String des = rb.getDownloadTotalNum() + "次下载" + "\t"
					+ rb.getApkSize();
			mHolder.tvDes.setText(des);
			// Loads the icon, then sets the rating to half of starNum, so a starNum of "8" shows 4
			// stars. A non-numeric starNum throws NumberFormatException.
			Picasso.with(mContext).load(rb.getLargeIcon())
					.placeholder(R.drawable.ic_stub).error(R.drawable.ic_error)
					.into(mHolder.ivIcon);
			((RatingBar) mHolder.medium).setRating(Float.valueOf(rb.getStarNum()) / 2);
			// Installed apps get an open label, and a click on the button launches the app by its
			// name field instead of downloading.
			if (rb.isInstall()) {
				mHolder.btnDownLoad.setText("打开");
			}

			mHolder.btnDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the row again at click time, using the position captured when the view
					// was bound.
					RecommendBoutique rb = boutiques.get(index);

					if (rb.isInstall()) {
						InstallApkUtils.startApk(mContext, rb.getName());
					} else {
						// A null state means there is no download record for this app, so a new
						// download into the APK folder is queued. Any other state is handed to
						// downloadUITackle.
						HttpHandler.State state = rb.getState();
						if (state == null) { // 没有下载
							try {
								String target = FilePathUtils
										.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(),
										"示例科技", target, true, false, null,
										rb);
							} catch (DbException e) {
								// A database failure while queuing is logged and signalled as
								// UNTACKLE on a new handler.
								new HandlerMsgTackle()
										.sendEmptyMessage(HandlerConstant.UNTACKLE);
								LogUtils.e(e.getMessage(), e);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext,
									downloadManager, rb, state);
						}
						// Redraws all rows so that the button reflects the new download state.
						notifyDataSetChanged();
					}

				}

			});
			downloadUITackle.updateData(mHolder, rb);

			return convertView;
		}

	}

	/**
	 * Adds name and icon views to the download-aware holder, which is built with the app it first
	 * shows.
	 */
	class ViewHolder extends ViewHolderDownloadBase {

		TextView tvName;

		ImageView ivIcon;

		public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}

	}

	private DownloadManager downloadManager;

	private DownloadUITackle downloadUITackle;

	/**
	 * Last clicked app, set in the item click before the description screen starts. Being static,
	 * it can be read without a reference to this activity.
	 */
	public static RecommendBoutique rb;

	@Override
	public void loadData(String... args) {

		// Form-encoded POST of the topic code and the current page. For example, after two
		// successful loads the request is for page 3.
		RequestBody requestBody = new FormEncodingBuilder()
				.add("typeCode", mtypeCode)
				.add("page", (page + "")) // 用于分页时候使用
				.build();
		Request request = new Request.Builder()
				.url(URLPaths.LURL_SPECIAL_APP).post(requestBody).build();

		// 开启异步请求
		Callback callback = new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				// Runs on OkHttp's thread, and the body goes to preData without any check of the
				// HTTP status.
				preData(response.body().string());

			}

			@Override
			public void onFailure(Request request, IOException e) {
				Message message = handler.obtainMessage();
				message.what = HandlerConstant.FAILURE;
				message.obj = "网络错误,请稍后再试~";
				handler.sendMessage(message);
			}

		};

		Call call = APPMarketApplication.client.newCall(request);
		call.enqueue(callback);

	}

	/**
	 * Installed app names, read only when page 1 is parsed and reused for later pages.
	 */
	List<String> usersApps = null;

	@Override
	public void preData(String json) {
		try {
			// If code, total or any item field is missing, getString throws JSONException, and the
			// whole page is reported as an ERROR message.
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			total = jsonObject.getString("total");
			// Counted once per page; each new item is compared against every one of these download
			// records.
			int listCount = downloadManager.getDownloadInfoListCount();
			if ("success".equals(code)) {
				if (page == 1) {
					usersApps = AppInfoProvider.getUserApps(mContext);
				}

				JSONArray jsonArray = jsonObject.getJSONArray("data");
				List<RecommendBoutique> items = new ArrayList<RecommendBoutique>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String apkName = object.getString("apkName");
					String name = object.getString("name");
					String apkpath = object.getString("apkpath");
					// The mtypeCode and picPath values are read and discarded, but their keys must
					// still exist or getString throws.
					object.getString("mtypeCode");
					String typeCode = object.getString("typeCode");
					String appId = object.getString("id");
					String downloadTotalNum = object
							.getString("downloadTotalNum");
					String largeIcon = object.getString("largeIcon");
					String apkSize = object.getString("apkSize");
					object.getString("picPath");
					String starNum = object.getString("starNum");

					RecommendBoutique recommendBoutique = new RecommendBoutique();
					recommendBoutique.setApkName(apkName);
					recommendBoutique.setName(name);
					recommendBoutique.setApkpath(apkpath);
					recommendBoutique.setTypeCode(typeCode);
					recommendBoutique.setAppId(appId);
					recommendBoutique.setDownloadTotalNum(downloadTotalNum);
					recommendBoutique.setLargeIcon(largeIcon);
					recommendBoutique.setApkSize(apkSize);
					recommendBoutique.setStarNum(starNum);

					// When a download record has the same app id, the row becomes that record,
					// keeping its download state, with this reply's typeCode applied. If several
					// records match, the last one wins.
					for (int j = 0; j < listCount; j++) {
						RecommendBoutique info = downloadManager
								.getDownloadInfo(j);
						if (info.getAppId().equals(appId)) {
							recommendBoutique = info;
							recommendBoutique.setTypeCode(typeCode);
						}
					}

					// The row is marked installed when an installed app name equals the item's
					// name field.
					for (int j = 0; j < usersApps.size(); j++) {
						String app = usersApps.get(j);
						if (app.equals(name)) {
							recommendBoutique.setInstall(true);
						}
					}

					items.add(recommendBoutique);
				}
				// Only a success code sends a message. Any other code sends nothing, so the list
				// and the load-more indicator are left unchanged.
				handler.obtainMessage(HandlerConstant.SUCCESS, items).sendToTarget();
			}
		} catch (JSONException e) {
			Message message = handler.obtainMessage();
			message.what = HandlerConstant.ERROR;
			message.obj = "数据转换错误";
			handler.sendMessage(message);
		}

	}

	@Override
	public void success(Message message) {
		// The install receiver's message has no rows: it only redraws them, and loads no page.
		if (message.obj == null) {
			adapter.notifyDataSetChanged();
			return;
		}
		// A page's rows are added here, on the main thread.
		boutiques.addAll((List<RecommendBoutique>) message.obj);
		bsrt_lv.stopLoadMore();
		// For example, with total "3", the third page's rows turn off load-more, and page then
		// becomes 4.
		if (page >= Integer.valueOf(total)) {
			Toast.makeText(mContext, "应用加载完毕~", Toast.LENGTH_SHORT).show();
			bsrt_lv.setPullLoadEnable(false);
		}
		pro.setVisibility(View.GONE);
		bsrt_lv.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		page++;
	}

	@Override
	public void error(Message message) {
		// Ends the load-more indicator and shows the message text. Because page is unchanged, the
		// same page can be requested again.
		bsrt_lv.stopLoadMore();
		Toast.makeText(mContext, (String) message.obj, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failure(Message msg) {
		// Same handling as error: the indicator stops, a toast is shown, and page keeps its value.
		bsrt_lv.stopLoadMore();
		Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		loadData();
	}
	
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				// The data string has the form package:<name>, and dropping its first eight
				// characters leaves the package name.
				String packName = intent.getDataString().substring(8);

				// Searches the rows on a worker thread. Only the first row with that name is
				// marked, and an empty SUCCESS message makes success redraw the list.
				new Thread() {

					@Override
					public void run() {
						for (RecommendBoutique re : boutiques) {
							if (re.getName() != null
									&& re.getName().equals(packName)) {
								re.setInstall(true);
								handler.sendEmptyMessage(HandlerConstant.SUCCESS);
								break;
							}
						}
					}

				}.start();

			}

		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate so the receiver does not outlive the activity.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

}
