/*
 * Shows a paged, load-more list of apps fetched by POST from URLPaths.LURL_MAXDOWNLOAD, each row
 * with a download or open button tied to the shared download manager. loadData sends the current
 * page, parseJson appends the reply's rows to boutiques (swapping in download-manager objects with
 * the same id and flagging apps already installed), and HotAdapter draws them. A PACKAGE_ADDED
 * receiver, registered when the view is first built and unregistered in onDestroy, marks a
 * matching row installed and asks the handler to redraw. onStart re-syncs rows with
 * DownloadActivity.deleteApp before the list is shown again.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热度子fragment界面
 * 
 */
public class RecommendChildHotFragment extends BaseFragment implements BSRTListView.IXListViewListener{
	
	private BSRTListView lv;
	private List<RecommendBoutique> boutiques;
	View view;
	/**
	 * Static, so the row picked in onItemClick can be read without an instance of this fragment;
	 * each tap overwrites it.
	 */
	public static  RecommendBoutique rb;
	HotAdapter adapter;
	private ProgressBar pb;
	InstallReceiver receiver;
	private RelativeLayout  root_rl;
	NetWorkError netWorkError = new NetWorkError();
	/**
	 * Next page to request: parseJson resets it from the server reply and onSuccess then adds one.
	 */
	private int page = 1;
	@Override
	public void onStart() {
		super.onStart();
		// adapter is set in onCreateView; the check keeps updateListView from calling
		// notifyDataSetChanged on null.
		if(adapter!=null){
			updateListView();
		}
	}

	/**
	 * Replaces each row with the DownloadActivity.deleteApp entry that has the same appId, so the
	 * list then shows that object's state. The inner loop does not break, so with duplicate ids
	 * the last match wins. Nothing happens while boutiques is null.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in a field, so a later onCreateView returns it unchanged and
		// the list, adapter and receiver are set up once per fragment instance; the receiver
		// registered here is the one onDestroy unregisters.
		if (view == null) {
		 boutiques = new ArrayList<RecommendBoutique>();
		 view = inflater.inflate(R.layout.fragment_recmomend_child, null,
					false);
		 root_rl  = (RelativeLayout) view.findViewById(R.id.root_rl);
		 receiver = new InstallReceiver();
			IntentFilter filter = new IntentFilter(
					"android.intent.action.PACKAGE_ADDED");
			filter.addDataScheme("package");
			// 注册广播接收者
			getActivity().registerReceiver(receiver, filter);
			
			lv = (BSRTListView) view.findViewById(R.id.bsrt_lv);
			
			lv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		 	lv.setPullRefreshEnable(false);
			lv.setPullLoadEnable(true);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// List positions are one higher than indexes into boutiques, so position 1
					// reads row 0; the same shifted index is passed on to the description screen.
					rb = boutiques.get(position-1);
					startActivity(ToastUtils.jump2AppDesActivity(mContext, position-1,"com.fenmera.appmarket.fragment.RecommendChildHotFragment"));
				}
			});
			pb = (ProgressBar) view.findViewById(R.id.pb);
			adapter = new HotAdapter();
			lv.setAdapter(adapter);
			// 给ListView设置滑动监听
			lv.setXListViewListener(this);
			
		}
		return view;
	}

	@Override
	public void loadData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mtypeCode", "");
		// The page goes out as a string, e.g. "1" on the first request.
		params.addBodyParameter("page", page+"");
		http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_MAXDOWNLOAD, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pb.setVisibility(View.GONE);
						lv.setPullLoadEnable(true);
						// Order matters: page is increased only after parseJson has overwritten
						// it, so a reply carrying page "3" makes the next request ask for 4.
						parseJson(responseInfo.result);
						onload();
						lv.setFailure(false);
						page++;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						pb.setVisibility(View.GONE);
						// With no rows yet, the error view takes the list's place, and its button
						// and image both retry the same way; load-more stays off until a success
						// turns it back on.
						if(boutiques.size()==0){
							lv.setPullLoadEnable(false);
							netWorkError.showError(mContext, root_rl, lv);
							//重新加载布局
							netWorkError.btn
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											pb.setVisibility(View.VISIBLE);
											netWorkError.removeView(root_rl);
											netWorkError.showView();
											loadData();
											lv.setPullLoadEnable(false);
										}
									});
							
							netWorkError.iv
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											pb.setVisibility(View.VISIBLE);
											netWorkError.removeView(root_rl);
											netWorkError.showView();
											loadData();
											lv.setPullLoadEnable(false);
										}
									});
						}else{
							// With rows already shown, only the footer is flagged as failed; page
							// is left as it was, so the next load-more asks for the same page
							// again.
							lv.setFailure(true);
							lv.setVisibility(View.VISIBLE);
							onload();
						}
					}

				});
	}

	private void parseJson(String result) {
		// The download count and the installed package list are read once per reply and reused for
		// every item.
		int listCount = downloadManager.getDownloadInfoListCount();
		List<String> userApps = AppInfoProvider.getUserApps(mContext);
		int userCount = userApps.size();
		try {
			JSONObject rootJS = new JSONObject(result);
			String code = rootJS.getString("code");
			// A JSONException here or on any missing key stops the loop and posts ERROR to
			// handler; rows added before the failing item stay in boutiques without a redraw.
			page = Integer.valueOf(rootJS.getString("page"));
			// Any code other than "success" adds no rows and leaves the list as it was.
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
					String mtypeCode = data.getString("mtypeCode");

					RecommendBoutique rb = new RecommendBoutique(apkName, name,
							apkpath, "", id, downloadTotalNum, smallIcon,meduimIcon,
							largeIcon, apkSize, starNum);
					rb.setTypeCode(mtypeCode);
					// 遍历循环下载器里的集合个数，如果ID相同的话，就更换对象
					for (int j = 0; j < listCount; j++) {
						RecommendBoutique downloadInfo = downloadManager
								.getDownloadInfo(j);
						if (downloadInfo.getAppId().equals(id)) {
							rb = downloadInfo;
							 // The replacing download object takes the fresh type code; the loop
							 // does not break, so the last matching download wins.
							 rb.setTypeCode(mtypeCode);
						}
					}
					
					for (int k = 0; k < userCount; k++) {
						String packName = userApps.get(k);
						// name holds the package name: it is compared with installed packages here
						// and with the broadcast package in InstallReceiver.
						if (packName.equals(name)) {
							rb.setInstall(true);
						}
					}
					boutiques.add(rb);
				}
				lv.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
				return;
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(ERROR);
		}
	}

	/**
	 * Binds boutiques to list rows by index; getItemId returns the position itself.
	 */
	class HotAdapter extends BaseAdapter {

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
			RecommendBoutique rb = boutiques.get(position);
			final int index = position; 
			ViewHolder holder ;
			// A holder is built only for a newly inflated row view; recycled views reuse the
			// tagged holder and get the current row through update.
			if (convertView == null) {
				holder = new ViewHolder(mContext,rb);
				convertView = View.inflate(mContext, R.layout.item_rating,
						null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				
				holder.tvDes = (TextView) convertView
						.findViewById(R.id.tv_downloadNum);
				holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_download);
				holder.medium = convertView.findViewById(R.id.rb_starNum);
				holder.btnDownLoad = (Button)convertView.findViewById(R.id.btn_download);
				convertView.setTag(holder);
				holder.refresh();
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.update(rb);
			}

			holder.tvName.setText(rb.getApkName());
			String des = rb.getDownloadTotalNum() + "次下载	" + rb.getApkSize();
			holder.tvDes.setText(des);
				Picasso.with(mContext).load(rb.getLargeIcon())
				.error(R.drawable.ic_error)
				.placeholder(R.drawable.ic_stub)
				.into(holder.ivIcon);
			// 设置RatingBar星级（满分10分折算为5颗星）
			float starNum = Float.valueOf(rb.getStarNum());
			((RatingBar)holder.medium).setRating(starNum / 2);
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the row again at click time instead of using the rb bound when drawn,
					// so a row swapped in later by updateListView is the one acted on.
					RecommendBoutique rb = boutiques.get(index);
					if (rb.isInstall()) {
						InstallApkUtils.startApk(mContext, rb.getName());
					} else {
						HttpHandler.State state = rb.getState();
						// With no download state the app is queued as a new download into the path
						// from FilePathUtils; otherwise the existing state is handed to
						// downloadUITackle.
						if (state == null) {
							try {
								String target = FilePathUtils
										.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(),
										"示例商店", target, true, false, null, rb);
							} catch (DbException e) {
								new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext,
									downloadManager, rb, state);

						}
						// Redraws every row so the button reflects the changed download state.
						HotAdapter.this.notifyDataSetChanged();
					}
				}

			});
			downloadUITackle.updateData(holder, rb);
			// An installed app drops any download state, so the row shows the open button instead
			// of progress.
			if (rb.isInstall()) {
				rb.setState(null);
				holder.refresh();
				holder.btnDownLoad.setText("打开");
				holder.btnDownLoad.setBackgroundResource(R.color.btn_open);
			} else {
				if (rb.getState() == null) {
					holder.btnDownLoad
							.setBackgroundResource(R.color.btn_nomal);
				} else {
					holder.btnDownLoad
							.setBackgroundResource(R.color.btn_open);
				}
			}
			return convertView;
		}

	}

	/**
	 * Adds name and icon views to the download holder; getView assigns these and the
	 * download-related views after inflating.
	 */
	class ViewHolder extends ViewHolderDownloadBase{
		TextView tvName;
		ImageView ivIcon;
		public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);
		}
	}
	
	//安装的广播接受者
	
	class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("android.intent.action.PACKAGE_ADDED")) {
				// 去掉"package:"前缀得到包名
				String packName = intent.getDataString().substring(8);
				IntegrateUtils.addUserPoint(context);
				// Stops at the first matching item, so one broadcast sends at most one refresh
				// message and one record request.
				// The thread scans a copy taken here, on the main thread, which alone adds rows.
				final List<RecommendBoutique> rows = new ArrayList<RecommendBoutique>(boutiques);
				// The install flag is set on the shared row object, then UPDATE_UI is sent with
				// the adapter as obj so the redraw happens through the handler.
				new Thread() {
					public void run() {
						for(RecommendBoutique re : rows){
							String name = re.getName();
							if(name!=null)
							if(name.equals(packName)){
							    re.setInstall(true);
								Message msg = handler.obtainMessage();
								msg.what = HandlerTackle.UPDATE_UI;
								msg.obj = adapter;
								handler.sendMessage(msg);	
								// Records the install of this app id with
								// DownloadInstallRecordService, passing type "2".
								Intent service = new Intent(mContext,DownloadInstallRecordService.class);
								service.putExtra("id", re.getAppId());
								service.putExtra("type", "2");
								mContext.startService(service);
								break;
							}
						} 
					
					}
				}.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver is set only in onCreateView together with its registration, so unregistering
		// runs only for a registered receiver.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	
	@Override
	public void tackleError() {

	}
	
	//实现ListView的下拉和上啦监听
		/**
		 * 停止加载更多
		 */
		private void onload() {
			// Called after both success and failure so the load-more footer stops.
			lv.stopLoadMore();
		}

		@Override
		public void onRefresh() {

		}

		@Override
		public void onLoadMore() {
			// Fetches the page held in page and appends its rows.
			loadData();
		}
	
}
