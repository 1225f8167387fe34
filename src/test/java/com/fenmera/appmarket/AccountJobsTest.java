/*
 * Robolectric tests that drive the app's account features through its own screens against the test
 * server, which is reached through the http.proxyPort system property. The features covered are
 * registration, login and logout, the user info page, feedback, contact backup and restore, the
 * connector helper download, and push device registration. Form requests from the app's static
 * shared client are captured by adding the recorder interceptor, which the @After step removes
 * along with the static registered device. Helpers build activities, type into fields, and idle
 * the main looper so that toasts, notifications and images are in place before assertions read
 * them.
 */
package com.fenmera.appmarket;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, points, feedback, contacts, connector and device registration, each from where the app starts it. */
public class AccountJobsTest extends AppTestBase {

	/** Form bodies the app sent through its shared client, "url?decoded body". */
	private final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * Decodes each form body so assertions can compare plain text, including non-ASCII content.
	 * Requests without a body are not recorded.
	 */
	private final Interceptor recorder = chain -> {
		Request r = chain.request();
		if (r.body() != null) {
			Buffer b = new Buffer();
			r.body().writeTo(b);
			sent.add(r.urlString() + "?" + URLDecoder.decode(b.readUtf8(), "UTF-8"));
		}
		return chain.proceed(r);
	};

	@After
	public void dropRecorder() {
		// The client is static and shared across tests, so an interceptor left in place would keep
		// recording during later tests.
		APPMarketApplication.client.interceptors().remove(recorder);
		// regDevice is static, so clearing it lets each test wait for a registration of its own.
		DeviceService.regDevice = null;
	}

	/** The phone's address book: contact i (id i+1) is {name, number}; the columns the app reads and writes. */
	public static class Phone extends ContentProvider {
		/**
		 * Index i holds contact id i+1: [0] is the display name and [1] is the number, or null
		 * when there is none.
		 */
		final List<String[]> people = new ArrayList<String[]>();
		/**
		 * Every cursor handed out for a number lookup, kept so a test can check that the app
		 * closed each one.
		 */
		final List<Cursor> numberCursors = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any other path is treated as a number lookup for a single contact.
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				for (int i = 0; i < people.size(); i++) {
					// has_phone_number is 1 only when the person's number is set.
					c.addRow(new Object[] { i + 1, people.get(i)[0], people.get(i)[1] == null ? 0 : 1 });
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data1" });
			// Takes the contact id from the selection by stripping every non-digit; for example,
			// "contact_id = 2" gives 2, which is the second person. This works only while the
			// selection holds no other digits.
			c.addRow(new Object[] { people.get(Integer.parseInt(selection.replaceAll("\\D", "")) - 1)[1] });
			numberCursors.add(c);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserting a raw contact appends an empty person and returns its 1-based id. The app
			// passes that id back as raw_contact_id on the data rows that fill in the person.
			if (uri.getPath().equals("/raw_contacts")) {
				people.add(new String[2]);
				return ContentUris.withAppendedId(uri, people.size());
			}
			String[] person = people.get(values.getAsInteger("raw_contact_id") - 1);
			boolean phone = values.getAsString("mimetype").endsWith("phone_v2");
			// A row whose mimetype ends in phone_v2 sets the number from data1; any other row sets
			// the name from data2.
			person[phone ? 1 : 0] = values.getAsString(phone ? "data1" : "data2");
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The captcha code kept in the session whose cookie the app holds. */
	private static String captcha() {
		// A new store reads the same preferences as the app's client, so it sees the session
		// cookie the app was given.
		for (HttpCookie c : new PersistentCookieStore(app()).getCookies()) {
			if ("JSESSIONID".equals(c.getName())) {
				return server.captchaCode(c.getValue());
			}
		}
		return null;
	}

	/** Registers a phone account on the server as a person would on the register screen. */
	private static void signUp(String tel, String password) throws Exception {
		HttpURLConnection image = (HttpURLConnection) new URL(server.HOST + "servlet/validatecode").openConnection();
		// Keeps only the name=value part of Set-Cookie so that the registration request below runs
		// in the same session as the captcha image.
		String session = image.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection reg = (HttpURLConnection) new URL(server.HOST + "user/reg").openConnection();
		reg.setRequestProperty("Cookie", session);
		reg.setDoOutput(true);
		OutputStream out = reg.getOutputStream();
		out.write(("password=" + password + "&nickname=&token=&tel=" + tel + "&valCode="
				+ server.captchaCode(session.substring(session.indexOf('=') + 1))).getBytes("UTF-8"));
		out.close();
		// Reads the whole response, because the \A delimiter yields everything as a single token,
		// and requires it to mention success.
		assertTrue(new Scanner(reg.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("success"));
	}

	/** Logs in on the login screen (as UserActivity opens it). */
	private static void logIn(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_account, name);
		type(login, R.id.et_pwd, password);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishing is taken as the sign that the login went through.
		waitFor(login::isFinishing);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void clickAndToast(Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		idle();
		// Idling first runs whatever the click posted to the main thread, so the toast read here
		// is the one this click raised.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Width of the picture the view shows (-1 for none), letting Picasso's batched delivery fall due. */
	private static int shown(ImageView view) {
		// Advances the main looper's clock by 250 ms instead of only running tasks already due.
		// Image results delivered after a delay are therefore applied before the drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static String notification(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		// Null when no notification with that id is showing, for example after it was cancelled.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static ActivityController<HomeActivity> homeOnRecreation() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Switches to the recreation tab, whose fragment holds the login header and the rows these
		// tests click.
		home.get().findViewById(R.id.btn_recreation_bottom_activity_main).performClick();
		idle();
		return home;
	}

	private static View recreation(ActivityController<HomeActivity> home) {
		Fragment f = home.get().getSupportFragmentManager().findFragmentByTag("recreationFragment");
		return f.getView();
	}

	@Test
	public void registerChecksTheFormInOrderThenOpensLoginFilledIn() {
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		user.findViewById(R.id.tv_register).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(user).getNextStartedActivity()).setup().get();
		final ImageView image = (ImageView) reg.findViewById(R.id.iv_check);
		// Waits for both the captcha image and a session cookie, because the code typed later is
		// looked up through that session.
		waitFor(() -> image.getDrawable() != null && captcha() != null);
		final Drawable first = image.getDrawable();
		// Tapping the image loads a new captcha, and a different drawable object shows the reload
		// happened.
		image.performClick();
		waitFor(() -> image.getDrawable() != first);
		// submitting takes the terms ticked
		reg.findViewById(R.id.cb_protocol).performClick();
		assertFalse(reg.findViewById(R.id.btn_ok).isEnabled());
		reg.findViewById(R.id.cb_protocol).performClick();
		assertTrue(reg.findViewById(R.id.btn_ok).isEnabled());

		// Each submit with one field wrong shows one message, in this order: captcha, account
		// format, password length, password match. Fixing each field in turn moves on to the next
		// check.
		clickAndToast(reg, R.id.btn_ok, "请输入验证码");
		type(reg, R.id.et_check, captcha());
		// Has no dot suffix after the domain, so it is neither a phone number nor a full email
		// address.
		type(reg, R.id.et_account, "reg11@example");
		clickAndToast(reg, R.id.btn_ok, "请输入正确的手机号或邮箱");
		type(reg, R.id.et_account, "reg11@example.com");
		type(reg, R.id.et_pwd, "abc12");
		// Five characters, one short of the minimum.
		clickAndToast(reg, R.id.btn_ok, "密码至少6位数");
		type(reg, R.id.et_pwd, "abc123");
		type(reg, R.id.et_con_pwd, "abc124");
		clickAndToast(reg, R.id.btn_ok, "两次密码不一致");
		type(reg, R.id.et_con_pwd, "abc123");
		reg.findViewById(R.id.btn_ok).performClick();
		// Success is seen as the next activity being started; it is the login screen, which
		// arrives with the registered account already typed in.
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(reg).getNextStartedActivity()).setup().get();
		assertEquals("reg11@example.com", text(login.getWindow().getDecorView(), R.id.et_account));
	}

	@Test
	public void loginFromTheHeaderShowsNameAndAvatarAndAWrongPasswordShowsTheError() throws Exception {
		signUp("13911110002", "secret2");
		ActivityController<HomeActivity> home = homeOnRecreation();
		recreation(home).findViewById(R.id.tv_des).performClick();
		Intent toUser = shadowOf(home.get()).getNextStartedActivity();
		// Home is paused and stopped while the user screens are in front, then started and resumed
		// before its header is checked.
		home.pause().stop();
		ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class, toUser).setup();
		// The third-party login button fails in this environment and only shows the failure toast.
		clickAndToast(user.get(), R.id.btn_qq, "登陆失败");
		user.get().findViewById(R.id.btn_bsrt).performClick();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(user.get()).getNextStartedActivity()).setup().get();
		type(login, R.id.et_account, "13911110002");
		type(login, R.id.et_pwd, "secret3");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password keeps the login screen open and shows the server's error text.
		waitFor(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.et_pwd, "secret2");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		// The user screen must finish itself when it starts again with a login in place.
		user.pause().stop().start();
		assertTrue(user.get().isFinishing());
		home.start().resume();
		assertEquals("13911110002", text(recreation(home), R.id.tv_des));
		final ImageView avatar = (ImageView) recreation(home).findViewById(R.id.iv_icon);
		waitFor(() -> shown(avatar) == 96);
		home.get().findViewById(R.id.btn_recommend_bottom_activity_main).performClick();
		idle();
		// With a login in place, the user icon on the recommend tab opens the info screen.
		home.get().findViewById(R.id.iv_user).performClick();
		assertEquals(UserInfoActivity.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userInfoShowsPointsTakesANewAvatarAndLogsOut() throws Exception {
		signUp("13911110003", "secret3");
		logIn("13911110003", "secret3");
		ActivityController<HomeActivity> home = homeOnRecreation();
		recreation(home).findViewById(R.id.iv_icon).performClick();
		Intent toInfo = shadowOf(home.get()).getNextStartedActivity();
		final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, toInfo).setup().get();
		final View page = info.getWindow().getDecorView();
		assertEquals("13911110003", text(page, R.id.tv_name));
		// Points are loaded asynchronously, so the test waits for the text; a new account shows
		// 10.
		waitFor(() -> "我的积分:10".equals(text(page, R.id.tv_integral)));

		// The file does not exist in the first round, so picking it shows the load-error toast.
		// The loop then writes a 40x40 PNG there, and the second round succeeds.
		File picture = new File(app().getCacheDir(), "me.png");
		for (int round = 0; round < 2; round++) {
			info.findViewById(R.id.iv_icon).performClick();
			Intent toSetting = shadowOf(info).getNextStartedActivity();
			UserSettingActivity setting = Robolectric.buildActivity(UserSettingActivity.class, toSetting).setup().get();
			setting.findViewById(R.id.btn_user_setting_gallery).performClick();
			// Delivers the gallery's result by hand, with the cache file's URI as its data.
			shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(picture)));
			// Passes the setting screen's result code and intent back to the info screen, as its
			// closing would.
			shadowOf(info).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
			assertEquals(round == 0 ? "无法加载图片" : "设置成功", ShadowToast.getTextOfLatestToast());
			ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
		}
		assertEquals(40, shown(info.iv_icon));
		// The info screen's result appears only after the picture has been sent. Its headPic URL
		// must serve an image 40 pixels wide.
		waitFor(() -> shadowOf(info).getResultIntent() != null);
		Intent changed = shadowOf(info).getResultIntent();
		String headPic = changed.getStringExtra("headPic");
		assertEquals(40, ImageIO.read(new URL(headPic)).getWidth());
		// Result code 4 carries the new picture back to home, which then shows it in the header.
		shadowOf(home.get()).receiveResult(toInfo, 4, changed);
		final ImageView avatar = (ImageView) recreation(home).findViewById(R.id.iv_icon);
		waitFor(() -> shown(avatar) == 40);

		recreation(home).findViewById(R.id.iv_icon).performClick();
		toInfo = shadowOf(home.get()).getNextStartedActivity();
		final UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class, toInfo).setup().get();
		waitFor(() -> shown(again.iv_icon) == 40);
		again.findViewById(R.id.btn_loginout).performClick();
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(again::isFinishing);
		// Result code 3 tells home the user logged out, and by then the cookie store holds
		// nothing.
		assertEquals(3, shadowOf(again).getResultCode());
		assertEquals("", new PersistentCookieStore(app()).cookString);
		shadowOf(home.get()).receiveResult(toInfo, 3, null);
		assertEquals("登陆", text(recreation(home), R.id.tv_des));
		assertEquals(48, shown(avatar));
	}

	@Test
	public void feedbackIsSentWithItsCategoryAndClearEmptiesTheForm() {
		// Recording starts here, and dropRecorder removes it after the test.
		APPMarketApplication.client.interceptors().add(recorder);
		ActivityController<HomeActivity> home = homeOnRecreation();
		recreation(home).findViewById(R.id.rv_8).performClick();
		UserAdviceActivity advice = Robolectric.buildActivity(UserAdviceActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		assertEquals(" 意见反馈", text(advice.getWindow().getDecorView(), R.id.btn_back));
		advice.findViewById(R.id.btn_commit).performClick();
		// An empty form is rejected with a toast.
		waitFor(() -> "请填写反馈内容".equals(ShadowToast.getTextOfLatestToast()));

		advice.findViewById(R.id.btn_category).performClick();
		// Picks the fourth category, which the request sends as its index, type=3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		type(advice, R.id.et_advice, "下载太慢");
		type(advice, R.id.et_contact, "fb11@example.org");
		advice.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> "提交成功,感谢您的宝贵建议!".equals(ShadowToast.getTextOfLatestToast()));
		// Checks the exact fields and order of the last form sent, with the token sent empty.
		assertTrue(sent.get(sent.size() - 1).endsWith("feed/advice?token=&type=3&content=下载太慢&contact=fb11@example.org"));

		advice.findViewById(R.id.btn_clear).performClick();
		View page = advice.getWindow().getDecorView();
		assertEquals("", text(page, R.id.et_advice) + text(page, R.id.et_contact));
		// Clear also resets the category, so the next submit sends type=0.
		assertEquals("默认", text(page, R.id.btn_category));
		type(advice, R.id.et_advice, "很好用");
		advice.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> sent.get(sent.size() - 1).endsWith("type=0&content=很好用&contact="));
	}

	@Test
	public void contactsAskForLoginThenBackUpAndRestoreTheMissingOnes() throws Exception {
		// Registers Phone under the contacts authority so the app's queries and inserts land in
		// its list.
		Phone phone = Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		phone.people.add(new String[] { "张伟", "13911114444" });
		phone.people.add(new String[] { "Li Na", "13911115555" });
		ActivityController<HomeActivity> home = homeOnRecreation();
		recreation(home).findViewById(R.id.rv_5).performClick();
		// With no login, the contacts row shows a toast and opens the user screen.
		assertEquals("您还未登录,请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(UserActivity.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		// signed in with QQ, the bind check fails on the network: it ends in the offer to bind an account
		SharedPreferences qq = app().getSharedPreferences("tencent", Context.MODE_PRIVATE);
		// Marks a third-party login as present in its preferences.
		qq.edit().putBoolean("TENCENT_LOGIN", true).commit();
		// Binds and then closes a socket to get a port that nothing listens on. Pointing the proxy
		// there makes every request fail to connect.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		recreation(home).findViewById(R.id.rv_5).performClick();
		waitFor(() -> "需要绑定示例账号".equals(ShadowToast.getTextOfLatestToast()));
		// Restored right away so that later requests reach the test server again.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// The screen started for binding carries the qq extra set to true.
		assertTrue(shadowOf(home.get()).getNextStartedActivity().getBooleanExtra("qq", false));
		// Cleared so the steps below run with an ordinary phone login.
		qq.edit().clear().commit();

		signUp("13911110005", "secret5");
		logIn("13911110005", "secret5");
		// the server answers, but with no success
		networkDown(200, "{\"code\":\"error\",\"error\":\"请先登录\"}");
		recreation(home).findViewById(R.id.rv_5).performClick();
		// Item 1 of the dialog is restore and item 0 is backup; both report their outcome in
		// notification 1000.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "还原失败~".equals(notification(1000)));
		recreation(home).findViewById(R.id.rv_5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "备份错误，请重新备份~".equals(notification(1000)));
		networkUp();
		recreation(home).findViewById(R.id.rv_5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "通讯录备份成功!".equals(notification(1000)));
		// Every number cursor the app opened during the backup must have been closed.
		assertTrue(phone.numberCursors.stream().allMatch(Cursor::isClosed));

		// After the second contact is removed and a new one added, restore must add back only the
		// removed contact, which makes it the third person.
		phone.people.remove(1);
		phone.people.add(new String[] { "王芳", "13911116666" });
		// Cleared so the closed-cursor check below covers only the restore.
		phone.numberCursors.clear();
		recreation(home).findViewById(R.id.rv_5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "还原成功".equals(notification(1000)));
		assertTrue(phone.numberCursors.stream().allMatch(Cursor::isClosed));
		assertEquals(3, phone.people.size());
		assertEquals("Li Na 13911115555", phone.people.get(2)[0] + " " + phone.people.get(2)[1]);

		// the address book emptied since: nothing is sent over the backup on the server
		phone.people.clear();
		recreation(home).findViewById(R.id.rv_5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "您的通讯录没有联系人!".equals(notification(1000)));
	}

	@Test
	public void connectorDownloadsAndInstallsTheHelperOrOpensItWhenInstalled() throws Exception {
		ActivityController<HomeActivity> home = homeOnRecreation();
		final View row = recreation(home).findViewById(R.id.rv_0);
		// the connection drops mid-transfer: the part is neither installed nor taken as current next time
		final AtomicBoolean served = new AtomicBoolean();
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Promises 1000 bytes but sends 300 and closes, so the download ends short.
		cut.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Last-Modified", "Mon, 02 Sep 2024 08:00:00 GMT");
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[300]);
			served.set(true);
			exchange.close();
		});
		cut.start();
		System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
		row.performClick();
		// The download notification, id 11, must be gone after the short transfer.
		waitFor(() -> served.get() && notification(11) == null);
		cut.stop(0);
		// or it is reset after part of the apk was written
		ServerSocket reset = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(reset.getLocalPort()));
		row.performClick();
		try (Socket s = reset.accept()) {
			// Reads up to the end of the request headers before answering, then sends 300 of the
			// 1000 bytes promised.
			new Scanner(s.getInputStream()).findWithinHorizon("\r\n\r\n", 0);
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
			s.getOutputStream().write(new byte[300]);
			waitFor(() -> shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(11).extras.getInt(Notification.EXTRA_PROGRESS) == 30);
			// Linger 0 makes the close send a TCP reset instead of a normal end of stream.
			s.setSoLinger(true, 0);
		}
		waitFor(() -> notification(11) == null);
		reset.close();
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Neither broken download started the installer.
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The first click downloads the helper, and its notification still shows the downloading
		// text at progress 100. The second click finds the finished file and shows the install
		// prompt at progress 0. Both clicks start the installer on a file the same size as the
		// served helper.
		for (final String step : new String[] { "正在下载...", "点击安装" }) {
			row.performClick();
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			Intent install = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertTrue(install.getData().getPath().endsWith("btDownload/bsrtContact.apk"));
			assertEquals(new File(getClass().getResource("/server/download/helper.apk").getPath()).length(),
					new File(install.getData().getPath()).length());
			Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
			assertEquals(step, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
			assertEquals(step.equals("点击安装") ? 0 : 100, n.extras.getInt(Notification.EXTRA_PROGRESS));
		}

		PackageInfo helper = new PackageInfo();
		helper.packageName = "com.fenmera.assistant";
		helper.versionName = "1.0";
		helper.applicationInfo = new android.content.pm.ApplicationInfo();
		helper.applicationInfo.packageName = helper.packageName;
		// Once the helper package is installed, clicking the row opens its activity instead of
		// downloading.
		shadowOf(app().getPackageManager()).installPackage(helper);
		row.performClick();
		assertEquals("com.fenmera.assistant.act.ConnectActivity",
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushBindRegistersTheDeviceAndLaterRequestsSendItsToken() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		APPMarketApplication.client.interceptors().add(recorder);
		Intent failed = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app().getPackageName())
				.putExtra("method", "method_bind").putExtra("error_msg", 30607);
		// A bind broadcast that carries an error must not start any service.
		app().sendBroadcast(failed);
		idle();
		assertNull(shadowOf(app()).getNextStartedService());

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Intent service = shadowOf(app()).getNextStartedService();
		// Home starts other services too, so started intents are skipped until the DeviceService
		// one.
		while (!DeviceService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(app()).getNextStartedService();
		}
		// Started intent services are not run by themselves here, so the command is delivered by
		// hand.
		Robolectric.buildIntentService(DeviceService.class, service).create().startCommand(0, 1);
		waitFor(() -> DeviceService.regDevice != null);
		String token = DeviceService.regDevice.getToken();
		assertFalse(token.isEmpty());
		// Cleared so that only the requests made when home restarts are checked.
		sent.clear();
		home.pause().stop().start();
		waitFor(() -> sent.stream().anyMatch(r -> r.contains("apps/isUpdateVersion?")));
		// The update check must end with the registered device's token.
		assertTrue(sent.stream().anyMatch(r -> r.contains("apps/isUpdateVersion?") && r.endsWith("&token=" + token)));

		// a push message names an app by its id
		Intent message = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app().getPackageName());
		app().sendBroadcast(new Intent(message).putExtra("message_string", "新版本"));
		idle();
		// A message that is not a number opens nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
		// A numeric message is taken as an app id and opens that app's detail page, whose name is
		// then loaded from the server.
		app().sendBroadcast(new Intent(message).putExtra("message_string", "9"));
		idle();
		Intent detail = shadowOf(app()).getNextStartedActivity();
		assertEquals(AppDescriptionActivity.class.getName(), detail.getComponent().getClassName());
		AppDescriptionActivity a = Robolectric.buildActivity(AppDescriptionActivity.class, detail).setup().get();
		waitFor(() -> "楚河象棋".equals(((TextView) a.findViewById(R.id.tv_name)).getText().toString()));

		// a Wi-Fi-only tablet has no device id: it registers all the same
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// Cleared so the wait below sees a new registration made without a device id.
		DeviceService.regDevice = null;
		Robolectric.buildIntentService(DeviceService.class, service).create().startCommand(0, 1);
		waitFor(() -> DeviceService.regDevice != null);
	}
}
