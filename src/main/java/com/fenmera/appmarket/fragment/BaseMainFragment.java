/*
 * Hosts a three-title header over a ViewPager, with the layout and page fragments supplied by
 * subclasses. onCreateView builds everything once and caches rootView, so later calls return the
 * same view. Tapping a title greys all three, colours the tapped one and moves the pager.
 * Selecting a page by swiping recolours the matching title and moves the underline drawable under
 * it. Subclasses must assign mViewpager in addFragment or setView, because the page listener is
 * attached to it right after.
 */
package com.fenmera.appmarket.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenmera.appmarket.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMainFragment extends Fragment implements
		View.OnClickListener {
	public List<Fragment> fragments;
	private Button btn_choiceness, btn_category, btn_hot;
	public ViewPager mViewpager;
	public View rootView;
	ColorStateList colorStateList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters: the list exists before addFragment fills it, and the view is inflated
		// before initView looks up the buttons. Listeners are attached last, once the buttons and
		// the pager are set.
		if (rootView == null) {
			fragments = new ArrayList<Fragment>();
			addFragment();
			rootView = setView(inflater);
			// The colours used for the selected title; unselected titles are plain grey.
			colorStateList = getResources().getColorStateList(
					R.color.text_title_selected);
			initView(rootView);
			btnClickEvent();
			vieapagerLis();
		}

		return rootView;
	}

	public void initView(View rootView) {
		btn_choiceness = (Button) rootView
				.findViewById(R.id.btn_choiceness_top_activity_main);
		btn_category = (Button) rootView
				.findViewById(R.id.btn_category_top_activity_main);
		btn_hot = (Button) rootView.findViewById(R.id.btn_hot_top_activity_main);
	}

	/**
	 * For example, tapping the category title while on page 0 colours that title and calls
	 * setCurrentItem(1). The pager then fires onPageSelected(1), which colours it again and moves
	 * the underline under it.
	 */
	@Override
	public void onClick(View v) {
		changeTitleColor();
		switch (v.getId()) {
		case R.id.btn_choiceness_top_activity_main:
			btn_choiceness.setTextColor(colorStateList);
			mViewpager.setCurrentItem(0);
			break;
		case R.id.btn_category_top_activity_main:
			btn_category.setTextColor(colorStateList);
			mViewpager.setCurrentItem(1);
			break;
		case R.id.btn_hot_top_activity_main:
			btn_hot.setTextColor(colorStateList);
			mViewpager.setCurrentItem(2);
			break;

		default:
			break;
		}
	}

	public abstract View setView(LayoutInflater inflater);

	/**
	 * 添加要改变的Fragment到集合里
	 */
	public abstract void addFragment();

	/**
	 * Greys all three titles before one is highlighted again.
	 */
	private void changeTitleColor() {
		btn_choiceness.setTextColor(Color.GRAY);
		btn_category.setTextColor(Color.GRAY);
		btn_hot.setTextColor(Color.GRAY);
	}

	private void btnClickEvent() {
		btn_choiceness.setOnClickListener(this);
		btn_category.setOnClickListener(this);
		btn_hot.setOnClickListener(this);
	}

	private void vieapagerLis() {
		// Bounds must be set, because setCompoundDrawables draws nothing for a drawable without
		// them. The drawable's minimum size is used.
		final Drawable drawable = getResources().getDrawable(R.drawable.bar);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mViewpager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						changeTitleColor();
						// Positions 0, 1 and 2 map to the choiceness, category and hot titles. Any
						// other position leaves all titles grey and the underlines as they were.
						switch (position) {

						case 0:
							btn_choiceness.setTextColor(colorStateList);
							btn_choiceness.setCompoundDrawables(null, null,
									null, drawable);
							btn_hot.setCompoundDrawables(null, null, null, null);
							btn_category.setCompoundDrawables(null, null, null,
									null);
							break;
						case 1:
							btn_category.setTextColor(colorStateList);
							btn_category.setCompoundDrawables(null, null, null,
									drawable);
							btn_hot.setCompoundDrawables(null, null, null, null);
							btn_choiceness.setCompoundDrawables(null, null,
									null, null);
							break;
						case 2:
							btn_choiceness.setCompoundDrawables(null, null,
									null, null);
							btn_hot.setTextColor(colorStateList);
							btn_hot.setCompoundDrawables(null, null, null,
									drawable);
							btn_category.setCompoundDrawables(null, null, null,
									null);
							break;
						default:
							break;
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
}
