/*
 * Checks the launch flow across two splash starts in one test, so the first run's outcome has to
 * carry over to the second. The first splash shows a two-page guide, and only the enter button on
 * the last page is visible. Tapping it starts the home screen and finishes the splash. The home
 * screen is then built from that same intent, its four bottom tabs and content fragment are
 * checked, and it is torn down. A second splash must go straight home and finish.
 */
package com.fenmera.appmarket;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuideThenTheHomeScreenAndSecondRunGoesHome() {
		SlpashActivity splash = Robolectric.buildActivity(SlpashActivity.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager_ad);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Idling the main looper lets the pager create the page fragments and settle on item 1
		// before their views are searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View enter = null;
		// Exactly one page may show iv_into. A second visible one fails the assertion, and with
		// none, enter stays null and the click below throws.
		for (Fragment page : splash.getSupportFragmentManager().getFragments()) {
			View v = page.getView().findViewById(R.id.iv_into);
			if (v.getVisibility() == View.VISIBLE) {
				assertTrue(enter == null);
				enter = v;
			}
		}
		enter.performClick();
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
		HomeActivity main = controller.get();
		assertEquals("推荐", ((Button) main.findViewById(R.id.btn_recommend_bottom_activity_main)).getText());
		assertEquals("游戏", ((Button) main.findViewById(R.id.btn_game_bottom_activity_main)).getText());
		assertEquals("软件", ((Button) main.findViewById(R.id.btn_soft_bottom_activity_main)).getText());
		assertEquals("娱乐", ((Button) main.findViewById(R.id.btn_recreation_bottom_activity_main)).getText());
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_content_activity_main));
		// The home screen goes through its whole lifecycle to destruction before the second splash
		// is built.
		controller.pause().stop().destroy();

		// On this second launch the splash starts HomeActivity itself instead of showing the guide
		// pages.
		SlpashActivity second = Robolectric.buildActivity(SlpashActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}
}
