/*
 * Exercises the app's list screens under Robolectric against the running server, whose catalogue
 * page size is set by reflection before each test so that a few apps span several pages. The
 * helpers read a list's data through the wrapped adapter behind its header and footer rows. They
 * page by tapping the footer row until enough rows arrive, and they wait on visibility, toasts and
 * row counts. Each test reaches a screen from the intent a tap started, or builds one directly,
 * then checks names, the end of paging, retries after error pages, when rows reach a list, and the
 * download and install cycle of a row's button.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmera.appmarket.domain.Category;
import com.fenmera.appmarket.domain.KeySearchData;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.domain.SpecialData;
import com.fenmera.appmarket.ui.BSRTListView;
import com.fenmera.appmarket.utils.ToastUtils;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import marketserver.MarketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, tag search, categories, specials and must-have apps against the server, one app a page. */
public class ListJobsTest extends AppTestBase {
	/**
	 * The catalogue's eleven names in the order a search for "example" lists them, as the first
	 * test asserts for both the suggestion and result lists.
	 */
	private static final List<String> ALL = Arrays.asList("随手记事", "轻阅读", "晴雨天气", "小聊", "拾光相册", "漫画岛屿",
			"坦克前线", "方块消消", "楚河象棋", "极速跑酷", "云中王国");
	/**
	 * The shadow of this application records every activity started, and started() takes those
	 * intents one at a time in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** One app a page on this class's server, so the catalogue's few apps fill several pages. */
	@Before
	public void onePerPage() throws Exception {
		// With one row a page, page(lv, 11) has to load eleven pages, so the paging code runs many
		// times.
		perPage("pageSize", 1);
	}

	/** Sets how many items (pageSize, groupsPerPage, …) a page of the running server holds. */
	static void perPage(String field, int count) throws Exception {
		// Walks server.catalogue.data by reflection; getDeclaredField looks only at each runtime
		// class itself, so a field inherited from a superclass throws NoSuchFieldException.
		Object target = server;
		for (String name : new String[] {"catalogue", "data"}) {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			target = f.get(target);
		}
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// setInt needs an int field; any other type throws IllegalArgumentException.
		f.setInt(target, count);
	}

	private static ListAdapter data(BSRTListView lv) {
		// The cast expects the list to wrap its data with header and footer rows; the wrapped
		// adapter holds only data rows, so its counts leave those rows out.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static List<String> names(BSRTListView lv) {
		List<String> names = new ArrayList<String>();
		// The null check in the loop condition yields an empty list while the list has no adapter
		// yet, so waits on names() can poll from the start.
		for (int i = 0; lv.getAdapter() != null && i < data(lv).getCount(); i++) {
			Object o = data(lv).getItem(i);
			// The item's type picks the name getter; any item that is neither KeySearchData nor
			// SpecialData is cast to RecommendBoutique.
			names.add(o instanceof KeySearchData ? ((KeySearchData) o).getApkName()
					: o instanceof SpecialData ? ((SpecialData) o).getName() : ((RecommendBoutique) o).getApkName());
		}
		return names;
	}

	private static TextView footer(BSRTListView lv) {
		// The last position of the full adapter is the footer, and HeaderViewListAdapter returns
		// the footer view itself there, so its first TextView shows the live footer state.
		return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
	}

	/** Taps the load-more row whenever it is idle until the list holds n rows. */
	private static List<String> page(final BSRTListView lv, final int n) {
		waitFor(() -> {
			if (lv.getAdapter() != null) {
				// Taps the footer on every poll; whether a tap starts a load is left to the list,
				// so taps made during a load cost nothing here.
				lv.performItemClick(null, lv.getCount() - 1, 0);
			}
			return names(lv).size() >= n;
		});
		// This may hold more than n names; callers' equality asserts check the exact rows.
		return names(lv);
	}

	/** Waits for a screen's progress bar to hide: its first page is shown. */
	private static void shown(View progress) {
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	private static void waitForLastPage(final BSRTListView lv) {
		// The tests treat a hidden footer as the list having reached its last page.
		waitFor(() -> footer(lv).getVisibility() == View.GONE);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent started() {
		// Returns null once no started intent is left to take.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Taps a control of the home screen's recommend header and returns the screen it opens. */
	private Intent fromHome(final int id) {
		final HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		// The header's controls can be absent right after setup, so the tap waits until the view
		// exists.
		waitFor(() -> home.findViewById(id) != null);
		home.findViewById(id).performClick();
		// Robolectric only records the intent, so the caller starts the opened screen itself.
		return started();
	}

	private static BSRTListView list(Activity a, int id) {
		return (BSRTListView) a.findViewById(id);
	}

	/** Answers every request with a page in the server's shape: rows copies of one app rated starNum, of total pages. */
	private static void serve(int rows, String starNum, String total) throws IOException {
		// One app row in the server's JSON shape; an empty starNum gives a row with no rating.
		String app = "{\"id\":\"50\",\"name\":\"com.example.trip\",\"apkName\":\"旅途\",\"apkpath\":\"" + MarketServer.HOST
				+ "trip.apk\",\"apkSize\":\"1M\",\"starNum\":\"" + starNum + "\",\"downloadTotalNum\":\"1\",\"smallIcon\":\"\","
				+ "\"meduimIcon\":\"\",\"largeIcon\":\"" + MarketServer.HOST + "trip.png\",\"mtypeCode\":\"1\",\"typeCode\":\"98\",\"picPath\":\"\"}";
		// For example, serve(8, "8", "2") answers with eight copies of the row and claims two
		// pages, so the screen expects a second page.
		networkDown(200, "{\"code\":\"success\",\"page\":\"1\",\"total\":\"" + total + "\",\"data\":["
				+ String.join(",", Collections.nCopies(rows, app)) + "]}");
	}

	@Test
	public void searchSuggestsThenSearchesByButtonSuggestionAndEnterAndPages() {
		// Reaches search through the home screen's search button, covering that path as well.
		SearchActivity a = start(SearchActivity.class, fromHome(R.id.btn_search));
		EditText et = (EditText) a.findViewById(R.id.et_search);
		BSRTListView spinner = list(a, R.id.spinner), lv = list(a, R.id.lv_bsrt);
		// Typing fills the suggestion list before any search is made.
		et.setText("example");
		waitFor(() -> names(spinner).size() > 0);
		assertEquals(ALL, page(spinner, 11));
		a.findViewById(R.id.btn_search).performClick();
		waitFor(() -> names(lv).size() > 0);
		assertEquals(ALL, page(lv, 11));
		waitForLastPage(lv);

		a.findViewById(R.id.btn_cancle).performClick();
		// Cancel switches back from results to suggestions.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		et.setText("休闲");
		waitFor(() -> names(spinner).size() > 0);
		assertEquals(Arrays.asList("方块消消", "极速跑酷"), page(spinner, 2));
		// Position 2 is the second suggestion, since the assert shows the field then holds that
		// name; positions count one row before the data.
		spinner.performItemClick(null, 2, 0);
		assertEquals("极速跑酷", et.getText().toString());
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("极速跑酷"), names(lv));

		et.setText("阅读");
		// Both halves of the Enter key are sent, so the search runs whichever half the screen
		// handles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("轻阅读", "漫画岛屿"), page(lv, 2));
		waitForLastPage(lv);

		et.setText("没有这个应用");
		a.findViewById(R.id.btn_search).performClick();
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// A query with no match still shows the results list, with no rows in it.
		assertEquals(0, names(lv).size());
		a.findViewById(R.id.btn_cancle).performClick();
		a.findViewById(R.id.btn_search).performClick();
		// A search straight after cancel shows neither the progress bar nor the results list.
		assertEquals(View.GONE, a.findViewById(R.id.pb_wait).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		a.findViewById(2131099893).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchesShowAnAppWithNoRatingAndATagSearchEndsOnAnAnswerThatIsNoSuccess() throws Exception {
		// One row with an empty star count, on a single page.
		serve(1, "", "1");
		SearchActivity s = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		((EditText) s.findViewById(R.id.et_search)).setText("旅途");
		s.findViewById(R.id.btn_search).performClick();
		BSRTListView lv = list(s, R.id.lv_bsrt);
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// An empty star count shows as a rating of 0, checked here in search and below in tag
		// search.
		assertEquals(0, ((RatingBar) row(lv).findViewById(R.id.rb_starNum)).getRating(), 0);
		TagSearchActivity t = start(TagSearchActivity.class, new Intent(app, TagSearchActivity.class).putExtra("tag", "旅途"));
		waitFor(() -> names(list(t, R.id.lv)).size() == 1);
		assertEquals(0, ((RatingBar) row(list(t, R.id.lv)).findViewById(R.id.rb_starNum)).getRating(), 0);

		// The error JSON has no page data; the tag screen still hides its progress bar and footer,
		// so paging stops on it.
		networkUp();
		networkDown(200, "{\"code\":\"error\",\"error\":\"服务器忙\"}");
		TagSearchActivity e = start(TagSearchActivity.class, new Intent(app, TagSearchActivity.class).putExtra("tag", "网游"));
		shown(e.findViewById(R.id.pb));
		waitForLastPage(list(e, R.id.lv));
	}

	@Test
	public void aTagOnTheDetailPageListsThatTagsAppsToTheLastPage() {
		// The home screen runs first, and the detail page is then opened by the intent the home ad
		// builds.
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		// the intent of a tap on the home screen's ad for app 7
		AppDescriptionActivity d = start(AppDescriptionActivity.class, ToastUtils.jump2AppDesActivity(app, 7,
				"com.fenmera.appmarket.fragment.RecommendChildChoiseFragment.AD"));
		final ViewGroup tags = (ViewGroup) d.findViewById(R.id.id_flowlayout);
		// App 7 carries two tags, and the first of them is tapped.
		waitFor(() -> tags.getChildCount() == 2);
		assertEquals("网游", ((TextView) tags.getChildAt(0)).getText().toString());
		tags.getChildAt(0).performClick();
		TagSearchActivity t = start(TagSearchActivity.class, started());
		BSRTListView lv = list(t, R.id.lv);
		waitFor(() -> names(lv).size() > 0);
		assertEquals(Arrays.asList("坦克前线", "云中王国"), page(lv, 2));
		waitForLastPage(lv);
	}

	@Test
	public void aCategoryListsItsAppsPagedOrSaysNoResults() {
		// The home screen's read button opens a category whose rows all carry type code 98.
		CategorySearchActivity c = start(CategorySearchActivity.class, fromHome(R.id.btn_read));
		BSRTListView lv = list(c, R.id.bsrt_lv);
		waitFor(() -> names(lv).size() > 0);
		assertEquals(Arrays.asList("轻阅读", "漫画岛屿"), page(lv, 2));
		assertEquals("98", ((RecommendBoutique) data(lv).getItem(0)).getTypeCode());

		// Type code 98 under mtypeCode 2 has no apps, so the screen raises a toast and hides its
		// list.
		Category none = new Category();
		none.setMtypeCode("2");
		none.setTypeCode("98");
		c = start(CategorySearchActivity.class, new Intent(app, CategorySearchActivity.class).putExtra("category", none));
		waitFor(() -> "没有搜索结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, list(c, R.id.bsrt_lv).getVisibility());
	}

	/**
	 * Waits for a served first page that fills the screen (no next page is asked for until the
	 * footer is tapped), fails the next page with an error page, and returns it from the server.
	 */
	private static String retried(BSRTListView lv) throws IOException {
		// Eight served rows fill the screen, so no second page is asked for until the footer is
		// tapped.
		waitFor(() -> names(lv).size() == 8);
		networkUp();
		networkDown(503, "<html><body>503 Service Unavailable</body></html>");
		lv.performItemClick(null, lv.getCount() - 1, 0);
		// After the 503 the footer goes back to its idle text, so the tap in page() can ask again.
		waitFor(() -> "加载更多".equals(footer(lv).getText().toString()));
		networkUp();
		// The ninth row comes from the real server, page 2 of that query with one app a page:
		// "漫画岛屿" for category 98, as the category test lists.
		return page(lv, 9).get(8);
	}

	@Test
	public void aCategoryTagOrSpecialPageThatFailsIsAskedForAgain() throws Exception {
		serve(8, "8", "2");
		Category reading = new Category();
		reading.setMtypeCode("1");
		reading.setTypeCode("98");
		CategorySearchActivity c = start(CategorySearchActivity.class,
				new Intent(app, CategorySearchActivity.class).putExtra("category", reading));
		assertEquals("漫画岛屿", retried(list(c, R.id.bsrt_lv)));
		// retried() switched the network back up, so each screen needs the fake page served again.
		serve(8, "8", "2");
		TagSearchActivity t = start(TagSearchActivity.class, new Intent(app, TagSearchActivity.class).putExtra("tag", "网游"));
		assertEquals("云中王国", retried(list(t, R.id.lv)));
		// Total 3 for the special, whose second app is "极速跑酷", as in the specials test.
		serve(8, "8", "3");
		SpecialAppActivity a = start(SpecialAppActivity.class, new Intent(app, SpecialAppActivity.class).putExtra("mtypeCode", "202"));
		assertEquals("极速跑酷", retried(list(a, R.id.bsrt_lv)));
	}

	@Test
	public void theSpecialsOpenASpecialsAppsPagedToTheEnd() {
		SpecialListActivity s = start(SpecialListActivity.class, fromHome(R.id.btn_special));
		BSRTListView cards = list(s, R.id.bsrt_lv);
		waitFor(() -> names(cards).size() == 3);
		assertEquals(Arrays.asList("读书日精选", "周末休闲小游戏", "出行必备"), names(cards));
		cards.performItemClick(null, 2, 0);
		SpecialAppActivity a = start(SpecialAppActivity.class, started());
		BSRTListView lv = list(a, R.id.bsrt_lv);
		shown(a.findViewById(R.id.pro));
		assertEquals(Arrays.asList("方块消消", "极速跑酷", "楚河象棋"), page(lv, 3));
		waitForLastPage(lv);
		assertEquals("应用加载完毕~", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the load-more row: the page is parsed on OkHttp's thread, its rows join the list on the main thread. */
	private static void nextPage(final BSRTListView lv) throws InterruptedException {
		final int rows = data(lv).getCount();
		lv.performItemClick(null, lv.getCount() - 1, 0);
		waitForPost();
		// Right after the tap the count is unchanged, so the new rows are added later, on the main
		// thread.
		assertEquals(rows, data(lv).getCount());
		waitFor(() -> data(lv).getCount() > rows);
	}

	@Test
	public void installingAListedAppLeavesTheSpecialsNextPageToLoad() throws Exception {
		serve(8, "8", "3");
		SpecialAppActivity a = start(SpecialAppActivity.class, new Intent(app, SpecialAppActivity.class).putExtra("mtypeCode", "202"));
		BSRTListView lv = list(a, R.id.bsrt_lv);
		waitFor(() -> names(lv).size() == 8);
		networkUp();
		// The package name matches the served row, so the broadcast marks row 0 as installed.
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.trip")));
		waitFor(() -> ((RecommendBoutique) data(lv).getItem(0)).isInstall());
		// Handling the install leaves paging alone, and the ninth row still loads from the server.
		assertEquals("极速跑酷", page(lv, 9).get(8));
	}

	/** Each page is added to its list on the main thread, when the list is told of it. */
	@Test
	public void aSpecialsAppsSuggestionsAndTopicsReachTheirListsOnTheMainThread() throws Exception {
		// the first page is an error page; a tap on the footer asks again
		networkDown(503, "<html><body>503 Service Unavailable</body></html>");
		SpecialAppActivity a = start(SpecialAppActivity.class, new Intent(app, SpecialAppActivity.class).putExtra("mtypeCode", "202"));
		// The 503 page fails to parse and the screen reports that with a toast.
		waitFor(() -> "数据转换错误".equals(ShadowToast.getTextOfLatestToast()));
		networkUp();
		BSRTListView lv = list(a, R.id.bsrt_lv);
		lv.performItemClick(null, lv.getCount() - 1, 0);
		waitForPost();
		// Straight after the retry tap the list is still empty, and the three rows arrive later.
		assertEquals(0, data(lv).getCount());
		waitFor(() -> names(lv).size() == 3);

		SearchActivity s = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		EditText et = (EditText) s.findViewById(R.id.et_search);
		BSRTListView spinner = list(s, R.id.spinner);
		et.setText("休闲");
		waitFor(() -> names(spinner).size() == 2);
		et.setText("阅读");
		// After the query changes, the old suggestions are gone and the new ones are not yet
		// added.
		waitForPost();
		assertEquals(0, data(spinner).getCount());
		assertEquals(Arrays.asList("轻阅读", "漫画岛屿"), page(spinner, 2));

		SpecialListActivity l = start(SpecialListActivity.class, fromHome(R.id.btn_special));
		BSRTListView cards = list(l, R.id.bsrt_lv);
		waitFor(() -> names(cards).size() == 3);
		// Calling loadData directly adds a second page of cards, taking the list from 3 to 6 rows.
		l.loadData();
		waitForPost();
		assertEquals(3, data(cards).getCount());
		waitFor(() -> names(cards).size() == 6);
	}

	@Test
	public void theMustHaveSoftwareAndGamesTabsEachPage() throws Exception {
		NecessaryAppActivity n = start(NecessaryAppActivity.class, fromHome(R.id.btn_necessary));
		BSRTListView soft = tab(n, 0);
		// The progress bar sits in the tab page's own layout, so it is found through the list's
		// parent.
		shown(((View) soft.getParent()).findViewById(R.id.pb));
		nextPage(soft);
		assertEquals(Arrays.asList("小聊", "晴雨天气", "轻阅读", "随手记事"), page(soft, 4));
		waitForLastPage(soft);
		n.findViewById(R.id.btn_game).performClick();
		BSRTListView games = tab(n, 1);
		shown(((View) games.getParent()).findViewById(R.id.pb));
		nextPage(games);
		assertEquals(Arrays.asList("坦克前线", "方块消消", "极速跑酷"), page(games, 3));
		waitForLastPage(games);
	}

	private static BSRTListView tab(NecessaryAppActivity n, int i) {
		ViewPager pager = (ViewPager) n.findViewById(R.id.pager);
		// Index 0 holds the software tab and index 1 the games tab, which this test shows after
		// tapping btn_game.
		return (BSRTListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.bsrt_lv);
	}

	private static View row(BSRTListView lv) {
		// Asks for data row 0 with no view to reuse, so button() and tap() read the row as the
		// adapter binds it at that moment.
		return data(lv).getView(0, null, lv);
	}

	private static String button(BSRTListView lv) {
		return ((Button) row(lv).findViewById(R.id.btn_download)).getText().toString();
	}

	private static void tap(BSRTListView lv) {
		row(lv).findViewById(R.id.btn_download).performClick();
	}

	/** The first row of a loaded list: detail page, download, stop, resume, install, installed, open. */
	private void firstRow(Activity a, final BSRTListView lv, String pkg) throws Exception {
		waitFor(() -> names(lv).size() > 0);
		View row = row(lv);
		// Position 1 is the first data row, one past the row before the data.
		lv.performItemClick(row, 1, 0);
		AppDescriptionActivity d = start(AppDescriptionActivity.class, started());
		assertEquals(((TextView) row.findViewById(R.id.tv_name)).getText().toString(),
				((TextView) d.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(((RatingBar) row.findViewById(R.id.rb_starNum)).getRating(),
				((RatingBar) d.findViewById(R.id.rb_starNum)).getRating(), 0);
		// comments are listed and posted under the row's type
		assertNotNull(d.typeCode);

		final RecommendBoutique rb = (RecommendBoutique) data(lv).getItem(0);
		assertEquals("下载", button(lv));
		tap(lv);
		// The second tap stops the download the first one started, which leaves the state
		// CANCELLED and the button offering to resume.
		tap(lv);
		waitFor(() -> rb.getState() == HttpHandler.State.CANCELLED);
		assertEquals("继续", button(lv));
		tap(lv);
		waitFor(() -> rb.getState() == HttpHandler.State.SUCCESS);
		assertEquals("安装", button(lv));
		// A finished download starts an install intent for the saved file, and tapping the button
		// again starts the same intent.
		assertEquals(Uri.fromFile(new File(rb.getFileSavePath())), started().getData());
		tap(lv);
		assertEquals(Uri.fromFile(new File(rb.getFileSavePath())), started().getData());

		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the package lets the app resolve a launch intent
		// once the install broadcast arrives.
		pm.addIntentFilterForActivity(main, launcher);
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		waitFor(() -> rb.isInstall() && "打开".equals(button(lv)));
		tap(lv);
		// The open button starts the activity registered above.
		assertEquals(main, started().getComponent());
	}

	@Test
	public void everyListsRowOpensTheDetailPageAndItsButtonDownloadsStopsResumesInstallsAndOpens() throws Exception {
		SearchActivity s = start(SearchActivity.class, fromHome(R.id.btn_search));
		((EditText) s.findViewById(R.id.et_search)).setText("天气");
		s.findViewById(R.id.btn_search).performClick();
		// Each list type runs the same row cycle, each on a different app's package.
		firstRow(s, list(s, R.id.lv_bsrt), "com.example.weather");
		TagSearchActivity t = start(TagSearchActivity.class, new Intent(app, TagSearchActivity.class).putExtra("tag", "漫画"));
		firstRow(t, list(t, R.id.lv), "com.example.comics");
		Category photos = new Category();
		photos.setMtypeCode("1");
		photos.setTypeCode("101");
		CategorySearchActivity c = start(CategorySearchActivity.class,
				new Intent(app, CategorySearchActivity.class).putExtra("category", photos));
		firstRow(c, list(c, R.id.bsrt_lv), "com.example.photo");
		SpecialAppActivity p = start(SpecialAppActivity.class, new Intent(app, SpecialAppActivity.class).putExtra("mtypeCode", "201"));
		firstRow(p, list(p, R.id.bsrt_lv), "com.example.reader");
		NecessaryAppActivity n = start(NecessaryAppActivity.class, new Intent(app, NecessaryAppActivity.class));
		firstRow(n, tab(n, 0), "com.example.chat");
		n.findViewById(R.id.btn_game).performClick();
		firstRow(n, tab(n, 1), "com.example.tanks");
	}
}
