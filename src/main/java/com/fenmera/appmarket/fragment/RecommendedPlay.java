/*
 * Shows a paged list of apps fetched by POST, with a per-row button that downloads, manages or
 * opens each app. onCreateView builds the view, list and adapter once and registers a receiver for
 * package installs. loadData sends the current page; on success parseJson appends rows, reusing
 * download-manager entries and marking installed apps, then the page counter advances. onStart
 * swaps in matching entries from DownloadActivity.deleteApp, and the receiver marks a newly
 * installed row on a background thread and posts a UI update through the handler.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmera.appmarket.DownloadActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.service.DownloadInstallRecordService;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.HandlerTackle;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.IntegrateUtils;
import com.fenmera.appmarket.utils.NetWorkError;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐精品
 *
 */
public class RecommendedPlay extends BaseFragment implements BSRTListView.IXListViewListener {

	/**
	 * Built only while null, so the same view is returned by later onCreateView calls;
	 * onDestroyView detaches it from its parent so that reuse works.
	 */
	View view;
	PlayAdapter adapter;
	BSRTListView lv;
	ProgressBar pb;
	/**
	 * Backing list for PlayAdapter; parseJson appends to it and updateListView replaces entries in
	 * place.
	 */
	private List<RecommendBoutique> boutiques;

	/**
	 * Set to the tapped row just before the detail activity starts; being public static, it is
	 * reachable without an instance.
	 */
	public static RecommendBoutique rb;
	/**
	 * Sent with each request unless url equals URLPaths.LURL_PLAY.
	 */
	public String mtypeCode = "1";
	public String url = URLPaths.LURL_MAXDOWNLOAD;
	NetWorkError netWorkError = new NetWorkError();
	
	InstallReceiver receiver;
	private RelativeLayout  root_rl;
	/**
	 * One-based page sent with every request; it advances only in onSuccess, so a failed request
	 * retries the same page.
	 */
	private int page = 1;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (view == null) {
			
			boutiques = new ArrayList<RecommendBoutique>();
			view = inflater.inflate(R.layout.fragment_recmomend_child, null,
					false);
			root_rl = (RelativeLayout) view.findViewById(R.id.root_rl);
			receiver = new InstallReceiver();
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");// 必须要有此行，否则无法收到广播
			getActivity().registerReceiver(receiver, filter);

			lv = (BSRTListView) view.findViewById(R.id.bsrt_lv);
			lv.setPullLoadEnable(true);
			lv.setPullRefreshEnable(false);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// List positions run one ahead of adapter indices, so tapping position 3 opens
					// boutiques index 2.
					rb = boutiques.get(position - 1);
					startActivity(ToastUtils.jump2AppDesActivity(mContext,
							position - 1,
							"com.fenmera.appmarket.fragment.RecommendedPlay"));
				}

			});
			pb = (ProgressBar) view.findViewById(R.id.pb);

			adapter = new PlayAdapter();
			lv.setAdapter(adapter);
			lv.setXListViewListener(this);
		}
		return view;
	}
	
	@Override
	public void onStart() {
			super.onStart();
		updateListView();
		}

	/**
	 * For each row, an entry in DownloadActivity.deleteApp with the same appId replaces it, and a
	 * later match overwrites an earlier one; an empty deleteApp leaves the list unchanged.
	 */
	private void updateListView() {
		if (boutiques != null) {
			for (int i = 0; i < boutiques.size(); i++) {
				RecommendBoutique rb = boutiques.get(i);
				for (RecommendBoutique delete : DownloadActivity.deleteApp) {
					if (delete.getAppId().equals(rb.getAppId())) {
						boutiques.set(i, delete);
					}
				}

			}
			adapter.notifyDataSetChanged();
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 取消注册应用安装广播
		if (receiver != null) {
			// Pairs with the single registration in onCreateView, which runs only while view is
			// null.
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view that still has a parent cannot be added again, so the cached view is detached
		// here before the next onCreateView returns it.
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
	}

	private void onLoad() {
		lv.stopLoadMore();
		lv.stopRefresh();
	}

	@Override
	public void loadData() {
		RequestParams params = new RequestParams();
		// With the default url, a request carries mtypeCode "1" and page "1"; after one success it
		// carries page "2".
		if(!URLPaths.LURL_PLAY.equals(url))
			params.addBodyParameter("mtypeCode", mtypeCode);
		// 添加分页参数
		params.addBodyParameter("page", page + "");
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Turns load-more back on, since an earlier failure with an empty list turns it
				// off.
				lv.setPullLoadEnable(true);
				parseJson(responseInfo.result);
				adapter.notifyDataSetChanged();
				// Advances after any successful HTTP response, even one whose code is not
				// "success".
				page++;
				onLoad();
			}

			@Override
			// 数据获取失败的结果回调
			public void onFailure(HttpException error, String msg) {

				// With nothing shown yet, a full error view replaces the list, and its button and
				// image both retry the same page; otherwise the existing rows stay visible and
				// only the list's failure state is set.
				if (boutiques.size() == 0) {
					lv.setPullLoadEnable(false);
					netWorkError.showError(mContext, root_rl, lv, pb);
					netWorkError.btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netWorkError.removeView(root_rl);
							netWorkError.showView();
							loadData();
						}
					});
					netWorkError.iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netWorkError.removeView(root_rl);
							netWorkError.showView();
							loadData();
						}
					});
				} else {
					lv.setFailure(true);
					lv.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
					onLoad();
				}
			}
		});
	}

	private void parseJson(String result) {
		// Counted once per response and reused for every item below.
		int listCount = downloadManager.getDownloadInfoListCount();

		List<String> usersApps = AppInfoProvider.getUserApps(mContext);
		int userCount = usersApps.size();

		JSONObject rootJS;
		try {
			rootJS = new JSONObject(result);

			String code = rootJS.getString("code");

			// Any other code leaves the list untouched and the progress bar showing.
			if ("success".equals(code)) {
				JSONArray jsonArray = rootJS.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject data = jsonArray.getJSONObject(i);
					String apkName = data.getString("apkName");
					String name = data.getString("name");
					String apkpath = data.getString("apkpath");
					String id = data.getString("id");
					String downloadTotalNum = data.getString("downloadTotalNum");
					String smallIcon = data.getString("smallIcon");
					String meduimIcon = data.getString("meduimIcon");
					String largeIcon = data.getString("largeIcon");
					String apkSize = data.getString("apkSize");
					String starNum = data.getString("starNum");
					String typeCode = data.getString("typeCode");

					// 解析出一个RecommendBoutique，并存入集合
					RecommendBoutique rb = new RecommendBoutique(apkName, name,
							apkpath, "", id, downloadTotalNum, smallIcon,
							meduimIcon, largeIcon, apkSize, starNum);
					rb.setTypeCode(typeCode);
					// 取出下载管理中原有的下载信息filePath, state, progress
					for (int j = 0; j < listCount; j++) {
						RecommendBoutique downloadInfo = downloadManager
								.getDownloadInfo(j);
						if (downloadInfo.getAppId().equals(id)) {
							rb = downloadInfo;
							rb.setTypeCode(typeCode);
						}
					}
					// The name field is compared against installed package names; it is the same
					// value passed to startApk and matched by the install receiver.
					for (int k = 0; k < userCount; k++) {
						String packName = usersApps.get(k);
						if (packName.equals(name)) {
							LogUtils.i(packName);
							rb.setInstall(true);
						}
					}
					// Rows are appended without a duplicate check, so fetching a page twice adds
					// its rows twice.
					boutiques.add(rb);

				}
				// 显示控件
				lv.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// A missing key stops parsing at that item; rows already appended stay in the list.
			e.printStackTrace();
			handler.sendEmptyMessage(ERROR);
		}

	}

	class PlayAdapter extends BaseAdapter {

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
		/**
		 * 先尝试使用缓存的view，如果缓存view为null，就创建一个新的view对象
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call reads the row from boutiques again, so replacements made by updateListView
			// or parseJson are shown.
			final RecommendBoutique rb = boutiques.get(position);
			ViewHolder holder;
			if (convertView == null) {
				// A new holder is bound to its row here, while a recycled holder is rebound
				// through update(rb).
				holder = new ViewHolder(mContext,rb);
				// 创建view对象，或读取缓存
				convertView = View.inflate(mContext, R.layout.item_rating, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvDes = (TextView) convertView.findViewById(R.id.tv_downloadNum);
				holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
				holder.medium = convertView.findViewById(R.id.rb_starNum);

				holder.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);

				// 将属性集合封装到convertView中，用来缓存holder
				convertView.setTag(holder);
				holder.refresh();
				
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.update(rb);
				
			}
			holder.tvName.setText(rb.getApkName());
			String des = rb.getDownloadTotalNum() + "次下载\t" + rb.getApkSize();
			holder.tvDes.setText(des);
			Picasso.with(mContext).load(rb.getLargeIcon())
					.placeholder(R.drawable.ic_stub) // 占位图
					.error(R.drawable.ic_error) // 错误图
					.into(holder.ivIcon);
			((RatingBar) (holder.medium)).setRating(Float.valueOf(rb.getStarNum()) / 2);
			
			
			// download
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is looked up again at click time because the object at this index
					// may have been replaced since the view was bound.
					RecommendBoutique rb = boutiques.get(position);

					// 判断应用是否已安装
					if (rb.isInstall()) {
						InstallApkUtils.startApk(mContext, rb.getName());
					} else {
						HttpHandler.State state = rb.getState();
						// A null state means the row was never queued, so a new download is added;
						// any other state goes to downloadUITackle.
						if (state == null) {
							try {
								String target = FilePathUtils
										.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(),
										"示例市场", target, true, false, null, rb);// 如果文件存在，则自动断点续传

							} catch (DbException e) {
								new HandlerMsgTackle()
										.sendEmptyMessage(HandlerConstant.UNTACKLE);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext,downloadManager,
									rb, state);
						}
						// Redraws so the button reflects the new download state.
						PlayAdapter.this.notifyDataSetChanged();
					}

				}
			});

			downloadUITackle.updateData(holder, rb);
			// Installed rows clear their download state and show the open button, skipping the
			// state-based colour below.
			if (rb.isInstall()) {
				rb.setState(null);
				holder.refresh();
				holder.btnDownLoad.setText("打开");
				holder.btnDownLoad.setBackgroundResource(R.color.btn_open);
				return convertView;
			}
			if (rb.getState() == null) {
				holder.btnDownLoad.setBackgroundResource(R.color.btn_nomal);
			} else {
				holder.btnDownLoad.setBackgroundResource(R.color.btn_open);
			}
			return convertView;
		}


	}
	
	@Override
	public void tackleError() {
		// 数据获取失败，
		LogUtils.i("RecommendChildHotFragment----Error");
	}

	@Override
	public void onRefresh() {
		// 下拉刷新
	}

	@Override
	public void onLoadMore() {
		// Fetches the next page, using the counter that onSuccess advanced.
		loadData();
	}
	
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form "package:com.example.app", and dropping its first 8
				// characters ("package:") leaves "com.example.app".
				final String packName = intent.getDataString().substring(8);
				IntegrateUtils.addUserPoint(context);
				// The thread scans a copy taken here, on the main thread, which alone adds rows.
				final List<RecommendBoutique> rows = new ArrayList<RecommendBoutique>(boutiques);
				new Thread(){

					@Override
					public void run() {
						// Only the first row whose name matches is marked installed; it posts
						// UPDATE_UI with the adapter to the handler and starts the record service
						// with the row's id and type "2".
						for (RecommendBoutique re : rows) {

							if (re.getName() != null) {
								if (re.getName().equals(packName)) {
									re.setInstall(true);
									Message msg = handler.obtainMessage();
									msg.what = HandlerTackle.UPDATE_UI;
									msg.obj = adapter;
									handler.sendMessage(msg);
									Intent service = new Intent(mContext,
											DownloadInstallRecordService.class);
									service.putExtra("id", re.getAppId());
									service.putExtra("type", "2");
									mContext.startService(service);
									break;
								}

							}
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * Adds the name and icon views to the base download holder, which the adapter fills directly.
	 */
	class ViewHolder extends ViewHolderDownloadBase {
		TextView tvName;
		ImageView ivIcon;

		public ViewHolder(Context mAppContext,RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}
	}
}
