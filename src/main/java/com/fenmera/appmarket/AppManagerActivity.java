/*
 * Lists installed apps on two pager pages, user apps at index 0 and system apps at index 1, with a
 * tab button for each and a back button that closes the activity. Tab clicks move the pager to the
 * matching page. The page change listener then paints the selected tab with the title color list
 * and an underline bar, and paints the other tab plain black without its bar.
 */
package com.fenmera.appmarket;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.fragment.SystemAppFragment;
import com.fenmera.appmarket.fragment.UserAppFragment;

import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends FragmentActivity {

    private Button btn_back, btn_system, btn_user;
    ViewPager viewPager;
    public SystemAppFragment systemFragment;
    public UserAppFragment userFragment;
    private List<Fragment> fragments;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Used in onCreate to make the status bar translucent before the layout is set.
     */
    private StateBarTop barTop = new StateBarTop();
    private ColorStateList colorStateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barTop.setTranslucentStatus(getWindow(),this);
        initView();
    }

    /**
     * Resources and fragments are created before setContentView, and every findViewById call
     * follows it, since views exist only after the layout is inflated.
     */
    private void initView() {
        colorStateList = getResources().getColorStateList(R.color.text_title_selected);
        final Drawable drawable=getResources().getDrawable(R.drawable.bar);
        // Gives the bar drawable a size, because setCompoundDrawables draws it at its current
        // bounds.
        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());

            fragments = new ArrayList<Fragment>();
        userFragment = new UserAppFragment();
        systemFragment = new SystemAppFragment();
        setContentView(R.layout.activity_app_manager);
        viewPager = (ViewPager) findViewById(R.id.viewpager_activity_app_manager);
        btn_back = (Button) findViewById(R.id.btn_back_activity_app_manager);
        btn_system = (Button) findViewById(R.id.btn_system);
        btn_user = (Button) findViewById(R.id.btn_user);
        btn_system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the system page, due to the add order below.
                viewPager.setCurrentItem(1);
            }
        });
        btn_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManagerActivity.this.finish();
            }
        });
        // This order sets the page indexes, user 0 and system 1, which the tab buttons and
        // onPageSelected assume.
        fragments.add(userFragment);
        fragments.add(systemFragment);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both tabs are reset to black before the selected one is styled, so exactly one
                // stays highlighted.
                btn_system.setTextColor(Color.BLACK);
                btn_user.setTextColor(Color.BLACK);
                if (position == 0) {
                    btn_user.setTextColor(colorStateList);
                    btn_user.setCompoundDrawables(null,null,null,drawable);
                    btn_system.setCompoundDrawables(null,null,null,null);
                }else{
                    btn_system.setTextColor(colorStateList);
                    btn_system.setCompoundDrawables(null,null,null,drawable);
                    btn_user.setCompoundDrawables(null,null,null,null);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

}
