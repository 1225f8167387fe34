/*
 * Runs the market's main screen, where a bottom bar of four buttons switches between four tab
 * fragments kept in one container. onCreate registers the broadcast receivers, starts push, posts
 * a version check and builds the bottom bar. When the version check finds an update, it reaches
 * MAHandler as message 11, which shows a notification and an upgrade dialog. onStart asks
 * Appinfo2Server for updatable apps; the list goes into the static data field and a broadcast on
 * upateNumber makes UpdateNumberReceiver show the count badge. onResume starts the hot-tag request
 * once, and its result starts a TagHotCycle that writes serarchName; onDestroy unregisters the
 * receivers and stops the cycle.
 */
package com.fenmera.appmarket;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.fenmera.appmarket.BIZ.ITagHotBIZ;
import com.fenmera.appmarket.BIZ.ITagHotCallBack;
import com.fenmera.appmarket.BIZ.ITagHotCycle;
import com.fenmera.appmarket.BIZ.ITagHotCycleCallBack;
import com.fenmera.appmarket.BO.ITagHotBO;
import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.Appinfo2Server;
import com.fenmera.appmarket.domain.TagHot;
import com.fenmera.appmarket.domain.TagHotCycle;
import com.fenmera.appmarket.domain.UpdateData;
import com.fenmera.appmarket.domain.UpdateInfo;
import com.fenmera.appmarket.domain.UpdateSelf;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.fragment.GameFragment;
import com.fenmera.appmarket.fragment.RecommendFragment;
import com.fenmera.appmarket.fragment.RecreationFragment;
import com.fenmera.appmarket.fragment.SoftFragment;
import com.fenmera.appmarket.receiver.ConnectionChangeReceiver;
import com.fenmera.appmarket.receiver.ContactReceiver;
import com.fenmera.appmarket.receiver.UpdateAppReceiver;
import com.fenmera.appmarket.service.DBService;
import com.fenmera.appmarket.service.DeleteCache;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.IntegrateUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener,Appinfo2Server.CallBack, ITagHotCallBack, ITagHotCycleCallBack{

	/**
	 * Static and shared: written by handler message 1 and by A2SComplate, read by
	 * UpdateNumberReceiver to size the badge.
	 */
	public static List<UpdateData> data;//存储服务器重新请求的消息总数据
    /**
     * This activity sends this action and also receives it through its own UpdateNumberReceiver,
     * so the value must match the filter built in onCreate.
     */
    private static final String upateNumber="com.fenmera.updatemsg";//广播Action接受服务器的消息
   	StateBarTop barTop=new StateBarTop();
	/**
	 * Screen size in pixels, filled in onCreate; it is copied to HomeActivity only while
	 * HomeActivity's values are still zero.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	/**
	 * Filled by the background thread started at the end of onCreate, so it stays null until that
	 * thread finishes.
	 */
	public static List<String> userApps;
    RecommendFragment recommendFragment;
    GameFragment gameFragment;
    SoftFragment softFragment;
	Fragment recreationFragment;
	
	private UpdateAppReceiver updateAppReceiver;
	private BroadcastReceiver contactReceiver;
	private ConnectionChangeReceiver cReceiver; 
    
	private Context mContext;
	private Resources resources;
	private NotificationManager nm;
	private TextView tv_new_msg;
    private UpdateNumberReceiver updateNumberReceiver;
	private Button btn_recommend,btn_game,btn_soft;
	private Button btn_recreation;
	/**
	 * A later notify with this same id replaces the notification already shown instead of adding a
	 * second one.
	 */
	private final int UPDATEID=2;//消息提醒Id
	
	private SharedPreferences sp;
	private Appinfo2Server appinfo2Server;
	public static final int ID = 1;
	
	/**
	 * Written by callBack(String) from the tag cycle; volatile so that a write on one thread is
	 * seen by reads on other threads.
	 */
	public volatile static String serarchName = "";
	
	/**
	 * Must equal the case 11 label in MAHandler, or the self-update result is dropped by the
	 * default branch.
	 */
	private int handlerUpdate = 11;
	
	public static boolean isBackup = false;
	/**
	 * Set to true when the handler receives message 10.
	 */
	public static boolean isThreadLogin = false;

	private ITagHotBIZ hotBIZ;
	private ITagHotCycle cycle;
	
	@ViewInject(R.id.iv_new)
	private ImageView iv_new;
	
	int resetColor;
	//Handler的弱引用，使用该方式是为避免内部类引起的内存泄漏
	static class MAHandler extends Handler{
		/**
		 * Holding the activity weakly lets it be collected while messages are still queued on this
		 * static handler.
		 */
		WeakReference<MainActivity> reference;
		MAHandler(MainActivity mainActivity){
			reference = new WeakReference<MainActivity>(mainActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = reference.get();
			// Dispatches on msg.what: 1 stores the update list and rebroadcasts it, 10 sets the
			// login flag, 11 shows the self-update notification and dialog.
			switch (msg.what) {
			case 1://UpdateAppReceiver: 可更新的应用
				// The message comes from UpdateAppReceiver, which is built with this handler;
				// replacing data and broadcasting upateNumber refreshes the badge.
				data=((UpdateInfo) msg.obj).getData();
				activity.sendBroadcast(new Intent(upateNumber));
				break;
			case 10:
				isThreadLogin = true;
				break;
			case 11:
				final UpdateSelf updateSelf=(UpdateSelf) msg.obj;
				// The notification and the dialog are both shown; the notification opens
				// NotifyCationActivity with the same text and url.
				activity.updateNotifi(updateSelf.getUpdateContent(),updateSelf.getUrl());//消息提示
				
				AlertDialog.Builder builder=new 
        				AlertDialog.Builder(activity);
				builder.setMessage(updateSelf.getUpdateContent())
				.setTitle("升级提醒!");
				builder.setPositiveButton("升级",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Downloads to the path from FilePathUtils and passes the finished file to
						// the installer; a failure is only logged, and the dialog offers no retry.
						HttpUtils http=new HttpUtils(5000);
    					http.download(updateSelf.getUrl(),
    							FilePathUtils.getDownloadAPkPath(activity),
    							true, true, new RequestCallBack<File>() {

									@Override
									public void onFailure(HttpException e,
											String message) {
										LogUtils.i(e.getMessage()+"--:"+message);	
									}

									@Override
									public void onSuccess(ResponseInfo<File> res) {
										//安装APK
	    								 InstallApkUtils.installApk(activity, res.result);
									}
								});
					}
				});
				// Cancel only closes the dialog; the notification posted above stays.
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				AlertDialog dialog=builder.create();
				dialog.show();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Created at field initialisation, so it already exists when onCreate passes it to
	 * UpdateAppReceiver.
	 */
	MAHandler handler=new MAHandler(this);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	//监听保存接收消息总数
    	 updateNumberReceiver=new UpdateNumberReceiver();
    	 // Registered first, so upateNumber broadcasts sent by the later steps of onCreate already
    	 // reach the badge.
    	 IntentFilter updateNumberFilter=new IntentFilter(upateNumber);
    	 registerReceiver(updateNumberReceiver,updateNumberFilter);//注册新消息
    	
    	//注册消息推送
		PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
		
		//广播监听更新信息
		updateAppReceiver=new UpdateAppReceiver(handler);
		// UpdateAppReceiver takes this action and posts message 1 to the handler.
		IntentFilter filter=new IntentFilter("com.fenmera.updateinfo");
        registerReceiver(updateAppReceiver, filter);
        
        //注册系统备份，还原
		contactReceiver = new ContactReceiver();
		IntentFilter contactFilter = new IntentFilter();
		// The backup and restore actions both go to the single ContactReceiver.
		contactFilter.addAction("com.fenmera.appmarket.backup");
		contactFilter.addAction("com.fenmera.appmarket.restore");
		registerReceiver(contactReceiver, contactFilter);

        //判断更新
        updateSelf();
     
        // Listens for network connectivity changes; unregistered in onDestroy.
        IntentFilter CCFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        cReceiver = new ConnectionChangeReceiver();
        registerReceiver(cReceiver, CCFilter);
        // The steps above need only the Context and no views, so they can run before
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        
        setTranslucentStatus();//透明statusBar
        
		setContentView(R.layout.activity_main);
		
		// View lookups must follow setContentView, or findViewById returns null.
		tv_new_msg=(TextView) findViewById(R.id.tv_new_msg);
		mContext = this;
		resources=getResources();
		
		//发送统计信息
		IntegrateUtils.addUserPoint(mContext);
		
		// Fills the @ViewInject fields such as iv_new; it needs the layout to be set already.
		ViewUtils.inject(this);
		
		//获取屏幕长宽
		DisplayMetrics metrics = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(metrics);   
        screenHeight = metrics.heightPixels;   
        screenWidth = metrics.widthPixels;  
        
        // If either HomeActivity value is zero, both are overwritten; values HomeActivity set
        // earlier are kept.
        if (HomeActivity.screenHeight == 0 || HomeActivity.screenWidth == 0) {
			HomeActivity.screenHeight = screenHeight;
			HomeActivity.screenWidth = screenWidth;
		}
        
        //异常捕获
        String appId = "YOUR_BUGLY_APP_ID";
		CrashReport.initCrashReport(this, appId, false);
		
		sp = this.getSharedPreferences("bsrt",Context.MODE_PRIVATE);
		
		resetColor = getResources().getColor(R.color.bottom_bg);//获取底部item文字颜色
		
		LogUtils.customTagPrefix = "bsrt";//xUtils日志
		LogUtils.allowI = true;//开启info日志输出
		// initBottom must run before initEvent and setSelect(0), because both use the button
		// fields; setSelect(0) opens the recommend tab at start.
		initBottom();
		initEvent();
		setSelect(0);
		
		// Reading installed apps stays off the main thread; readers of userApps must handle null
		// until the thread finishes.
		new Thread(){
			public void run() {
				userApps  = AppInfoProvider.getUserApps(mContext);
			};
		}.start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * All four buttons share onClick, which tells them apart by view id.
	 */
	private void initEvent() {
		btn_recommend.setOnClickListener(this);
		btn_game.setOnClickListener(this);
		btn_soft.setOnClickListener(this);
		btn_recreation.setOnClickListener(this);
		
	}

	/**
	 * Hides every tab fragment created so far; a null one has never been added, so there is
	 * nothing to hide.
	 */
	private void hideFragment(FragmentTransaction transaction){
		if(gameFragment!=null){
			transaction.hide(gameFragment);
		}
		if(recommendFragment!=null){
			transaction.hide(recommendFragment);
		}
		if(recreationFragment!=null){
			transaction.hide(recreationFragment);
		}
		if(softFragment!=null){
			transaction.hide(softFragment);
		}
	}
	/**
	 * onClick calls this before setSelect, so only the newly selected button ends up with its
	 * pressed background.
	 */
	private void resetImgs(){
		btn_game.setBackgroundResource(R.drawable.bottombar_game_normal);
		btn_recommend.setBackgroundResource(R.drawable.bottombar_home_normal);
		btn_recreation.setBackgroundResource(R.drawable.bottombar_entertainment_normal);
		btn_soft.setBackgroundResource(R.drawable.bottombar_soft_normal);
	}
	/**
	 * Maps 0 to recommend, 1 to game, 2 to soft and 3 to recreation. A tab's fragment is created
	 * and added with a tag the first time, and only shown afterwards, so each tab keeps its state.
	 * For example, onCreate adds recommend; tapping game hides recommend and adds game; tapping
	 * home hides both and shows recommend again.
	 */
	private void setSelect(int i) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		//设置一个统一的“隐藏”的方法
		hideFragment(transaction);
        switch (i) {
        case 0:
            if (recommendFragment == null) {
            	recommendFragment = new RecommendFragment();
            	
                transaction.add(R.id.frame_content_activity_main,recommendFragment,"recommendFragment");
            } else {
                transaction.show(recommendFragment);
            }
            
            if (recommendFragment.mViewpager != null) {
				recommendFragment.mViewpager.getCurrentItem();
			}
            
            btn_recommend.setBackgroundResource(R.drawable.bottombar_home_pressed);
            break;
        case 1:
            if (gameFragment == null) {
            	gameFragment = new GameFragment();
                transaction.add(R.id.frame_content_activity_main,gameFragment,"gameFragment");
            } else {
                transaction.show(gameFragment);
            }
            
            if (gameFragment.mViewpager != null) {
				gameFragment.mViewpager.getCurrentItem();
			}
            btn_game.setBackgroundResource(R.drawable.bottombar_game_pressed);
            break;
        case 2:
            if (softFragment == null) {
            	softFragment = new SoftFragment();
                transaction.add(R.id.frame_content_activity_main,softFragment,"softFragment");
            } else {
                transaction.show(softFragment);
            }
            
            if (softFragment.mViewpager != null) {
				softFragment.mViewpager.getCurrentItem();
			}
            btn_soft.setBackgroundResource(R.drawable.bottombar_soft_pressed);
            break;
        case 3:
            if (recreationFragment == null) {
            	recreationFragment = new RecreationFragment();
                transaction.add(R.id.frame_content_activity_main, recreationFragment,"recreationFragment");
            } else {
                transaction.show(recreationFragment);
            }
            btn_recreation.setBackgroundResource(R.drawable.bottombar_entertainment_pressed);
            break;
        default:
            break;
        }
        // Applies the hides and the add or show together, so two tabs are never visible at once.
        transaction.commit(); 
    }
	
	/**
	 * Must run after setContentView, since it finds the bottom bar buttons in the layout.
	 */
	private void initBottom(){
		
		btn_recommend=(Button) findViewById(R.id.btn_recommend_bottom_activity_main);//下面导航栏
		btn_game=(Button) findViewById(R.id.btn_game_bottom_activity_main);
		btn_soft=(Button) findViewById(R.id.btn_soft_bottom_activity_main);
		btn_recreation=(Button)findViewById(R.id.btn_recreation_bottom_activity_main);
	}
	//获取本程序的版本号
    public int getVersion() {
		// Returns the manifest versionCode, or 0 if the lookup throws; updateSelf sends this value
		// to the server.
		int versionCode = 0;
    	try {
			//获取软件版本号，对应AndroidManifest.xml下android:versionCode
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
			return versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
		
	}
    
	@Override
	public void onClick(View v) {
		// An unknown id leaves every button in its normal state and does not change the shown
		// fragment.
		resetImgs();
		switch (v.getId()) {
		case R.id.btn_recommend_bottom_activity_main:
			setSelect(0);
			break;
		case R.id.btn_soft_bottom_activity_main:
			setSelect(2);
			break;
		case R.id.btn_game_bottom_activity_main:
			setSelect(1);
			break;
		case R.id.btn_recreation_bottom_activity_main:
			setSelect(3);
			break;
		default:
			break;
		}
	}
	private void shortAction(){
		
	}

	@Override
	protected void onDestroy() {
		// Starts DBService and unregisters the receivers; updateNumberReceiver has no null check
		// because onCreate always registers it first.
		super.onDestroy();
		//开启服务获取统计信息
	    startService(new Intent(this, DBService.class));
	    if (cReceiver != null) {
	    	unregisterReceiver(cReceiver);
		}
	    if (updateAppReceiver != null) {
			unregisterReceiver(updateAppReceiver);
		}
	    if (contactReceiver != null) {
			unregisterReceiver(contactReceiver);
		}
	    if (cycle != null) {
			cycle.shutDown();
		}
	    this.unregisterReceiver(updateNumberReceiver);
		hotBIZ = null;
	}
	
	
	/**
	 * Starting at 0 makes the first back press always show the toast.
	 */
	private long exitTime=0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//“再按一次退出程序”
		// Two back presses within 2000 ms exit. A press at 10000 shows the toast and sets exitTime
		// to 10000; a press at 11500 (difference 1500) starts DeleteCache and finishes; a press at
		// 12500 instead (difference 2500) shows the toast again.
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis()-exitTime>2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime=System.currentTimeMillis();
			}
			else {
				startService(new Intent(mContext, DeleteCache.class));
				finish();
			}
			// The back key is consumed in both branches, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//判断是否需要更新
	private void updateSelf(){
    	// Posts the system name and the current versionCode as a form to the version URL through
    	// the shared OkHttp client. The callback is not on the main thread, so a positive result
    	// goes to the handler. It is sent only when code is "success" and update parses as true;
    	// Boolean.valueOf gives false for null or any text other than "true".
    	FormEncodingBuilder fEncodingBuilder=
    			new FormEncodingBuilder()
    			.add("system", "android")
    			.add("version", String.valueOf(getVersion()));
    	RequestBody requestBody=fEncodingBuilder.build();
    	com.squareup.okhttp.Request request=new com.squareup.okhttp.Request
				.Builder()
				.url(URLPaths.LURL_APP_VERSION)
				.post(requestBody)
				.build();
    	APPMarketApplication.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response res) throws IOException {
				if (res.isSuccessful()) {
					Gson gson = new Gson();
					UpdateSelf updateSelf = gson.fromJson(res.body().string(), UpdateSelf.class);
					if ("success".equals(updateSelf.getCode()) && Boolean.valueOf(updateSelf.getUpdate())) {
						Message msg = handler.obtainMessage();
						msg.what = handlerUpdate;
						msg.obj = updateSelf;
						handler.sendMessage(msg);
					}
				} else {
					// A successful body is closed by string(); this branch closes the body that
					// was not read.
					res.body().close();
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.i(e.getMessage());
			}
			
		});
    }
	
	/**
	 * Builds the update notification: tapping it opens NotifyCationActivity with msg and url;
	 * FLAG_ONE_SHOT lets the PendingIntent fire once; the notification cancels itself when tapped
	 * and uses the default sound, vibration and lights.
	 */
	private void updateNotifi(String msg,String url){
		
		nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Intent intent=new Intent(this,NotifyCationActivity.class);
		intent.putExtra("msg",msg);
		intent.putExtra("url",url);
		// NEW_TASK together with CLEAR_TASK starts NotifyCationActivity in a fresh task and clears
		// the task's existing activities.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		Notification notif=new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setTicker("柏特应用市场更新啦").setWhen(System.currentTimeMillis())
				.setContentTitle(resources.getString(R.string.notify_update_title))
				.setContentText(resources.getString(R.string.notify_update_content)).setContentIntent(pIntent).build();
		notif.flags =Notification.FLAG_AUTO_CANCEL;
		notif.defaults=Notification.DEFAULT_ALL;
		
		nm.notify(UPDATEID,notif);
	}
	  
	  /*
	   * 跟新应用数量
	   */
	  class UpdateNumberReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// The badge is shown only for a non-empty list; a null or empty list leaves the badge
			// as it was.
			if (upateNumber.equals(action)) {
				if (data!=null&&data.size()>0) {
					tv_new_msg.setVisibility(View.VISIBLE);//显示新的消息
					tv_new_msg.setText(String.valueOf(data.size()));
				}
			}
		}
		  
	  }
	  
	  @Override
		protected void onStart() {
			super.onStart();
			//获取更新消息
	        appinfo2Server =new Appinfo2Server();
			appinfo2Server.setContext(this);
			appinfo2Server.setCallBack(this);
			appinfo2Server.start();
		}
		@Override
		protected void onResume() {
			//错位请求显示应用名称和已安装应用做对比
				super.onResume();
				// hotBIZ is null only before the first request and after onDestroy, so the tag
				// request runs once per activity instance.
				if (hotBIZ == null) {
					hotBIZ = new TagHot();
					hotBIZ.setCallBack(this);
					hotBIZ.request();
				}
		}
		@Override
		public void A2SComplate() {
			// A null result is ignored; otherwise data is replaced and upateNumber is broadcast to
			// refresh the badge.
			UpdateInfo mUpdateinfo=appinfo2Server.getFromJson();
			if (mUpdateinfo!=null) {
				data=mUpdateinfo.getData();//接收返回的应用包名与新版本号
				Intent intent=new Intent(upateNumber);
				sendBroadcast(intent);
				
				LogUtils.e("Main-data:"+data.size());
				LogUtils.e("updateInfo"+mUpdateinfo.getData().size());
			}
		}
		
		@Override
		public void callBack(ITagHotBO tagHotBO) {
			// Each tag result builds a new cycle; the field keeps only the latest one, which
			// onDestroy shuts down.
			cycle = new TagHotCycle();
			cycle.setCallBack(this);
			cycle.change(tagHotBO);
		}
		@Override
		public void callBack(String name) {
			serarchName  = name;
		}
		
		/**
		 * Called from onCreate before setContentView, and delegates to StateBarTop.
		 */
		private void setTranslucentStatus() {
			barTop.setTranslucentStatus(getWindow(), this);
		}
}
