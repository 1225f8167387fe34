/*
 * Shows a swipeable pager of images, one ImageFragment per URL in the "list" extra, opened at the
 * page given by the "index" extra (0 if absent), with a circle indicator bound to the pager.
 */
package com.fenmera.appmarket;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenmera.appmarket.fragment.ImageFragment;
import com.fenmera.appmarket.ui.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends FragmentActivity {
	
	public int index;
	private ViewPager pager;
	CirclePageIndicator indicator ;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		
		Intent intent = getIntent();
		index = intent.getIntExtra("index", 0);
		
		ArrayList<String> list = intent.getStringArrayListExtra("list");
		for (int i = 0; i < list.size(); i++) {
			String url = list.get(i);
			ImageFragment imageFragment = new ImageFragment();
			imageFragment.url = url;
			fragments.add(imageFragment);
		}
		
		pager = (ViewPager) findViewById(R.id.viewpager_ad);
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				// With getCount equal to the list size, the modulo returns the position unchanged;
				// for example position 2 of 3 gives 2.
				return fragments.get(position % fragments.size());
			}
		});
		
		// ViewPager clamps an index outside 0 to count minus 1 into that range.
		pager.setCurrentItem(index);
		indicator.setViewPager(pager);
	}
	

}
