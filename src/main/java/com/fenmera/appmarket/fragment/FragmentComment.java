/*
 * Shows an app's comments in a pageable list inside AppDescriptionActivity, and enables the
 * comment button once the app is found installed. onCreateView injects the views, starts a thread
 * that looks for the activity's package among the installed user apps, and attaches the adapter.
 * The first time the page becomes visible, loadData posts type, id and page to the comment URL.
 * The OkHttp callback parses the reply into Comment and sends a coded message to FCHandler, which
 * changes data, the list and toasts on the main thread. Pulling to load more calls loadData again
 * for the next page.
 */
package com.fenmera.appmarket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.AppDescriptionActivity;
import com.fenmera.appmarket.CommentActivity;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.Comment;
import com.fenmera.appmarket.domain.Recommended;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.StringUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FragmentComment extends Fragment implements BSRTListView.IXListViewListener {

	@ViewInject(R.id.btn_comment)
	private Button btn_comment;
	@ViewInject(R.id.lv)
	private BSRTListView listView;
	@ViewInject(R.id.pb)
	private ProgressBar pb;
	private Adapter adapter;
	private View rootView;

	AppDescriptionActivity activity;
	private boolean isInstall;
	OkHttpClient client= APPMarketApplication.client;
	/**
	 * Starts true and is cleared after the first load triggered by visibility; later loads come
	 * only from onLoadMore.
	 */
	private boolean isFirst = true;
	private List<Recommended> data = new ArrayList<Recommended>();
	FCHandler handler = new FCHandler(this);
	/**
	 * The next page to request, starting at 1. It is raised only after a successful reply, so a
	 * failed page is asked for again.
	 */
	private int page = 1;
	/**
	 * Cleared on the callback thread when page passes the server's total. The handler reads it
	 * after the rows arrive and then switches off load-more.
	 */
	private boolean isMore=true;
	/**
	 * Holds the fragment through a WeakReference, so queued messages do not keep the fragment
	 * alive.
	 */
	static class FCHandler extends Handler{
		WeakReference<FragmentComment> mReference;
		FCHandler(FragmentComment reference){
			mReference =  new WeakReference<FragmentComment>(reference);
		}
		
		public void handleMessage(android.os.Message msg) {
			FragmentComment fragmentComment=mReference.get();
			
			// Codes: 1 page loaded, its rows in obj; 2 server error text in obj; -1 network failure
			// message in obj; 5 app is installed.
			switch (msg.what) {
			case 1:
				fragmentComment.data.addAll((List<Recommended>) msg.obj);
				fragmentComment.pb.setVisibility(View.GONE);
				fragmentComment.listView.setVisibility(View.VISIBLE);
				// Zero rows even after this page means there are no comments at all, so load-more
				// is switched off.
				if(fragmentComment.data.size()==0){
					fragmentComment.listView.setPullLoadEnable(false);
				}else{
					
					fragmentComment.listView.setFailure(false);
					fragmentComment.listView.stopLoadMore();
					// isMore was already updated before the message was sent. So the last page
					// still shows its rows, then ends loading with a toast.
					if(!fragmentComment.isMore){
						fragmentComment.listView.setPullLoadEnable(false);
						Toast.makeText(fragmentComment.activity, "评论加载完毕~", Toast.LENGTH_SHORT).show();
					}
					fragmentComment.adapter.notifyDataSetChanged();
					}
				break;
			case -1:
				fragmentComment.pb.setVisibility(View.GONE);
				fragmentComment.listView.setVisibility(View.VISIBLE);
				Toast.makeText(fragmentComment.activity, (String)msg.obj, Toast.LENGTH_SHORT).show() ;
				fragmentComment.listView.stopLoadMore();
				fragmentComment.listView.setFailure(true);
			      
				break;
			case 2:
				fragmentComment.pb.setVisibility(View.GONE);
				fragmentComment.listView.setVisibility(View.VISIBLE);
				fragmentComment.listView.setFailure(false);
				Toast.makeText(fragmentComment.activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				fragmentComment.listView.stopLoadMore();
				break;
				
			// Sent only by the installed-app scan. Only after it does the button text change and a
			// click open CommentActivity.
			case 5:
				
				 String des = "我来评论";
	             fragmentComment.isInstall = true;
	             fragmentComment.btn_comment.setText(des);
				break;
			default:
				break;
			}
		};
		};

		/**
		 * Does nothing until message 5 sets isInstall. It passes the activity's typeCode and appId
		 * on to CommentActivity.
		 */
		@OnClick(R.id.btn_comment)
		public void btn_comment_click(View v) {
			if (isInstall) {
				Intent intent = new Intent(activity, CommentActivity.class);
				intent.putExtra("type", activity.typeCode);
				intent.putExtra("id", activity.appId);
				activity.startActivity(intent);
			}

		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_app_comment, null,
					false);
			// The annotated fields stay null until this injection runs, so it must come before
			// listView is used below.
			ViewUtils.inject(this, rootView);
			listView.setXListViewListener(this);
			activity = (AppDescriptionActivity) getActivity();
			listView.setPullLoadEnable(true);
			listView.setPullRefreshEnable(false);
			// Scans the installed user apps off the main thread and posts message 5 on a
			// package-name match. With no match nothing is sent, and the button keeps its layout
			// text.
			new Thread() {
				public void run() {
					boolean flag = false;
					for (String s : AppInfoProvider.getUserApps(activity)) {
						if (s.equals(activity.packName)) {
							flag = true;
							break;
						}
					}
					if (flag) {
						handler.sendEmptyMessage(5);
					}
				}

			}.start();
			adapter = new Adapter();
			listView.setAdapter(adapter);

		}
		return rootView;
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (isFirst) {
				loadData();
				isFirst = false;
			}
		}
	}

	private void loadData() {
		// Without a typeCode no request is made and the list is hidden.
		if(activity.typeCode==null){
			listView.setVisibility(View.GONE);
		}else{
			// page is sent as text; for example, the second load sends page=2.
			RequestBody formBody = new FormEncodingBuilder()
	        .add("type", activity.typeCode)
	        .add("id", activity.appId)
	        .add("page", page+"")
	        .build();
			Request request = new Request.Builder()
	        .url(URLPaths.LURL_COMMENT)
	        .post(formBody)
	        .build();
			// OkHttp runs these callbacks on a background thread, so UI updates go through the
			// handler. The page's rows go with message 1; the handler appends them to data.
			client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Response res) throws IOException {
			Gson gson = new Gson();
			Comment comment;
			try {
				comment = gson.fromJson(res.body().string(),
				Comment.class);
			} catch (JsonSyntaxException e) {
				comment = null;
			}
			if (comment == null) {
				// An error page that is not JSON, or an empty body, fails the load as the network does.
				onFailure(res.request(), new IOException(res.code() + " " + res.message()));
				return;
			}
			// Paging example: with total "3", three successful loads move page from 1 to 2, 2 to 3
			// and 3 to 4. After the third, 4 > 3, so isMore is cleared.
			if ("success".equals(comment.getCode())) {
				
			 List<Recommended> newData  = comment.getData();
			 String total = comment.getTotal();
			 page++;
			 if(page>Integer.valueOf(total)){
				 isMore = false;
			 }
			 Message msg = handler.obtainMessage();
			 msg.what = 1;
			 msg.obj = newData;
			 handler.sendMessage(msg);
			} else {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.obj = comment.getError();
			handler.sendMessage(msg);
			}
			}
			@Override
			public void onFailure(Request request, IOException e) {
//			这里在请求失败的时候调用，在这里做一些处理
			Message msg = handler.obtainMessage();
			msg.what = -1;
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
			}
			});	
		}

	}

	/**
	 * Reads data directly. data changes only in the handler on the main thread, right before
	 * notifyDataSetChanged.
	 */
	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
          Recommended recommended = data.get(position);
			ViewHolder holder = null;

			// A recycled row reuses the holder stored in its tag, so injection runs once per row
			// view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(activity, R.layout.item_comment, null);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_content.setText(recommended.getContent());
			holder.tv_time.setText(StringUtils.strToDatestr(recommended.getTime()));
			// A comment with no name is shown as an anonymous user.
			if(recommended.getName()==null){
				holder.name.setText("匿名用户");
			}else{
				holder.name.setText(recommended.getName());
			}

			return convertView;
		}

	}

	/**
	 * Pull-to-refresh is switched off in onCreateView, and nothing happens here.
	 */
	@Override
	public void onRefresh() {
		
	}

	/**
	 * Each pull asks for the page after the last loaded one, and its rows are appended to data.
	 */
	@Override
	public void onLoadMore() {
		loadData();
	}

	/**
	 * Its fields are filled by ViewUtils.inject from the ids in item_comment.
	 */
	class ViewHolder {
		@ViewInject(R.id.tv_content)
		TextView tv_content;
		@ViewInject(R.id.name)
		TextView name;
		@ViewInject(R.id.tv_time)
		TextView tv_time;
	}

}
