/*
 * Shows two must-have app lists in a ViewPager, soft at page 0 and game at page 1, with two header
 * buttons acting as tabs. A button click only sets the pager's current item. The page change
 * listener then colours and underlines the active button and clears the other one, so clicking and
 * swiping both end in onPageSelected.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.Button;

import com.fenmera.appmarket.fragment.NecessaryGameFragment;
import com.fenmera.appmarket.fragment.NecessarySoftFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class NecessaryAppActivity extends FragmentActivity {

	/**
	 * List order sets the page index: soft at 0 and game at 1, matching btn_soft and btn_game
	 * below.
	 */
	private List<Fragment> fragments=new ArrayList<Fragment>();
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	
	@ViewInject(R.id.btn_game)
	private Button btn_game;
	@ViewInject(R.id.btn_soft)
	private Button btn_soft;
	
	@ViewInject(R.id.pager)
	private ViewPager pager;
	private ColorStateList colorStateList ;
	private NecessaryGameFragment gameFragment;
	private NecessarySoftFragment softFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_necessary_app);
		ViewUtils.inject(this);
		colorStateList = getResources().getColorStateList(R.color.text_title_selected);
		// setCompoundDrawables draws only within the bounds set on the drawable, so the bounds
		// must be set before it is used as an underline.
		final Drawable drawable=getResources().getDrawable(R.drawable.bar);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		
		btn_back.setText(" 必备应用");
		
		gameFragment = new NecessaryGameFragment();
		softFragment = new NecessarySoftFragment();
		
		fragments.add(softFragment);
		fragments.add(gameFragment);
		
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return fragments.size();
			}
			
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Both buttons are reset to black first, so only the selected page's button keeps
				// the highlight colour.
				btn_game.setTextColor(Color.BLACK);
				btn_soft.setTextColor(Color.BLACK);
				if (position == 0) {
					btn_soft.setTextColor(colorStateList);
					btn_soft.setCompoundDrawables(null, null, null, drawable);
					btn_game.setCompoundDrawables(null, null, null, null);
				}else if (position == 1) {
					btn_game.setTextColor(colorStateList);
					btn_game.setCompoundDrawables(null, null, null, drawable);
					btn_soft.setCompoundDrawables(null, null, null, null);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	@OnClick(R.id.btn_back)
	public void btn_back(View view){
		finish();
	}
	
	@OnClick(R.id.btn_soft)
	public void btn_soft(View view){
		// Page 0 holds the soft fragment; onPageSelected then updates the button styling.
		pager.setCurrentItem(0);
	}
	
	@OnClick(R.id.btn_game)
	public void btn_game(View view){
		pager.setCurrentItem(1);
	}
}
