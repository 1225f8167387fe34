/*
 * Shows the detail section of an app page: it posts the host activity's app id to the description
 * endpoint, parses the JSON reply into fields, then fills a screenshot gallery, the description,
 * download count, version and a flow of tag chips. onCreateView builds the view and starts the
 * request only while rootView is null, so the fetch happens once per fragment instance. In the
 * success callback preparJson must run before the text setters and craeteTag, because it is what
 * fills the fields they read. The description switches between three ellipsized lines and full
 * text through one shared isShow flag.
 */
package com.fenmera.appmarket.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.AppDescriptionActivity;
import com.fenmera.appmarket.ImageActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.TagSearchActivity;
import com.fenmera.appmarket.ui.BSRTFlowLayout;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDescription extends Fragment {

    /**
     * True while the description is collapsed, so the next tap on the button or the text expands
     * it; both listeners read and flip this one flag, which keeps them in step.
     */
    private boolean isShow = true;//是否展示简介
    List<ImageView> relativeLayouts = new ArrayList<ImageView>();
    private TextView tvDownloadNum, tvDes;
    private Button btnShow;
    private BSRTFlowLayout mFlowLayout;
    private TextView tvTagTitle;
    private TextView tvVersion;
    /**
     * Screenshot URLs from the reply in server order, also handed whole to ImageActivity when a
     * screenshot is tapped.
     */
    private ArrayList<String> images;
    View rootView;
    private ProgressBar pb;
    HttpUtils http;
    private LinearLayout ll;

    private String discription; //描述
    private String version;
    /**
     * Comma-separated tag string from the reply; stays null until a parse succeeds.
     */
    private String searchTag;
    private String downloadTotalNum;
    private AppDescriptionActivity activity;
    private LayoutInflater mLayoutInflater;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls return the cached view as is, so the gallery and tag flow are not built or
        // fetched a second time.
        if(rootView==null){
            http = new HttpUtils();
            images=new ArrayList<String>();
            // The cast requires the host to be AppDescriptionActivity, whose appId loaddata sends.
            activity=(AppDescriptionActivity) getActivity();
            mLayoutInflater = LayoutInflater.from(activity);
            rootView = inflater.inflate(R.layout.fragment_app_des, null, false);
            ll=(LinearLayout) rootView.findViewById(R.id.ll);
            pb = (ProgressBar) rootView.findViewById(R.id.pb);
            tvVersion=(TextView) rootView.findViewById(R.id.tv_version);
            mFlowLayout = (BSRTFlowLayout) rootView.findViewById(R.id.id_flowlayout);
            tvDownloadNum=(TextView) rootView.findViewById(R.id.tv_downloadNum);
            tvDes=(TextView) rootView.findViewById(R.id.tv_des);
            btnShow=(Button) rootView.findViewById(R.id.btn_show);
            tvTagTitle=(TextView) rootView.findViewById(R.id.tv_tag_title);
            btnShow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isShow){
                        isShow=false;
                        tvDes.setEllipsize(null); // 展开
                        tvDes.setSingleLine(false);
                        Drawable drawable= getResources().getDrawable(R.drawable.uparrow);
                        // Bounds must be set because setCompoundDrawables draws a drawable at its
                        // own bounds; here they match its minimum size.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnShow.setText("收起");
                        btnShow.setCompoundDrawables(null, null,drawable, null);
                    }else{
                        isShow=true;
                        tvDes.setEllipsize(TextUtils.TruncateAt.END); // 收起
                        // Collapsing restores the three-line height with a trailing ellipsis.
                        tvDes.setLines(3);
                        Drawable drawable= getResources().getDrawable(R.drawable.download_arrow);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnShow.setText("展开");
                        btnShow.setCompoundDrawables(null, null,drawable, null);
                    }
                }
            });

            // Tapping the text itself performs the same toggle as the button.
            tvDes .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isShow){
                        isShow=false;
                        tvDes.setEllipsize(null); // 展开
                        tvDes.setSingleLine(false);
                        Drawable drawable= getResources().getDrawable(R.drawable.uparrow);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnShow.setText("收起");
                        btnShow.setCompoundDrawables(null, null,drawable, null);
                    }else{
                        isShow=true;
                        tvDes.setEllipsize(TextUtils.TruncateAt.END); // 收起
                        tvDes.setLines(3);
                        Drawable drawable= getResources().getDrawable(R.drawable.download_arrow);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnShow.setText("展开");
                        btnShow.setCompoundDrawables(null, null,drawable, null);
                    }
                }
            });
            // Started last so every view the callbacks touch has already been found.
            loaddata();
        }
        return rootView;
    }

    private void craeteTag() {
        // Without tags the title is hidden and no chips are added.
        if(searchTag==null||"".equals(searchTag)){
            tvTagTitle.setVisibility(View.GONE);
            return;
        }
        // For example "puzzle,casual" gives two chips; Java's split drops trailing empty pieces,
        // so "a,b," also gives two.
        String[] split = searchTag.split(",");
        if(activity!=null){

            LayoutInflater mInflater = LayoutInflater.from(activity);
            for (int i = 0; i < split.length; i++)
            {
                // Inflating with the flow layout as parent but not attaching gives the chip that
                // layout's params before addView.
                TextView tv = (TextView) mInflater.inflate(R.layout.tv_flowlayout,
                        mFlowLayout, false);
                tv.setText(split[i]);
                tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The chip's own label becomes the search tag, so what the user sees is
                        // exactly what is searched.
                        TextView tv=(TextView) v;
                        String text = tv.getText().toString();
                        Intent intent=new Intent(getActivity(),TagSearchActivity.class);
                        intent.putExtra("tag",text);
                        startActivity(intent);
                    }
                });
                mFlowLayout.addView(tv);
            }
        }


    }

    private void createDesUI() {

        // One gallery item per URL, appended to ll in list order.
        for(int i=0;i<images.size();i++){
            View view = mLayoutInflater.inflate(R.layout.gallery_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_gallery);
            // The position stored on the view tells the click handler which screenshot was tapped,
            // e.g. the third one opens ImageActivity at index 2.
            imageView.setTag(i);

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ImageActivity.class);
                    int index=(Integer) v.getTag();
                    intent.putExtra("index",index);
                    intent.putStringArrayListExtra("list",images);
                    startActivity(intent);
                }
            });
            // Picasso loads asynchronously, showing ic_stub until the image arrives and ic_error
            // if loading fails.
            Picasso
                    .with(activity)
                    .load(images.get(i))
                    .placeholder(R.drawable.ic_stub)
                    .error(R.drawable.ic_error)
                    .into(imageView);
            ll.addView(view);
        }
    }

    /**
     * Posts the app id once. On failure the progress bar hides and a toast says so.
     */
    private void loaddata() {
        RequestParams params=new RequestParams();
        params.addBodyParameter("id",activity.appId);
        http.send(HttpRequest.HttpMethod.POST, URLPaths.LURL_APP_DES_QUERY, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // If parsing did not succeed the fields stay null, so the count and version labels
                // show only their prefixes and craeteTag hides the tag title.
                pb.setVisibility(View.GONE);
                preparJson(responseInfo.result);
                tvDes.setText(discription);
                tvDownloadNum.setText("下载次数 "+(downloadTotalNum==null?"":downloadTotalNum));
                tvVersion.setText("版本 "+(version==null?"":version));
                craeteTag();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                pb.setVisibility(View.GONE);
                Toast.makeText(activity, "网络错误,请稍后再试~", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Expects code "success" and reads only the first element of data: its images[].url list, then
     * version, searchTag, discription and downloadTotalNum.
     */
    private void preparJson(String result) {
        JSONObject rootJS;
        // Any JSONException ends parsing silently; URLs added before it stay in images.
        try {
            rootJS = new JSONObject(result);
            String code = rootJS.getString("code");
            // Any other code leaves every field untouched.
            if("success".equals(code)){
                JSONObject jsonObject = rootJS.getJSONArray("data").getJSONObject(0);
                // This local array hides the field, hence this.images below.
                JSONArray images = jsonObject.getJSONArray("images");
                for(int i=0;i<images.length();i++){
                    String url = images.getJSONObject(i).getString("url");
                    this.images.add(url);
                }
                // The gallery is built before the string fields are read, so a missing key such as
                // version leaves the screenshots shown but stops that field and the later ones
                // from being set.
                createDesUI();
                version = jsonObject.getString("version");
                searchTag = jsonObject.getString("searchTag");
                discription = jsonObject.getString("discription");
                downloadTotalNum = jsonObject.getString("downloadTotalNum");
            }
        } catch (JSONException e) {
        }
    }
}
