/*
 * Hosts the recommend screen as a ViewPager whose FragmentPagerAdapter pages through mFragments,
 * which holds only a RecommendChildChoiseFragment. The root view is inflated and set up once and
 * cached, so later onCreateView calls return it without rebuilding the pager.
 */
package com.fenmera.appmarket.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmera.appmarket.MainActivity;
import com.fenmera.appmarket.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐Fragment的界面
 * 
 */
public class RecommendFragment extends Fragment {
	private View rootView;
	public ViewPager mViewpager;
	private FragmentPagerAdapter mAdapter;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment choiseFragment;
	private MainActivity mMainActivity;
    ColorStateList colorStateList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_recommend, null,
					false);
			initView(rootView);
		}
		return rootView;
	}

	private void initView(View view) {
		// The cast requires the host to be a MainActivity; any other activity throws
		// ClassCastException here.
		mMainActivity = (MainActivity) getActivity();
		mViewpager = (ViewPager) view
				.findViewById(R.id.viewpager_fragment_recommend);
		colorStateList = getResources().getColorStateList(
				R.color.text_title_selected);
		// 添加Fragment放置到Adapter的List中
		choiseFragment = new RecommendChildChoiseFragment();
		mFragments.add(choiseFragment);

		// The child fragment manager nests the pages under this fragment; the page count follows
		// mFragments, which is filled before setAdapter.
		mAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
		mViewpager.setAdapter(mAdapter);
		Drawable drawable = getResources().getDrawable(R.drawable.bar);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		
	}
}
