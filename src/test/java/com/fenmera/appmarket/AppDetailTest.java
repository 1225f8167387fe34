/*
 * Tests the app detail screen under Robolectric, with the loopback market server from AppTestBase
 * behind it. Each test gets the detail screen from the intent that ToastUtils.jump2AppDesActivity
 * builds, or from the home list that starts such an intent, and then runs the main looper through
 * waitFor until the network answers reach the views. The static helpers text, fragment and cell
 * read views from a window, a fragment or a list adapter. install, home and openFromHome prepare
 * the home-screen path that the comments test uses. The comments test posts to the shared server
 * and reads its own comments back.
 */
package com.fenmera.appmarket;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.fragment.FragmentComment;
import com.fenmera.appmarket.fragment.FragmentDescription;
import com.fenmera.appmarket.fragment.ImageFragment;
import com.fenmera.appmarket.fragment.NecessaryGameFragment;
import com.fenmera.appmarket.fragment.NecessarySoftFragment;
import com.fenmera.appmarket.fragment.RecommendChildChoiseFragment;
import com.fenmera.appmarket.fragment.RecommendChildHotFragment;
import com.fenmera.appmarket.fragment.RecommendedPlay;
import com.fenmera.appmarket.fragment.SoftFragmentChoise;
import com.fenmera.appmarket.ui.BSRTFlowLayout;
import com.fenmera.appmarket.ui.CirclePageIndicator;
import com.fenmera.appmarket.utils.ClassIdentify;
import com.fenmera.appmarket.utils.ToastUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the app detail page: opening it, its description tab and share, screenshots, comments. */
public class AppDetailTest extends AppTestBase {

	/**
	 * Searches the whole window from the decor view, so views inside fragments are found too. A
	 * view that is not a TextView causes a ClassCastException, and a missing view causes a
	 * NullPointerException.
	 */
	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first fragment of the type in the support fragment manager's order. It fails the
	 * test instead of returning null, so callers can call getView() on the result directly.
	 */
	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type + " not shown");
	}

	/**
	 * setup() runs the activity through create, start, postCreate, resume and visible. The
	 * activity has therefore read its intent before this returns, but answers to its requests
	 * appear only after a waitFor idles the main looper.
	 */
	static AppDescriptionActivity open(Intent intent) {
		return Robolectric.buildActivity(AppDescriptionActivity.class, intent).setup().get();
	}

	/**
	 * Opens the detail screen once from each of the eleven list names, then opens it from an ad
	 * that gives only an id. It then checks the loaded fields, the collapsible description, a tag
	 * tap and the share intent.
	 */
	@Test
	public void detailOpensFromEachListAndByAdWithDescriptionTagsAndShare() {
		// each list leaves its row in its own static field and names itself in the intent
		RecommendBoutique row = new RecommendBoutique("随手记事", "com.example.notes", server.HOST + "download/com.example.notes-3.apk",
				"", "1", "1520", "", "", server.HOST + "images/icon/1.png", "2.4M", "8");
		// All eleven statics get the same row, so the loop below can check every list name against
		// the same values: the name 随手记事 and app id "1".
		RecommendChildChoiseFragment.rb = row;
		SoftFragmentChoise.recommendBoutique = row;
		RecommendChildHotFragment.rb = row;
		RecommendedPlay.rb = row;
		SearchActivity.rb = row;
		TagSearchActivity.rb = row;
		AppUpdateActivity.rb = row;
		CategorySearchActivity.rb = row;
		SpecialAppActivity.rb = row;
		NecessarySoftFragment.boutique = row;
		NecessaryGameFragment.boutique = row;
		for (String list : new String[] { ClassIdentify.RECOMMEND_CHILDCHOISE_FRAGMENT, ClassIdentify.SOFTFRAGMENT_CHOISE,
				ClassIdentify.RECOMMEND_CHILDHOT_FRAGMENT, ClassIdentify.RECOMMENDED_PLAY, ClassIdentify.SEARCH_ACTIVITY,
				ClassIdentify.TAGSEARCH_ACTIVITY, ClassIdentify.APP_UPDATE_ACTIVITY, ClassIdentify.CATEGORY_SEARCH_ACTIVITY,
				ClassIdentify.SPECIAL_APP_ACTIVITY, ClassIdentify.NECESSARY_SOFT_FRAGMENT, ClassIdentify.NECESSARY_GAME_FRAGMENT }) {
			// The name is asserted right after setup, with no waitFor, so the screen must take it
			// from the static row at once.
			AppDescriptionActivity a = open(ToastUtils.jump2AppDesActivity(RuntimeEnvironment.getApplication(), 0, list));
			assertFalse(list, a.isFinishing());
			assertEquals(list, "随手记事", text(a, R.id.tv_name));
			assertEquals("1", a.appId);
		}

		// a type-"1" ad names only the app id: the detail is loaded by id
		final AppDescriptionActivity a = open(ToastUtils.jump2AppDesActivity(RuntimeEnvironment.getApplication(), 7,
				ClassIdentify.RECOMMEND_CHILD_CHOISE_FRAGMENT_AD));
		final ImageView icon = (ImageView) a.findViewById(R.id.iv_icon);
		// getCreatedFromResId() is -1 once the ImageView's drawable no longer comes from a
		// resource, which shows that the downloaded icon has been set.
		waitFor(() -> "坦克前线".equals(text(a, R.id.tv_name)) && "版本 5.2.0".equals(text(a, R.id.tv_version))
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
		assertEquals(4.0f, ((RatingBar) a.findViewById(R.id.rb_starNum)).getRating(), 0f);
		assertEquals("大小:45.7M", text(a, R.id.tv_downloadNum));
		View des = fragment(a, FragmentDescription.class).getView();
		assertEquals("下载次数 20400", text(des, R.id.tv_downloadNum));
		TextView description = (TextView) des.findViewById(R.id.tv_des);
		assertEquals("五对五实时坦克对战。", description.getText().toString());
		// The description starts at 3 lines. The button and a tap on the text both toggle it
		// between 3 and Integer.MAX_VALUE, and the label reads 收起 while expanded and 展开 while
		// collapsed.
		assertEquals(3, description.getMaxLines());
		Button show = (Button) des.findViewById(R.id.btn_show);
		show.performClick();
		assertEquals("收起", show.getText());
		assertEquals(Integer.MAX_VALUE, description.getMaxLines());
		description.performClick();
		assertEquals("展开", show.getText());
		assertEquals(3, description.getMaxLines());

		// The loaded detail must give two tags. Tapping the first must start TagSearchActivity
		// with that tag's text in the "tag" extra.
		BSRTFlowLayout tags = (BSRTFlowLayout) des.findViewById(R.id.id_flowlayout);
		assertEquals(2, tags.getChildCount());
		tags.getChildAt(0).performClick();
		Intent tag = shadowOf(a).getNextStartedActivity();
		assertEquals(TagSearchActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals("网游", tag.getStringExtra("tag"));

		// Share starts a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT. Its text must end with the app's download URL on the server host.
		a.findViewById(R.id.tv_share).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.HOST + "download/com.example.tanks-30.apk"));
	}

	/** The page whose dot the indicator draws in the highlight colour. */
	static int markedDot(CirclePageIndicator indicator) {
		// Draws the indicator on a 480x48 bitmap and takes the highlighted circle's index in the
		// shadow canvas's circle history as the page. It returns -1 when no circle has the colour.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		int marked = -1;
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			if (drawn.getDrawnCircle(i).paint.getColor() == 0xff2ba3ff) {
				// A second highlighted circle fails here, so at most one dot may be marked.
				assertEquals(-1, marked);
				marked = i;
			}
		}
		return marked;
	}

	@Test
	public void screenshotTapOpensItsPageWithTheIndicator() {
		// Opens the detail from an ad and waits until two screenshot views have been added to ll.
		// It then taps the second one, whose intent must carry index 1.
		final AppDescriptionActivity a = open(ToastUtils.jump2AppDesActivity(RuntimeEnvironment.getApplication(), 3,
				ClassIdentify.SOFT_FRAGMENT_CHOISE_AD));
		final LinearLayout shots = (LinearLayout) a.findViewById(R.id.ll);
		waitFor(() -> shots.getChildCount() == 2);
		shots.getChildAt(1).findViewById(R.id.iv_gallery).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("index", -1));

		ImageActivity images = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) images.findViewById(R.id.viewpager_ad);
		CirclePageIndicator indicator = (CirclePageIndicator) images.findViewById(R.id.indicator);
		assertEquals(2, pager.getAdapter().getCount());
		// The image screen must open on the tapped shot: pager item 1, with dot 1 highlighted.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, markedDot(indicator));
		String second = intent.getStringArrayListExtra("list").get(1);
		assertTrue(second.endsWith("images/shot/3-2.png"));
		// Looks for the ImageFragment whose url is the second screenshot and keeps the last match.
		// If none matches, page stays null and the wait below fails.
		ImageView page = null;
		for (Fragment f : images.getSupportFragmentManager().getFragments()) {
			page = second.equals(((ImageFragment) f).url) ? (ImageView) f.getView() : page;
		}
		final ImageView shown = page;
		waitFor(() -> shadowOf(shown.getDrawable()).getCreatedFromResId() == -1);
		// Moving the pager back to page 0 must move the highlighted dot with it.
		pager.setCurrentItem(0);
		assertEquals(0, markedDot(indicator));
	}

	/** Installs a package as a user app, with a launcher activity. */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Registers the package, plus an activity with a MAIN/LAUNCHER filter, with the shadow
		// PackageManager, so lookups for the package and for its launcher activity find it.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Taps the home screen's Recommend list row of the package. */
	static AppDescriptionActivity openFromHome(HomeActivity home, String pkg) {
		// Polls the home Recommend list for a RecommendBoutique whose getName() equals pkg. The
		// position is kept in a one-element array so the lambda can write it, and the last match
		// wins.
		final ListView list = (ListView) home.findViewById(R.id.lv_fragment_choise_recommend);
		final int[] row = { -1 };
		waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof RecommendBoutique && pkg.equals(((RecommendBoutique) item).getName())) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		// the row is shown (scrolled into view and drawn) before it is tapped
		list.setSelection(row[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With a null view, performItemClick calls the list's item click listener directly. The
		// detail screen is then built from the intent the home activity started.
		list.performItemClick(null, row[0], 0);
		return open(shadowOf(home).getNextStartedActivity());
	}

	static String cell(ListView list, int position, int id) {
		// Builds a new row view from the adapter, so the text of a row that is off screen can
		// still be read.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	@Test
	public void commentsPageToTheEndAndALoggedInUserCommentsOnAnInstalledApp() throws Exception {
		// Eleven anonymous comments for app id 1 make paging necessary. The list holds 12 entries
		// after the first page and 13 after the next, newest first: 第11条 at position 1 and 第1条 at
		// position 11.
		OkHttpClient anonymous = new OkHttpClient();
		for (int i = 1; i <= 11; i++) {
			anonymous.newCall(new Request.Builder().url(server.HOST + "comment/say").post(new FormEncodingBuilder()
					.add("type", "99").add("id", "1").add("content", "第" + i + "条").build()).build()).execute().body().close();
		}
		// Logs in first, so the comment posted later carries the account's name (演示用户) and not
		// 匿名用户.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText("13800000000");
		((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
		HomeActivity home = home();
		install("com.example.notes");
		// Sends ACTION_PACKAGE_ADDED for the newly installed package to the running home screen.
		home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));

		AppDescriptionActivity a = openFromHome(home, "com.example.notes");
		// a proxy's HTML error page fails the first page, and the footer loads it again
		networkDown(502, "<html><body>Bad Gateway</body></html>");
		// The first page is requested while the gateway answers 502 with HTML. The progress bar pb
		// going GONE shows that this request has ended before the network comes back.
		a.findViewById(R.id.btn_comment).performClick();
		View page = fragment(a, FragmentComment.class).getView();
		final ListView list = (ListView) page.findViewById(R.id.lv);
		final Button say = (Button) page.findViewById(R.id.btn_comment);
		waitFor(() -> page.findViewById(R.id.pb).getVisibility() == View.GONE);
		networkUp();
		// and so does an error status with an empty body
		networkDown(500, "");
		// Tapping the last entry asks for the page again. With a 500 and an empty body, the
		// expected toast is the status line.
		list.performItemClick(null, list.getCount() - 1, 0);
		waitFor(() -> "500 Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
		networkUp();
		list.performItemClick(null, list.getCount() - 1, 0);
		// With the server back, the retry loads the first page, and the comment button's label
		// becomes 我来评论.
		waitFor(() -> list.getCount() == 12);
		waitFor(() -> "我来评论".equals(say.getText().toString()));
		assertEquals("第11条", cell(list, 1, R.id.tv_content));
		assertEquals("匿名用户", cell(list, 1, R.id.name));
		// the next page is parsed on OkHttp's thread; its rows join the list on the main thread
		list.performItemClick(null, list.getCount() - 1, 0);
		// waitForPost returns after the call has posted to the main looper but before that looper
		// runs, so the adapter still counts 12. Only the idle inside waitFor lets the posted rows
		// in, which makes 13.
		waitForPost();
		assertEquals(12, list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 13);
		assertEquals("第1条", cell(list, 11, R.id.tv_content));
		// After the last page, the toast reports that all comments have loaded.
		assertEquals("评论加载完毕~", ShadowToast.getTextOfLatestToast());

		say.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		// An empty comment is refused with the 请输入评论内容 toast.
		comment.findViewById(R.id.btn_commit).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.et_content)).setText("记事很顺手");

		// with nothing listening at the proxy port the post fails on OkHttp's thread, and the screen stays
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		// Swaps the default handler, so an exception thrown on OkHttp's thread is collected
		// instead of going unnoticed. The finally block restores the handler and the server's
		// proxy port.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		// Binds port 0 on loopback and then closes the socket, which leaves a free port with
		// nothing listening there, so the proxy connection is refused.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			comment.findViewById(R.id.btn_commit).performClick();
			// onFailure ends by logging the failure (the proxy refused, the direct lookup of the host failed)
			waitFor(() -> !uncaught.isEmpty() || ShadowLog.getLogs().stream()
					.anyMatch(l -> l.type == Log.INFO && l.msg.contains("api.appstore.example")));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		// The failed post must leave the screen open. The second commit goes through the server
		// again, finishes the activity and shows the success toast.
		assertTrue(uncaught.toString(), uncaught.isEmpty());
		assertFalse(comment.isFinishing());
		comment.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> comment.isFinishing());
		assertEquals("评论成功,在去看看其他应用吧!", ShadowToast.getTextOfLatestToast());

		// Reopening the detail loads the comments afresh. The new comment comes first, at position
		// 1, under the logged-in user's name, and the first page again holds 12 entries.
		a = openFromHome(home, "com.example.notes");
		a.findViewById(R.id.btn_comment).performClick();
		final ListView again = (ListView) fragment(a, FragmentComment.class).getView().findViewById(R.id.lv);
		waitFor(() -> again.getCount() == 12);
		assertEquals("记事很顺手", cell(again, 1, R.id.tv_content));
		assertEquals("演示用户", cell(again, 1, R.id.name));
	}
}
