package com.fenmera.appmarket;

import android.app.Activity;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.fenmera.appmarket.service.AppUpdateService;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Dispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import marketserver.MarketServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric with every HTTP request led to the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static MarketServer server;
	private static HttpServer gateway;

	@BeforeClass
	public static void startServer() {
		server = MarketServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/** Robolectric gives each test a new application but keeps the app's statics: start each test as a new process. */
	@Before
	public void newProcess() {
		AppUpdateService.isUpdate = false;
		DeviceService.regDevice = null;
		MainActivity.data = null;
	}

	/**
	 * Closes the screens this test left open, as the system would (their repeating hint tasks stop),
	 * and lets the answers still on their way reach this test's screens, not the next test's.
	 */
	@After
	public void drain() throws InterruptedException {
		if (gateway != null) {
			networkUp();
		}
		List<Activity> open = new ArrayList<Activity>();
		for (Stage stage : Stage.values()) {
			if (stage != Stage.DESTROYED) {
				open.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
			}
		}
		for (Activity activity : open) {
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		}
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Leads the app's requests to a loopback gateway answering 503 with an error in the server's
	 * shape, as if the server were out of reach (a refused connection would send okhttp off loopback).
	 * No connection is kept alive (-Dhttp.keepAlive=false in pom.xml), so one still open to the server
	 * takes no later request.
	 */
	protected static void networkDown() throws IOException {
		networkDown(503, "{\"code\":\"error\",\"error\":\"网络不可用\",\"total\":\"0\"}");
	}

	/** The same with another status and body, such as a proxy's HTML error page. */
	protected static void networkDown(int status, String text) throws IOException {
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", exchange -> {
			byte[] body = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gateway.start();
		System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
		ConnectionPool.getDefault().evictAll();
	}

	/** Leads the app's requests to the server again. */
	protected static void networkUp() {
		gateway.stop(0);
		gateway = null;
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ConnectionPool.getDefault().evictAll();
	}

	/**
	 * Waits, without running the main looper, until the app's requests have ended with their
	 * callbacks and another thread has posted to it, as an answer's callback does when it hands its
	 * result to the screen: what a screen shows is then as that thread left it, before the main
	 * thread has taken the result.
	 */
	public static void waitForPost() throws InterruptedException {
		Dispatcher calls = APPMarketApplication.client.getDispatcher();
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle()
				|| calls.getRunningCallCount() + calls.getQueuedCallCount() > 0) {
			if (System.currentTimeMillis() > end) {
				fail("nothing posted to the main thread in time");
			}
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}
}
