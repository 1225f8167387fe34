/*
 * A base for lazily loaded pager pages. onCreate builds the HttpUtils client, the download manager
 * and the download UI helper, then replays the current visibility hint. setUserVisibleHint calls
 * the subclass's loadData the first time the page is visible after http exists. Subclasses report
 * results by sending messages to handler: ERROR calls tackleError, and UPDATE_UI refreshes the
 * adapter carried in the message.
 */
package com.fenmera.appmarket.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.HandlerTackle;
import com.lidroid.xutils.HttpUtils;

import java.util.List;

public abstract class BaseFragment extends Fragment{
	public BSRTListView lv;
	public ProgressBar pb;
	public HttpUtils http; //请求网络运行类
	public List<RecommendBoutique> boutiques;//应用列表数据
    public DownloadManager downloadManager;
    public DownloadUITackle downloadUITackle;
    public static final int ERROR=-1;
    public Context mContext;
    /**
     * Set to true once the first load has started, so later visibility changes do not load again.
     */
    public boolean isFirst;
    public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
            // An UPDATE_UI message must carry the BaseAdapter to refresh in obj. The refresh runs
            // on the thread whose looper this no-argument Handler took when the fragment was
            // built.
            if(msg.what == ERROR){
            	tackleError();
            }else if(msg.what==HandlerTackle.UPDATE_UI){
            	BaseAdapter mAdapter=(BaseAdapter) msg.obj;
            	mAdapter.notifyDataSetChanged();
            
            }
			
		};
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        http = new HttpUtils(5000);
        mContext = getActivity().getBaseContext();
        downloadManager=DownloadService.getDownloadManager(mContext);
		if(downloadUITackle==null){
			downloadUITackle=new DownloadUITackle();
		}
		// A page the pager showed before it was created loads now.
		setUserVisibleHint(getUserVisibleHint());
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The http check skips loading when the pager sets the hint before onCreate has run.
		// onCreate then calls this method again with the same hint.
		if(isVisibleToUser&&http!=null){
			if(!isFirst){
				loadData();
				isFirst=true;
			}
		}
	}
	public  abstract void loadData();
	
	public abstract void tackleError();
}
