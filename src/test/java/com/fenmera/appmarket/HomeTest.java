/*
 * Starts the app from its splash screen and tests the home screen. It covers tab switching,
 * connectivity toasts, the update badge, back-to-exit, the recommend feed with its ads and paging,
 * the game and soft tabs' choice, category and hot pages, and the rotating search hints. Each test
 * calls launch first. launch fills the controller and home fields, which the close method needs to
 * tear the activity down and to clear the static list of deleted downloads. The next and service
 * helpers read Robolectric's queues of started activities and services, and the next activity's
 * component is checked on each read.
 */
package com.fenmera.appmarket;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmera.appmarket.domain.Category;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.domain.UserInfo;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.enums.LoginState;
import com.fenmera.appmarket.fragment.BaseMainFragment;
import com.fenmera.appmarket.fragment.RecommendChildChoiseFragment;
import com.fenmera.appmarket.service.AppUpdateService;
import com.fenmera.appmarket.service.DeleteCache;
import com.fenmera.appmarket.utils.PersistentCookieStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen and its Recommend, Game and Soft tabs, started from the launcher. */
public class HomeTest extends AppTestBase {

	/**
	 * Set only by launch, which every test calls first; close relies on it.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	/** The launcher's splash screen with the guide already passed, then the home screen it opens. */
	private void launch() {
		// Setting isFirst to false skips the guide, so the splash screen's next activity is
		// HomeActivity.
		app().getSharedPreferences("bsrt", 0).edit().putBoolean("isFirst", false).commit();
		Robolectric.buildActivity(SlpashActivity.class).setup();
		controller = Robolectric.buildActivity(HomeActivity.class, next(HomeActivity.class)).setup();
		home = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		// deleteApp is static, so it is cleared between tests so one test's deleted downloads
		// cannot change another's lists.
		DownloadActivity.deleteApp.clear();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent next(Class<?> screen) {
		// Fails unless the next started activity is the expected screen, so an unexpected extra
		// start breaks the test here.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next start of that service (other services' starts are passed over). */
	private static Intent service(Class<?> service) {
		Intent intent;
		// Discards queued starts of other services until the first start of the requested one.
		do {
			intent = shadowOf(app()).getNextStartedService();
		} while (!service.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private static void installOld(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// versionCode 1 makes the installed app older than the catalogue's, so the update check
		// counts it.
		info.versionCode = 1;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).setApplicationIcon(pkg,
				new BitmapDrawable(app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	private static void rows(final View page, final int id, final int count) {
		// Lists fill in asynchronously, so the helper waits for the exact row count and not only
		// for the list to be non-empty.
		waitFor(() -> ((AdapterView<?>) page.findViewById(id)).getCount() == count);
	}

	private void tab(int button) {
		home.findViewById(button).performClick();
		// Idling runs the pending fragment transaction, so the new tab is visible before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T top(String tag) {
		return (T) home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void connect(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
		// Sets both network types, then broadcasts the change and idles so the receiver shows its
		// toast before the caller asserts.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NetworkInfo network(int type, boolean up) {
		// Keeps the detailed state and the coarse state in agreement, both connected or both
		// disconnected.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void tabsConnectivityAndBackTwiceToExit() {
		launch();
		FragmentManager fm = home.getSupportFragmentManager();
		String[] tags = { "gameFragment", "softFragment", "recreationFragment", "recommendFragment" };
		int[] buttons = { R.id.btn_game_bottom_activity_main, R.id.btn_soft_bottom_activity_main,
				R.id.btn_recreation_bottom_activity_main, R.id.btn_recommend_bottom_activity_main };
		// After each tab button, exactly that tab's fragment must be visible and the three others
		// hidden or absent.
		for (int i = 0; i < tags.length; i++) {
			tab(buttons[i]);
			for (String tag : tags) {
				Fragment page = fm.findFragmentByTag(tag);
				assertEquals(tag, tag.equals(tags[i]), page != null && page.isVisible());
			}
		}

		// on wifi the update service reports an installed app's update: the badge counts it
		TextView badge = (TextView) home.findViewById(R.id.tv_new_msg);
		assertEquals(View.GONE, badge.getVisibility());
		installOld("com.example.notes");
		connect(true, false);
		assertEquals("已连上wifi,可放心下载应用!", ShadowToast.getTextOfLatestToast());
		// Connecting on wifi started AppUpdateService. Running that start reports the one outdated
		// app, and the badge then reads 1.
		Robolectric.buildService(AppUpdateService.class, service(AppUpdateService.class)).create().startCommand(0, 1);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertEquals(1, MainActivity.data.size());
		connect(false, true);
		assertEquals("网络为非wifi状态,下载应用将耗费您的流量~", ShadowToast.getTextOfLatestToast());
		connect(false, false);
		assertEquals("网络不可用,请您检查网络~", ShadowToast.getTextOfLatestToast());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only toasts; the second finishes the activity.
		home.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
		// Finishing starts DeleteCache; the helper finds its start among the queued services.
		service(DeleteCache.class);
	}

	@Test
	public void recommendPageAdsGroupsPagingHeaderAndUpdateStrip() throws Exception {
		// One group per page gives each page a single group, so every load changes the row count
		// in steps of 4.
		ListJobsTest.perPage("groupsPerPage", 1);
		installOld("com.example.notes");
		launch();
		RecommendChildChoiseFragment choise = (RecommendChildChoiseFragment) this.<Fragment>top("recommendFragment")
				.getChildFragmentManager().getFragments().get(0);
		View page = choise.getView();
		ListView list = (ListView) page.findViewById(R.id.lv_fragment_choise_recommend);
		// header, group 201 (three apps, then the group's banner), footer
		rows(page, R.id.lv_fragment_choise_recommend, 1 + 4 + 1);
		RecommendBoutique reader = (RecommendBoutique) list.getItemAtPosition(1);
		assertEquals("轻阅读", reader.getApkName());

		ViewPager ads = (ViewPager) page.findViewById(R.id.viewpager_ad);
		assertEquals(3, ads.getAdapter().getCount());
		// The first ad opens the detail screen at position 7, with className marking it as coming
		// from the ad list.
		ads.getChildAt(0).performClick();
		Intent detail = next(AppDescriptionActivity.class);
		assertEquals(7, detail.getIntExtra("position", 0));
		assertEquals("com.fenmera.appmarket.fragment.RecommendChildChoiseFragment.AD", detail.getStringExtra("className"));
		// Advancing the looper by 3 s lets the ad pager scroll on by itself to page 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, ads.getCurrentItem());

		// Row 4 is the group's banner, which opens the special screen for group 201.
		list.performItemClick(null, 4, 4);
		assertEquals("201", next(SpecialAppActivity.class).getStringExtra("mtypeCode"));
		list.performItemClick(null, 1, 1);
		assertEquals(0, next(AppDescriptionActivity.class).getIntExtra("position", -1));
		// The detail screen is fed through the static rb field, which must hold the very record
		// that was tapped.
		assertSame(reader, RecommendChildChoiseFragment.rb);
		// the header's empty spot and the footer open nothing
		list.performItemClick(null, 0, 0);
		// The footer is clicked with id 0; neither it nor the header starts any activity.
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());

		// the list's end loads pages 2 and 3 (groups 202, 203), each once however often scrolling
		// stops there before it arrives; page 4 is past total 3
		for (int count : new int[] { 1 + 8 + 1, 1 + 12 + 1, 1 + 12 }) {
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			choise.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			choise.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			rows(page, R.id.lv_fragment_choise_recommend, count);
		}
		assertEquals("203", ((RecommendBoutique) list.getItemAtPosition(12)).getDataTypeCode());
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.btn_necessary).performClick();
		next(NecessaryAppActivity.class);
		page.findViewById(R.id.btn_read).performClick();
		Category read = (Category) next(CategorySearchActivity.class).getSerializableExtra("category");
		// The 阅读 button opens category 1/98 and the 网游 button opens 2/112.
		assertEquals("1/98", read.getMtypeCode() + "/" + read.getTypeCode());
		page.findViewById(R.id.btn_net_game).performClick();
		Category net = (Category) next(CategorySearchActivity.class).getSerializableExtra("category");
		assertEquals("2/112", net.getMtypeCode() + "/" + net.getTypeCode());
		page.findViewById(R.id.btn_special).performClick();
		next(SpecialListActivity.class);

		View strip = page.findViewById(R.id.rl_update);
		waitFor(() -> strip.getVisibility() == View.VISIBLE);
		// The update strip shows the count of outdated installed apps, here the one installed with
		// installOld.
		assertEquals(" 1 ", ((TextView) page.findViewById(R.id.tv_number)).getText().toString());
		strip.performClick();
		next(UpdateSoftDialog.class);
		page.findViewById(R.id.iv_user).performClick();
		next(UserActivity.class);
		page.findViewById(R.id.btn_search).performClick();
		next(SearchActivity.class);
		page.findViewById(R.id.iv_qr).performClick();
		next(MipcaActivityCapture.class);

		// back from the download screen, where the reader's download was deleted
		RecommendBoutique deleted = new RecommendBoutique();
		deleted.setAppId(reader.getAppId());
		DownloadActivity.deleteApp.add(deleted);
		// Stopping and restarting the home screen makes the recommend list swap in the record from
		// deleteApp that has the same app id.
		controller.pause().stop().start().resume();
		assertSame(deleted, list.getItemAtPosition(1));
	}

	@Test
	public void gameAndSoftTabsChoiceCategoryAndHotPages() throws Exception {
		launch();
		// With the network down, each page's first load fails and leaves a retry button btn in
		// place of the list.
		networkDown();
		tab(R.id.btn_game_bottom_activity_main);
		BaseMainFragment game = top("gameFragment");
		View choice = game.fragments.get(0).getView();
		waitFor(() -> choice.findViewById(R.id.btn) != null);
		// the category page's failed load says so, and loads again when the page is shown again
		game.getView().findViewById(R.id.btn_category_top_activity_main).performClick();
		waitFor(() -> ShadowToast.showedToast("网络错误,请稍后再试~"));
		game.getView().findViewById(R.id.btn_hot_top_activity_main).performClick();
		assertEquals(2, game.mViewpager.getCurrentItem());
		View hot = game.fragments.get(2).getView();
		waitFor(() -> hot.findViewById(R.id.btn) != null);
		networkUp();

		// The retry button reloads the hot page once the network is up; the button is gone once
		// the rows are shown.
		hot.findViewById(R.id.btn).performClick();
		// header, games most downloaded first, footer
		rows(hot, R.id.bsrt_lv, 1 + 5 + 1);
		assertNull(hot.findViewById(R.id.btn));
		ListView hotList = (ListView) hot.findViewById(R.id.bsrt_lv);
		RecommendBoutique tanks = (RecommendBoutique) hotList.getItemAtPosition(1);
		assertEquals("坦克前线", tanks.getApkName());

		game.getView().findViewById(R.id.btn_choiceness_top_activity_main).performClick();
		assertEquals(0, game.mViewpager.getCurrentItem());
		choice.findViewById(R.id.btn).performClick();
		// header, the ad row, five games, footer
		rows(choice, R.id.bsrt_lv, 1 + 1 + 5 + 1);
		ListView choiceList = (ListView) choice.findViewById(R.id.bsrt_lv);
		ViewPager ads = (ViewPager) choice.findViewById(R.id.viewpager_ad);
		assertEquals(1, ads.getAdapter().getCount());
		ads.getChildAt(0).performClick();
		assertEquals(10, next(AppDescriptionActivity.class).getIntExtra("position", 0));

		game.getView().findViewById(R.id.btn_category_top_activity_main).performClick();
		View category = game.fragments.get(1).getView();
		// the games title, a spacer, three game categories
		rows(category, R.id.gv, 2 + 3);
		((AdapterView<?>) category.findViewById(R.id.gv)).performItemClick(null, 2, 2);
		Category tile = (Category) next(CategorySearchActivity.class).getSerializableExtra("category");
		assertEquals("网络游戏 2/112", tile.getName() + " " + tile.getMtypeCode() + "/" + tile.getTypeCode());

		// the Soft tab turned to its 分类 page before its pager's first layout: the page loads once made
		home.findViewById(R.id.btn_soft_bottom_activity_main).performClick();
		// Running the pending transaction attaches the soft fragment before its category button is
		// tapped, before its pager's first layout.
		home.getSupportFragmentManager().executePendingTransactions();
		BaseMainFragment soft = top("softFragment");
		soft.getView().findViewById(R.id.btn_category_top_activity_main).performClick();
		waitFor(() -> soft.fragments.get(1).getView() != null);
		rows(soft.fragments.get(1).getView(), R.id.gv, 2 + 4);

		// its 精选 and 热门 pages page on to the sixth app
		soft.getView().findViewById(R.id.btn_choiceness_top_activity_main).performClick();
		View softChoice = soft.fragments.get(0).getView();
		ListView softList = (ListView) softChoice.findViewById(R.id.bsrt_lv);
		rows(softChoice, R.id.bsrt_lv, 1 + 1 + 5 + 1);
		// Clicking the footer loads the next page; here that adds a sixth app.
		softList.performItemClick(null, softList.getCount() - 1, 0);
		rows(softChoice, R.id.bsrt_lv, 1 + 1 + 6 + 1);
		soft.getView().findViewById(R.id.btn_hot_top_activity_main).performClick();
		View softHot = soft.fragments.get(2).getView();
		ListView softHotList = (ListView) softHot.findViewById(R.id.bsrt_lv);
		rows(softHot, R.id.bsrt_lv, 1 + 5 + 1);
		softHotList.performItemClick(null, softHotList.getCount() - 1, 0);
		rows(softHot, R.id.bsrt_lv, 1 + 6 + 1);

		// back from the download screen, where the tanks' download was deleted
		RecommendBoutique deleted = new RecommendBoutique();
		deleted.setAppId(tanks.getAppId());
		DownloadActivity.deleteApp.add(deleted);
		// After the restart, the same deleted record replaces the tanks row in both the hot list
		// and the choice list.
		controller.pause().stop().start().resume();
		assertSame(deleted, hotList.getItemAtPosition(1));
		assertSame(deleted, choiceList.getItemAtPosition(3));
	}

	@Test
	public void searchButtonsShowTheHotTagsInTurn() throws Exception {
		launch();
		Button search = (Button) home.findViewById(R.id.btn_search);
		// The hint moves from one hot tag to the next while the screen runs.
		waitFor(() -> "大家都在搜:阅读".equals(String.valueOf(search.getHint())));
		waitFor(() -> "大家都在搜:休闲".equals(String.valueOf(search.getHint())));
		// a stopped home screen turns no hints, and turns them again once started
		controller.pause().stop();
		// The hint is cleared first, then 3.1 s of real time pass and the looper is idled. A hint
		// still null shows that the stopped screen set no new one.
		search.setHint(null);
		Thread.sleep(3100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(search.getHint());
		controller.start().resume();
		waitFor(() -> search.getHint() != null);
		// The game tab's own search button turns through that tab's tags.
		tab(R.id.btn_game_bottom_activity_main);
		Button gameSearch = (Button) this.<Fragment>top("gameFragment").getView().findViewById(R.id.btn_search);
		waitFor(() -> "大家都在搜:网游".equals(String.valueOf(gameSearch.getHint())));
	}

	@Test
	public void startOfALoggedInUserToastsTheNewPoints() {
		UserInfo user = new UserInfo(app(), "13800000000", "123456");
		user.setLoginCallBack(new UserInfo.LoginCallBack() {
			public void success(Object result) {
			}

			public void error(Object result) {
			}

			public void failure(String error) {
			}
		});
		// Logs in before launch, so the home screen starts with a logged-in user.
		user.loginOrBind(UserInfo.BSRT_LOGIN);
		// Login finishes asynchronously, so the test waits for the stored state before it
		// launches.
		waitFor(() -> new UserLoginState(app()).getLoginState() == LoginState.LOGIN_BSRT);
		launch();
		// Starting as a logged-in user shows the points toast.
		waitFor(() -> ShadowToast.showedToast("新增10积分"));
		// A logged-in user's icon opens UserInfoActivity, whereas the recommend test, which runs
		// logged out, reaches UserActivity.
		home.findViewById(R.id.iv_user).performClick();
		next(UserInfoActivity.class);
	}
}
