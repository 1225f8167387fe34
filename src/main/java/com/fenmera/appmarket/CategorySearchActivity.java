/*
 * Shows a paged list of apps for a category passed in the launching Intent, fetched by POST from
 * the category query URL and parsed into RecommendBoutique rows held in categorySearchs. The first
 * response builds the CSAdapter, and onLoadMore then requests later pages, which resolvingJson
 * appends before the list is redrawn. Each row is checked against the DownloadManager's entries
 * and the installed-app list, so its button opens the app, starts a download or hands the current
 * download state to DownloadUITackle. A package-install broadcast marks matching rows on a worker
 * thread and signals CSAHandler to redraw on the main thread. The list, page and total are shared
 * by the network callbacks, the adapter and the receiver.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.Category;
import com.fenmera.appmarket.domain.CategorySearch;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySearchActivity extends Activity implements BSRTListView.IXListViewListener{
    
	private ImageButton imageButton;
	private List<RecommendBoutique> categorySearchs;
	protected CSAdapter adapter;
	/**
	 * Created during construction on the main thread, so its messages are handled there; the
	 * install receiver's worker thread uses it to request a redraw.
	 */
	CSAHandler handler = new CSAHandler(this);
	private DownloadUITackle downloadUITackle;
	private DownloadManager downloadManager;
	HttpUtils http;
	InstallReceiver receiver;
	private Context mContext;
	private BSRTListView lv;
	private ProgressBar pb;
	private StateBarTop barTop = new StateBarTop();
	private com.fenmera.appmarket.domain.Category category;
	/**
	 * Last page number reported by the server, kept as a string because it is sent as a body
	 * parameter and read back with getString.
	 */
	private String page = "1";
	/**
	 * Stays -1 until a successful response sets it, which keeps the "total <= 1" check in the
	 * first callback true if parsing returned early.
	 */
	private int total = -1;
	
	/**
	 * Static, so the row chosen on click outlives this instance; it is set before the activity
	 * built by ToastUtils.jump2AppDesActivity is started.
	 */
	public static RecommendBoutique rb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(),this);
		setContentView(R.layout.activity_category_search);
		this.mContext = this;
		pb = (ProgressBar) findViewById(R.id.pb);
		imageButton = (ImageButton) findViewById(R.id.ib_search);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,SearchActivity.class);
				startActivity(intent);
			}
		});
		
		receiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Registered here and unregistered in onDestroy; the "package" data scheme is needed for
		// ACTION_PACKAGE_ADDED broadcasts to match.
		registerReceiver(receiver ,filter );
		
		http = new HttpUtils();
		downloadUITackle = new DownloadUITackle();
		lv = (BSRTListView) findViewById(R.id.bsrt_lv);
		// Only loading further pages from the bottom is enabled; onRefresh is empty.
		lv.setPullRefreshEnable(false);
		lv.setPullLoadEnable(true);
		
		lv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		lv.setXListViewListener(this);
		// The install receiver walks the rows on its own thread while pages are added.
		categorySearchs = new CopyOnWriteArrayList<RecommendBoutique>();
		resolvingUrl();
		downloadManager = DownloadService.getDownloadManager(this);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setText("分类");
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                // The list position is offset by one, so position 1 maps to the first entry in
                // categorySearchs.
                rb = categorySearchs.get(position-1);
                startActivity(ToastUtils.jump2AppDesActivity(mContext,position-1,"com.fenmera.appmarket.CategorySearchActivity"));
                
            }
        });
	}

	private void resolvingUrl() {
		// When the Intent carries no category, params stays null and onLoadMore never pages.
		category = (Category) getIntent().getSerializableExtra("category");
		RequestParams params = null;
		if(category != null){
			params = new RequestParams();
			params.addBodyParameter("mtypeCode", category.getMtypeCode());
			params.addBodyParameter("typeCode", category.getTypeCode());
			params.addBodyParameter("page", page+"");
		}
		http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_CATEGORY_QUERY, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pb.setVisibility(View.GONE);
				resolvingJson(responseInfo.result);
				// With total 0 or 1 there is nothing further to load, so the load-more footer is
				// turned off before the adapter is attached.
				if(CategorySearchActivity.this.total <= 1)
					lv.setPullLoadEnable(false);
				
				// The adapter is built only after the first page has been parsed, so getView
				// always reads a filled list, or an empty one if the response failed.
				adapter = new CSAdapter();
				lv.setAdapter(adapter);
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
	
	private void resolvingJson(String json){
		try {
			int userCount = 0;
			List<String> usersApps = null;
			// Read once per response; the inner loop below scans the download manager's entries by
			// index up to this count.
			int listCount = downloadManager.getDownloadInfoListCount();
			JSONObject rootJson = new JSONObject(json);
			String code = rootJson.getString("code");
			// On any code other than "success" nothing is added and page and total keep their
			// previous values.
			if(!"success".equals(code))
				return;
		
			// Installed apps are read only while page is still "1", so on later pages userCount
			// stays 0 and the install loop below is skipped.
			if(page.equals("1")){
				usersApps = AppInfoProvider.getUserApps(this);
				userCount = usersApps.size();
			}
			page = rootJson.getString("page");
			// Integer.valueOf throws NumberFormatException, not JSONException, if "total" is not a
			// number; that exception is not caught here.
			total = Integer.valueOf(rootJson.getString("total"));
			JSONArray jsonArray = rootJson.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String apkName = object.getString("apkName");
				String name = object.getString("name");
				String apkpath = object.getString("apkpath");
				String starNum = object.getString("starNum");
				String id = object.getString("id");
				String largeIcon = object.getString("largeIcon");
				String downloadTotalNum = object.getString("downloadTotalNum");
				String apkSize = object.getString("apkSize");
				
				
				// Rows are built as CategorySearch but typed as RecommendBoutique so a download
				// manager entry can replace one.
				RecommendBoutique search = new CategorySearch();
				search.setApkName(apkName);
				search.setApkSize(apkSize);
				search.setApkpath(apkpath);
				search.setDownloadTotalNum(downloadTotalNum);
				search.setAppId(id);
				search.setLargeIcon(largeIcon);
				search.setName(name);
				search.setStarNum(starNum);
				
				String typeCode = object.getString("typeCode");
				// The row's typeCode comes from the launching category; it is replaced by the
				// response's own typeCode only when the row is swapped for a download entry below.
				if(category != null)
					search.setTypeCode(category.getTypeCode());
				
				for (int j = 0; j < listCount; j++) {
					RecommendBoutique downloadInfo = this.downloadManager.getDownloadInfo(j);
					if(downloadInfo.getAppId().equals(id)){
						// Matching by app id swaps in the manager's own object, so the row and the
						// running download share state; a later match in the loop wins.
						search = downloadInfo;
						search.setTypeCode(typeCode);
					}
					
				}
				
				for (int k = 0; k < userCount; k++) {
					String packName = usersApps.get(k);
					// The installed-app list is compared with the row's name field, the same field
					// InstallReceiver matches package names against.
					if(packName.equals(name)){
						search.setInstall(true);
					}
				}
				
				categorySearchs.add(search);
			}
			// The check counts every row added so far, so it can only fire while the list is still
			// empty after a response.
			if(categorySearchs.size() == 0){
				lv.setVisibility(View.GONE);
				Toast.makeText(this, "没有搜索结果", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		if(category == null)
			return;
		// Local copy of the page number; the field is updated from it below once it has been
		// incremented.
		int page = Integer.valueOf(this.page);
		// Paging stops once the current page is past total. Otherwise the page is incremented and
		// stored before the request is sent; the response's "page" overwrites it again, and a
		// failure puts the one before back.
		if(Integer.valueOf(this.page) > total){
			resetState();
			return;
		}
		page++;
		this.page = page+"";
		RequestParams params = new RequestParams();
		params.addBodyParameter("mtypeCode", category.getMtypeCode());
		params.addBodyParameter("typeCode", category.getTypeCode());
		params.addBodyParameter("page", page+"");
		http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_CATEGORY_QUERY, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				resolvingJson(responseInfo.result);
				// notifyDataSetChanged is needed here because the rows were appended to the list
				// the existing adapter already reads.
				adapter.notifyDataSetChanged();
				resetState();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				CategorySearchActivity.this.page = Integer.valueOf(CategorySearchActivity.this.page) - 1 + "";
				resetState();
				// A HandlerMsgTackle is created just to post the UNTACKLE message for this
				// failure.
				new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
			}
		});
		
	}
	
	/**
	 * Called on every way out of onLoadMore so the list's footer does not stay in its loading
	 * state.
	 */
	private void resetState(){
		lv.stopRefresh();
		lv.stopLoadMore();
	}
	
	class CSAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return categorySearchs.size();
		}

		@Override
		public Object getItem(int position) {
			return categorySearchs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecommendBoutique search = categorySearchs.get(position);
			final int index = position;
			ViewHolder holder = null;
			// A new holder is built with the current row and refresh() sets its first state; a
			// recycled view keeps its holder and gets update() with the row now shown.
			if(convertView == null){
				holder = new ViewHolder(mContext,search );
				convertView = View.inflate(CategorySearchActivity.this, R.layout.item_rating, null);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvDes = (TextView) convertView.findViewById(R.id.tv_downloadNum);
				holder.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);
				holder.medium = (RatingBar) convertView.findViewById(R.id.rb_starNum);
		        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
		        holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
		        holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
				convertView.setTag(holder);
				//刷新初始状态
				holder.refresh();
			}else{
				holder = (ViewHolder) convertView.getTag();
				holder.update(search);
			}
			
			String num;
			// Counts of 10000 or more are shown in units of 万 using integer division, so "25300"
			// shows as "2万" and "9999" stays "9999".
			if(Integer.valueOf(search.getDownloadTotalNum()) >= 10000){
				num = Integer.valueOf(search.getDownloadTotalNum())/10000+"万";
			}else{
				num = Integer.valueOf(search.getDownloadTotalNum())+"";
			}
			((RatingBar) holder.medium).setRating(Float.valueOf(search.getStarNum())/2);
			holder.tvDes.setText(num+"次下载"+"\t\t"+search.getApkSize());
			
			holder.tvName.setText(search.getApkName());
			Picasso.with(CategorySearchActivity.this).load(search.getLargeIcon()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_error).into(holder.ivIcon);
			// The label is set to "打开" only for installed rows; other labels are left to
			// downloadUITackle.updateData below.
			if(search.isInstall())
			    holder.btnDownLoad.setText("打开");
			holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row is read again by its index when clicked, so the click acts on the
					// row's current object, including one swapped in from the download manager.
					RecommendBoutique cs = categorySearchs.get(index);
					if(cs.isInstall()){
						InstallApkUtils.startApk(CategorySearchActivity.this, cs.getName());
					}else{
						HttpHandler.State state = cs.getState();
						// A null state means no download exists yet for this row, so a new one is
						// queued into the download path; otherwise the current state decides what
						// DownloadUITackle does.
						if(state == null){
							try {
								String target = FilePathUtils.getDownloadAPkPath(CategorySearchActivity.this);
								
								cs.setDownload(true);
								downloadManager.addNewDownload(cs.getApkpath(), "bt", target, true, false, null, cs);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
						}else
							downloadUITackle.tackleDownloadState(mContext,downloadManager,cs,state);
						// Redraws every visible row so the button and progress views show the new
						// download state.
						notifyDataSetChanged();
					}
				}
			});
			// Runs last for every row, after the name, icon and count are set, to sync the
			// download widgets with the row.
			downloadUITackle.updateData(holder,search);
			return convertView;
		}
		
	}

	/**
	 * Static and holding only a WeakReference, so a queued message does not keep a finished
	 * activity reachable; message 0 redraws the list.
	 */
	static class CSAHandler extends Handler{

    	WeakReference<CategorySearchActivity> mReference;
    	
    	CSAHandler(CategorySearchActivity activity){
    		mReference =  new WeakReference<CategorySearchActivity>(activity);
    	}
		
		@Override
		public void handleMessage(Message msg) {
			CategorySearchActivity activity = mReference.get();
			// The activity may already have been collected when a message arrives from the
			// receiver's thread; then the message is dropped.
			if (activity == null) return;
			switch(msg.what){
			case 0:
				LogUtils.i("handleMessage");
				activity.adapter.notifyDataSetChanged();
				break;
			}
		}
		
	}
	
	/**
	 * Adds the icon and name views to the download widgets that ViewHolderDownloadBase provides.
	 */
	class ViewHolder extends ViewHolderDownloadBase{
        ImageView ivIcon;
		TextView tvName;

        public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
            super(mAppContext, downloadInfo);
        }
    }
	
	class InstallReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				String dataString = intent.getDataString();
				// strip the "package:" prefix
				final String packName = dataString.substring(8);
				// The scan runs off the main thread, and the row is changed there; only the redraw
				// is sent back through handler.
				new Thread(){
					public void run() {
						
						// Iterating the CopyOnWriteArrayList reads a snapshot, so pages appended
						// meanwhile do not break the loop; only the first row with a matching name
						// is marked.
						for (RecommendBoutique re : categorySearchs) {
							
								if(re.getName() != null && re.getName().equals(packName)){
									re.setInstall(true);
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null-checked because the receiver field is assigned partway through onCreate.
		if(receiver != null)
			unregisterReceiver(receiver);
	}
	
	
}
