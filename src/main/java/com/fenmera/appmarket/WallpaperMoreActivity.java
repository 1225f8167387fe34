/*
 * Shows a two-column, pull-up-to-load grid of wallpaper thumbnails for the app ID in the launching
 * intent, fetched page by page from URLPaths.LURL_WALLPAGER. loadData posts appId and the current
 * page number, and its callback passes the body to preData, which parses it with Gson. preData
 * posts SUCCESS with the items, or ERROR or FAILURE with a message, to WMAHandler. The handler
 * appends each page to datas, advances page and disables pulling once page passes total; errors
 * show the full error view only before the first page arrives. Tapping a thumbnail opens
 * WallpaperDesActivity with every loaded large-image URL and the tapped position.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmera.appmarket.domain.WallpagerData;
import com.fenmera.appmarket.domain.Wallpaper;
import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*
 * 壁纸
 */
public class WallpaperMoreActivity extends Activity implements INetData {

	@ViewInject(R.id.in_error)
	private View in_error;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.pull_refresh_grid)
	private PullToRefreshGridView pull_refresh_grid;
	
	private Context mContext;
	private OkHttpClient client = APPMarketApplication.client;
	/**
	 * All loaded items in page order, read by the adapter and the click listener and appended only
	 * on the main thread.
	 */
	private ArrayList<WallpagerData> datas = new ArrayList<WallpagerData>();
	private Adapter adapter;
	private WMAHandler handler = new WMAHandler(this);
	private GridView gridView;
	private String appID;
	/**
	 * True until the first successful page; it decides whether an error shows the full in_error
	 * view or only a toast.
	 */
	private boolean isFirst = true;
	/**
	 * Next page to request, starting at 1 and advanced only after a success, so a retry asks for
	 * the same page again.
	 */
	private int page = 1;
	/**
	 * Page count from the last successful response, written by preData before it posts SUCCESS.
	 */
	private int total;//总页数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpager_more);
		mContext = this;
		
		appID = getIntent().getStringExtra("appID");
		
		// The reply reaches the UI through the main-thread handler, which cannot run before
		// onCreate returns, so the injected views exist by then even though the request starts
		// first.
		loadData();
		ViewUtils.inject(this);
		btn_back.setText(" 墙纸");
		
		pull_refresh_grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) { }

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling up requests the page held in page.
				loadData();
			}
		});
		
		gridView = pull_refresh_grid.getRefreshableView();
		// Two columns; the adapter sizes thumbnails to half the screen width to match.
		gridView.setNumColumns(2);
		adapter = new Adapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,WallpaperDesActivity.class);
				// URLs are taken in list order so that position indexes the matching large image.
				String[] strs = new String[datas.size()];
				for (int i = 0; i < datas.size(); i++) {
					WallpagerData data = datas.get(i);
					strs[i] = data.getLargeImage();
				}
				// The position indexes strs directly because the array follows datas' order.
				intent.putExtra("index", position);
				intent.putExtra("strs", strs);
				startActivity(intent);
			}
		});
	}
	
	@OnClick(R.id.btn_net_error)
	public void btn_net_error(View v){
		// Retries the page that failed, since page has not been advanced.
		loadData();
	}
	
	@OnClick(R.id.btn_back)
	public void btn_back(View v){
		finish();
	}
	
	@Override
	public void loadData(String... args) {
		RequestBody body = new FormEncodingBuilder()
		.add("appId", appID)
		.add("page", page+"")
		.build();
		
		Request request = new Request.Builder()
		.url(URLPaths.LURL_WALLPAGER)
		.post(body )
		.build();
		
		client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response res) throws IOException {
				// This runs on OkHttp's background thread. Any HTTP status is parsed as JSON. A body
				// cut off fails as the network does; one that is no such JSON (an error page, an
				// empty body, a total that is no number) is an error.
				try {
					preData(res.body().string());
				} catch (IOException e) {
					onFailure(res.request(), e);
				} catch (RuntimeException e) {
					handler.obtainMessage(HandlerConstant.ERROR, "数据转换错误").sendToTarget();
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				Message msg = handler.obtainMessage();
				msg.what = HandlerConstant.FAILURE;
				msg.obj = "网络错误"+e.getMessage();
				handler.sendMessage(msg );
			}
		});
	}

	@Override
	public void preData(String json) {
		Gson gson = new Gson();
		Wallpaper wallpaper = gson.fromJson(json, Wallpaper.class);
		
		if("success".equals(wallpaper.getCode())){
			List<WallpagerData> data = wallpaper.getData();
			// A total that is no number throws here, and the callback turns that into an ERROR
			// message.
			total = Integer.valueOf(wallpaper.getTotal());
			
			handler.obtainMessage(HandlerConstant.SUCCESS, data).sendToTarget();
		}else{
			Message msg = handler.obtainMessage();
			msg.what = HandlerConstant.ERROR;
			msg.obj = wallpaper.getError();
			handler.sendMessage(msg );
		}
	}
	
	/**
	 * Holds the activity weakly so late replies after it is gone are dropped.
	 */
	static class WMAHandler extends Handler{
		WeakReference<WallpaperMoreActivity> mReference;
		WMAHandler(WallpaperMoreActivity reference){
			mReference = new WeakReference<WallpaperMoreActivity>(reference);
		}
		@Override
		public void handleMessage(Message msg) {
			WallpaperMoreActivity activity = mReference.get();
			// 界面已被回收
			if (activity == null) {
				return;
			}
			// Every message first ends the refresh indicator and hides the error view, and the
			// error cases show it again where needed.
			activity.pull_refresh_grid.onRefreshComplete();
			activity.in_error.setVisibility(View.GONE);
			switch (msg.what) {
			case HandlerConstant.SUCCESS:
				// Pages accumulate, added here on the main thread as the grid reads datas while it
				// lays out; items are never cleared.
				activity.datas.addAll((List<WallpagerData>) msg.obj);
				activity.isFirst = false;
				activity.adapter.notifyDataSetChanged();
				// Example: with total 3, the third success makes page 4, which is greater than 3,
				// so the toast shows and pulling is disabled; a total of 0 disables it after the
				// first page.
				activity.page++;
				if(activity.page > activity.total){
					Toast.makeText(activity, "壁纸加载完毕~", Toast.LENGTH_LONG).show();
					activity.pull_refresh_grid.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				break;

			case HandlerConstant.ERROR:
				if(activity.isFirst)
					activity.in_error.setVisibility(View.VISIBLE);
				Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case HandlerConstant.FAILURE:
				if(activity.isFirst){
					activity.in_error.setVisibility(View.VISIBLE);
				}
				Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	}
	/**
	 * 	adapter
	 */
	class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WallpagerData data = datas.get(position);
			ViewHolder holder;
			// A reused row keeps the holder injected when it was first inflated.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.item_grid_wallpager, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Picasso drops any earlier request bound to a reused ImageView, so a recycled cell
			// does not show a thumbnail meant for its previous position. The size is half the
			// screen width by a quarter of its height.
			Picasso.with(mContext)
			.load(data.getSmallImage())
			.resize(MainActivity.screenWidth/2, MainActivity.screenHeight/4)
			.placeholder(R.drawable.ic_stub)
			.error(R.drawable.ic_error)
			.into(holder.iv_left);
			return convertView;
		}
	}
	class ViewHolder{
		@ViewInject(R.id.iv_left)
		ImageView iv_left;
	}
}
