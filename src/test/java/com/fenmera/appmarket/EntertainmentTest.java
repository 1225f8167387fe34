/*
 * Exercises the 娱乐 tab's tools against a simulated device. There is a cache, memory and file
 * cleaner over external storage, an installed-app manager split into user and system apps, and the
 * settings screen whose switches other parts of the app read. Two Robolectric shadows supply what
 * the framework lacks: per-process memory, and package sizes answered on the calling thread. The
 * static install helper registers each fake package both with the package manager shadow and in
 * the sizes map that DeviceSizes reads. Each test then drives the screens by clicks and checks
 * toasts, started intents and files.
 */
package com.fenmera.appmarket;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmera.appmarket.domain.AppInfo;
import com.fenmera.appmarket.domain.CleanCacheItem;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.domain.Setting;
import com.fenmera.appmarket.domain.UnInstallApk;
import com.fenmera.appmarket.fragment.SystemAppFragment;
import com.fenmera.appmarket.receiver.InstallReceiver;
import com.fenmera.appmarket.service.AppUpdateService;
import com.fenmera.appmarket.service.DeleteFileService;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools of the 娱乐 tab: 手机加速/清理, 应用管理, 设置. */
public class EntertainmentTest extends AppTestBase {

	/** The device's memory use per process, which Robolectric does not give: pid n uses n KB, answered once {@code answer} is open. */
	@Implements(ActivityManager.class)
	public static class DeviceMemory extends ShadowActivityManager {
		/**
		 * The initial count of 0 lets await return at once. A test swaps in a latch of count 1 to
		 * hold back every memory query until it calls countDown.
		 */
		static CountDownLatch answer = new CountDownLatch(0);

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			try {
				// Blocks the calling thread, not the main looper, so the UI can be checked while
				// the query is still pending.
				answer.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				// Memory is reported as the pid in KB. For example, pid 30720 reports 30720 KB,
				// which is 30 MB.
				infos[i].otherPrivateDirty = pids[i];
			}
			return infos;
		}
	}

	/**
	 * The device's package sizes, answered at once on the asking thread as a binder thread would, not on
	 * the main looper; freeing storage empties every cache.
	 */
	@Implements(ApplicationPackageManager.class)
	public static class DeviceSizes extends ShadowApplicationPackageManager {
		/**
		 * Shared by both shadow methods and by install. Each package's stats object is the same
		 * instance that the cleaner's result is later read from.
		 */
		static final Map<String, PackageStats> STATS = new HashMap<String, PackageStats>();

		@Override
		protected void getPackageSizeInfoAsUser(String pkg, int userId, Object observer) {
			// Packages missing from the map get an empty PackageStats, which reports zero sizes,
			// instead of failing.
			try {
				((IPackageStatsObserver) observer).onGetStatsCompleted(
						STATS.containsKey(pkg) ? STATS.get(pkg) : new PackageStats(pkg), true);
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
			// Zeroes the cache of every stored package. That is why the Diary cache of 3 << 20
			// bytes reads 0 after the one-tap clean.
			for (PackageStats stats : STATS.values()) {
				stats.cacheSize = 0;
			}
		}
	}

	/**
	 * Adds FLAG_INSTALLED to the caller's flags. The stats go both to the package manager shadow
	 * and to DeviceSizes.STATS, so a size query and the installed-package list agree.
	 */
	static void install(String pkg, String label, int flags, long code, long cache) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = code;
		stats.cacheSize = cache;
		DeviceSizes.STATS.put(pkg, stats);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	private static <T> T start(Class<T> type, Intent intent) {
		// The raw Class cast lets a single helper build and set up any activity type from an
		// explicit intent.
		return (T) Robolectric.buildActivity((Class) type, intent).setup().get();
	}

	@Test
	@Config(shadows = { DeviceMemory.class, DeviceSizes.class })
	public void scanThenCleanCachesProcessesApksAndBigFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets up Diary with a 3 MB cache and Player with a 2 MB cache; neither has code size.
		install("org.sample.diary", "Diary", 0, 0, 3 << 20);
		install("org.sample.player", "Player", 0, 0, 2 << 20);
		// Robolectric finds the icon of an installed package's apk under the package, not in the apk:
		// Diary's is an adaptive icon
		Drawable layer = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("org.sample.diary",
				new AdaptiveIconDrawable(layer, layer));
		// Four running processes whose pids double as their memory in KB through DeviceMemory: 30
		// MB, 20 MB, 5 MB, and 10 MB for the market itself.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				new RunningAppProcessInfo("org.sample.diary", 30720, null),
				new RunningAppProcessInfo("org.sample.player", 20480, null),
				new RunningAppProcessInfo("android.process.media", 5120, null),
				new RunningAppProcessInfo(app.getPackageName(), 10240, null)));
		File sd = Environment.getExternalStorageDirectory();
		File sketchbook = new File(sd, "sketchbook.apk");
		File diary = new File(sd, "diary.apk");
		File[] movies = { new File(sd, "Movies/trip.mp4"), new File(sd, "Movies/park.mp4"), new File(sd, "Movies/zoo.mp4") };
		movies[0].getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/clean/sketchbook.apk"), sketchbook.toPath());
		Files.copy(getClass().getResourceAsStream("/clean/diary.apk"), diary.toPath());
		for (File movie : movies) {
			try (RandomAccessFile big = new RandomAccessFile(movie, "rw")) {
				// Each movie is made 12 MB long with setLength, so the three count as big files.
				// The empty notes.txt is not counted, and the scan reports 5 files: two apks and
				// three movies.
				big.setLength(12 << 20);
			}
		}
		new RandomAccessFile(new File(sd, "notes.txt"), "rw").close();

		// 娱乐 → 手机加速/清理
		CleanCacheActivity cca = start(CleanCacheActivity.class, new Intent(app, CleanCacheActivity.class));
		TextView clean = (TextView) cca.findViewById(R.id.btn_clean_activity_cleancache);
		TextView total = (TextView) cca.findViewById(R.id.tv_cache_activity_cleancache);
		ListView items = (ListView) cca.findViewById(R.id.lv_activity_cleancache);
		// The clean button reads 一键清理 only once the initial scan has finished.
		waitFor(() -> "一键清理".equals(clean.getText().toString()));
		assertEquals(View.VISIBLE, cca.findViewById(R.id.tv_cache_des_activity_cleancache).getVisibility());
		clean.performClick();
		// the freed size counts down to nothing
		waitFor(() -> {
			// Each poll advances the main looper by 100 ms so the animated countdown of the total
			// can reach the formatted zero size.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Formatter.formatFileSize(app, 0).equals(total.getText().toString());
		});
		assertEquals("占用空间:" + Formatter.formatFileSize(app, 0), item(items, 0).getDescription());
		assertEquals(0, DeviceSizes.STATS.get("org.sample.diary").cacheSize);

		// process management: the processes are listed once their list reaches the main thread
		DeviceMemory.answer = new CountDownLatch(1);
		items.performItemClick(null, 1, 1);
		IntentForResult progress = shadowOf(cca).getNextStartedActivityForResult();
		CleanProgressActivity cpa = start(CleanProgressActivity.class, progress.intent);
		ListView processes = (ListView) cpa.findViewById(R.id.lv);
		DeviceMemory.answer.countDown();
		waitForPost();
		// The adapter is still empty after a post round because the background scan is still
		// blocked or has only just been released.
		assertEquals(0, processes.getAdapter().getCount());
		waitFor(() -> cpa.findViewById(R.id.btn_clean).getVisibility() == View.VISIBLE);
		assertEquals(4, processes.getAdapter().getCount());
		// every other app's process is checked and killed; a system process stays listed, unchecked
		cpa.findViewById(R.id.btn_clean).performClick();
		// 55L << 20 is 55 MB. The second tap kills nothing, yet its toast still shows the same
		// freed figure.
		String freed = Formatter.formatFileSize(app, 55L << 20);
		assertEquals("杀死了3进程,释放了" + freed + "的内存", ShadowToast.getTextOfLatestToast());
		assertEquals(2, processes.getAdapter().getCount());
		cpa.findViewById(R.id.btn_clean).performClick();
		assertEquals("杀死了0进程,释放了" + freed + "的内存", ShadowToast.getTextOfLatestToast());
		cpa.finish();
		// The finished progress activity's result is handed back by hand, so the cleaner's memory
		// row can show the freed amount.
		shadowOf(cca).receiveResult(progress.intent, shadowOf(cpa).getResultCode(), shadowOf(cpa).getResultIntent());
		assertEquals("为您清理" + freed + "内存空间", item(items, 1).getDescription());

		// apk files and big files: the sdcard walk starts once confirmed
		items.performItemClick(null, 2, 2);
		// The apk and big-file walk of the SD card starts only once the dialog is confirmed. Its
		// toast reports the 5 files found.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_clean).performClick();
		waitFor(() -> "扫描完成为您找到5个文件".equals(ShadowToast.getTextOfLatestToast()));
		items.performItemClick(null, 2, 2);
		CleanApkActivity caa = start(CleanApkActivity.class, shadowOf(cca).getNextStartedActivityForResult().intent);
		ListView apkList = (ListView) caa.findViewById(R.id.lv_cleanapk);
		// The two apks may be listed in either order, so s is the index of Sketchbook and 1 - s is
		// Diary's.
		int s = ((UnInstallApk) apkList.getAdapter().getItem(0)).getName().equals("Sketchbook") ? 0 : 1;
		assertEquals("未安装", ((UnInstallApk) apkList.getAdapter().getItem(s)).getState());
		assertEquals("建议删除", ((UnInstallApk) apkList.getAdapter().getItem(1 - s)).getState());
		// Tapping the uninstalled apk and confirming opens the installer on that file instead of
		// deleting it.
		apkList.performItemClick(null, s, s);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_clean).performClick();
		Intent installer = shadowOf(caa).getNextStartedActivity();
		assertEquals(Uri.fromFile(sketchbook), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Only Diary's checkbox is checked, so clean-all deletes diary.apk and keeps
		// sketchbook.apk, leaving one row.
		apkList.getAdapter().getView(1 - s, null, apkList).findViewById(R.id.cb_item_cleanapk).performClick();
		caa.findViewById(R.id.btn_cleanapk_all).performClick();
		waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(diary.exists());
		assertTrue(sketchbook.exists());
		assertEquals(1, apkList.getAdapter().getCount());
		// another app's install leaves the package chosen to install; its own deletes it
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.player")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// Installing the package of the apk that was chosen for install starts DeleteFileService.
		// The service is run by hand, and it removes both the file and its row.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.sketchbook")));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(DeleteFileService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		assertFalse(sketchbook.exists());
		assertEquals(0, apkList.getAdapter().getCount());

		items.performItemClick(null, 3, 3);
		CleanBigFileActivity cbfa = start(CleanBigFileActivity.class,
				shadowOf(cca).getNextStartedActivityForResult().intent);
		ListView files = (ListView) cbfa.findViewById(R.id.lv_cleanbigfile);
		assertEquals(3, files.getAdapter().getCount());
		// Checks only the first of the three 12 MB files, so clean-all leaves two rows.
		files.getAdapter().getView(0, null, files).findViewById(R.id.cb_item_cleanbigfile).performClick();
		cbfa.findViewById(R.id.btn_activity_cleanbigfile_all).performClick();
		waitFor(() -> files.getAdapter().getCount() == 2);
		// two single deletes in quick succession each remove their own row
		for (int i = 0; i < 2; i++) {
			files.performItemClick(null, i, i);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_bigfile_delete).performClick();
		}
		waitFor(() -> files.getAdapter().getCount() == 0);
		assertFalse(movies[0].exists() || movies[1].exists() || movies[2].exists());
	}

	private static CleanCacheItem item(ListView items, int position) {
		return (CleanCacheItem) items.getAdapter().getItem(position);
	}

	/** Position of the row showing the app with that name. */
	private static int row(ListView list, String name) {
		// Matches on the display name and fails the test with an AssertionError when no row has
		// it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((AppInfo) list.getAdapter().getItem(i)).getAppName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static View check(SystemAppFragment page, String name) {
		ListView list = page.listView;
		int i = row(list, name);
		// Builds the row view and passes it to performItemClick, so the returned view is the one
		// the click toggled and its size text can be read.
		View view = list.getAdapter().getView(i, null, list);
		list.performItemClick(view, i, i);
		return view;
	}

	@Test
	public void userAppsUninstallThroughTheSystemAndSystemAppsAreListedApart() {
		// Diary has a 1 MB code size and a 512 KB cache, which the row shows as 1.5M. Dialer
		// carries FLAG_SYSTEM, so it goes to the system list.
		install("org.sample.diary", "Diary", 0, 1 << 20, 512 << 10);
		install("org.sample.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM, 3 << 20, 0);
		// 娱乐 → 应用管理
		AppManagerActivity a = start(AppManagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppManagerActivity.class));
		// The fragment's adapter is set only after its background load, so the wait is needed
		// before the list is read.
		waitFor(() -> a.userFragment.adapter != null);
		ListView users = a.userFragment.listView;
		// The user list holds Diary and the market itself; the row lookup below fails if the
		// market's own row is missing.
		assertEquals(2, users.getAdapter().getCount());
		row(users, a.getString(R.string.app_name));
		View diary = check(a.userFragment, "Diary");
		assertEquals("大小 :1.5M", ((TextView) diary.findViewById(R.id.tv_size_item_sys_app_manager)).getText());
		Button uninstall = (Button) a.userFragment.getView().findViewById(R.id.btn_uninstall_fragment_sys_app_manager);
		// The button's count follows the number of checked rows, here 1 for Diary.
		assertEquals("立即卸载(1)", uninstall.getText());
		uninstall.performClick();
		Intent delete = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// A user app is uninstalled by handing an ACTION_DELETE intent on its package: URI to the
		// system.
		assertEquals("package:org.sample.diary", delete.getDataString());

		a.findViewById(R.id.btn_system).performClick();
		waitFor(() -> a.systemFragment.adapter != null);
		assertEquals(1, a.systemFragment.listView.getAdapter().getCount());
		check(a.systemFragment, "Dialer");
		a.systemFragment.getView().findViewById(R.id.btn_uninstall_fragment_sys_app_manager).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的手机无法支持此功能", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the switch of that row, drawn in a row view recycled from the first switch row. */
	private static void tapSwitch(ListView list, int position) {
		// Row 1's view is passed as the convert view for the target row. The adapter must then
		// rebind a recycled view's switch to the right row's setting.
		View recycled = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(position, recycled, list).findViewById(R.id.iv_sliding).performClick();
	}

	private static boolean updateCheckSent() {
		// Resets the static flag first, then runs the service synchronously, so the result
		// reflects only this check.
		AppUpdateService.isUpdate = false;
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildIntentService(AppUpdateService.class, new Intent(app, AppUpdateService.class))
				.create().handleIntent();
		return AppUpdateService.isUpdate;
	}

	@Test
	public void switchesAreKeptAndReadCacheIsClearedAndTheShortcutOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("bsrt", Context.MODE_PRIVATE);
		// 娱乐 → 设置
		SettingActivity s = start(SettingActivity.class, new Intent(app, SettingActivity.class));
		ListView list = (ListView) s.findViewById(R.id.lv);
		tapSwitch(list, 1);
		tapSwitch(list, 2);
		tapSwitch(list, 4);
		// A default of true in each getBoolean means the asserts pass only if each key was
		// actually stored as false.
		assertFalse(sp.getBoolean("setting_install", true));
		assertFalse(sp.getBoolean("setting_clearAPk", true));
		assertFalse(sp.getBoolean("setting_appUpdate", true));
		// Rows 1, 2 and 4 are the switches for install prompt, apk clearing and update notices.
		// Each must now show the off drawable.
		for (int row : new int[] { 1, 2, 4 }) {
			assertEquals(R.drawable.assist_setting_switcher_off, ((Setting) list.getAdapter().getItem(row)).getIvId());
		}

		// 下载完成后弹出安装界面: read when a download ends
		DownloadJobsTest.download("1", "随手记事", "com.example.notes", 3, false);
		// With the install prompt switched off, a finished download must start no installer.
		assertNull(shadowOf(app).getNextStartedActivity());

		// 自动清理已安装的安装包: read when a downloaded app is installed
		File apk = new File(FilePathUtils.getDownloadAPkPath(app));
		new FileOutputStream(apk).close();
		RecommendBoutique rb = new RecommendBoutique();
		rb.setName("org.sample.diary");
		rb.setApkName("Diary");
		rb.setAppId("1");
		rb.setFileSavePath(apk.getPath());
		// A database record whose name is the package and whose save path is the file lets
		// InstallReceiver find the apk when it receives PACKAGE_ADDED.
		DbUtils.create(app).saveOrUpdate(rb);
		// (Robolectric drops the receiver's data scheme from its filter, so the broadcast is handed over here)
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.diary"));
		new InstallReceiver().onReceive(app, added);
		// Gives the receiver's background work time to run. The apk must survive because apk
		// clearing is off.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(apk.exists());
		// Switches apk clearing back on, so the same broadcast now deletes the file and toasts.
		tapSwitch(list, 2);
		new InstallReceiver().onReceive(app, added);
		waitFor(() -> "Diary 的安装包已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(apk.exists());

		// 接收应用更新提示: read by the update check
		assertFalse(updateCheckSent());
		tapSwitch(list, 4);
		// The update check runs only while the update-notice switch is on.
		assertTrue(updateCheckSent());

		// 缓存清理 empties the image cache
		File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "picture");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		// Row 6 clears the image loader's disk cache after the dialog is confirmed; the file
		// placed there has to be gone.
		list.performItemClick(null, 6, 6);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cached.exists());
		assertEquals("清理完成", ShadowToast.getTextOfLatestToast());

		// 添加到快捷方式: the launcher's icon fires com.fenmera.home, which the app's first screen answers
		list.performItemClick(null, 7, 7);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is the shortcut request. Its launch intent must resolve to
		// SlpashActivity.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals(SettingActivity.ACTION_ADD_SHORTCUT, shortcut.getAction());
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SlpashActivity.class.getName(),
				app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
	}
}
