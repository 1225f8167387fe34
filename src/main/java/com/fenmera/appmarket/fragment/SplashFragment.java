/*
 * Shows one page of the first-run intro pager, drawing the resource held in image. On the page
 * whose image equals the last entry of the activity's res array, an enter button appears. It
 * starts HomeActivity, writes four preference flags through the activity's editor, commits them
 * and finishes the activity. The root view is cached across view recreation and detached from its
 * parent when the view is destroyed.
 */
package com.fenmera.appmarket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenmera.appmarket.HomeActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.SlpashActivity;

public class SplashFragment extends Fragment
{
    /**
     * Resource id that must be set before onCreateView; it is also compared with the activity's
     * res array.
     */
    public int image;
    View rootView;
    private ImageView iv;
    public ImageView ivInto;
    SlpashActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            activity = (SlpashActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_splash, null, false);
            iv = (ImageView) rootView.findViewById(R.id.iv_iamge);
            iv.setBackgroundResource(image);

            // Only the page showing the last resource in res gets the enter button.
            if (image == activity.res[activity.res.length - 1])
            {
                ivInto = (ImageView) rootView.findViewById(R.id.iv_into);
                ivInto.setVisibility(View.VISIBLE);
                ivInto.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(activity, HomeActivity.class));
                        // Marks the intro as seen and turns the three settings on, then commits
                        // them before finishing.
                        activity.edit.putBoolean("isFirst", false);
                        activity.edit.putBoolean("setting_install", true);
                        activity.edit.putBoolean("setting_clearAPk", true);
                        activity.edit.putBoolean("setting_appUpdate", true);
                        activity.edit.commit();
                        activity.finish();
                    }
                });
            }
        }
        return rootView;

    }

    @Override
    public void onDestroyView()
    {
        // Detaching the cached rootView lets the next onCreateView return it into a new container.
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

}
