/*
 * Shows a swipeable intro on first launch and otherwise opens HomeActivity at once. The choice
 * rests on the "isFirst" flag in the "bsrt" preferences, read as true when absent. On the intro
 * path, one SplashFragment per drawable in res feeds a ViewPager, and the CirclePageIndicator
 * tracks that pager's page.
 */
package com.fenmera.appmarket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenmera.appmarket.fragment.SplashFragment;
import com.fenmera.appmarket.ui.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SlpashActivity extends FragmentActivity{
	public SharedPreferences sp;
	public SharedPreferences.Editor edit;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	public int[] res = {R.drawable.splash_1,R.drawable.splash_2};
	CirclePageIndicator indicator;
	private ViewPager pager;
    private boolean isFirst=true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
	sp = getSharedPreferences("bsrt", MODE_PRIVATE);
	edit = sp.edit();
	isFirst=sp.getBoolean("isFirst", true);
	if (isFirst) {
		for(int i = 0;i < res.length;i++) {
			SplashFragment fragment = new SplashFragment();
			fragment.image = res[i];
			this.fragments.add(fragment);
		}
		pager = (ViewPager) findViewById(R.id.viewpager_ad);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			public int getCount() {
				return res.length;
			}
			
			public Fragment getItem(int position) {
				// Since getCount returns res.length, position is always below it and the modulo
				// leaves it unchanged, e.g. 1 % 2 is 1.
				return fragments.get(position%res.length);
			}

		});
		indicator.setViewPager(pager);
	}else {
		startActivity(new Intent(this, HomeActivity.class));
		// finish drops the splash screen, so Back from the home screen does not return here.
		finish();
	}

	}
}
