/*
 * Shows a paged list of wallpapers fetched from the server, adding one page each time the user
 * pulls to load more. A tap opens WallpaperMoreActivity with the item's appid. loadData posts the
 * current page number as a form field, and preData parses the reply on OkHttp's thread and keeps
 * the total page count. It then hands the list or the error text to WAHandler. On the main thread
 * the handler appends the rows, advances the page and stops load-more once the page passes the
 * total. isFirst decides whether a failure shows the full error view with a retry button or only a
 * toast.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.domain.WallpagerData;
import com.fenmera.appmarket.domain.Wallpaper;
import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.StringUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Callback;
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

/**
 * 壁纸界面
 */

public class WallpagerActivity extends Activity implements INetData,
		BSRTListView.IXListViewListener {
	OkHttpClient client = APPMarketApplication.client;
	/**
	 * One-based number of the next page to request. It advances only on success, so a retry or
	 * load-more after a failure asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Compared with page, so it is taken as the number of pages the server has.
	 */
	private int total;
	private Context mContext;
	private List<WallpagerData> datas = new ArrayList<WallpagerData>();
	@ViewInject(R.id.in_net_error)
	private View in_net_error;
	@ViewInject(R.id.pb)
	private ProgressBar pb;
	@ViewInject(R.id.btn_net_error)
	private Button btn_net_error;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	/**
	 * Stays true until the first page succeeds. It governs the progress bar and the full-screen
	 * error view.
	 */
	private boolean isFirst = true;
	private Adapter adapter;
	@ViewInject(R.id.lv)
	private BSRTListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpager);
		mContext = this;
		ViewUtils.inject(this);
		btn_back.setText(" 壁纸");
		// Pull-to-refresh is off, which matches the empty onRefresh.
		lv.setPullRefreshEnable(false);
		lv.setPullLoadEnable(true);
		lv.setXListViewListener(this);
		adapter = new Adapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions run one ahead of datas indexes, so position 1 opens datas[0].
				WallpagerData data = datas.get(position - 1);
				Intent intent = new Intent(mContext,
						WallpaperMoreActivity.class);
				intent.putExtra("appID", data.getAppid());
				startActivity(intent);
			}
		});
		loadData();
	}

	@OnClick(R.id.btn_net_error)
	public void btn_net_error(View v) {
		// Retries the page that failed, since page was not advanced.
		loadData();
	}

	@OnClick(R.id.btn_back)
	public void btn_back(View v) {
		finish();
	}

	class Adapter extends BaseAdapter {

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
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.item_list_wallpager, null);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Each image is resized to the full screen width and a third of the screen height,
			// with a stub shown while it loads.
			Picasso.with(mContext).load(data.getSmallImage())
					.resize(MainActivity.screenWidth, MainActivity.screenHeight / 3)
					.placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error).into(holder.iv_icon);
			holder.tv_create_time.setText("创建时间:"
					+ StringUtils.strToDatestr(data.getCreateTime()));
			holder.tv_update_time.setText("更新时间:"
					+ StringUtils.strToDatestr(data.getUpdateTime()));
			return convertView;
		}

	}

	class ViewHolder {
		@ViewInject(R.id.iv_icon)
		ImageView iv_icon;
		@ViewInject(R.id.tv_create_time)
		TextView tv_create_time;
		@ViewInject(R.id.tv_update_time)
		TextView tv_update_time;
	}

	@Override
	public void loadData(String... strings) {
		// The progress bar shows only for the first load. Later loads rely on the list's own
		// load-more footer.
		if (isFirst)
			pb.setVisibility(View.VISIBLE);
		// The page goes as a string form field, for example page=1 on the first call.
		RequestBody formBody = new FormEncodingBuilder()
				.add("page", page + "").build();
		Request request = new Request.Builder().post(formBody)
				.url(URLPaths.LURL_WALLPAGER).build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response res) throws IOException {
				// preData runs on OkHttp's worker thread and parses the body as JSON whatever the
				// HTTP status. The UI is then updated through the handler. A body cut off fails as the
				// network does; one that is no such JSON (an error page, an empty body, a total that
				// is no number) is an error.
				try {
					preData(res.body().string());
				} catch (IOException e) {
					onFailure(res.request(), e);
				} catch (RuntimeException e) {
					handler.obtainMessage(HandlerConstant.ERROR, "数据转换错误").sendToTarget();
				}
			}

			@Override
			public void onFailure(Request req, final IOException e) {
				Message msg=handler.obtainMessage();
				msg.what=HandlerConstant.FAILURE;
				msg.obj=e.getMessage();
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void preData(String json) {
		Gson gson = new Gson();
		Wallpaper wallpaper = gson.fromJson(json, Wallpaper.class);
		if ("success".equals(wallpaper.getCode())) {
			// A total that is not a number throws here, and the RuntimeException catch in
			// onResponse reports it.
			total = Integer.valueOf(wallpaper.getTotal());
			List<WallpagerData> data = wallpaper.getData();
			handler.obtainMessage(HandlerConstant.SUCCESS, data).sendToTarget();
		} else {
			Message msg = handler.obtainMessage();
			msg.what = HandlerConstant.ERROR;
			// The server's error text goes to the handler as an ERROR message and is shown as a
			// toast.
			msg.obj = wallpaper.getError() + " ";
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		loadData();
	}

	/**
	 * Ends the list's load-more state after every outcome, so the footer does not stay busy.
	 */
	private void stopLoad() {
		lv.stopLoadMore();
	}
	
	
	WAHandler  handler = new WAHandler(this);
	/**
	 * Static, holding the activity weakly, so queued replies do not keep a closed screen alive.
	 * Each message first hides the progress bar and error views.
	 */
	static class WAHandler extends Handler{
        WeakReference<WallpagerActivity> mReference;
        
        WAHandler(WallpagerActivity reference) {
			mReference = new WeakReference<WallpagerActivity>(reference);

		}

		@Override
		public void handleMessage(Message msg) {
			WallpagerActivity  activity =  mReference.get();
			// 界面已被回收
			if (activity == null) {
				return;
			}
			   activity.pb.setVisibility(View.GONE);
			   activity.btn_net_error.setVisibility(View.GONE);
			   activity.in_net_error.setVisibility(View.GONE);
			switch (msg.what) {
			case HandlerConstant.SUCCESS:
				// Added here, on the main thread, as the list reads datas while it lays out.
				activity.datas.addAll((List<WallpagerData>) msg.obj);
				activity.lv.success();
				activity.adapter.notifyDataSetChanged();
				activity.page++;
				// With total 3, the success for page 3 raises page to 4, and 4 > 3 shows the done
				// toast and turns off load-more.
				if (activity.page > activity.total) {
					Toast.makeText(activity, "壁纸加载完毕,点击进去看看吧~",
							Toast.LENGTH_LONG).show();
					activity.lv.setPullLoadEnable(false);
				}
				// After the first success, later failures only toast and keep the loaded rows
				// visible.
				activity.isFirst = false;
				activity.stopLoad();
				break;

			case HandlerConstant.FAILURE:
				 activity.lv.failure();
				   activity.stopLoad();
					// A failure before any page has loaded leaves an empty list, so the error view
					// and retry button are shown. isFirst stays true, so the retry shows the
					// progress bar again.
					if (activity.isFirst) {
						activity.in_net_error.setVisibility(View.VISIBLE);
						activity.btn_net_error.setVisibility(View.VISIBLE);
					}
					Toast.makeText(activity, "网络不给力~"+(String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case HandlerConstant.ERROR:
				  activity.lv.failure();
				   activity.stopLoad();
					if (activity.isFirst) {
						activity.in_net_error.setVisibility(View.VISIBLE);
						activity.btn_net_error.setVisibility(View.VISIBLE);
					}
					Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
			    break;	
			default:
				break;
			}
		}
		
	}
}
