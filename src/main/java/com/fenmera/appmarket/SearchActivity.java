/*
 * Searches an app catalogue and shows the results with download and install controls. Each edit of
 * the search field posts the text to the search endpoint through OkHttp and fills a paged
 * suggestion list (spinner). The search button, the Enter key or a tapped suggestion runs a full
 * search through xUtils HttpUtils, which parses the JSON into RecommendBoutique rows in lvBsrt.
 * Each row is merged with a matching download record and marked installed when its name matches an
 * installed user app. A package-added receiver marks rows installed later on. Off-thread results
 * reach the views through SAHandler, and CycleTask sends HOT_TAG messages that set the field's
 * hint.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.CycleTask;
import com.fenmera.appmarket.domain.KeySearch;
import com.fenmera.appmarket.domain.KeySearchData;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the load-more listener of the result list; its onRefresh does nothing because pull-refresh
 * is disabled on both lists.
 */
public class SearchActivity extends Activity implements BSRTListView.IXListViewListener{
	private List<RecommendBoutique> boutiques;
	private SearchAdapter adapter;
	private BSRTListView lvBsrt;
	private Button btnSearch;
	private EditText etSearch;
	private ProgressBar pbWait;
	/**
	 * Server "total" from the last successful results page; onLoadMore compares it with page to
	 * stop paging.
	 */
	private int total;
	/**
	 * Next results page to request: searchData resets it to 1 and each successful response
	 * increments it.
	 */
	private int page = 1;
	/**
	 * Next suggestion page: every text change resets it to 1 and each KEYUI message increments it.
	 */
	private int spPage = 1;
	HttpUtils http;
	private Context mContext;
	private ToastUtils toastUtils;
	private Button btnCancle;
	/**
	 * Set to the tapped result just before the detail activity is started, alongside its index.
	 */
	public static RecommendBoutique rb;
	public DownloadManager downloadManager;
	public DownloadUITackle downloadUITackle;
	InstallReceiver receiver;
	private CycleTask cycleTask;
	/**
	 * Code passed to CycleTask; the handler casts the obj of these messages to String and uses it
	 * as the field hint.
	 */
	private final static int HOT_TAG = 1001;
	/**
	 * Codes sent by loadKey's callbacks: KEYUI carries a KeySearch, KEYFAILUE carries nothing.
	 */
	private static final int KEYFAILUE = -11;
	private static final int KEYUI = 11;
	@ViewInject(R.id.spinner)
	private BSRTListView spinner;
	private SpinnerAdapter spAdapter = new SpinnerAdapter();
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread that creates
	 * the activity.
	 */
	SAHandler handler = new SAHandler(this);
	@OnClick(R.id.btn_back)
	public void back(View v){
		this.finish();
	}
	
	private StateBarTop barTop = new StateBarTop();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		http = new HttpUtils();
		mContext = this;
		// The install receiver walks the rows on its own thread while pages are added.
		boutiques = new CopyOnWriteArrayList<RecommendBoutique>();
		toastUtils = new ToastUtils(this);
		downloadManager = DownloadService.getDownloadManager(mContext);
		downloadUITackle = new DownloadUITackle();
		// Must run before the receiver and cycleTask start, because their messages touch etSearch
		// and lvBsrt, which init assigns.
		init();
		receiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Matched by unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
		cycleTask = new CycleTask(handler, HOT_TAG);
		cycleTask.start();
	}
	/**
	 * Set when a load-more starts and cleared when its result is handled.
	 */
	private boolean isLoadMoreKey = false;
	private boolean isLoadMoreData = false;
	
	/**
	 * Cancels any in-flight call with the same tag, so only the latest text's suggestions arrive,
	 * then posts the trimmed text and spPage. A success code with non-empty data becomes KEYUI; an
	 * HTTP error or IO failure becomes KEYFAILUE; any other successful response sends no message.
	 */
	private void loadKey(String reqTag){
		APPMarketApplication.client.cancel(reqTag);
		RequestBody body = new FormEncodingBuilder().add("name", etSearch.getText().toString().trim())
				                                    .add("page", String.valueOf(spPage)).build();
		Request request = new Request.Builder().tag(reqTag).post(body).url(URLPaths.LURL_SEARCH).build();
		APPMarketApplication.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response res) throws IOException {
				if(res.isSuccessful()){
					Gson gson = new Gson();
					KeySearch keySearch = gson.fromJson(res.body().string(), KeySearch.class);
					if(keySearch.getCode().equals("success") && keySearch.getData().size() > 0){
						Message msg = handler.obtainMessage();
						msg.what = KEYUI;
						msg.obj = keySearch;
						handler.sendMessage(msg);
					}
					
					LogUtils.i(keySearch.toString());
				}else{
					LogUtils.i(new StringBuilder().append(res.code()).toString());
					handler.sendEmptyMessage(KEYFAILUE);
				}
				
			}
			
			@Override
			public void onFailure(Request req, IOException e) {
				LogUtils.i(e.getMessage());
				handler.sendEmptyMessage(KEYFAILUE);
			}
		});
	}
	private List<KeySearchData> spData = new ArrayList<KeySearchData>() ;
	private void init(){
		barTop.setTranslucentStatus(getWindow(), SearchActivity.this);
		setContentView(R.layout.activity_search);
		ViewUtils.inject(this);
		spinner.setAdapter(spAdapter);
		spinner.setPullLoadEnable(false);
		spinner.setPullRefreshEnable(false);
		// Suggestion load-more stays off until KEYUI finds more pages remain.
		spinner.setXListViewListener(new BSRTListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				//不需要刷新
			}
			
			@Override
			public void onLoadMore() {
				isLoadMoreKey = true;
				loadKey("serach");
			}
		});
		spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item positions are one higher than spData indexes, so the first suggestion is
				// read at position 1.
				KeySearchData searchData = spData.get(position - 1);
				// setText fires the text watcher, which clears spData and requests suggestions
				// again before the spinner is hidden below.
				etSearch.setText(searchData.getApkName());
				etSearch.setSelection(searchData.getApkName().length());
				spinner.setVisibility(View.GONE);
				searchData();
			}
		});
		lvBsrt = (BSRTListView) findViewById(R.id.lv_bsrt);
		lvBsrt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			
				// Same one-position shift as the suggestion list.
				rb = boutiques.get(position -1 );
				startActivity(ToastUtils.jump2AppDesActivity
						 (mContext, position - 1,"com.fenmera.appmarket.SearchActivity"));	
			}
		});
		lvBsrt.setPullRefreshEnable(false);
		lvBsrt.setPullLoadEnable(true);
		pbWait = (ProgressBar) findViewById(R.id.pb_wait);
		// Pauses Universal Image Loader while the list scrolls or flings.
		lvBsrt.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		lvBsrt.setXListViewListener(this);
		adapter = new SearchAdapter();
		lvBsrt.setAdapter(adapter);
		btnSearch= (Button) findViewById(R.id.btn_search);
		etSearch = (EditText) findViewById(R.id.et_search);
		btnCancle = (Button) findViewById(R.id.btn_cancle);
		etSearch.requestFocus();
		btnCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count == 0){
					lvBsrt.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
				}
				spData.clear();
				spPage = 1;
				spinner.setPullLoadEnable(false);
				spinner.setPullRefreshEnable(false);
				spAdapter.notifyDataSetChanged();
				loadKey("serach");
				if(start > 0 || count > 0) {
					btnCancle.setVisibility(View.VISIBLE);
				} else {
					btnCancle.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				spData.clear();
				spinner.setVisibility(View.GONE);
				searchData();
			}
		});
	}
	
	/**
	 * Does nothing for blank or whitespace-only text. Otherwise it clears the results and restarts
	 * paging at page 1 with load-more re-enabled.
	 */
	private void searchData() {
		if(etSearch.getText().toString() != null && !etSearch.getText().toString().trim().equals("")) {
			lvBsrt.setVisibility(View.GONE);
			pbWait.setVisibility(View.VISIBLE);
			LogUtils.i("into btnSearch");
			boutiques.clear();
			page = 1;
			lvBsrt.setPullLoadEnable(true);
			preData(page);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Posts the trimmed text, the page field and a device token. The token is sent empty when no
	 * device is registered or its token is empty.
	 */
	public void preData(int mPage){
			RequestParams params = new RequestParams();
			params.addBodyParameter("name",etSearch.getText().toString().trim());
			params.addBodyParameter("page", String.valueOf(page));
			String token = "";
			if(DeviceService.regDevice != null){
				if(!"".equals(DeviceService.regDevice.getToken())&&DeviceService.regDevice.getToken()!= null){
					token = DeviceService.regDevice.getToken();
				}
			}
			params.addBodyParameter("token",token);        
			http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_SEARCH,params, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					lvBsrt.setFailure(false);
					getJson(responseInfo.result);
					InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(etSearch.getWindowToken(),0);
					lvBsrt.stopLoadMore();
					pbWait.setVisibility(View.GONE);
					lvBsrt.setVisibility(View.VISIBLE);
					// page advances after every page received, so it names the next page to load.
					page++;
					adapter.notifyDataSetChanged();
					isLoadMoreData = false;
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					pbWait.setVisibility(View.GONE);
					onLoad();
					lvBsrt.setFailure(true);
					isLoadMoreData = false;
				}
			});
		}
	private void onLoad() {
		lvBsrt.stopLoadMore();
		lvBsrt.stopRefresh();
	}
	/**
	 * Expects {code, total, data[]} and adds rows only when code is "success". A missing key
	 * throws JSONException, which drops the rest of the page while earlier rows stay, and sends
	 * UNTACKLE through a new HandlerMsgTackle.
	 */
	private void getJson(String json) {
		try{
			RecommendBoutique recommend ;
			JSONArray array;
			String code,total,apkName,name,apkpath,id,downloadTotalNum,meduimIcon,largeIcon,apkSize,starNum,smallIcon;
			code="";
			int downloadSize = downloadManager.getDownloadInfoListCount();
			List<String> appNames = null;
			int userAppSize  = 0;
			JSONObject rootObject = new JSONObject(json); 
			code = rootObject.getString("code");
			if(code.equals("success")){
				total = rootObject.getString("total");
				this.total = Integer.valueOf(total);
				array = rootObject.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					// Installed user apps are read only while page is 1, once per row. On later
					// pages userAppSize stays 0, so the install loop below does nothing.
					if(page == 1){
						appNames = AppInfoProvider.getUserApps(mContext);
						userAppSize = appNames.size();
					}
					recommend = new RecommendBoutique();
					JSONObject object = array.getJSONObject(i);
					apkName =object.getString("apkName");
					name = object.getString("name");
					apkpath = object.getString("apkpath");
					id = object.getString("id");
					downloadTotalNum = object.getString("downloadTotalNum");
					meduimIcon = object.getString("meduimIcon");
					largeIcon = object.getString("largeIcon");
					apkSize = object.getString("apkSize");
					starNum = object.getString("starNum");
					smallIcon = object.getString("smallIcon");
					recommend.setApkName(apkName);
					recommend.setApkpath(apkpath);
					recommend.setApkSize(apkSize);
					recommend.setDownloadTotalNum(downloadTotalNum);
					recommend.setAppId(id);
					recommend.setLargeIcon(largeIcon);
					recommend.setMeduimIcon(meduimIcon);
					recommend.setName(name);
					recommend.setSmallIcon(smallIcon);
					recommend.setStarNum(starNum);
					// reuse the download record if this app is already in the download list
					for (int j = 0; j < downloadSize; j++) {
						RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(j);
						if(downloadInfo.getAppId().equals(id)){
							recommend = downloadInfo;
						}
					}
					// Matches installed package names against the row's name field, not apkName.
					for (int k = 0; k < userAppSize; k++) {
						String packName = appNames.get(k);
						if(packName.equals(name)){
							recommend.setInstall(true);
						}
					}
					recommend.setTypeCode(object.getString("typeCode"));
					boutiques.add(recommend);
				}
				// page has not been incremented yet here: with total 3, loading page 3 gives 3 ==
				// 3 and load-more is switched off.
				if(this.total == page){
					lvBsrt.setPullLoadEnable(false);
					lvBsrt.setPullRefreshEnable(false);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			HandlerMsgTackle handlerMsg = new HandlerMsgTackle();
			handlerMsg.sendEmptyMessage(HandlerConstant.UNTACKLE);
		}
	}
	/**
	 * Holds the activity weakly so queued messages don't keep a destroyed screen; messages are
	 * dropped once it has been collected.
	 */
	static class SAHandler extends Handler{
		WeakReference<SearchActivity> reference;
		SAHandler(SearchActivity reference){
			this.reference = new WeakReference<SearchActivity>(reference);
		}
		@Override
		public void handleMessage(Message msg) {
			SearchActivity activity = reference.get();
			if (activity == null) return;
			switch (msg.what) {
			case HOT_TAG:
				String tagName = (String) msg.obj;
				// The hint changes only for a non-empty tag.
				if(!"".equals(tagName) && tagName != null){
					activity.etSearch.setHint(tagName);
				}
				break;
			case KEYUI:
				KeySearch data = (KeySearch) msg.obj;
				// Added here, on the main thread, as the list reads spData while it lays out.
				activity.spData.addAll(data.getData());
				// spPage advances after every page of suggestions, so it names the next page to load.
				activity.spPage++;
				// Load-more stays enabled until the reported page equals the reported total.
				if(data.getTotal().equals(data.getPage())){
					activity.spinner.setPullLoadEnable(false);
				}else{
					activity.spinner.setPullLoadEnable(true);
				}
				activity.spinner.stopLoadMore();
				activity.spAdapter.notifyDataSetChanged();
					break;
			case KEYFAILUE:
				activity.spinner.stopLoadMore();
				break;
			// Sent by InstallReceiver after it marks a row installed.
			case 0:
				activity.adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			// Runs after every message, HOT_TAG included.
			activity.isLoadMoreKey = false;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			this.unregisterReceiver(receiver);
		}
		// Stops the hint messages so CycleTask no longer posts to this handler.
		if(cycleTask != null) cycleTask.finish();
	}
	
	@Override
	public void onRefresh() {
		//不需要刷新
	}
	@Override
	public void onLoadMore() {
		if(page > total){
			lvBsrt.stopLoadMore();
			lvBsrt.setPullLoadEnable(false);
			toastUtils.show();
			toastUtils.setShow(false);
		}else{
			isLoadMoreData = true;
			preData(page);
		}
		
	}
	
	
	/**
	 * Builds result rows from boutiques, which the install thread may walk at the same time.
	 */
	class SearchAdapter extends BaseAdapter{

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			ViewHolder holder;
			RecommendBoutique recommend = boutiques.get(position);
			// A new row builds its holder and refreshes it; a recycled row rebinds its holder to
			// this position's record.
			if(convertView == null){
				holder = new ViewHolder(mContext,recommend);
				convertView = View.inflate(getBaseContext(), R.layout.item_rating, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvDes = (TextView) convertView.findViewById(R.id.tv_downloadNum);
				holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
				holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
				holder.medium = convertView.findViewById(R.id.rb_starNum);
				holder.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);
				convertView.setTag(holder);
				holder.refresh();
			}else{
				holder = (ViewHolder)convertView.getTag();
				holder.update(recommend);
			}
			String des = new StringBuilder()
			.append(recommend.getDownloadTotalNum()).append("次下载").append("\t")
			.append(recommend.getApkSize()).toString();
			holder.tvDes.setText(des);
			holder.tvName.setText(recommend.getApkName());
			((RatingBar) holder.medium).setRating("".equals(recommend.getStarNum()) ? 0 : Float.valueOf(recommend.getStarNum()));
			holder.btnDownLoad.setText(recommend.getBtnText());
			Picasso.with(mContext).load(recommend.getLargeIcon()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_error).into(holder.ivIcon);
			// Overrides the rating set above with half of starNum, e.g. "7" gives 3.5; an empty
			// starNum leaves 0.
			float ratNumber = 0;
			if(!recommend.getStarNum().equals("") && recommend.getStarNum() != null){
				ratNumber = Float.valueOf(recommend.getStarNum()) / 2;
			}
			((RatingBar) holder.medium).setRating(ratNumber);
			// Looks up boutiques by index at click time, so it acts on whatever object the row
			// holds then. An installed app is launched by its name; a row with no download state
			// starts a new download into the APK directory; any other state goes to
			// downloadUITackle.
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RecommendBoutique rb = boutiques.get(index);
					if(rb.isInstall()){
						InstallApkUtils.startApk(mContext, rb.getName());
					}else{
						HttpHandler.State state = rb.getState();
						if (state == null) {
							try {
								String target = FilePathUtils.getDownloadAPkPath(mContext);
								downloadManager.addNewDownload(rb.getApkpath(),
										"示例科技", target, true, false, null,rb);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(),e);
								HandlerMsgTackle handlerMsg = new HandlerMsgTackle();
								handlerMsg.sendEmptyMessage(HandlerConstant.UNTACKLE);
							}
						} else {
							downloadUITackle.tackleDownloadState(mContext, downloadManager, rb, state);
						}
						adapter.notifyDataSetChanged();
					}
					
				}
			});
			// The label is set after update, so an installed row shows the open label whatever the
			// download state.
			holder.update(recommend);
			if(recommend.isInstall()){
				holder.btnDownLoad.setText("打开");
			}
			downloadUITackle.updateData(holder, recommend);
			return convertView;
		}
	}
	
	/**
	 * Adds the name and icon views to the base download holder.
	 */
	static class ViewHolder extends ViewHolderDownloadBase{
		TextView tvName;
		ImageView ivIcon;
		public ViewHolder(Context mAppContext, RecommendBoutique info) {
			super(mAppContext, info);
		}
	}
	class InstallReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				// strip the "package:" prefix
				final String packName = intent.getDataString().substring(8);
				// Scans on a new thread and marks only the first row whose name matches, then asks
				// the handler to redraw.
				new Thread(){
					public void run() {
						for (RecommendBoutique re : boutiques) {
							if(re.getName()==null)continue;
							if(re.getName().equals(packName)){
								re.setInstall(true);
								handler.sendEmptyMessage(0);
								return ;
							}
						}
					};
				}.start();
				
			}
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter acts only on ACTION_DOWN, and the matching up event is consumed so it does nothing
		// more. It runs the same search as the search button.
		if(event.getKeyCode()== KeyEvent.KEYCODE_ENTER){
			if(event.getAction() != KeyEvent.ACTION_DOWN) return true;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive())imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			spData.clear();
			spinner.setVisibility(View.GONE);
			searchData();
			return true;
		}else 
			return super.dispatchKeyEvent(event);
		
	}
	
	/**
	 * Shows each suggestion's apkName as the hint text of its row.
	 */
	class SpinnerAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return spData.size();
		}
		@Override
		public Object getItem(int position) {
			return spData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SpHolder holder;
			KeySearchData  data = spData.get(position);
			if(view == null){
				view = View.inflate(mContext, R.layout.item_spinner_key, null);
				holder = new SpHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
			}else{
				holder = (SpHolder) view.getTag();
			}
			holder.tv_name.setHint(data.getApkName());
			return view;
		}
	}
	/**
	 * tv_name is filled by ViewUtils.inject(holder, view) in SpinnerAdapter.getView.
	 */
	class SpHolder{
		@ViewInject(R.id.tv_name)
		TextView tv_name;	
	}
}
