/*
 * Shows a paged list of apps found for the tag passed in the launching intent's "tag" extra, with
 * a download or open button on each row. loadData posts the tag, the current page and a device
 * token to the search URL. On success, parserJson turns each JSON entry into a RecommendBoutique
 * and appends it to boutiques, which the Adapter renders. The list's load-more callback calls
 * loadData again for the next page. InstallReceiver marks rows as installed when a package is
 * added, and TSAHandler then redraws the list on the main thread.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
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
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签找软件
 */
public class TagSearchActivity extends Activity implements BSRTListView.IXListViewListener{
       @ViewInject(R.id.pb)
       private ProgressBar pb;
       @ViewInject(R.id.btn_back)
       private Button btnBack;
       /**
        * Taken from the intent extra in onCreate; it is sent as the "name" body parameter and
        * shown as the back button's label.
        */
       private  String tag;
       // The install receiver walks the rows on its own thread while pages are added.
       private List<RecommendBoutique> boutiques = new CopyOnWriteArrayList<RecommendBoutique>();
       private InstallReceiver receiver;
       TSAHandler handler = new TSAHandler(this);
       /**
        * Holds the row that was last tapped, set just before the description screen is started.
        */
       public static RecommendBoutique rb;
       private Context mContext;
       /**
        * One-based page number sent with each request; only onSuccess advances it, so a failed
        * request is retried with the same page.
        */
       private int page = 1;
       /**
        * Page count as a string from the last successful parse; it stays null until then.
        */
       private String total;
       @ViewInject(R.id.lv)
       private BSRTListView lv;
       private Adapter adapter;
       private StateBarTop barTop = new StateBarTop();
       public DownloadUITackle downloadUITackle;
       private DownloadManager downloadManager;
       HttpUtils httpUtils;
       
       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           // The 5000 passed here is the xUtils timeout in milliseconds, shared by every page
           // request of this screen.
           httpUtils = new HttpUtils(5000);
           barTop.setTranslucentStatus(getWindow(),this);
           setContentView(R.layout.activity_tag_search);
           // Must run after setContentView, because it fills the @ViewInject fields and binds the
           // @OnClick methods; pb, btnBack and lv are null before it.
           ViewUtils.inject(this);
           mContext = this;
           downloadManager = DownloadService.getDownloadManager(mContext);
           downloadUITackle = new DownloadUITackle();
           tag  = getIntent().getStringExtra("tag");
           btnBack.setText(" "+tag);
           receiver = new InstallReceiver();
           IntentFilter filter = new IntentFilter(
                  Intent.ACTION_PACKAGE_ADDED);
           // Package broadcasts carry a "package:" data URI, and an intent filter without a data
           // scheme does not match intents that have data, so without this line the receiver would
           // never fire.
           filter.addDataScheme("package");
           registerReceiver(receiver, filter); 
           // Load-more starts enabled; parserJson turns it off once "total" is 1, and onSuccess
           // turns it off once page passes total.
           lv.setPullLoadEnable(true); 
           lv.setPullRefreshEnable(false); 
           adapter = new Adapter();  
           lv.setAdapter(adapter);
           lv.setXListViewListener(this);
           //子目跳转
           lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // List positions are offset by one from boutiques, so position 1 maps to index
                   // 0.
                   rb = boutiques.get(position-1);
                   startActivity(ToastUtils.jump2AppDesActivity(mContext, position-1, "com.fenmera.appmarket.TagSearchActivity"));
                  
               }
           });
           // Requests page 1 at once; the progress bar stays visible until the first successful
           // answer.
           loadData(); 
       }
       
       @OnClick({R.id.btn_back})
       public void btnBack(View v){
           finish();
       }
       
       @OnClick({R.id.img_search})
       public void imgSearch(View v){
           startActivity(new Intent(this,SearchActivity.class));
       }
       
       private void loadData() {
           RequestParams params = new RequestParams();// 添加post的请求参数
           params.addBodyParameter("name",tag);
           params.addBodyParameter("page", page+"");
           // An empty token is sent unless a registered device has a non-empty one.
           String token = "";
           if(DeviceService.regDevice != null && !"".equals(DeviceService.regDevice.getToken()) && DeviceService.regDevice.getToken() != null){
               token = DeviceService.regDevice.getToken();
           }
           params.addBodyParameter("token",token);
           
           httpUtils.send(HttpRequest.HttpMethod.POST,URLPaths.LURL_SEARCH, params, new RequestCallBack<String>() {
               @Override
               public void onSuccess(ResponseInfo<String> responseInfo) {
                   // The load-more footer is stopped before parsing, so it resets however the
                   // parse turns out.
                   lv.stopLoadMore();
                   parserJson(responseInfo.result);
                   pb.setVisibility(View.GONE);
                   // Page counts up only on success. With total "3", page is 4 after three
                   // successful loads, and load-more is switched off; so it is while no answer
                   // has been a success, and total is still unknown.
                   page++;
                   if(total == null || page>Integer.valueOf(total)){
                       lv.setPullLoadEnable(false);
                   }
                   adapter.notifyDataSetChanged();
               }
               @Override
               public void onFailure(HttpException error, String msg) {
                   // page is not advanced here, so the next load-more asks for the same page
                   // again.
                   lv.setFailure(false);
                   lv.stopLoadMore();
               }
           });
           
       }
    
       private void parserJson(String json)  {
              // Read once per response; every entry of this page is checked against the same
              // download list.
              int listCount = downloadManager.getDownloadInfoListCount();
              int userCount = 0 ;
              List<String> usersApps = null;
              try {
                  JSONObject rootJs = new JSONObject(json);
                  String code = rootJs.getString("code");
                  if("success".equals(code)){
                      JSONArray data = rootJs.getJSONArray("data");
                      for (int i = 0; i < data.length(); i++) {
                          JSONObject obj = data.getJSONObject(i);
                          String apkName = obj.getString("apkName");
                          String name = obj.getString("name");
                          String apkpath = obj.getString("apkpath");
                          String id = obj.getString("id");
                          String downloadTotalNum = obj.getString("downloadTotalNum");
                          String largeIcon = obj.getString("largeIcon");
                          String apkSize = obj.getString("apkSize");
                          String starNum = obj.getString("starNum");
                          
                          RecommendBoutique boutique = new RecommendBoutique();
                          boutique.setApkName(apkName);
                          boutique.setName(name);
                          boutique.setApkpath(apkpath);
                          boutique.setAppId(id);
                          boutique.setDownloadTotalNum(downloadTotalNum);
                          boutique.setLargeIcon(largeIcon);
                          boutique.setApkSize(apkSize);
                          boutique.setStarNum(starNum);
                          //已存在下载列表的，覆盖掉该对象的所有属性
                          for(int k=0;k<listCount;k++){
                              RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(k);
                              if(downloadInfo.getAppId().equals(id)){
                                  boutique = downloadInfo;
                              }
                          }
                          
                          //已安装，对此进行屏蔽
                          for(int j=0;j<userCount;j++){
                              if(i==0){
                                  break;
                              }
                              String packName = usersApps.get(j);
                              if(packName.equals(name)){
                                  boutique.setInstall(true);
                              }
                          }
                          // Set after the swap above, so a matched download object also gets the
                          // search result's typeCode.
                          boutique.setTypeCode(obj.getString("typeCode"));
                          
                          // Pages accumulate; rows are never removed except in onDestroy.
                          boutiques.add(boutique);
                      }
                      total = rootJs.getString("total");
                      // With total "1" there is only one page. Otherwise load-more is switched
                      // back on, and onSuccess may switch it off again. Example with total "2":
                      // after page 1, parserJson enables it, page becomes 2, and 2>2 is false, so
                      // it stays on. After page 2, page becomes 3, and 3>2 switches it off.
                      if(1==Integer.valueOf(total)){
                          lv.setPullLoadEnable(false);
                      }else{
                          lv.setPullLoadEnable(true);
                      }
                      
                  }
              }   catch (JSONException e) {
                  e.printStackTrace();
                  //数据解析异常
                  new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
              }
       }
       
       @Override
       protected void onDestroy() {
           super.onDestroy();
           // Rows are dropped before the receiver is unregistered; a scan thread that is still
           // running only walks its own snapshot of the list.
           boutiques.clear();
           if (receiver != null) {  
               unregisterReceiver(receiver);  
           } 
       }
        
        class Adapter extends BaseAdapter{

            @Override
            public int getCount() {
                // The adapter has no copy of its own; it reads boutiques directly, so each
                // notifyDataSetChanged shows whatever the list holds at that moment.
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
                // The click listener keeps only the index and reads the row again at click time,
                // so it acts on the object now at that slot.
                final int index = position;
                RecommendBoutique rb = boutiques.get(position);
                ViewHolder holder = null;
                // A new view gets a holder built around this row, its views looked up once and
                // stored as the tag. A recycled view reuses that holder and rebinds it to the new
                // row through update.
                if(convertView==null){
                    holder = new ViewHolder(mContext, rb);
                    convertView = View.inflate(mContext, R.layout.item_rating, null);
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder.tvDes = (TextView) convertView.findViewById(R.id.tv_downloadNum);
                    holder.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
                    holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
                    holder.medium =  convertView.findViewById(R.id.rb_starNum);
                    holder.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);
                    convertView.setTag(holder);
                    
                    holder.refresh();
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    holder.update(rb);
                }
                
                holder.tvName.setText(rb.getApkName());
                String des = rb.getDownloadTotalNum()+"\t"+rb.getApkSize();
                holder.tvDes.setText(des);
                Picasso.with(mContext).load(rb.getLargeIcon()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_error).into(holder.ivIcon); 
                
                ((RatingBar)holder.medium).setRating("".equals(rb.getStarNum()) ? 0 : Float.valueOf(rb.getStarNum())/2);
                
                // The label is set here only for installed rows.
                if(rb.isInstall()){
                    holder.btnDownLoad.setText("打开");
                }
                
                holder.btnDownLoad.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        //根据状态判定文字
                        RecommendBoutique rb = boutiques.get(index);
                        // Installed rows are launched by name, which holds the package name the
                        // receiver compares against.
                        if(rb.isInstall()){
                            InstallApkUtils.startApk(mContext, rb.getName());
                        }else{
                            HttpHandler.State state = rb.getState();
                            // A null state means the app has never been queued, so a new download
                            // into the app's download folder is added. Any other state goes to
                            // downloadUITackle.
                            if(state==null){
                                try {
                                    String target = FilePathUtils
                                            .getDownloadAPkPath(mContext);
                                    downloadManager.addNewDownload(rb.getApkpath(), "示例科技", target , true, false, null, rb);
                                } catch (DbException e) {
                                    LogUtils.e(e.getMessage(), e);
                                      new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
                                }
                            }else{
                                downloadUITackle.tackleDownloadState(mContext, downloadManager, rb, state);
                            }
                            // Redraws every row so the button and progress show the new download
                            // state.
                            notifyDataSetChanged();
                        }
                    }
                });
                
                // Runs on every bind, new or recycled, after the row's own fields have been set.
                downloadUITackle.updateData(holder, rb);
                
                return convertView;
            }
            
        }
        
        /**
         * Adds the name and icon views to the base holder's download views; getView fills the
         * inherited fields too.
         */
        class ViewHolder extends ViewHolderDownloadBase{
            TextView tvName;
            ImageView ivIcon;
            
            public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
                super(mAppContext, downloadInfo);
            }
        }
        //广播接收者
        class InstallReceiver extends BroadcastReceiver{

            @Override
            public void onReceive(Context context, Intent intent) {
                // The data string has the form "package:<name>", and substring(8) drops the
                // eight-character "package:" prefix. For example, "package:com.a.b" becomes
                // "com.a.b".
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) { 
                    final String packName = intent.getDataString().substring(8);
                    // Only the first row whose name matches is marked; the loop then stops and
                    // sends a single redraw message.
                    new Thread(){

                        @Override
                        public void run() {
                            for(RecommendBoutique re:boutiques){
                                if(re.getName()!=null&&re.getName().equals(packName)){
                                    re.setInstall(true);
                                    handler.sendEmptyMessage(0);
                                    break;
                                }
                            }
                        }
                    }.start();
                    
                }   
            }  
        }
        
        /**
         * Holds the activity only weakly, so queued messages do not keep a finished screen alive;
         * a message that arrives after the activity is collected is dropped. Any message redraws
         * the list, whatever its what value.
         */
        static class TSAHandler extends Handler{
            WeakReference<TagSearchActivity> reference;
            TSAHandler(TagSearchActivity mActivity){
                reference = new WeakReference<TagSearchActivity>(mActivity);
            }
            
            @Override
            public void handleMessage(Message msg) {
                TagSearchActivity mActivity = reference.get();
                if (mActivity != null) {
                    mActivity.adapter.notifyDataSetChanged();
                }
                super.handleMessage(msg);
            }
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            // Fetches the page number left by the last successful load.
            loadData();
        } 
}
