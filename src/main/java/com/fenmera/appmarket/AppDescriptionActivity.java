/*
 * Shows the detail screen for one app record (a RecommendBoutique held in rb) and lets the user
 * download, open or share it. initView takes the record from a static field of the screen named in
 * the "className" extra; for the ad and push entries it instead searches the download manager's
 * list by id, and failing that fetches the record from the server. Once rb is known, the header is
 * filled with name, rating, size and icon, and a ViewPager switches between a description page and
 * a comment page. A ViewHolderDownloadBase ties the download button, progress bar and text views
 * to rb. ADHandler redraws that holder from rb when it receives an UPDATE message.
 */
package com.fenmera.appmarket;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.download.DownloadUITackle;
import com.fenmera.appmarket.download.ViewHolderDownloadBase;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.fragment.FragmentComment;
import com.fenmera.appmarket.fragment.FragmentDescription;
import com.fenmera.appmarket.fragment.NecessaryGameFragment;
import com.fenmera.appmarket.fragment.NecessarySoftFragment;
import com.fenmera.appmarket.fragment.RecommendChildChoiseFragment;
import com.fenmera.appmarket.fragment.RecommendChildHotFragment;
import com.fenmera.appmarket.fragment.RecommendedPlay;
import com.fenmera.appmarket.fragment.SoftFragmentChoise;
import com.fenmera.appmarket.utils.DisplayImageOptionsUtils;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.InstallApkUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入应用的详细信息activity
 */
public class AppDescriptionActivity extends FragmentActivity {

    /**
     * Copied from rb once in initView, so values that loadDate later writes into rb do not reach
     * these fields; packName holds rb.getName(), the same value the download button passes to
     * InstallApkUtils.startApk.
     */
    public String appId;
    public String packName;
    public String typeCode;
    /**
     * Holds the description fragment at index 0 and the comment fragment at index 1; the tab
     * buttons and onPageSelected rely on this order.
     */
    private List<Fragment> fragments;

    /**
     * Loaded in initView and applied to whichever tab button is selected, while the other tab is
     * painted plain black.
     */
    private ColorStateList colorStateList;
    private FragmentDescription fragmentDescription;
    private FragmentComment fragmentComment;
    /**
     * Filled by ViewUtils.inject in onCreate, so this field is null before that call.
     */
    @ViewInject(R.id.btn_des)
    private Button btn_des;
    @ViewInject(R.id.btn_comment)
    private Button btn_comment;

    private ViewPager mPager;

    /**
     * 标题简介
     */
    @OnClick(R.id.btn_des)
    public void btn_des(View v) {
        // Page 0 is fragmentDescription because of the add order in onCreate; the page change
        // listener then restyles both tabs.
        mPager.setCurrentItem(0);
    }

    /**
     * 评论
     */
    @OnClick(R.id.btn_comment)
    public void btn_comment(View v) {
        // Page 1 is fragmentComment.
        mPager.setCurrentItem(1);
    }


    /**
     * 分享点击事件
     */
    @OnClick(R.id.tv_share)
    public void shareClick(View view) {
        share();
    }

    /**
     * 返回点击事件
     */
    @OnClick(R.id.iv_back)
    public void backClick(View view) {
        finish();
    }

    /**
     * 搜索点击事件
     */

    @OnClick(R.id.iv_search)
    public void searchClick(View view) {
        Intent inten = new Intent(this, SearchActivity.class);
        startActivity(inten);
    }


    /**
     * 分享功能
     */
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        // The shared text ends with rb's apk path, so the receiving app gets the download address.
        intent.putExtra(Intent.EXTRA_TEXT, "我在博特应用市场下载应用" + rb.getApkpath());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser, titled with this activity's title, asks the user which app should receive
        // the send intent.
        startActivity(Intent.createChooser(intent, getTitle()));
    }


    private ImageView ivIcon;
    private Button btnDownload;
    private RecommendBoutique rb;
    private DisplayImageOptions options;
    private ProgressBar pbDownload;
    private TextView tvPro, tvSpeed, tvName, tvDownloadNum;
    private RatingBar rbStartNum;

    /**
     * The only message code ADHandler acts on; any other what value is ignored.
     */
    private static final int UPDATE = 0;
    /**
     * Cache of rb.getState(); the download click reads it again from rb before each decision.
     */
    private HttpHandler.State state;
    public ViewHolderDownloadBase holder;
    private Context mContext;
    /**
     * The 5000 passed to the xUtils HttpUtils constructor is its timeout in milliseconds; this
     * instance serves loadDate.
     */
    HttpUtils http = new HttpUtils(5000);
    public DownloadManager downloadManager;
    public DownloadUITackle downloadUITackle;
    StateBarTop barTop = new StateBarTop();


    /**
     * Each activity owns one handler, bound to itself through a weak reference.
     */
    ADHandler handler = new ADHandler(this);

    /**
     * A static nested class with only a weak reference, so a queued message does not keep a closed
     * activity from being garbage collected.
     */
    static class ADHandler extends Handler {

        WeakReference<AppDescriptionActivity> mReference;

        ADHandler(AppDescriptionActivity reference) {
            mReference = new WeakReference<AppDescriptionActivity>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            AppDescriptionActivity activity = mReference.get();
            switch (msg.what) {
                case UPDATE:
                    // Redraws the download views from the current rb, which carries progress and
                    // state.
                    activity.holder.update(activity.rb);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Looks through the download manager's list for a record whose appId parses to id, so an app
     * already queued keeps its download state; otherwise builds a record carrying only the id and
     * starts loadDate to fill it in. Each listed appId must be a decimal number, since
     * Integer.valueOf throws on any other text.
     */
    private void handleRB(int id) {
        int count = downloadManager.getDownloadInfoListCount();
        for (int j = 0; j < count; j++) {
            RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(j);
            if (id == Integer.valueOf(downloadInfo.getAppId())) {
                rb = downloadInfo;
                // Rewrites the id in plain decimal form, for example a stored "042" matches id 42
                // and becomes "42".
                rb.setAppId(id + "");
                break;
            }
        }
        // rb is still null here unless the loop found a match, because initView calls handleRB
        // only from branches that leave rb unset.
        if (rb == null) {
            rb = new RecommendBoutique();
            rb.setAppId(id + "");
            // loadDate returns at once; initView carries on with the id-only record, and the views
            // are filled when the response arrives.
            loadDate(id + "", rb);
        }
    }

    /**
     * Order matters: the view injection must follow setContentView, and downloadManager and
     * downloadUITackle must exist before initView, because handleRB and the download button use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = DisplayImageOptionsUtils.getOptions();
        fragments = new ArrayList<Fragment>();
        fragmentDescription = new FragmentDescription();
        fragmentComment = new FragmentComment();
        fragments.add(fragmentDescription);
        fragments.add(fragmentComment);
        // Made translucent before the content view is set.
        barTop.setTranslucentStatus(getWindow(),this);
        setContentView(R.layout.activity_app_description);
        // Binds the @ViewInject fields and @OnClick methods of this class to the views just
        // inflated.
        ViewUtils.inject(this);
        mContext = this;
        downloadManager = DownloadService.getDownloadManager(this);
        downloadUITackle = new DownloadUITackle();

        initView();
    }

    /**
     * Resolves rb from the launching screen, then builds the page around it or closes with a
     * toast. Each named branch reads a static field that the calling screen set before starting
     * this activity.
     */
    private void initView() {
        tvName = (TextView) findViewById(R.id.tv_name);
        rbStartNum = (RatingBar) findViewById(R.id.rb_starNum);
        tvPro = (TextView) findViewById(R.id.tv_pro);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        pbDownload = (ProgressBar) findViewById(R.id.pb_download);
        tvDownloadNum = (TextView) findViewById(R.id.tv_downloadNum);

        Intent intent = getIntent();
        // Its meaning depends on the caller: for DownloadActivity it is an index into the download
        // list, for the ad and push entries it is an app id. It defaults to 0 when absent.
        int index = intent.getIntExtra("position", 0);
        String intentClass = intent.getStringExtra("className");

        // Matched against exact class name strings; a missing or unknown className leaves rb null
        // and ends in the failure toast below.
        if ("com.fenmera.appmarket.fragment.RecommendChildChoiseFragment".equals(intentClass)) {
            rb = RecommendChildChoiseFragment.rb;// 设置rb显示详情
        } else if ("com.fenmera.appmarket.fragment.SoftFragmentChoise".equals(intentClass)) {

            rb = SoftFragmentChoise.recommendBoutique;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.fragment.RecommendChildHotFragment".equals(intentClass)) {
            rb = RecommendChildHotFragment.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.fragment.RecommendedPlay".equals(intentClass)) {
            rb = RecommendedPlay.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.DownloadActivity".equals(intentClass)) {
            rb = DownloadService.getDownloadManager(this).getDownloadInfo(
                    index);// 设置rb显示详情

        } else if ("com.fenmera.appmarket.SearchActivity".equals(intentClass)) {
            rb = SearchActivity.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.TagSearchActivity".equals(intentClass)) {
            rb = TagSearchActivity.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.AppUpdateActivity".equals(intentClass)) {
            rb = AppUpdateActivity.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.CategorySearchActivity"
                .equals(intentClass)) {
            rb = CategorySearchActivity.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.SpecialAppActivity".equals(intentClass)) {
            rb = SpecialAppActivity.rb;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.fragment.NecessarySoftFragment"
                .equals(intentClass)) {
            rb = NecessarySoftFragment.boutique;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.fragment.NecessaryGameFragment"
                .equals(intentClass)) {
            rb = NecessaryGameFragment.boutique;// 设置rb显示详情

        } else if ("com.fenmera.appmarket.fragment.RecommendChildChoiseFragment.AD"
                .equals(intentClass)) {
            handleRB(index);
        } else if ("com.fenmera.appmarket.receiver.PushBsrtReceiver"
                .equals(intentClass)) {
            handleRB(index);
        } else if ("com.fenmera.appmarket.fragment.SoftFragmentChoise.AD"
                .equals(intentClass)) {
            handleRB(index);
        }

        // finish() does not stop this method, but the else branch keeps a null rb from being used.
        if (rb == null) {
            Toast.makeText(mContext, "打开详情失败,请稍后再试~", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The description tab starts selected. setBounds is needed because
            // setCompoundDrawables draws a drawable at its current bounds, which would otherwise
            // be empty.
            colorStateList = getResources().getColorStateList(R.color.text_title_selected);
            final Drawable drawable = getResources().getDrawable(R.drawable.bar);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            btn_des.setTextColor(colorStateList);
            btn_des.setCompoundDrawables(null, null, null, drawable);



            state = rb.getState();
            if (rb.getAppId() == null || "".equals(rb.getAppId())) {
                appId = index + "";
            }
            // appId, typeCode and packName are copied from rb here.
            appId = rb.getAppId();
            typeCode = rb.getTypeCode();
            packName = rb.getName();
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(new DesAdapter(getSupportFragmentManager()));
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Both tabs are reset to black, then only the selected one gets the color list
                    // and the underline bar, and the other loses its bar.
                    btn_comment.setTextColor(Color.BLACK);
                    btn_des.setTextColor(Color.BLACK);
                    if (position == 0) {
                        btn_des.setTextColor(colorStateList);
                        btn_des.setCompoundDrawables(null, null, null, drawable);
                        btn_comment.setCompoundDrawables(null, null, null, null);
                    } else {
                        btn_comment.setTextColor(colorStateList);
                        btn_comment.setCompoundDrawables(null, null, null, drawable);
                        btn_des.setCompoundDrawables(null, null, null, null);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            ivIcon = (ImageView) findViewById(R.id.iv_icon);
            btnDownload = (Button) findViewById(R.id.btn_download);
            btnDownload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 如果已安装，则打开应用
                    if (rb.isInstall()) {
                        InstallApkUtils.startApk(mContext, rb.getName());
                    } else if (rb.getApkpath() != null
                            && !"".equals(rb.getApkpath())) {
                        state = rb.getState();
                        // 如果状态为空，则添加到下载队列
                        if (state == null) {
                            try {

                                String stringPath = FilePathUtils
                                        .getDownloadAPkPath(mContext);
                                downloadManager.addNewDownload(rb.getApkpath(),
                                        "bt", stringPath, true, false, null, rb);//添加到本地数据库
                                downloadUITackle.updateData(holder, rb);

                            } catch (DbException e) {
                                LogUtils.e(e.getMessage(), e);
                                // The database error is logged and an UNTACKLE message is posted
                                // through a new HandlerMsgTackle.
                                new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
                            }
                        } else {
                            state = rb.getState();
                            // An app that already has a state is handed with that state to
                            // DownloadUITackle, and then the views are refreshed.
                            downloadUITackle.tackleDownloadState(mContext,
                                    downloadManager, rb, state);
                            downloadUITackle.updateData(holder, rb);
                        }
                    } else {
                        Toast.makeText(mContext, "下载数据错误,请稍后再试~",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // A null name is shown as an empty string.
            tvName.setText(rb.getApkName() == null ? "" : rb.getApkName());
            if (rb.getStarNum() != null) {
                // The star count text is parsed and halved, for example "8" shows 4.0 stars; text
                // that is not a number makes Float.valueOf throw.
                rbStartNum.setRating(Float.valueOf(rb.getStarNum()) / 2);
            }

            tvDownloadNum.setText("大小: " + (rb.getApkSize() == null ? ""
                    : rb.getApkSize()));
            ImageLoader.getInstance().displayImage(rb.getLargeIcon(), ivIcon,
                    options);

            // The holder gets this screen's views so that update and refresh can redraw them from
            // rb.
            holder = new ViewHolderDownloadBase(this, rb);
            holder.btnDownLoad = btnDownload;
            holder.medium = rbStartNum;
            holder.progressBar = pbDownload;
            holder.tvDes = tvDownloadNum;
            holder.tvPro = tvPro;
            holder.tvSpeed = tvSpeed;
            holder.refresh();

            // 如果rb安装了，并且rb的state为空，则显示打开
            if (rb.isInstall() && rb.getState() == null) {
                btnDownload.setText("打开");
            }

            downloadUITackle.updateData(holder, rb);

        }
    }


    /**
     * 向服务器发送id查询单个rb的信息
     */
    private void loadDate(String upId, final RecommendBoutique rb) {
        // POSTs the id to the detail query URL and, when the response code is "success", copies
        // each element of "data" into rb and refreshes the header views.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", upId);
        http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_APP_DES_QUERY, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            String code = obj.getString("code");
                            // Any other code is ignored, and rb keeps only its id.
                            if ("success".equals(code)) {
                                JSONArray array = obj.getJSONArray("data");
                                // Every element overwrites the same rb, so with several elements
                                // the last one wins; an empty array changes nothing.
                                for (int i = 0; i < array.length(); i++) {
                                    obj = array.getJSONObject(i);
                                    rb.setApkName(obj.getString("apkName"));
                                    rb.setApkpath(obj.getString("apkpath"));
                                    rb.setName(obj.getString("name"));
                                    rb.setTypeCode(obj.getString("typeCode"));
                                    rb.setMtypeCode(obj.getString("mtypeCode"));
                                    rb.setDiscription(obj
                                            .getString("discription"));
                                    // The server's id replaces the id that handleRB set.
                                    rb.setAppId(obj.getString("id"));
                                    rb.setStarNum(obj.getString("starNum"));
                                    rb.setLargeIcon(obj.getString("largeIcon"));
                                    rb.setApkSize(obj.getString("apkSize"));

                                    // Views are set again here because initView has already drawn
                                    // them from the id-only record.
                                    tvName.setText(rb.getApkName());

                                    if (rb.getStarNum() != null) {
                                        rbStartNum.setRating(Float.valueOf(rb
                                                .getStarNum()) / 2);
                                    }

                                    tvDownloadNum.setText("大小:" + rb.getApkSize());

                                    ImageLoader.getInstance().displayImage(
                                            rb.getLargeIcon(), ivIcon, options);
                                }

                            }
                        } catch (JSONException e) {
                            // org.json's getString throws when a key is missing, which stops the
                            // copy partway and leaves earlier fields set.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }

                });

    }

    /**
     * Serves the two fragments built in onCreate to the pager.
     */
    class DesAdapter extends FragmentPagerAdapter {

        public DesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // With two fragments and getCount of 2, position is always 0 or 1, so the modulo
            // leaves it unchanged.
            return fragments.get(position % fragments.size());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
