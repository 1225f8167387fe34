/*
 * Shows a paged list of apps fetched from the server with form field mtypeCode 2, and lets the
 * user download or open each one while keeping rows in step with the download manager and newly
 * installed packages. onCreateView builds the view once, registers a package-added receiver and
 * sets this fragment as the message tackle of handlerMsgTackle. loadData posts the current page
 * with OkHttp, preJson parses the reply on the callback thread and posts the new rows as a SUCCESS
 * message, and success appends them and advances page. The adapter binds each row through a
 * ViewHolder and downloadUITackle, and a download click either starts a new download or hands an
 * existing one's state to downloadUITackle.
 */
package com.fenmera.appmarket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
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

import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.inet.MessageTackle;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.HandlerTackle;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NecessaryGameFragment extends BaseFragment implements
		BSRTListView.IXListViewListener, MessageTackle {

	/**
	 * Cached across onCreateView calls, so the list, adapter and receiver are set up only once per
	 * fragment instance; onDestroyView detaches it from its parent so it can be returned again.
	 */
	private View view;
	/**
	 * Backing list for the adapter; only success adds to it, and the list's header row shifts
	 * click positions by one against it.
	 */
	private List<RecommendBoutique> boutiques = new ArrayList<RecommendBoutique>();
	NSFAdapter adapter;
	private BSRTListView lv;
	/**
	 * Next page to request. It advances only in success, so a failed or unparsable load leaves it
	 * unchanged and the next load-more asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Page count from the last successful reply, kept as a string and parsed in success; the
	 * initial "1" stands until the first reply arrives.
	 */
	private String total = "1";
	HandlerMsgTackle handlerMsgTackle = new HandlerMsgTackle();
	private ProgressBar pb;
	InstallReceiver receiver;
	/**
	 * Public and static, set to the clicked row just before the detail activity starts; each click
	 * overwrites it.
	 */
	public static RecommendBoutique boutique;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(view==null){
			view = inflater.inflate(R.layout.fragment_recmomend_child, null, false);
			receiver = new InstallReceiver();
			// Package-added broadcasts carry a package: URI, so the filter needs that data scheme
			// or it would not match them.
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			// Registered on the activity, so onDestroy unregisters it through getActivity() as
			// well.
			getActivity().registerReceiver(receiver, filter);
			lv = (BSRTListView) view.findViewById(R.id.bsrt_lv);
			lv.setPullLoadEnable(true);
			lv.setPullRefreshEnable(false);
			pb = (ProgressBar) view.findViewById(R.id.pb);
			lv.setXListViewListener(this);
			adapter = new NSFAdapter();
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// the list has a header row, so item positions start at 1
					boutique = boutiques.get(position-1);
					startActivityForResult(ToastUtils.jump2AppDesActivity(mContext, position-1, "com.fenmera.appmarket.fragment.NecessaryGameFragment"), 0);
				}
			});
			handlerMsgTackle.setMessageTackle(this);
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws the rows after the detail screen returns, so any change made to the shared row
		// objects meanwhile is shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void loadData() {
		// The page sent is the current field value and nothing here changes it, so two load-mores
		// before a reply would request the same page twice.
		RequestBody body = new FormEncodingBuilder()
				.add("mtypeCode", "2").add("page", page + "").build();
		Request request = new Request.Builder()
		.url(URLPaths.LURL_NECESSARY).post(body)
				.build();
		APPMarketApplication.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onResponse(Response res) throws IOException {
				// Runs on OkHttp's callback thread, so preJson parses there and hands results to
				// the main thread only through a message.
				preJson(res.body().string());
			}

			@Override
			public void onFailure(Request req, IOException e) {
				// Network failures go out as FAILURE with the exception text; failure() does
				// nothing with it, so the load-more footer is not stopped on this path.
				Message msg = handlerMsgTackle.obtainMessage();
				msg.what = HandlerConstant.FAILURE;
				msg.obj = e.getMessage();
				handlerMsgTackle.sendMessage(msg);
			}
		});

	}

	/**
	 * Any code other than "success" sends no message at all. A missing key makes getString throw,
	 * which goes to the what=2 path; items parsed earlier in that loop are dropped.
	 */
	private void preJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");

			// The download entries and installed packages are read once per reply and reused for
			// every item.
			int listCount = downloadManager.getDownloadInfoListCount();
			List<String> userApps = AppInfoProvider.getUserApps(mContext);
			int userCount = userApps.size();

			if ("success".equals(code)) {
				total = jsonObject.getString("total");
				JSONArray array = jsonObject.getJSONArray("data");
				List<RecommendBoutique> items = new ArrayList<RecommendBoutique>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String apkName = obj.getString("apkName");
					String name = obj.getString("name");
					String apkpath = obj.getString("apkpath");
					// The value is discarded; the call only makes an item without mtypeCode fail
					// the whole parse.
					obj.getString("mtypeCode");
					String typeCode = obj.getString("typeCode");
					String appID = obj.getString("id");
					String downloadTotalNum = obj.getString("downloadTotalNum");
					String largeIcon = obj.getString("largeIcon");
					String apkSize = obj.getString("apkSize");
					String starNum = obj.getString("starNum");
					RecommendBoutique boutique = new RecommendBoutique();
					boutique.setApkName(apkName);
					boutique.setName(name);
					boutique.setApkpath(apkpath);
					boutique.setTypeCode(typeCode);
					boutique.setAppId(appID);
					boutique.setDownloadTotalNum(downloadTotalNum);
					boutique.setLargeIcon(largeIcon);
					boutique.setApkSize(apkSize);
					boutique.setStarNum(starNum);
					
					// reuse an existing download entry so its progress state is kept
					RecommendBoutique re;
					for (int j = 0; j < listCount; j++) {
						re = downloadManager.getDownloadInfo(j);
						if(re.getAppId()!=null && re.getAppId().equals(boutique.getAppId())){
							boutique = re;
							boutique.setDownloadTotalNum(downloadTotalNum);
							boutique.setTypeCode(typeCode);
						}
					}
					
					// Installed state compares package names with the name field, which the open
					// button also passes to startApk as the package to launch.
					for (int j = 0; j < userCount; j++) {
						String packName = userApps.get(j);
						if (packName.equals(name)) {
							boutique.setInstall(true);
						}
					}
					
					items.add(boutique);
				}
				// The whole page goes out as one list, so success adds it in a single step.
				handlerMsgTackle.obtainMessage(HandlerConstant.SUCCESS, items).sendToTarget();
			}
		} catch (JSONException e) {
			Message msg = handlerMsgTackle.obtainMessage();
			msg.obj = e.getLocalizedMessage();
			msg.what = HandlerConstant.ERROR;
			handlerMsgTackle.sendMessage(msg);
		}
	}

	@Override
	public void tackleError() {
		Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		loadData();
	}

	@Override
	public void success(Message msg) {
		// Example: with total "3", loading page 3 makes page 4, which is greater than 3, so
		// load-more is turned off.
		// The rows are added on the main thread, with page++, so the list never shows a page
		// whose load-more would ask for that page again.
		boutiques.addAll((List<RecommendBoutique>) msg.obj);
		page++;
		lv.stopLoadMore();
		pb.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		if (page > Integer.valueOf(total)) {
			lv.setPullLoadEnable(false);
		}

	}

	@Override
	public void error(Message msg) {
	}

	@Override
	public void failure(Message msg) {
	}

	class NSFAdapter extends BaseAdapter {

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
			// Positions here are 0-based indices into boutiques; the header offset applies only in
			// the item click listener.
			RecommendBoutique rb = boutiques.get(position);
			final int index = position;
			ViewHolder holder;
			// A new row view gets a holder built for rb and refreshed; a recycled one rebinds its
			// existing holder to rb with update.
			if (convertView == null) {
				holder = new ViewHolder(mContext, rb);
				convertView = View
						.inflate(mContext, R.layout.item_rating, null);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.tvDes = (TextView) convertView
						.findViewById(R.id.tv_downloadNum);
				holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holder.tvSpeed = (TextView) convertView
						.findViewById(R.id.tv_speed);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_download);
				holder.medium = convertView
						.findViewById(R.id.rb_starNum);
				holder.btnDownLoad = (Button) convertView
						.findViewById(R.id.btn_download);
				convertView.setTag(holder);
				holder.refresh();
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.update(rb);
			}
			holder.tvName.setText(rb.getApkName());
			String des = rb.getDownloadTotalNum() + "次下载\t"
					+ rb.getApkSize();
			holder.tvDes.setText(des);

			Picasso.with(mContext).load(rb.getLargeIcon())
					.placeholder(R.drawable.ic_stub).error(R.drawable.ic_error)
					.into(holder.ivIcon);

			((RatingBar) holder.medium)
					.setRating(Float.valueOf(rb.getStarNum()) / 2);

			// Only the installed case sets the button text here.
			if (rb.isInstall()) {
				holder.btnDownLoad.setText("打开");
			}

			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the row again by index at click time, so changes made since the row
					// was bound are seen.
					RecommendBoutique rb = boutiques.get(index);
					if (rb.isInstall()) {
						InstallApkUtils.startApk(mContext, rb.getName());
					} else {
						HttpHandler.State state = rb.getState();
						// No state means the row has no download entry yet, so a new download of
						// apkpath is started into the app's download path with rb attached.
						if (state == null) {
							try {
								String target = FilePathUtils
										.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(
										rb.getApkpath(), "示例应用商店", target, true,
										false, null, rb);
							} catch (DbException e) {
								Message msg = handlerMsgTackle.obtainMessage();
								msg.obj = e.getMessage();
								msg.what = HandlerConstant.ERROR;
								// The DbException text is sent as ERROR through handler rather
								// than handlerMsgTackle.
								handler.sendMessage(msg);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext,
									downloadManager, rb, state);
						}
						// Redraws at once so the row shows its new download state.
						notifyDataSetChanged();
					}
				}
			});

			// Binds the holder to rb's download data after the fixed fields above are set.
			downloadUITackle.updateData(holder, rb);
			return convertView;
		}

	}

	/**
	 * Adds the name and icon views to the download views kept by the base holder.
	 */
	class ViewHolder extends ViewHolderDownloadBase {
		public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}

		TextView tvName;
		ImageView ivIcon;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver is only created in onCreateView, so the null check covers a fragment destroyed
		// before its view was made.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// strip the "package:" prefix from the data string
				final String packName = intent.getDataString().substring(8);
				// Only the first matching row is marked. The update is posted to handler with the
				// adapter in obj.
				// The thread scans a copy taken here, on the main thread, which alone adds rows.
				final List<RecommendBoutique> rows = new ArrayList<RecommendBoutique>(boutiques);
				// The scan runs off the main thread; setInstall still changes the rows shown,
				// since the copy holds the same object references.
				new Thread() {
					public void run() {
						RecommendBoutique re;
						for (int i = 0; i < rows.size(); i++) {
							re = rows.get(i);
							if ((re.getName() != null)
									&& re.getName().equals(packName)) {
								re.setInstall(true);
								Message msg = handler.obtainMessage();
								msg.what = HandlerTackle.UPDATE_UI;
								msg.obj = adapter;
								handler.sendMessage(msg);
								break;
							}
						}
					};
				}.start();
			}
		}

	}
	
	@Override
	public void onDestroyView() {
		// The cached view must leave its old parent, because onCreateView returns the same view
		// next time and Android refuses to add a view that already has a parent.
		super.onDestroyView();
		((ViewGroup)view.getParent()).removeView(view);
	}

}
