/*
 * Shows the list of topics, each with a name, a banner image and an update time, and opens a
 * topic's app list when it is tapped. onCreate turns off pulling, sets the adapter and calls
 * loadData once. The GET reply is parsed with Gson on OkHttp's thread, and preData sends either
 * the topic list or the reply's code through handler, which reaches success or error on the main
 * thread. Tapping a row passes that topic's mtypeCode to SpecialAppActivity, which sends it as
 * typeCode when requesting its apps.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.Special;
import com.fenmera.appmarket.domain.SpecialData;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.inet.MessageTackle;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 专题列表界面
 * 
 */
public class SpecialListActivity extends Activity implements INetData,
		MessageTackle {
	@ViewInject(R.id.bsrt_lv)
	private BSRTListView bsrt_lv;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.pb)
	private ProgressBar pb;
	private Context mContext;
	private StateBarTop barTop = new StateBarTop();
	private SLAAdapter adapter;
	/**
	 * Topics shown by the adapter; only success fills it.
	 */
	private List<SpecialData> datas = new ArrayList<SpecialData>();
	private HandlerMsgTackle handler = new HandlerMsgTackle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_sepcial_list);
		mContext = this;
		handler.setMessageTackle(this);
		ViewUtils.inject(this);
		// Both pull actions are off, so the list is loaded only once per screen.
		bsrt_lv.setPullRefreshEnable(false);
		bsrt_lv.setPullLoadEnable(false);
		btn_back.setText("专题列表");
		adapter = new SLAAdapter();
		bsrt_lv.setAdapter(adapter);
		loadData();
		bsrt_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is one past the index in datas, so position 1 opens the first
				// topic.
				SpecialData specialData = datas.get(position - 1);
				String mtypeCode = specialData.getMtypeCode();
				Intent intent = new Intent(mContext, SpecialAppActivity.class);
				// SpecialAppActivity reads this extra under the same key.
				intent.putExtra("mtypeCode", mtypeCode);
				startActivity(intent);

			}
		});
	}

	@OnClick(value = R.id.btn_back)
	public void btn_back(View v) {
		finish();
	}

	@Override
	public void loadData(String... args) {
		// A plain GET with no parameters; the whole topic list arrives in one reply.
		Request request = new Request.Builder().url(URLPaths.LURL_SPECIAL)
				.build();

		Callback callback = new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				String json = "";
				// isSuccessful is true only for HTTP 200–299. Any other status is dropped without
				// a message, and the progress bar stays visible; its body is closed unread.
				if (response.isSuccessful()) {
					json = response.body().string();
					preData(json);
				} else {
					response.body().close();
				}

			}

			@Override
			public void onFailure(Request request, IOException e) {
				Message message = handler.obtainMessage();
				message.what = HandlerConstant.FAILURE;
				message.obj = "网络错误,请稍后再试~";
				handler.sendMessage(message);
			}

		};

		// Uses the application's shared OkHttp client, and enqueue runs the callback on OkHttp's
		// thread.
		Call call = APPMarketApplication.client.newCall(request);
		call.enqueue(callback);

	}

	/**
	 * This runs on OkHttp's callback thread. Items are handed to success, which appends them to
	 * datas on the main thread, so a second load would repeat them.
	 */
	@Override
	public void preData(String json) {
		Gson gson = new Gson();
		Special fromJson = gson.fromJson(json, Special.class);
		String code = fromJson.getCode();
		if ("success".equals(code)) {
			List<SpecialData> data = fromJson.getData();
			handler.obtainMessage(HandlerConstant.SUCCESS, data).sendToTarget();
		} else {
			Message message = handler.obtainMessage();
			message.what = HandlerConstant.ERROR;
			// For a non-success reply, the code string itself becomes the toast text shown by
			// error.
			message.obj = fromJson.getCode();
			handler.sendMessage(message);
		}

	}

	@Override
	public void success(Message message) {
		datas.addAll((List<SpecialData>) message.obj);
		// Hides the progress bar only after the first list arrives.
		pb.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void error(Message message) {
		Toast.makeText(mContext, (String) message.obj, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failure(Message msg) {
		Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
	}

	class SLAAdapter extends BaseAdapter {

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
			SpecialData item = (SpecialData) getItem(position);
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_special,
						null);
				mHolder = new ViewHolder();
				// xUtils fills the holder's fields from the inflated row, using their ViewInject
				// ids.
				ViewUtils.inject(mHolder, convertView);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.tv_name.setText(item.getName());
			// The banner is scaled to the screen width and a third of the screen height taken from
			// HomeActivity. For example, 1080 by 1920 gives 1080 by 640.
			Picasso.with(mContext).load(item.getImage())
					.resize(HomeActivity.screenWidth, HomeActivity.screenHeight / 3)
					.placeholder(R.drawable.ic_stub).error(R.drawable.ic_error)
					.into(mHolder.iv_special);
			mHolder.tv_time.setText("更新时间:" + item.getTime());
			return convertView;
		}

	}

	/**
	 * Row views bound by ViewInject in getView; tv_special is bound but never set.
	 */
	class ViewHolder {
		@ViewInject(R.id.tv_special)
		TextView tv_special;
		@ViewInject(R.id.tv_name)
		TextView tv_name;
		@ViewInject(R.id.iv_special)
		ImageView iv_special;
		@ViewInject(R.id.tv_time)
		TextView tv_time;

	}
}
