/*
 * A stand-in for the app market's server (http://api.appstore.example/), which cannot be had:
 * a small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 only. It answers
 * every endpoint the app calls (utils/URLPaths) in the shapes the app parses, from its own data
 * (catalogue.json) and in-memory state, and serves the icon, screenshot, wallpaper and apk files
 * its answers name. It also takes requests sent to it as an HTTP proxy (absolute URLs), so
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> leads the app's requests to it; it never
 * forwards anything and answers only for api.appstore.example.
 * Run: java -cp <classes>:<gson jar> marketserver.MarketServer [port]   (from the repo root)
 */
package marketserver;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarketServer {

	/** The app's HOST (utils/URLPaths.HOST); every URL in the answers is under it. */
	public static final String HOST = "http://api.appstore.example/";
	private static final String HOST_NAME = "api.appstore.example";

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Catalogue catalogue = new Catalogue();
	private final Accounts accounts = new Accounts(catalogue);

	private MarketServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				MarketServer.this.handle(exchange);
			}
		});
		server.setExecutor(pool);
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) from the data file. */
	public static MarketServer start(int port) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		try {
			MarketServer market = new MarketServer(port);
			market.server.start();
			return market;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * The captcha code the session (JSESSIONID value) holds, or null: lets a test that drives
	 * the register screen type what a person would read off the image.
	 */
	public synchronized String captchaCode(String sessionId) {
		return accounts.captchaCode(sessionId);
	}

	/** How many installs of the app were reported (apps/downInstall), for a test of the reporting. */
	public synchronized int installs(int appId) {
		return catalogue.app(appId + "").installs;
	}

	public static void main(String[] args) {
		MarketServer market = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("App market server stand-in on 127.0.0.1:" + market.getPort()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + market.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			HttpCall call = new HttpCall(exchange);
			if (call.host != null && !HOST_NAME.equalsIgnoreCase(call.host) && !"127.0.0.1".equals(call.host)
					&& !"localhost".equalsIgnoreCase(call.host)) {
				call.json(502, HttpCall.obj("code", "error", "error", "only " + HOST_NAME + " is served here"));
			} else if (call.path.startsWith("/images/") || call.path.startsWith("/download/")
					|| call.path.startsWith("/backup/file/")) {
				serveFile(call);
			} else {
				synchronized (this) {
					route(call);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			new HttpCall(exchange).json(500, HttpCall.obj("code", "error", "error", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpCall call) throws IOException {
		Catalogue.App app;
		switch (call.path) {
		case "/apps/choiceSubject":
			call.json(200, catalogue.choiceSubject(call.page()));
			break;
		case "/apps/maxDown":
			call.json(200, catalogue.maxDown(call.param("mtypeCode"), call.page()));
			break;
		case "/apps/choiceApp":
			call.json(200, catalogue.choiceApp(call.param("mtypeCode"), call.page()));
			break;
		case "/category/list":
			call.json(200, catalogue.categories());
			break;
		case "/apps/types":
			call.json(200, catalogue.types(call.param("mtypeCode"), call.param("typeCode"), call.page()));
			break;
		case "/category/collection":
			call.json(200, catalogue.specials());
			break;
		case "/apps/collection":
			answer(call, catalogue.special(call.param("typeCode"), call.page()), "专题不存在");
			break;
		case "/apps/necessary":
			call.json(200, catalogue.necessary(call.param("mtypeCode"), call.page()));
			break;
		case "/apps/search":
			call.json(200, catalogue.search(call.param("name"), call.page()));
			break;
		case "/apps/searchApp":
			app = catalogue.app(call.param("id"));
			answer(call, app == null ? null : catalogue.detail(app), "应用不存在");
			break;
		case "/comment/list":
			app = catalogue.app(call.param("id"));
			answer(call, app == null ? null : catalogue.comments(app, call.page()), "应用不存在");
			break;
		case "/comment/say":
			app = catalogue.app(call.param("id"));
			// the app toasts "error" of a 2xx reply, and only the status of any other
			if (app == null || call.param("content").trim().isEmpty()) {
				call.json(200, HttpCall.obj("code", "error", "error", app == null ? "应用不存在" : "请输入评论内容"));
			} else {
				catalogue.addComment(app, accounts.author(call), call.param("content"));
				call.json(200, HttpCall.obj("code", "success"));
			}
			break;
		case "/apps/isUpdateVersion":
			try {
				call.json(200, catalogue.updates(call.param("info")));
			} catch (JsonParseException | IllegalStateException e) {
				call.json(400, HttpCall.obj("code", "error", "error", "info: " + e.getMessage(), "data", new Object[0]));
			}
			break;
		case "/apps/downInstall":
			app = catalogue.app(call.param("id"));
			if (app == null || !"2".equals(call.param("type"))) {
				call.json(400, HttpCall.obj("code", "error", "error", app == null ? "应用不存在" : "未知的统计类型"));
			} else {
				app.installs++;
				accounts.installed(call);
				call.json(200, HttpCall.obj("code", "success"));
			}
			break;
		case "/apps/version":
			call.json(200, catalogue.selfUpdate(call.param("version")));
			break;
		case "/paper/list":
			if (call.param("appId").isEmpty()) {
				call.json(200, catalogue.albums(call.page()));
			} else {
				answer(call, catalogue.album(call.param("appId"), call.page()), "专辑不存在");
			}
			break;
		case "/search/tag/hot":
			call.json(200, catalogue.hotTags());
			break;
		case "/device/saveMobile":
			call.json(200, accounts.registerDevice(call));
			break;
		case "/servlet/validatecode":
			accounts.captcha(call);
			break;
		case "/user/reg":
			call.json(200, accounts.register(call));
			break;
		case "/user/login":
			call.json(200, accounts.login(call));
			break;
		case "/user/linkQQ":
			call.json(200, accounts.linkQQ(call));
			break;
		case "/user/points":
			call.json(200, accounts.points(call));
			break;
		case "/user/toUploadPic":
			accounts.uploadAvatar(call);
			break;
		case "/user/logout":
			call.json(200, accounts.logout(call));
			break;
		case "/feed/advice":
			call.json(200, accounts.feedback(call));
			break;
		case "/backup/message":
			accounts.backup(call);
			break;
		case "/backup/findBackup":
			accounts.findBackup(call);
			break;
		default:
			call.json(404, HttpCall.obj("code", "error", "error", "no such endpoint: " + call.path));
		}
	}

	/** The reply, or 404 with {"code":"error","error":...,"total":"0"} when there is none. */
	private static void answer(HttpCall call, Map<String, Object> reply, String error) throws IOException {
		if (reply != null) {
			call.json(200, reply);
		} else {
			// total: apps/collection reads it before code in every reply
			call.json(404, HttpCall.obj("code", "error", "error", error, "total", "0"));
		}
	}

	/** Uploaded avatars and backups, else the data files; a full apk download counts for its app. */
	private void serveFile(HttpCall call) throws IOException {
		String path = call.path.substring(1);
		byte[] data;
		long modified;
		synchronized (this) {
			data = accounts.upload(path);
			modified = data == null ? catalogue.filesModified : accounts.uploadTime(path);
		}
		if (data == null && !path.contains("..")) {
			data = Catalogue.read(path);
		}
		if (data == null) {
			call.json(404, HttpCall.obj("code", "error", "error", "no such file: " + call.path));
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : path.endsWith(".xml") ? "application/xml"
				: "application/vnd.android.package-archive";
		if (call.file(data, type, modified) && path.endsWith(".apk")) {
			synchronized (this) {
				Catalogue.App app = catalogue.appByApk(path);
				if (app != null) {
					app.downloads++;
				}
			}
		}
	}
}
