/*
 * Shows a paged list of recommended apps whose first row is an auto-scrolling ad pager, fetched by
 * POST from the recommend endpoint. loadData sends the type code and page, and parseJson appends
 * rows to boutiques, the list shared by the adapter, the click handlers and the install receiver.
 * On page 1 it first adds a placeholder row flagged as an ad and fills adViews for the pager. The
 * list's load-more calls loadData again, and a failure with no rows shows an error view with
 * retry. InstallReceiver marks rows installed as packages are added, and onStart swaps in entries
 * from DownloadActivity.deleteApp.
 */
package com.fenmera.appmarket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmera.appmarket.AppDescriptionActivity;
import com.fenmera.appmarket.DownloadActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.Advertisement;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.service.DownloadInstallRecordService;
import com.fenmera.appmarket.ui.AutoScrollViewPager;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.ui.CirclePageIndicator;
import com.fenmera.appmarket.utils.DisplayImageOptionsUtils;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.HandlerTackle;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.fenmera.appmarket.utils.IntegrateUtils;
import com.fenmera.appmarket.utils.NetWorkError;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftFragmentChoise extends BaseFragment implements BSRTListView.IXListViewListener
{
    /**
     * Rows in display order; after page 1 is parsed, index 0 is the ad placeholder and the app
     * rows follow it.
     */
    private List<RecommendBoutique> boutiques;
    SoftChoiseAdapter adapter;
    BSRTListView lv;
    ProgressBar pb;
    private ArrayList<Advertisement> advertisements;
    View rootView;
    private RelativeLayout root_rl;
    ToastUtils toastUtils;
    AutoScrollViewPager mVp;
    InstallReceiver receiver;
    /**
     * Set to the clicked row just before AppDescriptionActivity starts; being static, it keeps the
     * last clicked row across fragment instances.
     */
    public static RecommendBoutique recommendBoutique;
    /**
     * Stays -1 until a successful answer sets it from the "total" field.
     */
    int total = -1;
    /**
     * Page to request next. It advances only after a page is parsed, so a failed request or answer
     * asks for the same page again. Only page 1 carries the ad list.
     */
    private int page = 1;
    /**
     * Sent as "mtypeCode" with every request, so it must be set before the first loadData.
     */
    public String type = "1";
    /**
     * Created when an ad row is first inflated, and set again on every later bind of the ad row.
     */
    PagerInstruction instruction;
    NetWorkError netWorkError = new NetWorkError();
    /**
     * One ImageView per ad, filled by createADUI, in the same order as advertisements.
     */
    List<ImageView> adViews = new ArrayList<ImageView>();

    @Override
    public void onStart()
    {
        super.onStart();
        updateListView();
    }

    /**
     * For each row, any entry in DownloadActivity.deleteApp with the same app id replaces it, and
     * a later match overwrites an earlier one. For example, if row 3 has id "42" and deleteApp
     * holds an item with id "42", boutiques[3] becomes that item. A null list means the view was
     * never created, so nothing is done.
     */
    private void updateListView()
    {
        if (boutiques != null)
        {
            for (int i = 0; i < boutiques.size(); i++)
            {
                RecommendBoutique rb = boutiques.get(i);
                for (RecommendBoutique delete : DownloadActivity.deleteApp)
                {
                    if (delete.getAppId().equals(rb.getAppId()))
                    {
                        boutiques.set(i, delete);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept across view recreation, so everything in this block runs once per
        // fragment instance and a later call returns the same tree, list and receiver.
        if (rootView == null)
        {
            toastUtils = new ToastUtils(mContext);
            boutiques = new ArrayList<RecommendBoutique>();
            advertisements = new ArrayList<Advertisement>();

            rootView = inflater.inflate(R.layout.fragment_recmomend_child, null, false);

            // The data scheme is needed because package-added broadcasts carry a "package:" URI,
            // and a filter without a scheme does not match intents that have data. onDestroy
            // unregisters the receiver.
            receiver = new InstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            getActivity().registerReceiver(receiver, filter);

            root_rl = (RelativeLayout) rootView.findViewById(R.id.root_rl);
            lv = (BSRTListView) rootView.findViewById(R.id.bsrt_lv);
            pb = (ProgressBar) rootView.findViewById(R.id.pb);
            // Pauses image loading while the list scrolls and while it flings.
            lv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            // Pull-to-refresh is off, so onRefresh is never needed, and load-more drives paging
            // through onLoadMore.
            lv.setPullRefreshEnable(false);
            lv.setPullLoadEnable(true);
            lv.setXListViewListener(this);
            adapter = new SoftChoiseAdapter();
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The handler subtracts one from the list position to index boutiques.
                    recommendBoutique = boutiques.get(position - 1);
                    Intent intent = new Intent(mContext, AppDescriptionActivity.class);
                    intent.putExtra("className", "com.fenmera.appmarket.fragment.SoftFragmentChoise");
                    intent.putExtra("position", position - 1);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The cached rootView is detached from its parent so the next onCreateView can return it
        // into a new container, because Android throws an IllegalStateException when adding a view
        // that already has a parent.
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);

        // mVp is only set once an ad row has been inflated.
        if (mVp != null)
        {
            mVp.stopAutoScroll();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver is non-null only if onCreateView ran, which pairs this with the
        // registration there.
        if (receiver != null)
        {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Data loads once, the first time the page becomes visible while the inherited http is
        // set; isFirst then blocks further loads from here.
        if (isVisibleToUser && !isFirst && http != null)
        {
            loadData();
            isFirst = true;
        }
        // Auto-scroll follows visibility, so a hidden page does not keep flipping ads.
        if (!isVisibleToUser)
        {
            if (mVp != null)
            {
                mVp.stopAutoScroll();
            }
        }
        else
        {
            if (mVp != null)
            {
                mVp.startAutoScroll();
            }
        }

    }

    @Override
    public void loadData()
    {
        // For page 3 and type "1", the body is mtypeCode=1, page=3.
        RequestParams params = new RequestParams();
        params.addBodyParameter("mtypeCode", type);
        params.addBodyParameter("page", page + "");
        http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_APP_RECOMMEND, params, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                // Records the page before parsing, so a page number that has not advanced shows
                // that parseJson did not accept the answer.
                int asked = page;
                // Turns load-more back on, since an earlier failure on an empty list may have
                // turned it off.
                lv.setPullLoadEnable(true);
                parseJson(responseInfo.result);
                adapter.notifyDataSetChanged();
                // A page left unparsed (no success, or JSON that fails) fails the load as the network
                // does, so the first page shows the error view with its retry instead of the spinner.
                if (page == asked)
                {
                    onFailure(null, responseInfo.result);
                    return;
                }
                // Clears any failed state left on the list footer by an earlier failure.
                lv.setFailure(false);
                onLoad();
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                // With no rows, the error view replaces the list and load-more is turned off. Both
                // the button and the image retry by removing the error view and requesting the
                // same page again.
                if (boutiques.size() == 0)
                {
                    lv.setPullLoadEnable(false);
                    netWorkError.showError(mContext, root_rl, lv, pb);
                    netWorkError.btn.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            netWorkError.removeView(root_rl);
                            netWorkError.showView();
                            loadData();
                        }
                    });
                    netWorkError.iv.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            netWorkError.removeView(root_rl);
                            netWorkError.showView();
                            loadData();
                        }
                    });
                }
                else
                {
                    // With rows already shown, they stay, and only the footer is marked failed and
                    // its loading indicator stopped.
                    lv.setFailure(true);
                    lv.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                    onLoad();
                }
            }
        });
    }

    /**
     * Takes the download count and the installed app list once, before parsing, and uses them for
     * every row. Only a "success" code adds rows and advances page, so any other code leaves both
     * unchanged. A JSONException sends ERROR to the inherited handler.
     */
    private void parseJson(String result)
    {
        int listCount = downloadManager.getDownloadInfoListCount();
        List<String> userApps = AppInfoProvider.getUserApps(mContext);
        int userCount = userApps.size();
        try
        {
            JSONObject rootJS = new JSONObject(result);
            String code = rootJS.getString("code");
            if ("success".equals(code))
            {
                total = Integer.valueOf(rootJS.getString("total"));
                // The ad placeholder is added before any app rows, so it always lands at index 0.
                if (page == 1)
                {
                    JSONArray array = rootJS.getJSONArray("ad");
                    RecommendBoutique rb = new RecommendBoutique();
                    rb.setAD(true);
                    boutiques.add(rb);
                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject object = array.getJSONObject(i);
                        // This local type hides the fragment's type field inside the loop. Type
                        // "1" ads carry an md5 used as an app id on click, and type "2" ads carry
                        // a url; any other type keeps both as empty strings.
                        String type = object.getString("type");
                        String md5 = "";
                        if ("1".equals(type))
                        {
                            md5 = object.getString("md5");
                        }
                        String url = "";
                        if (type.equals("2"))
                        {
                            url = object.getString("url");
                        }
                        String image_small = object.getString("image_small");
                        String image_large = object.getString("image_large");
                        Advertisement advertisement = new Advertisement(type, md5, image_large, image_small, url);
                        advertisements.add(advertisement);
                    }
                    // Builds one ImageView per ad collected so far.
                    createADUI(advertisements.size());
                }

                JSONArray jsonArray = rootJS.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String apkName = data.getString("apkName");
                    String name = data.getString("name");
                    String apkpath = data.getString("apkpath");
                    String id = data.getString("id");
                    String downloadTotalNum = data.getString("downloadTotalNum");
                    String smallIcon = data.getString("smallIcon");
                    String meduimIcon = data.getString("meduimIcon");
                    String largeIcon = data.getString("largeIcon");
                    String apkSize = data.getString("apkSize");
                    String starNum = data.getString("starNum");
                    String typeCode = data.getString("typeCode");
                    RecommendBoutique rb = new RecommendBoutique(apkName, name, apkpath, "", id, downloadTotalNum,
                            smallIcon, meduimIcon, largeIcon, apkSize, starNum);
                    rb.setTypeCode(typeCode);
                    // If a download entry has the same id, that entry object takes the row's
                    // place, so the list shows the download's live state. It gets this row's
                    // typeCode, and the last match wins.
                    for (int j = 0; j < listCount; j++)
                    {
                        RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(j);
                        if (downloadInfo.getAppId().equals(id))
                        {
                            rb = downloadInfo;
                            rb.setTypeCode(typeCode);
                        }
                    }
                    // The row's name is matched against the strings from
                    // AppInfoProvider.getUserApps. InstallReceiver matches the same field against
                    // the names of added packages.
                    for (int k = 0; k < userCount; k++)
                    {
                        String packName = userApps.get(k);
                        if (packName.equals(name))
                        {
                            rb.setInstall(true);
                        }
                    }
                    boutiques.add(rb);
                }
                // The page advances only after every row of this answer has been added.
                page++;
                lv.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                pb.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            handler.sendEmptyMessage(ERROR);
        }
    }

    /**
     * Loads each ad's large image through the universal image loader. A click on a type "1" ad
     * opens the app description, using the md5 parsed as an integer id. Other ad types get a
     * listener that does nothing.
     */
    private void createADUI(int count)
    {
        for (int i = 0; i < count; i++)
        {
            final Advertisement advertisement = advertisements.get(i);
            ImageView iv = new ImageView(getActivity());
            iv.setBackgroundColor(Color.TRANSPARENT);
            ImageLoader.getInstance().displayImage(advertisement.getImage_large(), iv, DisplayImageOptionsUtils.getOptions());

            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if ("1".equals(advertisement.getType()))
                    {
                        startActivity(ToastUtils.jump2AppDesActivity(mContext, Integer.valueOf(advertisement.getMd5()),
                                "com.fenmera.appmarket.fragment.SoftFragmentChoise.AD"));
                    }
                }
            });
            adViews.add(iv);
        }
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onLoadMore()
    {
        // Asks for the page that page points to, which is the next one after the last accepted
        // answer.
        loadData();
    }

    /**
     * Stops both the refresh and the load-more indicators, whichever was running.
     */
    private void onLoad()
    {
        lv.stopRefresh();
        lv.stopLoadMore();
    }

    @Override
    public void tackleError()
    {
    }

    /**
     * Holds the views of the single ad row.
     */
    static class ViewHolderAD
    {
        AutoScrollViewPager pager;
        CirclePageIndicator circlePageIndicator;
    }

    /**
     * Adds the name and icon views to the download holder base, which is built for the row it
     * first shows.
     */
    class ViewHolderApp extends ViewHolderDownloadBase
    {
        TextView tvName;
        ImageView ivIcon;

        public ViewHolderApp(Context mAppContext, RecommendBoutique downloadInfo)
        {
            super(mAppContext, downloadInfo);
        }

    }

    /**
     * Uses two view types so the ListView only hands a recycled ad row to an ad position and an
     * app row to an app position; the type comes from isAD.
     */
    class SoftChoiseAdapter extends BaseAdapter
    {
        final int TYPE_COUNT = 2;
        final int TYPE_AD = 0;
        final int TYPE_APP = 1;

        @Override
        public int getItemViewType(int position)
        {
            RecommendBoutique boutique = boutiques.get(position);
            return boutique.isAD() ? TYPE_AD : TYPE_APP;
        }

        @Override
        public int getViewTypeCount()
        {
            return TYPE_COUNT;
        }

        @Override
        public int getCount()
        {
            return boutiques.size();
        }

        @Override
        public Object getItem(int position)
        {
            return boutiques.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new view calls refresh on its app holder, while a recycled one calls update with
            // the row now shown at that position.
            ViewHolderAD holderAD = null;
            ViewHolderApp holderApp = null;
            int type = getItemViewType(position);
            final RecommendBoutique boutique = boutiques.get(position);
            final int index = position;
            if (convertView == null)
            {
                switch (type)
                {
                case TYPE_AD:
                    holderAD = new ViewHolderAD();
                    convertView = View.inflate(mContext, R.layout.item_ad, null);
                    holderAD.pager = (AutoScrollViewPager) convertView.findViewById(R.id.viewpager_ad);
                    holderAD.circlePageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.indicator);
                    // Every ad row that is inflated gets a new PagerInstruction stored in the
                    // field, and the rebind below reuses that latest instance.
                    instruction = new PagerInstruction();
                    holderAD.pager.setAdapter(instruction);
                    holderAD.pager.startAutoScroll();
                    // Moves to the next ad every 3000 ms.
                    holderAD.pager.setInterval(3000);
                    holderAD.circlePageIndicator.setViewPager(holderAD.pager);
                    // Keeps the latest ad pager so the visibility and lifecycle methods can stop
                    // and start it.
                    mVp = holderAD.pager;
                    convertView.setTag(holderAD);
                    break;
                case TYPE_APP:

                    holderApp = new ViewHolderApp(mContext, boutique);
                    convertView = View.inflate(mContext, R.layout.item_rating, null);
                    holderApp.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    holderApp.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holderApp.tvDes = (TextView) convertView.findViewById(R.id.tv_downloadNum);
                    holderApp.tvPro = (TextView) convertView.findViewById(R.id.tv_pro);
                    holderApp.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
                    holderApp.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
                    holderApp.medium = convertView.findViewById(R.id.rb_starNum);
                    holderApp.btnDownLoad = (Button) convertView.findViewById(R.id.btn_download);
                    convertView.setTag(holderApp);
                    holderApp.refresh();
                    break;
                }
            }
            else
            {
                switch (type)
                {
                case TYPE_AD:
                    holderAD = (ViewHolderAD) convertView.getTag();
                    break;
                case TYPE_APP:
                    holderApp = (ViewHolderApp) convertView.getTag();
                    holderApp.update(boutique);
                    break;
                }
            }
            switch (type)
            {
            case TYPE_AD:
                holderAD.pager.setAdapter(instruction);
                break;
            case TYPE_APP:
                holderApp.tvName.setText(boutique.getApkName());
                // Joins the download count, a label, a tab and the size, for example
                // "1200次下载\t5M".
                String des = boutique.getDownloadTotalNum() + "次下载\t" + boutique.getApkSize();
                holderApp.tvDes.setText(des);
                Picasso.with(mContext).load(boutique.getLargeIcon()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_error)
                        .into(holderApp.ivIcon);
                ((RatingBar) holderApp.medium).setRating(Float.valueOf(boutique.getStarNum()) / 2);

                // An installed row has its download state cleared and gets the open label and
                // btn_open color. A row with no download state gets the normal color, and any
                // other state also uses btn_open.
                if (boutique.isInstall())
                {
                    boutique.setState(null);
                    holderApp.refresh();
                    holderApp.btnDownLoad.setText("打开");
                    holderApp.btnDownLoad.setBackgroundResource(R.color.btn_open);
                }
                else if (boutique.getState() == null)
                {
                    holderApp.btnDownLoad.setBackgroundResource(R.color.btn_nomal);
                }
                else
                {
                    holderApp.btnDownLoad.setBackgroundResource(R.color.btn_open);
                }

                holderApp.btnDownLoad.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The row is read again at click time by index, so a row replaced by
                        // updateListView or parseJson is the one acted on.
                        RecommendBoutique rb = boutiques.get(index);
                        if (rb.isInstall())
                        {
                            InstallApkUtils.startApk(mContext, rb.getName());
                        }
                        else
                        {
                            HttpHandler.State state = rb.getState();
                            // A null state means no download exists yet, so a new one starts into
                            // the app's download path. A DbException is reported as UNTACKLE
                            // through a new HandlerMsgTackle. Any other state goes to the
                            // inherited downloadUITackle.
                            if (state == null)
                            {
                                try
                                {
                                    String target = FilePathUtils.getDownloadAPkPath(mContext);
                                    downloadManager.addNewDownload(rb.getApkpath(), "示例科技", target, true, false, null, rb);
                                }
                                catch (DbException e)
                                {
                                    new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
                                }
                            }
                            else
                            {
                                downloadUITackle.tackleDownloadState(mContext, downloadManager, rb, state);
                            }
                            // Redraws the list so the button shows the new state.
                            notifyDataSetChanged();
                        }
                    }
                });

                // Passes the holder and the row to downloadUITackle after the button and its
                // listener are set.
                downloadUITackle.updateData(holderApp, boutique);
                break;
            }
            return convertView;
        }
    }

    /**
     * Maps each position to adViews modulo its size. Since getCount returns that size, positions
     * stay below it and the modulo gives the position itself, for example 2 % 3 = 2.
     */
    class PagerInstruction extends PagerAdapter
    {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(adViews.get(position % adViews.size()));
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            ImageView imageView = adViews.get(position % adViews.size());

            try
            {
                // Adding a view that already has a parent throws, for example when a newer pager
                // instance reuses the same ImageView. The exception goes to tackleError, and the
                // view is still returned.
                container.addView(imageView);
            }
            catch (Exception e)
            {
                tackleError();
            }
            return adViews.get(position % adViews.size());
        }

        @Override
        public int getCount()
        {
            return adViews.size();
        }
    }

    class InstallReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every added package earns user points, even one that is not in the list.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                // strip the "package:" prefix of the data string
                final String packName = intent.getDataString().substring(8);
                IntegrateUtils.addUserPoint(context);
                // Scans the rows off the main thread and stops at the first row whose name
                // matches. It marks that row installed, sends UPDATE_UI with the adapter to the
                // inherited handler, and starts the record service with the app id and type "2".
                new Thread()
                {
                    public void run()
                    {
                        for (RecommendBoutique re : boutiques)
                        {
                            if (re.getName() != null && re.getName().equals(packName))
                            {
                                re.setInstall(true);
                                Message msg = handler.obtainMessage();
                                msg.what = HandlerTackle.UPDATE_UI;
                                msg.obj = adapter;
                                handler.sendMessage(msg);

                                Intent service = new Intent(mContext, DownloadInstallRecordService.class);
                                service.putExtra("id", re.getAppId());
                                service.putExtra("type", "2");
                                mContext.startService(service);
                                break;
                            }
                        }
                    }
                }.start();
            }
        }
    }

}
