/*
 * The market server stand-in's catalogue: loads catalogue.json and answers the app lists
 * (boutique groups, most downloaded, choice, categories, topics, must-haves, search), the app
 * detail, comments, updates of installed apps, the market's own update, wallpapers and hot tags,
 * and counts downloads and installs. State lives in memory; a fresh server starts from the file.
 */
package marketserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

	static final class App {
		int id;
		String name;
		String mtypeCode;
		String typeCode;
		int versionCode;
		String versionName;
		String size;
		int stars;
		int downloads;
		List<String> tags;
		String description;
		String icon;
		List<String> screenshots;
		@SerializedName("package")
		String pkg;
		transient String md5;
		transient int installs;
		transient List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();

		String apk() {
			return "download/" + pkg + "-" + versionCode + ".apk";
		}
	}

	static final class Category {
		String name;
		String mtypeCode;
		String typeCode;
		String image;
	}

	static final class Special {
		String code;
		String name;
		String description;
		String time;
		String image;
		String imageLarge;
		List<Integer> apps;
	}

	static final class Ad {
		String place;
		String type;
		int appId;
		String url;
		String image;
	}

	static final class Paper {
		String small;
		String large;
	}

	static final class Album {
		String id;
		String createTime;
		String updateTime;
		List<Paper> papers;
	}

	static final class HotTag {
		String id;
		String name;
		int hits;
	}

	static final class SelfUpdate {
		int versionCode;
		String versionName;
		String updateContent;
		String file;
	}

	static final class Account {
		String name;
		String password;
		String nickname;
		int points;
	}

	/** The parsed catalogue.json. */
	static final class Data {
		int pageSize;
		int groupsPerPage;
		int papersPerPage;
		int commentsPerPage;
		String filesModified;
		SelfUpdate selfUpdate;
		String defaultAvatar;
		List<Account> accounts;
		List<App> apps;
		List<Category> categories;
		List<Special> specials;
		Map<String, List<Integer>> necessary;
		List<Ad> ads;
		List<Album> albums;
		List<HotTag> hotTags;
	}

	final Data data;
	final long filesModified;
	private final Map<Integer, App> byId = new LinkedHashMap<Integer, App>();
	private String hotTagsUpdated;

	Catalogue() {
		String text = new String(read("catalogue.json"), HttpCall.UTF8);
		data = new Gson().fromJson(text, Data.class);
		for (App app : data.apps) {
			app.md5 = md5(read(app.apk()));
			byId.put(app.id, app);
		}
		filesModified = millis(data.filesModified);
		// the app shows wallpaper and comment times given as epoch milliseconds (StringUtils.strToDatestr)
		for (Album album : data.albums) {
			album.createTime = millis(album.createTime) + "";
			album.updateTime = millis(album.updateTime) + "";
		}
		hotTagsUpdated = data.filesModified;
	}

	// ---- lists ----

	/** apps/choiceSubject: one page of topic groups, each with its apps, and the home ads. */
	Map<String, Object> choiceSubject(int page) {
		List<Object> groups = new ArrayList<Object>();
		for (Special s : page(data.specials, page, data.groupsPerPage)) {
			List<Object> apps = new ArrayList<Object>();
			for (App app : apps(s.apps)) {
				apps.add(item(app));
			}
			groups.add(HttpCall.obj("name", s.name, "discription", s.description, "typeCode", s.code,
					"image", url(s.image), "image_large", url(s.imageLarge), "apps", apps));
		}
		return HttpCall.obj("code", "success", "total", pages(data.specials.size(), data.groupsPerPage) + "",
				"page", page + "", "ad", ads("home"), "data", groups);
	}

	/** apps/maxDown: apps of the type ("" = all), most downloaded first. */
	Map<String, Object> maxDown(String mtypeCode, int page) {
		List<App> apps = filter(mtypeCode, "");
		Collections.sort(apps, new Comparator<App>() {
			@Override
			public int compare(App a, App b) {
				return a.downloads != b.downloads ? b.downloads - a.downloads : a.id - b.id;
			}
		});
		return list(apps, page);
	}

	/** apps/choiceApp: apps of the type, best rated first, with the type's ads. */
	Map<String, Object> choiceApp(String mtypeCode, int page) {
		List<App> apps = filter(mtypeCode, "");
		Collections.sort(apps, new Comparator<App>() {
			@Override
			public int compare(App a, App b) {
				return a.stars != b.stars ? b.stars - a.stars : b.downloads - a.downloads;
			}
		});
		Map<String, Object> reply = list(apps, page);
		reply.put("ad", ads(mtypeCode));
		return reply;
	}

	/** category/list: the software and game categories. */
	Map<String, Object> categories() {
		List<Object> softwares = new ArrayList<Object>();
		List<Object> games = new ArrayList<Object>();
		for (Category c : data.categories) {
			Map<String, Object> tile = HttpCall.obj("name", c.name, "mtypeCode", c.mtypeCode, "typeCode", c.typeCode,
					"image", url(c.image));
			("2".equals(c.mtypeCode) ? games : softwares).add(tile);
		}
		return HttpCall.obj("code", "success", "softwares", softwares, "games", games);
	}

	/** apps/types: apps of one category. */
	Map<String, Object> types(String mtypeCode, String typeCode, int page) {
		return list(filter(mtypeCode, typeCode), page);
	}

	/** category/collection: the topics. */
	Map<String, Object> specials() {
		List<Object> cards = new ArrayList<Object>();
		for (Special s : data.specials) {
			cards.add(HttpCall.obj("name", s.name, "image", url(s.image), "time", s.time, "mtypeCode", s.code));
		}
		return HttpCall.obj("code", "success", "data", cards);
	}

	/** apps/collection: apps of one topic; null for an unknown topic. */
	Map<String, Object> special(String code, int page) {
		for (Special s : data.specials) {
			if (s.code.equals(code)) {
				return list(apps(s.apps), page);
			}
		}
		return null;
	}

	/** apps/necessary: the must-have list of the type. */
	Map<String, Object> necessary(String mtypeCode, int page) {
		List<Integer> ids = data.necessary.get(mtypeCode);
		return list(apps(ids == null ? Collections.<Integer>emptyList() : ids), page);
	}

	/** apps/search: apps whose name, package or a tag holds the keyword; counts hot-tag searches. */
	Map<String, Object> search(String keyword, int page) {
		String k = keyword.trim().toLowerCase(Locale.ROOT);
		List<App> found = new ArrayList<App>();
		if (!k.isEmpty()) {
			for (App app : data.apps) {
				boolean hit = app.name.toLowerCase(Locale.ROOT).contains(k) || app.pkg.contains(k);
				for (String tag : app.tags) {
					hit |= tag.toLowerCase(Locale.ROOT).contains(k);
				}
				if (hit) {
					found.add(app);
				}
			}
			for (HotTag tag : data.hotTags) {
				if (tag.name.equalsIgnoreCase(k)) {
					tag.hits++;
					hotTagsUpdated = now();
				}
			}
		}
		return list(found, page);
	}

	// ---- one app ----

	App app(String id) {
		try {
			return byId.get(Integer.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	App appByApk(String path) {
		for (App app : data.apps) {
			if (app.apk().equals(path)) {
				return app;
			}
		}
		return null;
	}

	/** apps/searchApp: the app's item with version, tags and screenshots. */
	Map<String, Object> detail(App app) {
		Map<String, Object> item = item(app);
		List<Object> images = new ArrayList<Object>();
		for (String shot : app.screenshots) {
			images.add(HttpCall.obj("url", url(shot)));
		}
		item.put("images", images);
		return HttpCall.obj("code", "success", "data", Collections.singletonList(item));
	}

	/** comment/list: the app's comments, newest first. */
	Map<String, Object> comments(App app, int page) {
		List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>(app.comments);
		Collections.reverse(newest);
		return HttpCall.obj("code", "success", "total", pages(newest.size(), data.commentsPerPage) + "",
				"page", page + "", "data", page(newest, page, data.commentsPerPage));
	}

	/** comment/say: stores a comment; author null = anonymous. */
	void addComment(App app, String author, String content) {
		app.comments.add(HttpCall.obj("content", content, "name", author, "time", System.currentTimeMillis() + ""));
	}

	/**
	 * apps/isUpdateVersion: the catalogue apps newer than the installed versions sent in info
	 * ([{"packageName","versionCode","versionName"}]); versionName decides when versionCode is
	 * not a number.
	 */
	Map<String, Object> updates(String info) {
		List<Object> items = new ArrayList<Object>();
		for (JsonElement e : JsonParser.parseString(info).getAsJsonArray()) {
			JsonObject installed = e.getAsJsonObject();
			String pkg = text(installed, "packageName");
			for (App app : data.apps) {
				if (app.pkg.equals(pkg) && newer(app, text(installed, "versionCode"), text(installed, "versionName"))) {
					items.add(HttpCall.obj("id", app.id, "name", app.pkg, "apkName", app.name, "apkpath", url(app.apk()),
							"apkSize", app.size, "smallIcon", url(app.icon), "version", app.versionName, "starNum", app.stars));
				}
			}
		}
		return HttpCall.obj("code", "success", "data", items);
	}

	/** apps/version: whether the market at versionCode version has a newer release. */
	Map<String, Object> selfUpdate(String version) {
		SelfUpdate s = data.selfUpdate;
		boolean update;
		try {
			update = Integer.parseInt(version.trim()) < s.versionCode;
		} catch (NumberFormatException e) {
			update = true;
		}
		return HttpCall.obj("code", "success", "update", update + "",
				"updateContent", update ? s.updateContent : "", "url", update ? url(s.file) : "");
	}

	// ---- wallpapers, hot tags ----

	/** paper/list: one page of albums (cover = first wallpaper), or of one album's wallpapers. */
	Map<String, Object> albums(int page) {
		List<Object> rows = new ArrayList<Object>();
		for (Album album : page(data.albums, page, data.papersPerPage)) {
			rows.add(paper(album, album.papers.get(0)));
		}
		return HttpCall.obj("code", "success", "total", pages(data.albums.size(), data.papersPerPage) + "",
				"page", page + "", "data", rows);
	}

	/** paper/list with appId: the album's wallpapers; null for an unknown album. */
	Map<String, Object> album(String id, int page) {
		for (Album album : data.albums) {
			if (album.id.equals(id)) {
				List<Object> rows = new ArrayList<Object>();
				for (Paper p : page(album.papers, page, data.papersPerPage)) {
					rows.add(paper(album, p));
				}
				return HttpCall.obj("code", "success", "total", pages(album.papers.size(), data.papersPerPage) + "",
						"page", page + "", "data", rows);
			}
		}
		return null;
	}

	/** search/tag/hot: the hot tags, most searched first; sign changes with the list. */
	Map<String, Object> hotTags() {
		List<HotTag> tags = new ArrayList<HotTag>(data.hotTags);
		Collections.sort(tags, new Comparator<HotTag>() {
			@Override
			public int compare(HotTag a, HotTag b) {
				return b.hits - a.hits;
			}
		});
		List<Object> rows = new ArrayList<Object>();
		StringBuilder names = new StringBuilder();
		for (HotTag tag : tags) {
			rows.add(HttpCall.obj("id", tag.id, "name", tag.name));
			names.append(tag.name).append(',');
		}
		return HttpCall.obj("code", "success", "update", hotTagsUpdated,
				"sign", md5(names.toString().getBytes(HttpCall.UTF8)), "data", rows);
	}

	// ---- helpers ----

	/** The keys every app list, search and detail reader takes from an app. */
	Map<String, Object> item(App app) {
		StringBuilder tags = new StringBuilder();
		for (String tag : app.tags) {
			tags.append(tags.length() == 0 ? "" : ",").append(tag);
		}
		String icon = url(app.icon);
		return HttpCall.obj("id", app.id, "name", app.pkg, "apkName", app.name, "apkpath", url(app.apk()),
				"apkSize", app.size, "starNum", app.stars, "downloadTotalNum", app.downloads,
				"smallIcon", icon, "meduimIcon", icon, "largeIcon", icon,
				"mtypeCode", app.mtypeCode, "typeCode", app.typeCode, "discription", app.description,
				"version", app.versionName, "searchTag", tags.toString(),
				"picPath", app.screenshots.isEmpty() ? icon : url(app.screenshots.get(0)), "md5", app.md5);
	}

	static String url(String path) {
		return MarketServer.HOST + path;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** A "yyyy-MM-dd HH:mm:ss" time of the data file in epoch milliseconds. */
	static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException("not a yyyy-MM-dd HH:mm:ss time: " + time, e);
		}
	}

	/** A data file: from the class path (/server/...) or else from the folder stubs/server/data. */
	static byte[] read(String path) {
		try {
			InputStream in = Catalogue.class.getResourceAsStream("/server/" + path);
			if (in != null) {
				return HttpCall.readAll(in);
			}
			Path file = Paths.get("stubs", "server", "data").resolve(path);
			return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		} catch (IOException e) {
			return null;
		}
	}

	static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> list(List<App> apps, int page) {
		List<Object> items = new ArrayList<Object>();
		for (App app : page(apps, page, data.pageSize)) {
			items.add(item(app));
		}
		return HttpCall.obj("code", "success", "total", pages(apps.size(), data.pageSize) + "",
				"page", page + "", "data", items);
	}

	private List<App> filter(String mtypeCode, String typeCode) {
		List<App> apps = new ArrayList<App>();
		for (App app : data.apps) {
			if ((mtypeCode.isEmpty() || mtypeCode.equals(app.mtypeCode)) && (typeCode.isEmpty() || typeCode.equals(app.typeCode))) {
				apps.add(app);
			}
		}
		return apps;
	}

	private List<App> apps(List<Integer> ids) {
		List<App> apps = new ArrayList<App>();
		for (Integer id : ids) {
			if (byId.containsKey(id)) {
				apps.add(byId.get(id));
			}
		}
		return apps;
	}

	private List<Object> ads(String place) {
		List<Object> ads = new ArrayList<Object>();
		for (Ad ad : data.ads) {
			if (ad.place.equals(place)) {
				ads.add(HttpCall.obj("type", ad.type, "md5", "1".equals(ad.type) ? ad.appId + "" : "",
						"url", ad.url == null ? "" : url(ad.url), "image_small", url(ad.image), "image_large", url(ad.image)));
			}
		}
		return ads;
	}

	private Map<String, Object> paper(Album album, Paper p) {
		return HttpCall.obj("appid", album.id, "smallImage", url(p.small), "largeImage", url(p.large),
				"createTime", album.createTime, "updateTime", album.updateTime);
	}

	private static boolean newer(App app, String versionCode, String versionName) {
		try {
			return app.versionCode > Integer.parseInt(versionCode.trim());
		} catch (NumberFormatException e) {
			String[] mine = app.versionName.split("\\.");
			String[] theirs = versionName.split("\\.");
			for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
				int a = i < mine.length ? number(mine[i]) : 0;
				int b = i < theirs.length ? number(theirs[i]) : 0;
				if (a != b) {
					return a > b;
				}
			}
			return false;
		}
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static int pages(int count, int size) {
		return Math.max(1, (count + size - 1) / size);
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = (page - 1) * size;
		return from >= all.size() ? Collections.<T>emptyList()
				: new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}
}
