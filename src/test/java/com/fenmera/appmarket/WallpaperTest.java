/*
 * Walks the wallpaper screens against the test server. The first test covers the album list, with
 * a failed first load, a retry and a second page, then an album's picture grid with pull-up
 * paging, then the picture pager. The pager's save, crop and broken-download paths are checked
 * through a shadow that records the bitmap given to WallpaperManager. The second test makes the
 * server answer with a 502 page and then an empty body, and expects the error views, a
 * conversion-error toast and recovery on retry.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;

import com.fenmera.appmarket.ui.BSRTListView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WallpaperTest extends AppTestBase {

	/**
	 * Sends one touch event at the view's horizontal middle and the given y. obtain is paired with
	 * recycle so the event goes back to the pool.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The device's wallpaper: Robolectric's own shadow of it names an SDK 36 class and fails to load on SDK 35. */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper {
		/**
		 * Last bitmap set through the shadow. It is static so the test can read it without getting
		 * at the shadow instance.
		 */
		static Bitmap current;

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			current = bitmap;
		}
	}

	@Test
	@Config(shadows = DeviceWallpaper.class)
	public void albumsPageAndRetryTheGridPullsUpMoreAndAPictureIsSetCroppedAndSet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app's first screen records the screen size the wallpaper screens size their pictures by
		Robolectric.buildActivity(HomeActivity.class).setup();

		// the server is out of reach for the first page, back for the retry
		networkDown();
		WallpagerActivity albums = Robolectric.buildActivity(WallpagerActivity.class,
				new Intent(app, WallpagerActivity.class)).setup().get();
		waitFor(() -> albums.findViewById(R.id.in_net_error).getVisibility() == View.VISIBLE);
		networkUp();
		albums.findViewById(R.id.btn_net_error).performClick();
		BSRTListView list = (BSRTListView) albums.findViewById(R.id.lv);
		// each page reaches the list on the main thread, when the list is told of it
		waitForPost();
		assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// rows as the list shows them: a header, the albums, the load-more footer; the second page
		// comes when the footer is in view, else by a tap on it
		waitFor(() -> list.getCount() >= 1 + 4 + 1);
		// A click on the last position is a tap on the load-more footer.
		list.performItemClick(null, list.getCount() - 1, 0);
		// The second page adds one album, giving 1 + 5 + 1 rows, and the toast announces the end
		// of loading.
		waitFor(() -> list.getCount() == 1 + 5 + 1);
		assertEquals("壁纸加载完毕,点击进去看看吧~", ShadowToast.getTextOfLatestToast());

		// Position 3 is the third album, because the header sits at position 0.
		list.performItemClick(null, 3, 3);
		WallpaperMoreActivity more = Robolectric.buildActivity(WallpaperMoreActivity.class,
				shadowOf(albums).getNextStartedActivity()).setup().get();
		PullToRefreshGridView pull = (PullToRefreshGridView) more.findViewById(R.id.pull_refresh_grid);
		GridView grid = pull.getRefreshableView();
		// The grid's first page holds four pictures. Index 3 is scrolled into view before the
		// drag.
		waitFor(() -> grid.getCount() == 4);
		grid.setSelection(3);
		waitFor(() -> grid.getLastVisiblePosition() == 3);
		// A drag from y 300 up to 200 over the grid pulls up the next page, which adds the fifth
		// picture.
		touch(pull, MotionEvent.ACTION_DOWN, 300);
		touch(pull, MotionEvent.ACTION_MOVE, 250);
		touch(pull, MotionEvent.ACTION_UP, 200);
		waitFor(() -> grid.getCount() == 5);
		assertEquals("壁纸加载完毕~", ShadowToast.getTextOfLatestToast());

		grid.performItemClick(null, 4, 4);
		WallpaperDesActivity des = Robolectric.buildActivity(WallpaperDesActivity.class,
				shadowOf(more).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) des.findViewById(R.id.pager);
		// The pager opens on the tapped picture, index 4. Moving to 3 chooses the picture that is
		// saved.
		assertEquals(4, pager.getCurrentItem());
		pager.setCurrentItem(3);
		des.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The width is that of the bitmap the app actually handed to WallpaperManager.
		assertEquals(240, DeviceWallpaper.current.getWidth());

		// crop: the picture is saved, the host's crop screen writes its result over it
		ShadowToast.reset();
		// Drains activities started for result earlier, so the next one read is the crop request.
		while (shadowOf(des).getNextStartedActivityForResult() != null) {
			// drop what was started before the crop
		}
		des.findViewById(R.id.btn_cut).performClick();
		waitFor(() -> shadowOf(des).peekNextStartedActivityForResult() != null);
		Intent crop = shadowOf(des).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// EXTRA_OUTPUT names the file the picture was saved to. Its bytes must equal the server's
		// picture file.
		File saved = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/paper/3-4.png")),
				Files.readAllBytes(saved.toPath()));
		// The crop screen's result is a 120x427 PNG written over that file and returned as
		// RESULT_OK. The next save must set this 120-wide image.
		ImageIO.write(new BufferedImage(120, 427, BufferedImage.TYPE_INT_RGB), "png", saved);
		shadowOf(des).receiveResult(crop, Activity.RESULT_OK, null);
		des.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(120, DeviceWallpaper.current.getWidth());

		// another picture, whose connection breaks after ten of its thousand bytes
		try (ServerSocket cut = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (!cut.isClosed()) {
					try (Socket s = cut.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
						// Reads up to the empty line that ends the request head, so the reply goes
						// out only after the request has arrived.
						for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
							// the request's head
						}
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes("US-ASCII"));
					} catch (IOException e) {
						// closed
					}
				}
			}).start();
			// Setting http.proxyPort to this server sends the next picture request to it. The
			// finally block restores the test server's port for what follows.
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
			pager.setCurrentItem(2);
			des.findViewById(R.id.btn_save).performClick();
			AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// The broken download must close the progress dialog and raise a toast starting with
			// 网络错误:.
			waitFor(() -> !progress.isShowing());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误:"));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	@Test
	public void albumsAndPicturesShowAnErrorPageOrAnEmptyAnswerAsAnError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The album request gets a 502 HTML page it cannot parse, so the error view shows along
		// with 数据转换错误.
		networkDown(502, "<html><body>502 Bad Gateway</body></html>");
		WallpagerActivity albums = Robolectric.buildActivity(WallpagerActivity.class,
				new Intent(app, WallpagerActivity.class)).setup().get();
		waitFor(() -> albums.findViewById(R.id.in_net_error).getVisibility() == View.VISIBLE);
		assertEquals("数据转换错误", ShadowToast.getTextOfLatestToast());
		networkUp();
		// An empty 200 body must also bring up the picture grid's error view.
		networkDown(200, "");
		WallpaperMoreActivity more = Robolectric.buildActivity(WallpaperMoreActivity.class,
				new Intent(app, WallpaperMoreActivity.class).putExtra("appID", "1")).setup().get();
		waitFor(() -> more.findViewById(R.id.in_error).getVisibility() == View.VISIBLE);
		networkUp();
		more.findViewById(R.id.btn_net_error).performClick();
		// the page reaches the grid on the main thread, when the grid is told of it
		GridView grid = ((PullToRefreshGridView) more.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		waitForPost();
		// Right after the retry the grid holds nothing, then it fills with the album's three
		// pictures.
		assertEquals(0, grid.getAdapter().getCount());
		waitFor(() -> grid.getCount() == 3);
	}
}
