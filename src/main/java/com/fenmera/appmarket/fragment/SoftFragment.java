/*
 * Builds the software tab: a header with login, QR-scan and search buttons above a ViewPager of
 * three child pages. setView inflates the layout, wires the buttons, attaches SoftAdapter and
 * starts a CycleTask that posts TAG_HOT messages. The String payload of each message becomes the
 * search button's hint, and onDestroy stops the task. rootView, mViewpager and fragments belong to
 * BaseMainFragment, and addFragment fills the page list.
 */
package com.fenmera.appmarket.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenmera.appmarket.MipcaActivityCapture;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.SearchActivity;
import com.fenmera.appmarket.UserActivity;
import com.fenmera.appmarket.UserInfoActivity;
import com.fenmera.appmarket.domain.CycleTask;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.enums.LoginState;

public class SoftFragment extends BaseMainFragment {

	private ImageView iv_login, iv_qr;
	private Button btn_search;
	private Activity activity;

	private FragmentPagerAdapter adapter;
	/**
	 * Message code that CycleTask is given and the handler matches.
	 */
	private static final int TAG_HOT = 1001;
	private CycleTask cycleTask;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TAG_HOT:
				String tagName = (String) msg.obj;
				// A null tag passes the first test because "".equals(null) is false, and is then
				// stopped by the second test. In both cases the current hint stays.
				if (!"".equals(tagName) && tagName != null) {
					btn_search.setHint(tagName);
				}

				break;

			default:
				break;
			}

		};

	};

	@Override
	public View setView(LayoutInflater inflater) {
		rootView = inflater.inflate(R.layout.fragment_soft, null, false);
		activity = getActivity();

		iv_login = (ImageView) rootView.findViewById(R.id.iv_login);
		iv_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 先判断是否登陆,如果登陆,则弹出登陆详细信息界面,如果没登陆,则弹出登陆界面
				UserLoginState user = new UserLoginState(activity);
				LoginState loginState = user.getLoginState();

				// Started from the activity, so the result goes to the activity's onActivityResult
				// with the same request codes RecreationFragment uses: 1 for login and 0 for user
				// info.
				if (loginState == LoginState.LOGIN_UN) {
					activity.startActivityForResult(new Intent(activity,
							UserActivity.class), 1);
				} else {

					Intent intent = new Intent();
					intent.setClass(activity, UserInfoActivity.class);
					activity.startActivityForResult(intent, 0);
				}
			}
		});

		iv_qr = (ImageView) rootView.findViewById(R.id.iv_qr);
		iv_qr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(activity, MipcaActivityCapture.class);
				// If the scanner is already in the task, the activities above it are cleared and
				// that instance is brought forward.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
		btn_search = (Button) rootView.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SearchActivity.class));
			}
		});

		mViewpager = (ViewPager) rootView.findViewById(R.id.pager);

		adapter = new SoftAdapter(getActivity().getSupportFragmentManager());
		mViewpager.setAdapter(adapter);
		cycleTask = new CycleTask(handler, TAG_HOT);
		cycleTask.start();

		return rootView;
	}

	// 添加适配器滑动的界面
	@Override
	public void addFragment() {
		// Pages appear in the order they are added: choice, category, then recommended.
		Fragment fragmentChoise = new SoftFragmentChoise();
		RecommendedPlay fragmentRecommend = new RecommendedPlay();
		Fragment fragmentCategory = new SoftFragmentCategory();

		fragments.add(fragmentChoise);
		fragments.add(fragmentCategory);
		fragments.add(fragmentRecommend);
	}

	class SoftAdapter extends FragmentPagerAdapter {

		public SoftAdapter(FragmentManager fm) {
			// The fm argument is ignored. The child fragment manager is used so the pages are
			// nested in this fragment.
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {

			// Because getCount equals the list size, the modulo leaves position unchanged here.
			return fragments.get(position % fragments.size());

		}

		@Override
		public int getCount() {

			return fragments.size();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cycleTask != null) {
			cycleTask.finish();
		}

	}

}
