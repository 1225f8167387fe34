/*
 * Shows a paged list of apps that loadData requests by POST from URLPaths.LURL_NECESSARY with
 * mtypeCode 1 and the current page. The OkHttp callback parses the reply off the main thread and
 * posts the list to handlerMsgTackle, which is given this fragment as its MessageTackle. success
 * then appends the rows on the main thread and advances the page. Before delivery, each parsed row
 * is replaced by the download manager's entry with the same app id and flagged as installed when
 * an installed package matches its name. Each row's button opens the app, starts a download or
 * passes an existing download's state on, and a package-added receiver marks rows as installed.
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

public class NecessarySoftFragment extends BaseFragment implements
		BSRTListView.IXListViewListener, MessageTackle {
	/**
	 * Built once and reused; onDestroyView detaches it from its parent so a later onCreateView can
	 * return the same view.
	 */
	private View view;
	private List<RecommendBoutique> boutiques = new ArrayList<>();
	private BSRTListView lv;
	private ProgressBar pb;
	/**
	 * page is the next page to request, starting at 1; total is the server's page count, kept as a
	 * string and parsed in success.
	 */
	private int page = 1;
	private String total = "1";
	NSFAdapter adapter;
	HandlerMsgTackle handlerMsgTackle = new HandlerMsgTackle();
	InstallReceiver receiver;
	/**
	 * Static, so it holds the last clicked row across all instances of this fragment.
	 */
	public static RecommendBoutique boutique;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The setup runs once per instance, including the receiver registration that onDestroy
		// undoes.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_recmomend_child, null,
					false);
			receiver = new InstallReceiver();
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_PACKAGE_ADDED);
			// ACTION_PACKAGE_ADDED intents carry a package: URI, so without this data scheme the
			// filter would match none of them.
			filter.addDataScheme("package");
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
					// The clicked position is reduced by one before indexing boutiques, so
					// position 1 maps to the first row, and the same reduced index goes to the
					// activity.
					boutique = boutiques.get(position-1);
					startActivityForResult(ToastUtils.jump2AppDesActivity(
							mContext, position - 1,
							"com.fenmera.appmarket.fragment.NecessarySoftFragment"), 0);
				}
			});
			handlerMsgTackle.setMessageTackle(this);

		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every row is redrawn whenever a started activity returns, whatever the request or result
		// code.
		adapter.notifyDataSetChanged();
	}
	@Override
	public void loadData() {
		// The page number goes as text; page 3 is sent as "3".
		RequestBody body = new FormEncodingBuilder()
				.add("mtypeCode", "1")
				.add("page", page + "").build();
		Request request = new Request.Builder().url(URLPaths.LURL_NECESSARY)
				.post(body).build();
		APPMarketApplication.client.newCall(request).enqueue(
				new com.squareup.okhttp.Callback() {

					@Override
					public void onResponse(Response res) throws IOException {
						// OkHttp runs this on a worker thread, so parsing happens off the main
						// thread and results reach the UI only through the handler.
						preJson(res.body().string());
					}

					@Override
					public void onFailure(Request req, IOException e) {
						// Network failures reach the handler as FAILURE, carrying the exception
						// text.
						Message msg = handlerMsgTackle
								.obtainMessage();
						msg.what = HandlerConstant.FAILURE;
						msg.obj = e.getMessage();
						handlerMsgTackle.sendMessage(msg);
					}
				});
	}

	/**
	 * 解析json
	 */
	private void preJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			// The download list size and the installed user apps are read once per response,
			// before the loop.
			int listCount = downloadManager.getDownloadInfoListCount();
			List<String> userApps = AppInfoProvider.getUserApps(mContext);
			int userCount = userApps.size();
			// Any other code sends no message at all.
			if ("success".equals(code)) {
				total = jsonObject.getString("total");
				JSONArray array = jsonObject.getJSONArray("data");
				List<RecommendBoutique> items = new ArrayList<RecommendBoutique>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String apkName = obj.getString("apkName");
					String name = obj.getString("name");
					String apkpath = obj.getString("apkpath");
					// These values are discarded, but getString still throws on a missing key,
					// which sends the whole page to the ERROR branch.
					obj.getString("mtypeCode");
					String typeCode = obj.getString("typeCode");
					String appID = obj.getString("id");
					String downloadTotalNum = obj
							.getString("downloadTotalNum");
					String largeIcon = obj.getString("largeIcon");
					String apkSize = obj.getString("apkSize");
					obj.getString("picPath");
					String starNum = obj.getString("starNum");
					obj.getString("md5");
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
					// A download entry with the same app id replaces the parsed object, so the row
					// keeps its download state; the server's download count and type code are
					// copied onto it. If several entries match, the last one wins.
					for (int k = 0; k < listCount; k++) {
						RecommendBoutique downloadInfo = downloadManager
								.getDownloadInfo(k);
						if (downloadInfo.getAppId() != null
								&& downloadInfo.getAppId().equals(
										boutique.getAppId())) {
							boutique = downloadInfo;
							boutique.setDownloadTotalNum(downloadTotalNum);
							boutique.setTypeCode(typeCode);
						}
					}
					// Installed packages are compared with name, not apkName, which is the text
					// shown in the row.
					for (int k = 0; k < userCount; k++) {
						String packName = userApps.get(k);
						if (packName.equals(name)) {
							boutique.setInstall(true);
						}
					}

					items.add(boutique);
				}
				// The whole page goes as one list, so it is appended in a single step on the main
				// thread.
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
		// The rows are added on the main thread, with page++, so the list never shows a page
		// whose load-more would ask for that page again.
		boutiques.addAll((List<RecommendBoutique>) msg.obj);
		// With total "3", the third success makes page 4, which is greater than 3, so load-more is
		// turned off; a non-numeric total makes Integer.valueOf throw here.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final int index=position;
			// A new holder is built for the first row bound to a view and refreshed; a recycled
			// view's holder is rebound with update(rb) instead.
			RecommendBoutique rb = boutiques.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder(mContext, rb);
				convertView = View.inflate(mContext, R.layout.item_rating, null);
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
					.placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error).into(holder.ivIcon);
			((RatingBar) holder.medium).setRating(Float.valueOf(rb.getStarNum())/2);
			if (rb.isInstall()) {
				holder.btnDownLoad.setText("打开");
			}
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is read again at click time by index, so the click acts on whatever
					// object sits at that position then.
					RecommendBoutique rb = boutiques.get(index);
					if (rb.isInstall()) {
						InstallApkUtils.startApk(mContext, rb.getName());
					} else {
						HttpHandler.State state = rb.getState();
						// A null state starts a new download into the path from FilePathUtils; any
						// other state is handed to downloadUITackle.
						if (state == null) {
							try {
								String target = FilePathUtils
										.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(), "示例市场", target,
										true, false, null, rb);
							} catch (DbException e) {
								Message msg = handlerMsgTackle.obtainMessage();
								msg.obj = e.getMessage();
								msg.what = HandlerConstant.ERROR;
								handler.sendMessage(msg);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext,
									downloadManager, rb, state);
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			// Download progress and state from rb are applied after the text, icon and rating are
			// bound.
			downloadUITackle.updateData(holder,rb);
			return convertView;
		}

	}
	
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form "package:<name>", and substring(8) strips the
				// eight-character prefix.
				final String packName = intent.getDataString().substring(8);
				// The thread scans a copy taken here, on the main thread, which alone adds rows.
				final List<RecommendBoutique> rows = new ArrayList<RecommendBoutique>(boutiques);
				new Thread() {
					@Override
					public void run() {
						// It stops at the first row whose name matches the new package, marks that
						// shared object as installed and sends the adapter to handler with
						// UPDATE_UI.
						for (RecommendBoutique re : rows) {
							if (re.getName() == null)
								continue;
							if (re.getName().equals(packName)) {
								re.setInstall(true);
								Message msg = handler
										.obtainMessage();
								msg.what = HandlerTackle.UPDATE_UI;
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
	 * Adds icon and name fields to the download holder base, which receives the row it starts
	 * with.
	 */
	class ViewHolder extends ViewHolderDownloadBase {
		ImageView ivIcon;
		TextView tvName;

		public ViewHolder(Context mAppContext,
				RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only if onCreateView got as far as creating the receiver.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the kept view lets the next onCreateView attach it again; a view that still
		// has a parent can't be added to another one.
		super.onDestroyView();
		((ViewGroup) view.getParent()).removeView(view);
	}
}
