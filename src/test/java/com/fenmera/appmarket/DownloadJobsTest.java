/*
 * Drives the download flow end to end against the test server: starting, stopping and resuming an
 * apk download from the detail page, the download list screen, and what happens once a downloaded
 * app is installed. The static download helper queues a catalogue apk straight on the shared
 * DownloadManager and polls its state until it ends, so tests can start with finished or stopped
 * records. The DownloadManager is kept in a static field of DownloadService and mirrored in the
 * xUtils database; one test nulls that field to simulate a new process. The tests then check the
 * on-screen buttons, the started intents, the database rows and the files on disk.
 */
package com.fenmera.appmarket;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.receiver.InstallReceiver;
import com.fenmera.appmarket.service.DBService;
import com.fenmera.appmarket.service.DownloadInstallRecordService;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.fenmera.appmarket.AppDetailTest.home;
import static com.fenmera.appmarket.AppDetailTest.install;
import static com.fenmera.appmarket.AppDetailTest.openFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of downloads and installs: the detail page's button, the download list, the install receiver. */
public class DownloadJobsTest extends AppTestBase {

	@Test
	public void detailButtonDownloadsStopsSurvivesARestartResumesInstallsAndOpens() {
		// the memory card is removed: the download goes to the app's own storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The activity is reached through the home screen, as a user would reach it, so the button
		// state comes from the shared download list rather than from a fresh one.
		AppDescriptionActivity a = openFromHome(home(), "com.example.chess");
		final Button button = (Button) a.findViewById(R.id.btn_download);
		assertEquals("下载", button.getText().toString());
		// The first click starts the download and the second, made straight after, stops it, so
		// the button settles on 继续 rather than 安装.
		button.performClick();
		button.performClick();
		waitFor(() -> "继续".equals(button.getText().toString()));

		// a new process: the download list comes back from the database
		ReflectionHelpers.setStaticField(DownloadService.class, "downloadManager", null);
		HomeActivity home = home();
		a = openFromHome(home, "com.example.chess");
		final Button again = (Button) a.findViewById(R.id.btn_download);
		assertEquals("继续", again.getText().toString());
		// Resuming the stopped record has to carry the download through to the end, so the button
		// turns to 安装.
		again.performClick();
		waitFor(() -> "安装".equals(again.getText().toString()));
		// Index 0 is the only record in the list, because this test queued a single download.
		RecommendBoutique rb = DownloadService.getDownloadManager(a).getDownloadInfo(0);
		File apk = new File(rb.getFileSavePath());
		// With external storage marked removed earlier in this test, the save path has to lie
		// under the app's private files directory.
		assertTrue(apk.getPath().startsWith(a.getFilesDir().getPath()));
		assertTrue(apk.length() > 0);
		// The length stored on the record must equal the bytes actually on disk, which shows the
		// resumed download was not restarted from zero or truncated.
		assertEquals(apk.length(), rb.getFileLength());
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.pb_download)).getProgress());

		// the finished download opens the installer (下载完成后弹出安装界面 is on), and so does 安装
		Intent opened = shadowOf(a).getNextStartedActivity();
		again.performClick();
		// Both intents must be ACTION_VIEW on the apk's file URI with the Android package-archive
		// MIME type, which is what the system installer answers.
		for (Intent installer : new Intent[] { opened, shadowOf(a).getNextStartedActivity() }) {
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			assertEquals(Uri.fromFile(apk), installer.getData());
		}

		// Registering the package and then broadcasting PACKAGE_ADDED makes the detail page,
		// opened again, show 打开 instead of 安装.
		install("com.example.chess");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
		a = openFromHome(home, "com.example.chess");
		Button open = (Button) a.findViewById(R.id.btn_download);
		assertEquals("打开", open.getText().toString());
		open.performClick();
		// Clicking 打开 has to start an activity of the installed package itself.
		assertEquals("com.example.chess", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
	}

	/** Downloads the catalogue app's apk as the list rows do (stopped at once when stop), and waits for it to end. */
	static RecommendBoutique download(String id, String name, String pkg, int version, boolean stop) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final RecommendBoutique rb = new RecommendBoutique(name, pkg, server.HOST + "download/" + pkg + "-" + version + ".apk",
				"", id, "0", "", "", "", "1M", "8");
		DownloadService.getDownloadManager(app).addNewDownload(rb.getApkpath(), "bt", FilePathUtils.getDownloadAPkPath(app),
				true, false, null, rb);
		// Stopping straight after queuing means the waited-for state is CANCELLED instead of
		// SUCCESS. The record then stays in the list and the database as an unfinished download.
		if (stop) {
			DownloadService.getDownloadManager(app).stopDownload(rb);
		}
		// waitFor polls the record that the manager updates, so the helper returns only once the
		// download has reached its final state.
		waitFor(() -> rb.getState() == (stop ? HttpHandler.State.CANCELLED : HttpHandler.State.SUCCESS));
		return rb;
	}

	/**
	 * Passing null as the convert view makes the adapter inflate a fresh row on each call. Every
	 * assertion therefore reads the adapter's current data, not a view built before a change.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void downloadListShowsExpandsRedownloadsOpensDeletesAndSearchesWhenEmpty() throws Exception {
		// Sets up one finished record (notes) and one stopped record (tanks), in that order, which
		// fixes their rows as 0 and 1.
		download("1", "随手记事", "com.example.notes", 3, false);
		download("7", "坦克前线", "com.example.tanks", 30, true);

		HomeActivity home = home();
		// The download screen opens from the 娱乐 tab's rv_4 entry. The looper is idled between the
		// two clicks so the tab's fragment is attached before its view is clicked.
		home.findViewById(R.id.btn_recreation_bottom_activity_main).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.rv_4).performClick();
		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.lv);
		assertEquals(2, list.getCount());
		// The search button is hidden while the list has rows and is shown only for an empty list,
		// as the last screen of this test checks.
		assertEquals(View.GONE, downloads.findViewById(R.id.btn_search).getVisibility());
		assertEquals("随手记事", AppDetailTest.text(row(list, 0), R.id.tv_name));
		assertEquals("安装", AppDetailTest.text(row(list, 0), R.id.btn_download));
		assertEquals("继续", AppDetailTest.text(row(list, 1), R.id.btn_download));

		assertEquals(View.GONE, row(list, 1).findViewById(R.id.ll_expand).getVisibility());
		// Clicking row 1 expands that row's extra panel. The panel is checked through a freshly
		// built row, so the expanded state must be held by the adapter, not by the view.
		list.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ll_expand).getVisibility());
		row(list, 1).findViewById(R.id.btn_reDownload).performClick();
		final RecommendBoutique again = (RecommendBoutique) list.getItemAtPosition(1);
		// The record's name field holds the package name, not the display name.
		assertEquals("com.example.tanks", again.getName());
		waitFor(() -> again.getState() == HttpHandler.State.SUCCESS);
		// After the redownload finishes, the same row's button must switch from 继续 to 安装.
		assertEquals("安装", AppDetailTest.text(row(list, 1), R.id.btn_download));

		row(list, 0).findViewById(R.id.btn_description).performClick();
		AppDescriptionActivity detail = AppDetailTest.open(shadowOf(downloads).getNextStartedActivity());
		assertEquals("随手记事", AppDetailTest.text(detail, R.id.tv_name));
		assertEquals("安装", AppDetailTest.text(detail, R.id.btn_download));

		// Deleting row 0 removes the notes record from both the list and the database. The tanks
		// record then moves up to row 0, so the second delete empties the list.
		row(list, 0).findViewById(R.id.btn_delete).performClick();
		assertEquals(1, list.getCount());
		assertNull(DbUtils.create(downloads).findFirst(Selector.from(RecommendBoutique.class).where("name", "=", "com.example.notes")));
		row(list, 0).findViewById(R.id.btn_delete).performClick();
		assertEquals(0, list.getCount());

		// A second DownloadActivity built on an empty list must show the search button, and that
		// button opens SearchActivity.
		DownloadActivity empty = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		Button search = (Button) empty.findViewById(R.id.btn_search);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void installOfADownloadedAppIsReportedItsApkDeletedAndItsRecordDropped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setting_clearAPk set to true lets the installed app's apk be deleted. Later, weather's
		// apk must survive because only notes gets installed.
		app.getSharedPreferences("bsrt", 0).edit().putBoolean("setting_clearAPk", true).commit();
		final File notes = new File(download("1", "随手记事", "com.example.notes", 3, false).getFileSavePath());
		File weather = new File(download("3", "晴雨天气", "com.example.weather", 7, false).getFileSavePath());

		install("com.example.notes");
		// Robolectric registers the manifest's receivers by action alone (no data scheme), so the
		// broadcast names the receiver that the system finds by its PACKAGE_ADDED/package filter
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"))
				.setClass(app, InstallReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent report = shadowOf(app).getNextStartedService();
		assertEquals(DownloadInstallRecordService.class.getName(), report.getComponent().getClassName());
		// The intent service is run by hand on the reported intent. The server must then have
		// counted one install for app id 1, the id that notes was downloaded under.
		Robolectric.buildIntentService(DownloadInstallRecordService.class, report).create().handleIntent();
		assertEquals(1, server.installs(1));
		// The apk deletion and its toast happen off the test thread, so both are polled for
		// together.
		waitFor(() -> !notes.exists() && "随手记事 的安装包已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(weather.exists());

		// on exit the home screen starts DBService, which drops the records whose file is gone
		Robolectric.buildIntentService(DBService.class, new Intent(app, DBService.class)).create().handleIntent();
		DownloadManager manager = DownloadService.getDownloadManager(app);
		assertEquals(1, manager.getDownloadInfoListCount());
		assertEquals("com.example.weather", manager.getDownloadInfo(0).getName());
		assertNull(DbUtils.create(app).findFirst(Selector.from(RecommendBoutique.class).where("name", "=", "com.example.notes")));

		// a record the database will not delete (its storage full) is tried once, and the service ends
		app.openOrCreateDatabase("xUtils.db", 0, null).execSQL("CREATE TRIGGER kept BEFORE DELETE ON RecommendBoutique"
				+ " BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		assertTrue(weather.delete());
		// started as the system does, the main looper left alone: a service that keeps retrying keeps posting to it
		DBService exit = Robolectric.buildIntentService(DBService.class).create().get();
		exit.onStartCommand(new Intent(app, DBService.class), 0, 1);
		// Polls up to 500 times at 20 ms each, about 10 s in total, and then asserts that the
		// service stopped itself.
		for (int i = 0; i < 500 && !shadowOf(exit).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(exit).isStoppedBySelf());
	}
}
