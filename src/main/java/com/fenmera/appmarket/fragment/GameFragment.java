/*
 * Game tab of the main screen: addFragment fills the inherited fragments list with three pages
 * that setView hosts in a ViewPager through GameAdapter, and the header wires login, QR scan and
 * search buttons. setView also starts a CycleTask given the handler and TAG_HOT, and the handler
 * turns TAG_HOT messages into the search button's hint; onDestroy finishes that task.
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

/**
 * 游戏模块
 */
public class GameFragment extends BaseMainFragment
{
	/**
	 * Message code shared by the CycleTask and the handler's switch.
	 */
	private static final int TAG_HOT = 1001;
	private FragmentPagerAdapter adapter;
	private Button btn_search;
	private ImageView iv_login;
	private ImageView iv_qr;
	private Activity activity;
	private CycleTask cycleTask;
	@Override
	public void addFragment()
	{
		// Pages are added in the order choice, category, recommended, which sets their pager
		// positions even though the recommended page is created second.
		SoftFragmentChoise fragmentChoise = new SoftFragmentChoise();
		fragmentChoise.type = "2";
		RecommendedPlay fragmentRecommend = new RecommendedPlay();
		fragmentRecommend.mtypeCode="2";
		SoftFragmentCategory fragmentCategory = new SoftFragmentCategory();
		fragmentCategory.type = "games";
		
		fragments.add(fragmentChoise);
		fragments.add(fragmentCategory);
		fragments.add(fragmentRecommend);

	}
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case TAG_HOT:
				String tagName = (String) msg.obj;
				// Empty or null tags leave the current hint in place; the null-safe equals check
				// comes first.
				if (!"".equals(tagName) && tagName != null)
				{
					btn_search.setHint(tagName);
				}
				break;

			default:
				break;
			}

		}
	};
	@Override
	public View setView(LayoutInflater inflater)
	{
		rootView = inflater.inflate(R.layout.fragment_game, null, false);
		activity=getActivity();
		iv_login = (ImageView) rootView.findViewById(R.id.iv_login);
		iv_login.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UserLoginState user=new UserLoginState(activity);
				LoginState loginState = user.getLoginState();

				// Signed-out users go to UserActivity with request code 1 and anyone else to
				// UserInfoActivity with code 0; both start from the activity, so its
				// onActivityResult gets the result.
				if (loginState == LoginState.LOGIN_UN)
				{
					activity.startActivityForResult(
							new Intent(activity, UserActivity.class), 1);
				} else
				{
					Intent intent = new Intent();
					intent.setClass(activity, UserInfoActivity.class);
					activity.startActivityForResult(intent, 0);
				}
			}
		});

		iv_qr = (ImageView) rootView.findViewById(R.id.iv_qr);
		iv_qr.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(activity,
						MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btn_search = (Button) rootView.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(activity, SearchActivity.class));
			}
		});

		mViewpager = (ViewPager) rootView.findViewById(R.id.pager);
		adapter = new GameAdapter(getActivity().getSupportFragmentManager());

		mViewpager.setAdapter(adapter);
		cycleTask = new CycleTask(handler, TAG_HOT);
		cycleTask.start();
		return rootView;
	}

	class GameAdapter extends FragmentPagerAdapter
	{

		public GameAdapter(FragmentManager fm)
		{
			// Pages belong to this fragment's child fragment manager, which nests them under this
			// fragment.
			super(getChildFragmentManager());

		}

		@Override
		public Fragment getItem(int position)
		{
			// With getCount equal to the list size, the modulo leaves positions unchanged, e.g.
			// position 2 of 3 maps to 2.
			return fragments.get(position % fragments.size());
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Null if setView never ran; finishing the task stops hint updates once the fragment is
		// gone.
		if (cycleTask != null)
		{
           cycleTask.finish();
		}
	}
}
