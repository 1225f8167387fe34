/*
 * Exercises the market's update features against the test server, with a shadowed package manager
 * standing for the device. Before each test two catalogue packages are installed at older
 * versions, so every update check finds two updates. The tests cover the connectivity-triggered
 * check and its notification, the update list's per-row and all-at-once buttons, the market's own
 * upgrade through dialog, notification and UpdateSelfService, refusal of an apk signed with
 * another key, and the manual version check. Helpers pull started intents and broadcasts off the
 * application shadow, find list items and their laid-out rows, and tell the package manager what a
 * saved apk holds.
 */
package com.fenmera.appmarket;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.service.AppUpdateService;
import com.fenmera.appmarket.service.UpdateSelfService;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.lidroid.xutils.http.HttpHandler.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends AppTestBase {
	/**
	 * Package names of the two apps the setup installs at versions older than the catalogue's.
	 */
	private static final String NOTES = "com.example.notes", TANKS = "com.example.tanks";
	private static final String MARKET = "http://api.appstore.example/";
	private static final String NEWS = "1.1 版本：下载中断后可以续传；首页加载更快。";
	/**
	 * The newer market apk as the test server serves it. Only its length is used, to recognise a
	 * saved copy.
	 */
	private static final File SELF_APK = new File("stubs/server/data/download/appmarket-2.apk");
	/**
	 * Signature runSelfUpdate gives the installed market; an archive carrying it passes, another
	 * key is refused.
	 */
	private static final Signature RELEASE = new Signature("c0ffee01");
	private Application app;
	private ShadowPackageManager packages;

	/** Two catalogue apps installed at older versions than the catalogue's (notes 1.2.0, tanks 5.2.0). */
	@Before
	public void installOldVersions() {
		app = RuntimeEnvironment.getApplication();
		packages = shadowOf(app.getPackageManager());
		// Version codes 2 and 20 with these names sit below the catalogue's, so the check reports
		// both packages.
		install(NOTES, 2, "1.1.0");
		install(TANKS, 20, "2.5");
	}

	private void install(String pkg, int versionCode, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		// Each installed package also gets an 8x8 bitmap icon, so icon lookups for it succeed.
		packages.installPackage(info);
		packages.setApplicationIcon(pkg, new BitmapDrawable(app.getResources(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void networkChangeChecksInstalledAppsAndNotifiesTheUpdates() {
		// tanks has an adaptive icon, as most apps on current devices
		BitmapDrawable layer = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
		// This replaces the bitmap icon set by install, so the check meets one package whose icon
		// is not a BitmapDrawable.
		packages.setApplicationIcon(TANKS, new AdaptiveIconDrawable(layer, layer));
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The home screen reacts to the connectivity broadcast by starting AppUpdateService.
		// waitForStarted drains other started services until it finds that one.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent check = waitForStarted(AppUpdateService.class.getName(), true);
		// Robolectric does not run a started service by itself, so the found intent is fed to a
		// built service by hand.
		Robolectric.buildService(AppUpdateService.class, check).create().startCommand(0, 1);
		waitFor(() -> broadcast("com.fenmera.updateinfo") != null);
		// The badge broadcast carries the number of updates, 2 for the two installed packages.
		assertEquals(2, broadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", 0));
		Notification n = notifications().getNotification(R.string.app_notify_update_title);
		assertEquals("2 个应用可以更新", n.tickerText);
		// The notification's pending intent holds a back stack: MainActivity at index 0, and the
		// update list at index 1, which is built next.
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		AppUpdateActivity updates = Robolectric.buildActivity(AppUpdateActivity.class, stack[1]).setup().get();
		// Each row shows the installed version name, then the catalogue's.
		assertEquals("从1.1.0更新到->1.2.0", text(row(updates, NOTES), R.id.tv_version));
		assertEquals("从2.5更新到->5.2.0", text(row(updates, TANKS), R.id.tv_version));
	}

	@Test
	public void updateListDownloadsStopsResumesAndInstallsEachUpdate() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// tv_number shows the update count padded with spaces. Waiting for " 2 " means the check
		// has finished before the list is opened.
		waitFor(() -> " 2 ".equals(text(home.getWindow().getDecorView(), R.id.tv_number)));
		home.findViewById(R.id.rl_update).performClick();
		// This intent is only checked. The dialog actually built comes from the 娱乐 tab's rv_2 row.
		assertEquals(UpdateSoftDialog.class.getName(), nextActivity().getComponent().getClassName());
		UpdateSoftDialog dialog = Robolectric.buildActivity(UpdateSoftDialog.class, recreationRow(home, R.id.rv_2))
				.setup().get();
		// The dialog finishes after starting the update list, and that intent is kept for the list
		// built below.
		waitFor(dialog::isFinishing);
		Intent list = nextActivity();
		// the user downloaded another app before: it stands first in the download manager
		DownloadManager manager = DownloadService.getDownloadManager(app);
		RecommendBoutique chess = new RecommendBoutique();
		chess.setName("com.example.chess");
		chess.setAppId("9");
		// Chess is downloaded to completion before the list opens, so the manager holds an entry
		// that is not one of the updates when the buttons are pressed.
		manager.addNewDownload(MARKET + "download/com.example.chess-2.apk", "bt", FilePathUtils.getDownloadAPkPath(app),
				true, false, null, chess);
		waitFor(() -> chess.getState() == State.SUCCESS);

		AppUpdateActivity updates = Robolectric.buildActivity(AppUpdateActivity.class, list).setup().get();
		RecommendBoutique notes = item(updates, NOTES), tanks = item(updates, TANKS);
		View notesButton = row(updates, NOTES).findViewById(R.id.btn_download);
		TextView all = (TextView) updates.findViewById(R.id.btn_all_update);
		// Three taps on one row: start (state WAITING), pause (label 继续), and resume.
		notesButton.performClick();
		assertEquals(State.WAITING, notes.getState());
		notesButton.performClick();
		assertEquals("继续", text(row(updates, NOTES), R.id.btn_download));
		notesButton.performClick();
		// 一键升级 leaves the running download running and starts the other
		all.performClick();
		assertEquals("暂停所有", all.getText());
		assertEquals(State.WAITING, notes.getState());
		assertEquals(State.WAITING, tanks.getState());
		// 暂停所有 stops both, though the download manager lists chess first
		all.performClick();
		assertEquals("一键升级", all.getText());
		assertEquals(State.CANCELLED, notes.getState());
		assertEquals(State.CANCELLED, tanks.getState());
		// A third press restarts both downloads, and the test waits until both files are complete.
		all.performClick();
		waitFor(() -> notes.getState() == State.SUCCESS && tanks.getState() == State.SUCCESS);
		assertEquals("安装", text(row(updates, NOTES), R.id.btn_download));

		row(updates, NOTES).findViewById(R.id.btn_download).performClick();
		// Tapping 安装 sends ACTION_VIEW for the saved file, which is how the system installer is
		// opened.
		Intent installer = nextActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(new File(notes.getFileSavePath())), installer.getData());
		// Installing the new version and broadcasting PACKAGE_ADDED for it is what turns the row's
		// button into 打开.
		install(NOTES, 3, "1.2.0");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
		waitFor(() -> "打开".equals(text(row(updates, NOTES), R.id.btn_download)));
	}

	@Test
	public void newerMarketVersionIsOfferedDownloadedAndInstalled() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Starting the home screen checks the market's own version. The dialog that follows shows
		// the release notes.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(NEWS, shadowOf(dialog).getMessage().toString());
		// The same check posts notification 2, whose intent is kept to reopen the offer through
		// its screen later.
		Intent notified = shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent installer = nextActivity();
		// The installer gets a file as long as the served apk, so the download started from the
		// dialog completed.
		assertEquals(SELF_APK.length(), new File(installer.getData().getPath()).length());

		// Second route to the upgrade: the notification's screen shows the notes, and its button
		// starts UpdateSelfService.
		NotifyCationActivity screen = Robolectric.buildActivity(NotifyCationActivity.class, notified).setup().get();
		assertEquals(NEWS, text(screen.getWindow().getDecorView(), R.id.tv_content));
		screen.findViewById(R.id.btn_notify).performClick();
		Intent service = waitForStarted(UpdateSelfService.class.getName(), true);
		// The archive carries the installed key, so the apk is accepted and handed to the
		// installer.
		File apk = runSelfUpdate(service, RELEASE);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(apk), nextActivity().getData());
	}

	@Test
	public void selfUpdateRefusesAnApkSignedWithAnotherKey() throws Exception {
		Intent service = new Intent(app, UpdateSelfService.class).putExtra("url", MARKET + "download/appmarket-2.apk");
		// With a mismatched signature the saved apk is deleted and no installer is started.
		File apk = runSelfUpdate(service, new Signature("0badc0de"));
		waitFor(() -> !apk.exists());
		assertNull(nextActivity());

		// the download fails: its notification does not stay at 连接中....
		networkDown();
		Robolectric.buildService(UpdateSelfService.class, service).create().startCommand(0, 1);
		waitForPost();
		// Before the failure is handled, the notification still shows the connecting text.
		assertEquals("连接中....", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		waitFor(() -> notifications().getNotification(0) == null);
	}

	@Test
	public void checkForUpdatesOffersTheNewVersionOrSaysItIsCurrent() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// rv_6 on the 娱乐 tab starts UpdateDialog. It finishes at once, and its answer arrives
		// later as a started activity or a toast.
		Intent check = recreationRow(home, R.id.rv_6);
		UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class, check).setup().get();
		assertTrue(dialog.isFinishing());
		// The offer goes to NotifyCationActivity, with the notes under "msg" and the apk address
		// under "url".
		Intent offer = waitForStarted(NotifyCationActivity.class.getName(), false);
		assertEquals(NEWS, offer.getStringExtra("msg"));
		assertEquals(MARKET + "download/appmarket-2.apk", offer.getStringExtra("url"));

		// Raising the market's own versionCode to 2 makes the same check answer with the
		// already-current toast and start nothing.
		packages.getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		UpdateDialog current = Robolectric.buildActivity(UpdateDialog.class, check).setup().get();
		waitFor(current::isFinishing);
		assertEquals("已经是最新版本!", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
	}

	/** Opens 娱乐 on the home screen and taps one of its rows; returns the Intent it starts. */
	private Intent recreationRow(HomeActivity home, int row) {
		// Switching tabs swaps a fragment, so the looper is idled before the row can be found and
		// clicked.
		home.findViewById(R.id.btn_recreation_bottom_activity_main).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		home.findViewById(row).performClick();
		return nextActivity();
	}

	/**
	 * Runs UpdateSelfService on the market installed with the RELEASE key. The apk is saved on a
	 * worker thread and its success handled on the main looper: before that runs, the package
	 * manager learns what the saved file holds (the market's package, signed with archiveKey), as
	 * a device's would by reading it.
	 */
	private File runSelfUpdate(Intent service, Signature archiveKey) {
		// This is the installed signature the archive's signature is compared with.
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { RELEASE };
		File dir = new File(FilePathUtils.getDownloadAPkPath(app)).getParentFile();
		// Files already in the download folder are noted, so only a new file can count as the
		// saved apk. dir.list() returns null while the folder does not exist.
		List<String> before = dir.list() == null ? Arrays.<String>asList() : Arrays.asList(dir.list());
		Robolectric.buildService(UpdateSelfService.class, service).create().startCommand(0, 1);
		// Polls for up to 15 seconds for a new file that has reached the full apk length. A file
		// still being written is shorter and is skipped on that pass.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (String name : dir.list() == null ? new String[0] : dir.list()) {
				File f = new File(dir, name);
				if (!before.contains(name) && f.length() == SELF_APK.length()) {
					PackageInfo archive = new PackageInfo();
					archive.packageName = app.getPackageName();
					archive.versionCode = 2;
					archive.signatures = new Signature[] { archiveKey };
					// Registered for this path alone, before the service's success handling runs,
					// so its archive lookup sees the market's package at versionCode 2 signed with
					// archiveKey.
					packages.setPackageArchiveInfo(f.getPath(), archive);
					return f;
				}
			}
			// Yielding gives the download thread time between passes.
			Thread.yield();
		}
		throw new AssertionError("the apk was not saved");
	}

	/**
	 * Drains started services or activities until one for className appears. Every entry drained
	 * on the way is lost. The one-element array lets the lambda hand its find back.
	 */
	private Intent waitForStarted(final String className, final boolean service) {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
			while (i != null && !className.equals(i.getComponent().getClassName())) {
				i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
			}
			found[0] = i;
			return i != null;
		});
		return found[0];
	}

	/**
	 * Takes the oldest started activity off the application shadow, or returns null when none is
	 * queued.
	 */
	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the first broadcast with the action without consuming it, so repeated calls see the
	 * same intent.
	 */
	private Intent broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Finds the adapter item by package name. These item objects are the ones whose download state
	 * the tests read.
	 */
	private static RecommendBoutique item(AppUpdateActivity activity, String pkg) {
		ListView lv = (ListView) activity.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			RecommendBoutique rb = (RecommendBoutique) lv.getAdapter().getItem(i);
			if (pkg.equals(rb.getName())) {
				return rb;
			}
		}
		throw new AssertionError("no item " + pkg);
	}

	/** The laid-out row of the package's update. */
	private static View row(AppUpdateActivity activity, String pkg) {
		ListView lv = (ListView) activity.findViewById(R.id.lv);
		// Idling first lets the list lay out after adapter changes, so its children match the
		// current items.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		RecommendBoutique rb = item(activity, pkg);
		// Children cover only visible positions, so child i is compared with the item at
		// firstVisible + i. A row scrolled out of view fails.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getItemAtPosition(lv.getFirstVisiblePosition() + i) == rb) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + pkg);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
