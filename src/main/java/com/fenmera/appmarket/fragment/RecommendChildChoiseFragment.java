/*
 * Shows the recommended-apps home page: a list that mixes app rows with special-topic rows, under
 * a header that holds an auto-scrolling ad pager, shortcut buttons and an update strip, plus a
 * floating search bar that slides and fades as the list scrolls. onCreateView builds the views and
 * registers two receivers, then getJsonBouAndAd fetches page 1. preJson parses each response into
 * recommendBoutiques and advertisements, which RecommendAdapter and AdapterInstruction render.
 * When onScrollStateChanged sees the footer at rest, loadMoreData requests the next page; page,
 * total, count and isLoading are shared across these steps. Broadcasts and the CycleTask reach the
 * UI through RCCFHandler, which refreshes rows, the search hint and the update strip.
 */
package com.fenmera.appmarket.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmera.appmarket.CategorySearchActivity;
import com.fenmera.appmarket.DownloadActivity;
import com.fenmera.appmarket.HomeActivity;
import com.fenmera.appmarket.MainActivity;
import com.fenmera.appmarket.MipcaActivityCapture;
import com.fenmera.appmarket.NecessaryAppActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.SearchActivity;
import com.fenmera.appmarket.SpecialAppActivity;
import com.fenmera.appmarket.SpecialListActivity;
import com.fenmera.appmarket.UpdateSoftDialog;
import com.fenmera.appmarket.UserActivity;
import com.fenmera.appmarket.UserInfoActivity;
import com.fenmera.appmarket.domain.Advertisement;
import com.fenmera.appmarket.domain.Category;
import com.fenmera.appmarket.domain.CycleTask;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.domain.UpdateData;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.enums.LoginState;
import com.fenmera.appmarket.service.DownloadInstallRecordService;
import com.fenmera.appmarket.ui.AutoScrollViewPager;
import com.fenmera.appmarket.ui.CirclePageIndicator;
import com.fenmera.appmarket.utils.DisplayImageOptionsUtils;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.IntegrateUtils;
import com.fenmera.appmarket.utils.NetWorkError;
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
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendChildChoiseFragment extends Fragment implements AbsListView.OnScrollListener{
	private View rootView;
	private DownloadManager downloadManager;
	public static final int DOWNLOAD_STATE = 1;
	public static final int UPDATE_UI = 2;
	private static final int HOT_TAG=3;
	private static final int UPDATA_OBJ = 4;
	HttpUtils http;
	private View loadView;
	private View headerView;
	private AutoScrollViewPager pager;
	/**
	 * Next page number to request. preJson advances it after each successful parse, so the first
	 * load leaves it at 2.
	 */
	private int page = 1;
	private ProgressBar pb;
	/**
	 * Page count reported by the server. It stays -1 until a response has been parsed, and
	 * loadMoreData skips its end-of-list check while it is -1.
	 */
	private int total = -1;
	AutoScrollViewPager mVp;
	/**
	 * Rows in display order: app rows and topic rows mixed, with each topic row placed after the
	 * apps it groups.
	 */
	private ArrayList<RecommendBoutique> recommendBoutiques;
	private RelativeLayout rl_bg;
	private View mPlaceHolderView;
	private ListView listView;
	/**
	 * Static, so it is shared by every instance: the app item last tapped to open its details
	 * page.
	 */
	public static RecommendBoutique rb;
	private RelativeLayout root_rl;
	private ImageView iv_qr;
	RelativeLayout rl_place;
	RecommendAdapter adapter;
	/**
	 * Computed in onScroll so that it equals count exactly when the footer is the last visible
	 * child.
	 */
	private int lastItem;
	/**
	 * Row count after the last parse, compared with lastItem to detect that the bottom has been
	 * reached.
	 */
	private int count;
	/**
	 * True while a next-page request is pending, so onScrollStateChanged does not start a second
	 * one.
	 */
	private boolean isLoading;
	Context mContext;
	NetWorkError netWorkError = new NetWorkError();
	/**
	 * Right margin plus width of the QR button. onScrollListView uses it as the base unit for the
	 * search bar's margins and fades.
	 */
	private float iv_qr_margin;
	DownloadUITackle downloadUITackle;
	RCCFHandler handlerEx = new RCCFHandler(this);
	/**
	 * Layout params of the floating search bar. They are edited in place and set back on the bar
	 * to change its side margins.
	 */
	RelativeLayout.LayoutParams suspendParams;
	private ArrayList<Advertisement> advertisements;
	AdapterInstruction pageAdapterInstruction;
	List<ImageView> adViews = new ArrayList<ImageView>();
	ToastUtils toastUtils;
	private ImageView iv_user;
	private Button btn_search;
	/**
	 * True until the ads for the current view have been parsed.
	 */
	private boolean isFirst=true;
	/**
	 * Pager height minus iv_qr_margin: the scroll offset at which the search bar's side margins
	 * are zero.
	 */
	private int factor;
	private CirclePageIndicator circlePageIndicator;
	InstallReceiver receiver;
	/**
	 * Package names of installed user apps, read once per view. preJson uses them to mark rows as
	 * installed.
	 */
	List<String> userApps;
	private UpdateNumberReceiver numberReceiver;


	private TextView tv_number;
	private RelativeLayout rl_update;
	private ImageView iv_1;
	private ImageView iv_2;
	private ImageView iv_3;
	private CycleTask cycleTask;
	/**
	 * Broadcast action on which UpdateNumberReceiver fills the update strip.
	 */
	private static final String upateNumber = "com.fenmera.updatemsg";
	private ImageView btn_necessary;
	private ImageView btn_read;
	private ImageView btn_net_game;
	private ImageView btn_special;
	/**
	 * Declared height taken from the pager's layout params, used to fade the pager as the header
	 * scrolls away.
	 */
	private int pagerHeight;
	private View view_line;

	/**
	 * Runs on every start, so rows changed on the download screen are refreshed before the list is
	 * seen again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateListView();
		// The cycle task posts HOT_TAG messages carrying search hints, and it is finished in
		// onStop.
		cycleTask = new CycleTask(handlerEx,HOT_TAG);
		cycleTask.start();
	}

	/**
	 * Pairs with onStart, which creates a fresh CycleTask on every start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		cycleTask.finish();
	}

	/**
	 * Any record in DownloadActivity.deleteApp whose app id matches a row replaces that row, so
	 * the list shows the object the download screen changed. The adapter is then refreshed.
	 * Nothing happens before onCreateView has created the list.
	 */
	private void updateListView() {
		if(recommendBoutiques!=null){
			for (int i = 0; i < recommendBoutiques.size(); i++) {
				RecommendBoutique rb = recommendBoutiques.get(i);
				for (RecommendBoutique delete : DownloadActivity.deleteApp) {
					if(delete.getAppId().equals(rb.getAppId())){
						recommendBoutiques.set(i, delete);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receiver object is reused across views. It is registered again for each new view and
		// unregistered in onDestroyView.
		if(numberReceiver==null){
			numberReceiver = new UpdateNumberReceiver();
		}
		IntentFilter filterNumberReceiver = new IntentFilter(upateNumber);
		getActivity().registerReceiver(numberReceiver, filterNumberReceiver);
		
		// Broadcast delivery runs on the main thread after onCreateView returns, so by then the
		// header's update views below already exist for the receiver's handler message to fill.
		Intent upateIntent = new Intent(upateNumber);
		getActivity().sendBroadcast(upateIntent);

		downloadUITackle = new DownloadUITackle();
		// An earlier view's receiver is released before this view's own is registered.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		receiver = new InstallReceiver();
		toastUtils = new ToastUtils(getActivity());
		// Base context of the activity, used below for starting activities, loading images and
		// creating views.
		mContext = getActivity().getBaseContext();
		userApps = AppInfoProvider.getUserApps(mContext);
		recommendBoutiques = new ArrayList<RecommendBoutique>();
		advertisements = new ArrayList<Advertisement>();
		// A new view lists from page 1 again and builds its ads again.
		page = 1;
		isFirst = true;
		adViews.clear();
		IntentFilter filter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		filter.addDataScheme("package");
		// PACKAGE_ADDED only matches with the "package" data scheme. The last view's receiver is
		// unregistered in onDestroy.
		getActivity().registerReceiver(receiver, filter);
		rootView = inflater.inflate(R.layout.fragment_choise_recmomend_child,
				null, false);
		root_rl = (RelativeLayout) rootView.findViewById(R.id.root_rl);
		downloadManager = DownloadService.getDownloadManager(getActivity()
				.getBaseContext());
		iv_qr = (ImageView) rootView.findViewById(R.id.iv_qr);
		
		http = new HttpUtils();
		pb = (ProgressBar) rootView.findViewById(R.id.pb);
		rl_place = (RelativeLayout) rootView.findViewById(R.id.rl_place);
		
		btn_search = (Button) rootView.findViewById(R.id.btn_search);
		
		iv_user = (ImageView) rootView.findViewById(R.id.iv_user);
		iv_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login state picks the screen: UserActivity under request code 1 when logged
				// out, otherwise UserInfoActivity under request code 0.
				UserLoginState user = new UserLoginState(mContext);
				LoginState loginState = user.getLoginState();
				if (loginState == LoginState.LOGIN_UN) {
					startActivityForResult(new Intent(mContext,UserActivity.class), 1);
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext,UserInfoActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		if(btn_search!=null){
			btn_search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(mContext, SearchActivity.class));
				}
			});
			
		}
		
		rl_bg = (RelativeLayout) rootView.findViewById(R.id.rl_bg);
		listView = (ListView) rootView
				.findViewById(R.id.lv_fragment_choise_recommend);
		headerView = LayoutInflater.from(mContext).inflate(R.layout.item_boutique_ad,null);
		view_line = headerView.findViewById(R.id.view_line);
		
		rl_update = (RelativeLayout) headerView.findViewById(R.id.rl_update);
		iv_1 = (ImageView) headerView.findViewById(R.id.iv_1);
		iv_2 = (ImageView) headerView.findViewById(R.id.iv_2);
		iv_3 = (ImageView) headerView.findViewById(R.id.iv_3);
		
		tv_number = (TextView) headerView.findViewById(R.id.tv_number);
		
		btn_necessary = (ImageView) headerView.findViewById(R.id.btn_necessary);
		btn_necessary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,NecessaryAppActivity.class);
				startActivity(intent);
			}
		});
		
		btn_read = (ImageView) headerView.findViewById(R.id.btn_read);
		btn_read.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CategorySearchActivity.class);
				// Opens category search with a fixed pair of main type code and type code.
				// btn_net_game does the same with another pair.
				Category category = new Category();
				category.setMtypeCode("1");
				category.setTypeCode("98");
				intent.putExtra("category", category);
				startActivity(intent);
			}
		});
		
		btn_net_game = (ImageView) headerView.findViewById(R.id.btn_net_game);
		btn_net_game.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CategorySearchActivity.class);
				Category category = new Category();
				category.setMtypeCode("2");
				category.setTypeCode("112");
				intent.putExtra("category", category);
				startActivity(intent);
			}
		});
		
		btn_special = (ImageView) headerView.findViewById(R.id.btn_special);
		btn_special.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,SpecialListActivity.class);
				startActivity(intent);
			}
		});
		
		pager = (AutoScrollViewPager) headerView.findViewById(R.id.viewpager_ad);
		circlePageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.indicator);
		
		loadView = LayoutInflater.from(mContext).inflate(
				R.layout.listview_footer, null);
		// The views start fully transparent and are revealed by the success callback of
		// getJsonBouAndAd. setAlpha needs API 11, so older versions skip this step.
		if (Build.VERSION.SDK_INT > 11) {
			listView.setAlpha(0);
			headerView.setAlpha(0);
			if(btn_search!=null){
				btn_search.setAlpha(0);
			}
			loadView.setAlpha(0);
		}

		mPlaceHolderView = headerView.findViewById(R.id.placeHolderView);
		ViewGroup.LayoutParams pagerPar = pager.getLayoutParams();
		pagerHeight = pagerPar.height;

		listView.addHeaderView(headerView);
		listView.addFooterView(loadView);
		    listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		listView.setOnScrollListener(this);

		iv_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_qr.getLayoutParams();
		// Example: a rightMargin of 10 and a width of 50 give 60, and a pager height of 300 then
		// gives a factor of 240.
		iv_qr_margin = layoutParams.rightMargin + layoutParams.width;
		factor = (int) ((pagerHeight-iv_qr_margin));
		LogUtils.e("iv_qr_margin:"+iv_qr_margin);

		suspendParams = (RelativeLayout.LayoutParams) rl_place
				.getLayoutParams();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header view, so list positions are shifted by one against
				// recommendBoutiques. The header and the footer after the last row hold no row.
				if (position < 1 || position > recommendBoutiques.size()) {
					return;
				}
				RecommendBoutique recommendBoutique = recommendBoutiques.get(position-1);
				// Topic rows open their topic by type code. App rows record the item in rb and
				// open the details page with its zero-based row index.
				if(recommendBoutique.isSpacel()){
					Intent intent = new Intent(mContext,SpecialAppActivity.class);
					intent.putExtra("mtypeCode", recommendBoutique.getDataTypeCode());
					startActivity(intent);
				}else{
					rb = recommendBoutique;
					startActivityForResult(ToastUtils.jump2AppDesActivity(getActivity(), position-1, "com.fenmera.appmarket.fragment.RecommendChildChoiseFragment"),0);
				}
				
			}
		});
		adapter = new RecommendAdapter();
		listView.setAdapter(adapter);
		
		// Fetches page 1. Until it returns, the list stays hidden and the progress bar stays up.
		getJsonBouAndAd();
		return rootView;
	}

	/**
	 * Parses one page response. listCount and userCount are read once, before parsing. On
	 * "success" it appends rows, updates count, shows the footer, refreshes the list and advances
	 * page. Any other code changes only total. A JSONException is only printed; rows appended
	 * before it stay, but the list is not refreshed and page does not advance.
	 */
	private void preJson(String json) {

		int listCount = downloadManager.getDownloadInfoListCount();
		int userCount = userApps.size();
		try {
			JSONObject root = new JSONObject(json);
			String code = root.getString("code");
			// total is read before code is checked, so it is updated even when code is not
			// "success".
			total = Integer.valueOf(root.getString("total"));
			if (code.equals("success")) {
				// Ads are parsed and their pager views built once a view, on the first page of its
				// first successful load. Later pages add only list data.
				if(page==1&&isFirst){
					isFirst =false;
					JSONArray array = root.getJSONArray("ad");
					RecommendBoutique rb = new RecommendBoutique();
					rb.setAD(true);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String type = object.getString("type");
						String md5 = "";
						// Type "1" ads carry md5 and type "2" ads carry url; ads of any other type
						// keep both empty.
						if(type.equals("1")){
							md5 = object.getString("md5");
						}
						String url = "";
						if(type.equals("2")){
							url = object.getString("url");
						}
						String image_small = object.getString("image_small");
						String image_large = object.getString("image_large");
						Advertisement advertisement = new Advertisement(type, md5, image_large, image_small, url);
						advertisements.add(advertisement);
					}
					// Builds one pager ImageView for each ad parsed so far.
					createADUI(advertisements.size());
				}
				JSONArray data = root.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObject = data.getJSONObject(i);
					String name = dataObject.getString("name");
					String discription = dataObject.getString("discription");
					String typeCode = dataObject.getString("typeCode");
					String image_large = dataObject.getString("image_large");
					String image = dataObject.getString("image");
					RecommendBoutique recommendBoutique = new RecommendBoutique(name, discription, typeCode, image, image_large);
					// Each data entry becomes a topic row. It is appended after its apps, below.
					recommendBoutique.setSpacel(true);
					JSONArray apps = dataObject.getJSONArray("apps");
					for (int j = 0; j < apps.length(); j++) {
						JSONObject app = apps.getJSONObject(j);
						String appName = app.getString("name");
						String appApkName = app.getString("apkName");
						String appApkpath = app.getString("apkpath");
						String appDiscription = app.getString("discription");
						String appId = app.getString("id");
						String appDownloadTotalNum = app.getString("downloadTotalNum");
						String appSmallIcon = app.getString("smallIcon");
						String appMeduimIcon = app.getString("meduimIcon");
						String appLargeIcon = app.getString("largeIcon");
						String appApkSize = app.getString("apkSize");
						String appStarNum = app.getString("starNum");
						String appTypecode = app.getString("typeCode");
						RecommendBoutique boutique =  new RecommendBoutique(appApkName, appName, appApkpath, appDiscription, appId,
								appDownloadTotalNum, appSmallIcon, appMeduimIcon,
								appLargeIcon, appApkSize, appStarNum);
						boutique.setTypeCode(appTypecode);
						// If the download manager already tracks an app with this id, its object
						// replaces the parsed one, so the row shows live download progress. The
						// server's download count and type code are copied onto it. If several
						// entries match, the last one wins.
						for (int k = 0; k < listCount; k++) {
							RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(k);
							if (downloadInfo.getAppId()!=null&&downloadInfo.getAppId().equals(boutique.getAppId())) {
								boutique = downloadInfo;
								boutique.setDownloadTotalNum(appDownloadTotalNum);
								boutique.setTypeCode(appTypecode);
							}
						}
						// Marked installed when an installed package name equals the entry's name
						// field.
						for(int k=0;k<userCount;k++){
							String packName = userApps.get(k);
							if(packName.equals(appName)){
								boutique.setInstall(true);
							}
						}
						recommendBoutiques.add(boutique);
					}
					// Example: an entry with apps A and B adds rows A, B, then the topic row
					// itself.
					recommendBoutiques.add(recommendBoutique);
				}
				count = recommendBoutiques.size();
				loadView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				page++;
				return;
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Always requests page 1, including retries from the network-error view. On success it parses
	 * the response, wires the ad pager to adViews with a 3000 ms auto-scroll interval and an
	 * indicator, keeps the pager in mVp for pausing, and reveals the views. The list is hidden
	 * again if no rows were parsed.
	 */
	@SuppressLint("NewApi")
	private void getJsonBouAndAd() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("page", "1");
		http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_BOUTIQUE, params,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								preJson(responseInfo.result);
								pb.setVisibility(View.GONE);
								pageAdapterInstruction = new AdapterInstruction();
								pager.setAdapter(pageAdapterInstruction);
								pager.startAutoScroll();
								pager.setInterval(3000);
								circlePageIndicator.setViewPager(pager);
								
								mVp = pager;
								listView.setVisibility(View.VISIBLE);
								if(Build.VERSION.SDK_INT>11){
									listView.setAlpha(1);
									headerView.setAlpha(1);
									if(btn_search!=null){
										btn_search.setAlpha(1);
									}
									loadView.setAlpha(1);
								}
								if (recommendBoutiques.size()<= 0) {
									listView.setVisibility(View.GONE);
								}
								
							}

							@Override
							@SuppressLint("NewApi")
							public void onFailure(HttpException error, String msg) {
								// When nothing has loaded, an error view appears, and both its
								// button and its image remove it and retry. When rows already
								// exist, the list simply stays visible.
								pb.setVisibility(View.GONE);
								if (recommendBoutiques != null&&recommendBoutiques.size() <= 0) {
									netWorkError.showError(mContext, root_rl,
											listView);
									netWorkError.btn.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													pb.setVisibility(View.VISIBLE);
													netWorkError
															.removeView(root_rl);
													getJsonBouAndAd();
													netWorkError.showView();
												}
											});
									netWorkError.iv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													pb.setVisibility(View.VISIBLE);
													netWorkError
															.removeView(root_rl);
													getJsonBouAndAd();
													netWorkError.showView();
												}
											});
								}else if(recommendBoutiques==null){
									netWorkError.showError(mContext, root_rl,listView);
								}else{
									listView.setVisibility(View.VISIBLE);
								}
							}
						});
	}
	
	/**
	 * Adds one ImageView to adViews for each ad, loading its large image through ImageLoader. It
	 * stops early if the fragment is detached, because the views need the activity as context.
	 * Only type "1" ads react to taps: they open the details page with md5 parsed as an int.
	 */
	private void createADUI(int count) {
		for (int i = 0; i < count; i++) {
			final Advertisement advertisement = advertisements.get(i);
			if(getActivity()==null){
				return;
			}
			ImageView iv = new ImageView(getActivity());
			iv.setBackgroundColor(Color.TRANSPARENT);
			ImageLoader.getInstance().displayImage(advertisement.getImage_large(), iv,
					DisplayImageOptionsUtils.getOptions());
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if("1".equals(advertisement.getType())){
						startActivity(ToastUtils
								.jump2AppDesActivity(
										mContext,
										Integer.valueOf(advertisement.getMd5()),
										"com.fenmera.appmarket.fragment.RecommendChildChoiseFragment.AD"));
					}
				}
			});
			
			adViews.add(iv);
		}
		
	}

	/**
	 * Requests the current value of page. If page is beyond total, the response body is ignored, a
	 * toast is shown and the footer is removed. After that, lastItem can reach at most count - 1,
	 * so no further load fires. Example with total 3: parsing page 3 leaves page at 4, so the next
	 * response is ignored.
	 */
	protected void loadMoreData() {
		isLoading = true;
		RequestParams params = new RequestParams();
		params.addBodyParameter("page", page + "");
		http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_BOUTIQUE, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						isLoading = false;
						if (page > total && total != -1) {
							toastUtils.show();
							toastUtils.setShow(false);
							listView.removeFooterView(loadView);
						} else {
							preJson(responseInfo.result);
							count = recommendBoutiques.size();
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Clearing the flag lets the next idle scroll at the bottom retry the same
						// page, since page only advances after a parse.
						isLoading = false;
						listView.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Positions here exclude the list header, because ListView wraps this adapter in its own
	 * header adapter.
	 */
	class RecommendAdapter extends BaseAdapter {
		
		final int TYPE = 2;
		final int TYPE_APP = 0;
		final int TYPE_SP = 1;
		
		/**
		 * Two view types let ListView hand back only convertViews of the same type, so the tag
		 * casts in getView match the holder kind.
		 */
		@Override
		public int getItemViewType(int position) {
			RecommendBoutique rb = recommendBoutiques.get(position);
			
			return rb.isSpacel()?TYPE_SP:TYPE_APP;
		}
		@Override
		public int getViewTypeCount() {
			return TYPE;
		}
		@Override
		public int getCount() {
			return recommendBoutiques.size();
		}

		@Override
		public Object getItem(int position) {
			return recommendBoutiques.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderSpecial holderSpecial = null;
			ViewHolder holderApp = null;
			int type = getItemViewType(position);
			final int index = position;

			final RecommendBoutique recommendBoutique = recommendBoutiques.get(position);
			// New app rows get a holder bound to the item and refreshed right away. Recycled app
			// rows are rebound through update.
			if (convertView == null) {
				switch (type) {
				case TYPE_APP:
					convertView = View.inflate(getActivity(),
							R.layout.item_fragment_recommend_child_choise, null);
					holderApp = new ViewHolder(mContext, recommendBoutique);
					holderApp.ivIcon = (ImageView) convertView.findViewById(R.id.iv_fragment_recommend_child_choise_icon);
					holderApp.tvDes = (TextView) convertView.findViewById(R.id.tv_fragment_recommend_child_choise_des);
					holderApp.tvName = (TextView) convertView.findViewById(R.id.tv_fragment_recommend_child_choise_name);
					holderApp.medium = (TextView) convertView.findViewById(R.id.tv_fragment_recommend_child_choise_size);
					holderApp.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
					holderApp.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
					holderApp.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
					holderApp.btnDownLoad = (Button) convertView.findViewById(R.id.btn_fragment_recommend_child_choise_download);
					convertView.setTag(holderApp);
					holderApp.refresh();
					break;
				case TYPE_SP:
					convertView = View.inflate(getActivity(), R.layout.item_boutique_special, null);
					holderSpecial = new ViewHolderSpecial();
					holderSpecial.iv = (ImageView) convertView.findViewById(R.id.iv_spacil);
					holderSpecial.tvName = (TextView) convertView.findViewById(R.id.tv_name);
					holderSpecial.tvSpecialName = (TextView) convertView.findViewById(R.id.tv_spacil);
					convertView.setTag(holderSpecial);
					break;
					
				default:
					break;
				}
			}else{
				switch (type) {
				case TYPE_APP:
					holderApp = (ViewHolder) convertView.getTag();
					holderApp.update(recommendBoutique);
					break;
				case TYPE_SP:
					holderSpecial = (ViewHolderSpecial) convertView.getTag();
					break;
				default:
					break;
				}
			}

			switch (type) {
			case TYPE_APP:
				if(!recommendBoutique.isSpacel()){
					holderApp = (ViewHolder) convertView.getTag();
					// The description is shown as an HTML-rendered hint. A null or empty
					// description shows the placeholder "暂无描述" instead.
					if(recommendBoutique.getDiscription()!=null&&!"".equals(recommendBoutique.getDiscription())){
						holderApp.tvDes.setHint(Html.fromHtml(recommendBoutique.getDiscription()));
					}else{
						holderApp.tvDes.setHint("暂无描述");
					}
					holderApp.tvName.setText(recommendBoutique.getApkName());

					holderApp.ivIcon.setTag(recommendBoutique.getLargeIcon());
					String downloadTotalNum = recommendBoutique.getDownloadTotalNum();
					Picasso.with(mContext)
					.load(recommendBoutique.getLargeIcon())
					.placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error)
					.into(holderApp.ivIcon);
					
					// Example: "25000" gives 25000 / 10000 = 2, shown as "2万次下载". "10000" is not
					// above 10000, so it shows as "10000次下载".
					if (downloadTotalNum != null) {
						if (Integer.valueOf(downloadTotalNum) > 10000) {
							downloadTotalNum = Integer.valueOf(downloadTotalNum) / 10000 + "万次下载";
						} else {
							downloadTotalNum += "次下载";
						}
					}

					((TextView) holderApp.medium).setHint(downloadTotalNum+ "\t\t" + recommendBoutique.getApkSize());
					// The listener looks up the row by index at click time. Installed apps are
					// launched by name. An app with no download state starts a new download into
					// the download folder, and a DbException is reported through HandlerMsgTackle.
					// Any other state is passed to DownloadUITackle. The list is refreshed
					// afterwards.
					holderApp.btnDownLoad.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RecommendBoutique rb = recommendBoutiques.get(index);
							if (rb.isInstall()) {
								InstallApkUtils.startApk(mContext,rb.getName());
							} else {
								HttpHandler.State state = rb.getState();
								if (state == null) {
									String target = FilePathUtils.getDownloadAPkPath(mContext);
									try {
										downloadManager.addNewDownload(rb.getApkpath(), "示例应用市场", target, true, false, null, rb);
									} catch (DbException e) {
										new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
									}
								} else {
									downloadUITackle.tackleDownloadState(mContext, downloadManager, rb, state);
								}
								RecommendAdapter.this.notifyDataSetChanged();
							}
						}
					});
				}

				// Installed rows drop their download state and show "打开" in the open color. Other
				// rows use the normal color when they have no download state and the open color
				// otherwise.
				if (recommendBoutique.isInstall()) {
					recommendBoutique.setState(null);
				    holderApp.refresh();
					holderApp.btnDownLoad.setText("打开");
					holderApp.btnDownLoad.setBackgroundResource(R.color.btn_open);
				} else {
					if (recommendBoutique.getState() == null) {
						holderApp.btnDownLoad.setBackgroundResource(R.color.btn_nomal);
					} else {
						holderApp.btnDownLoad.setBackgroundResource(R.color.btn_open);
					}
				}
				break;
			case TYPE_SP:
				if(recommendBoutique.isSpacel()){
					holderSpecial.tvName.setText(recommendBoutique.getDataName());
					RequestCreator load = Picasso.with(mContext).load(recommendBoutique.getDataImage_large());
					load.placeholder(R.drawable.ic_stub);
					// Topic images are resized to screen width by a quarter of that width, e.g.
					// 1080 gives 1080×270. This happens only when the screen size is known.
					if(HomeActivity.screenHeight>0&&HomeActivity.screenWidth/4>0){
						load.resize(HomeActivity.screenWidth, HomeActivity.screenWidth/4);
					}
					load.error(R.drawable.ic_error);
					load.into(holderSpecial.iv);
				}
				break;

			default:
				break;
			}

			
			downloadUITackle.updateData(holderApp, recommendBoutique);
			return convertView;
		}
	}

	/**
	 * Holds the fragment only weakly, so queued messages don't keep it reachable. Only HOT_TAG
	 * checks the reference for null before use.
	 */
	static class RCCFHandler extends Handler {
		WeakReference<RecommendChildChoiseFragment> mReference;

		RCCFHandler(RecommendChildChoiseFragment reference) {
			mReference = new WeakReference<RecommendChildChoiseFragment>(
					reference);
		}

		@Override
		public void handleMessage(Message msg) {
			final RecommendChildChoiseFragment fragment = mReference.get();
			switch (msg.what) {
			// An empty or null hint leaves the current search hint unchanged.
			case HOT_TAG:
				String tagName = (String) msg.obj;
				if("".equals(tagName)||tagName==null){
					return;
				}
				if(fragment!=null&&fragment.btn_search!=null){
					fragment.btn_search.setHint(tagName);
				}
				break;
			// DOWNLOAD_STATE and UPDATE_UI both just redraw the rows.
			case DOWNLOAD_STATE:
				fragment.adapter.notifyDataSetChanged();
				break;
			case UPDATE_UI:
				fragment.adapter.notifyDataSetChanged();
				break;
				

			// Fills the update strip from MainActivity.data. Sizes 1 and 2 show that many icons,
			// and any other size shows the first three. The count is padded with spaces, e.g. " 5
			// ".
			case UPDATA_OBJ:
			if(fragment.view_line!=null){
				fragment.view_line.setVisibility(View.VISIBLE);
			}
				if(fragment.rl_update!=null){
					fragment.rl_update.setVisibility(View.VISIBLE);
				}
				List<UpdateData> data = MainActivity.data;
				if(data.size()==1){
					if(fragment.iv_1!=null){
						fragment.iv_1.setVisibility(View.VISIBLE);
						Picasso.with(fragment.mContext).load(data.get(0).getSmallIcon()).into(fragment.iv_1);
					}
				}else if (data.size()==2) {
					if(fragment.iv_1!=null&&fragment.iv_2!=null){
						fragment.iv_1.setVisibility(View.VISIBLE);
						fragment.iv_2.setVisibility(View.VISIBLE);
						Picasso.with(fragment.mContext).load(data.get(0).getSmallIcon()).into(fragment.iv_1);
						Picasso.with(fragment.mContext).load(data.get(1).getSmallIcon()).into(fragment.iv_2);
					}
				}else{
					if(fragment.iv_1!=null&&fragment.iv_2!=null&&fragment.iv_3!=null){
						fragment.iv_1.setVisibility(View.VISIBLE);
						fragment.iv_2.setVisibility(View.VISIBLE);
						fragment.iv_3.setVisibility(View.VISIBLE);
						Picasso.with(fragment.mContext).load(data.get(0).getSmallIcon()).into(fragment.iv_1);
						Picasso.with(fragment.mContext).load(data.get(1).getSmallIcon()).into(fragment.iv_2);
						Picasso.with(fragment.mContext).load(data.get(2).getSmallIcon()).into(fragment.iv_3);
					}
				}
				if(fragment.tv_number!=null){
					fragment.tv_number.setText(" "+data.size()+" ");
				}
				if(fragment.rl_update!=null){
					fragment.rl_update.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							// NEW_TASK is set because the activity is started from mContext, which
							// is not an activity context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(fragment.mContext, UpdateSoftDialog.class);
							fragment.mContext.startActivity(intent);
						}
					});
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Holder for app rows: the download-base holder plus the icon and name views.
	 */
	class ViewHolder extends ViewHolderDownloadBase {
		ImageView ivIcon;
		TextView tvName;

		public ViewHolder(Context mAppContext, RecommendBoutique downloadInfo) {
			super(mAppContext, downloadInfo);

		}
	}

	// 轮播图
	class AdapterInstruction extends PagerAdapter {

		/**
		 * Pages are the ImageViews in adViews themselves. position % size maps a page to its view;
		 * getCount equals that size, so positions stay in range.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(adViews.get(position
					% adViews.size()));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = adViews.get(position
					% adViews.size());
			// addView throws IllegalStateException when the view still has a parent. Here that is
			// only logged, and the view is still returned.
			try {
				container.addView(imageView);
			} catch (Exception e) {
				LogUtils.i(e.getMessage());
			}
			return adViews.get(position % adViews.size());
		}

		@Override
		public int getCount() {
			return adViews.size();
		}

	}

	/**
	 * Stops ad auto-scroll while the fragment is hidden and restarts it when shown. Before the
	 * first successful load mVp is null, so nothing happens.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		if (!isVisibleToUser) {
			if(mVp!=null){
				mVp.stopAutoScroll();
			}
		} else {
			if(mVp!=null){
				mVp.startAutoScroll();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Detaches rootView from its parent and unregisters numberReceiver, which onCreateView
	 * registers again for each new view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mVp!=null){
			mVp.stopAutoScroll();
		}
		((ViewGroup) rootView.getParent()).removeView(rootView);
		if(numberReceiver!=null){
			mContext.unregisterReceiver(numberReceiver);
		}
	}

	/**
	 * Releases the install receiver registered by the last view and stops the pager and the hint
	 * cycle.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver!=null){
			getActivity().unregisterReceiver(receiver);
		}
		if(mVp!=null){
			mVp.stopAutoScroll();
		}
		if(cycleTask!=null){
			cycleTask.finish();
		}
	}
	/**
	 * The search-bar animation uses setTranslationY and setAlpha, which need API 11 (HONEYCOMB).
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			// Position 0 is the header and count + 1 is the footer. Example: count 20, first 14, 8
			// visible covers positions 14 to 21, and 14 + 8 - 2 = 20 = count, so the footer is
			// visible.
			lastItem = firstVisibleItem + visibleItemCount  - 2;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  
	        {  
				onScrollListView(view);  
	        } 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading fires only when the footer is on screen, scrolling has stopped and no load is
		// pending. The page number itself only advances inside preJson after a successful parse.
		if (lastItem == count && !isLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 当滚动到最后一行且停止滚动时，执行加载
			loadView.setVisibility(View.VISIBLE);
			loadMoreData();
		}
	}
	
	
	// Moves the floating search bar with the header and fades its background and the ad pager.
	@SuppressLint("NewApi")
	private void onScrollListView(AbsListView lv) {
        // The placeholder's top plus the first child's top gives the placeholder's distance from
        // the top of the list while the header is the first child.
        View v = lv.getChildAt(0);
        int top;
        if (v == null) {
            top = 0;
        } else {
            top = v.getTop();
        }
        // Bar and background follow the placeholder only while the header is on screen, and never
        // move above 0.
        if (lv.getFirstVisiblePosition() == 0) {
        	rl_place.setTranslationY(Math.max(0, mPlaceHolderView
        			.getTop() + top));
        	rl_bg.setTranslationY(Math.max(0, mPlaceHolderView
        			.getTop() + top));
        	if(suspendParams!=null){
        		if((mPlaceHolderView.getTop()+top)>0){
        			// Example with factor 240 and margin 60: an offset of 240 gives div 0; an
        			// offset of 60 gives 180 × 40 / 60 = 120, which is capped at 80.
        			int div = (int) ((factor-(mPlaceHolderView.getTop()+top))*40/iv_qr_margin);
        			if(div>=iv_qr_margin+20){
        				div = (int) ((iv_qr_margin+20));
        			}
        			suspendParams.setMargins(div, 0, div, 0);
        			rl_place.setLayoutParams(suspendParams);
        			float susPendtop = Math.max(0, mPlaceHolderView.getTop() + top);
        			// Example: above 120 the background is invisible. At 60 its alpha is (180 /
        			// 60) / 10 = 0.3, and it reaches 1 at 18 or less.
        			if(susPendtop>iv_qr_margin*2||susPendtop<=0){
        				rl_bg.setAlpha(0);
        			}else{
        				float al = Math.min(1, (iv_qr_margin*3/susPendtop)/10);
        				rl_bg.setAlpha(al);
        			}
        			// Full opacity while the header sits unscrolled. Otherwise, with pagerHeight
        			// 300 and an offset of 150, al = 0.2, so the pager's alpha is 0.8.
        			if(mPlaceHolderView.getTop()==susPendtop){
        				pager.setAlpha(1);
        			}else{
        				float al = Math.min(1, (pagerHeight/susPendtop)/10);
        				pager.setAlpha(1-al);
        			}
        		}
        	}
        }
        // Once the placeholder reaches the top, or the list is at position 8 or later, the bar is
        // pinned at 0 with full margins and an opaque background.
        if((mPlaceHolderView
    			.getTop() + top)<=0||lv.getFirstVisiblePosition() >= 8){

        	rl_place.setTranslationY(0);
        	if(suspendParams!=null){
        		suspendParams.setMargins((int) (iv_qr_margin+20), 0, (int) (iv_qr_margin+20), 0);
        		rl_place.setLayoutParams(suspendParams);
        		rl_bg.setTranslationY(0);
        		rl_bg.setAlpha(1);
        	}
        	
        }
    }
	

	/**
	 * Marks a row installed when its package appears, without waiting for the list to reload.
	 */
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				// The data string has the form "package:<name>", and substring(8) drops the
				// "package:" prefix.
				final String packName = intent.getDataString().substring(8);
				// Points are added for every package added, whether or not it is in the list.
				IntegrateUtils.addUserPoint(context);
				// Scans the rows on a worker thread. The first match is marked installed and
				// reported to DownloadInstallRecordService with type "2", and the redraw is posted
				// through handlerEx rather than done on this thread.
				new Thread() {
					public void run() {
						for (RecommendBoutique re : recommendBoutiques) {
							if (re.getName()!=null&&re.getName().equals(packName)) {
								re.setInstall(true);
								Intent intent = new Intent(mContext,DownloadInstallRecordService.class);
								intent.putExtra("id", re.getAppId());
								intent.putExtra("type", "2");
								mContext.startService(intent);
								handlerEx.sendEmptyMessage(UPDATE_UI);
								return;
							}
						}
					}

				}.start();

			}
		}

	}
	
	/**
	 * Posts UPDATA_OBJ only when MainActivity.data has entries, so the handler always finds at
	 * least one update.
	 */
	class UpdateNumberReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(upateNumber.equals(intent.getAction())&&MainActivity.data!=null&&MainActivity.data.size()>0){
				handlerEx.sendEmptyMessage(UPDATA_OBJ);
			}
			
		}
		
	}
	/**
	 * Holder for topic rows.
	 */
	class ViewHolderSpecial {
		ImageView iv;
		TextView tvName;
		TextView tvSpecialName;
	}
}
