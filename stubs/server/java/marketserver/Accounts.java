/*
 * The market server stand-in's users: sessions kept by a JSESSIONID cookie (Path=/), captcha
 * images drawn with java.awt whose code the session keeps, registration, login, points, avatars,
 * logout, device tokens, feedback and contact backups (kept byte for byte per user). QQ sign-in
 * signs nobody in, so QQ binding answers an error. All in memory; the accounts of catalogue.json exist at start.
 */
package marketserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class Accounts {

	static final String COOKIE = "JSESSIONID";
	/** Points for the first points query of a day, and for each install reported while logged in. */
	static final int DAILY_POINTS = 10;
	static final int INSTALL_POINTS = 5;

	/** Segments a-g of a seven-segment digit: x, y, width, height in a 14 x 24 box. */
	private static final int[][] SEGMENTS = { { 0, 0, 14, 3 }, { 11, 0, 3, 12 }, { 11, 12, 3, 12 }, { 0, 21, 14, 3 },
			{ 0, 12, 3, 12 }, { 0, 0, 3, 12 }, { 0, 10, 14, 3 } };
	/** Lit segments of the digits 0-9, bit 0 = a. */
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	static final class User {
		String name;
		String password;
		String nickname;
		String headpic;
		int points;
		/** Points earned since the last points query. */
		int unreported;
		String signedDay;

		String displayName() {
			return nickname == null || nickname.isEmpty() ? name : nickname;
		}
	}

	static final class Session {
		final String id;
		String captcha;
		User user;

		Session(String id) {
			this.id = id;
		}

		/** Whose contact backup this session reaches: the account's. */
		String owner() {
			return user != null ? "user:" + user.name : null;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final String defaultAvatar;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	/** Uploaded avatars and backups by URL path, and each owner's backup path. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, Long> uploadTimes = new HashMap<String, Long>();
	private final Map<String, String> backups = new HashMap<String, String>();

	Accounts(Catalogue catalogue) {
		defaultAvatar = Catalogue.url(catalogue.data.defaultAvatar);
		for (Catalogue.Account a : catalogue.data.accounts) {
			User user = new User();
			user.name = a.name;
			user.password = a.password;
			user.nickname = a.nickname;
			user.points = a.points;
			user.headpic = defaultAvatar;
			users.put(user.name, user);
		}
	}

	/** The live session a cookie names (one with a login first), or null. */
	Session session(HttpCall call) {
		Session found = null;
		for (String id : call.cookies(COOKIE)) {
			Session s = sessions.get(id);
			if (s != null && (found == null || found.owner() == null)) {
				found = s;
			}
		}
		return found;
	}

	/** The request's session, or a new one whose cookie the answer sets. */
	Session openSession(HttpCall call) {
		Session s = session(call);
		return s != null ? s : newSession(call);
	}

	/** A new session whose cookie the answer sets (each login starts one). */
	Session newSession(HttpCall call) {
		Session s = new Session(token());
		sessions.put(s.id, s);
		call.setCookie(COOKIE + "=" + s.id + "; Path=/; HttpOnly");
		return s;
	}

	/** servlet/validatecode: a new four-digit code kept in the session, as a PNG. */
	void captcha(HttpCall call) throws IOException {
		Session s = openSession(call);
		StringBuilder code = new StringBuilder();
		BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xF2F2F2));
		g.fillRect(0, 0, 96, 36);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(0x1000000)).brighter());
			g.drawLine(random.nextInt(96), random.nextInt(36), random.nextInt(96), random.nextInt(36));
		}
		for (int i = 0; i < 4; i++) {
			int digit = random.nextInt(10);
			code.append(digit);
			int x = 8 + i * 21 + random.nextInt(4);
			int y = 4 + random.nextInt(6);
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
			for (int seg = 0; seg < 7; seg++) {
				if ((DIGITS[digit] & (1 << seg)) != 0) {
					int[] r = SEGMENTS[seg];
					g.fillRect(x + r[0], y + r[1], r[2], r[3]);
				}
			}
		}
		g.dispose();
		s.captcha = code.toString();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		call.send(200, "image/png", png.toByteArray());
	}

	String captchaCode(String sessionId) {
		Session s = sessions.get(sessionId);
		return s == null ? null : s.captcha;
	}

	/** user/reg: a phone (tel) or e-mail account, checked against the session's captcha. */
	Map<String, Object> register(HttpCall call) {
		Session s = session(call);
		String account = call.has("tel") ? call.param("tel").trim() : call.param("email").trim();
		String error = null;
		if (s == null || s.captcha == null) {
			error = "请先获取验证码";
		} else if (!s.captcha.equals(call.param("valCode").trim())) {
			error = "验证码错误";
		} else if (call.has("tel") ? !account.matches("1\\d{10}") : !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			error = "请输入正确的手机号或邮箱";
		} else if (call.param("password").length() < 6) {
			error = "密码至少6位";
		} else if (users.containsKey(account)) {
			error = "该账号已注册";
		}
		if (error != null) {
			return HttpCall.obj("code", "error", "error", error);
		}
		s.captcha = null;
		User user = new User();
		user.name = account;
		user.password = call.param("password");
		user.nickname = call.param("nickname").trim();
		user.headpic = defaultAvatar;
		users.put(account, user);
		return HttpCall.obj("code", "success", "name", account, "error", "注册成功，请登录");
	}

	/** user/login: name + password logs an account in. */
	Map<String, Object> login(HttpCall call) {
		User user = users.get(call.param("name").trim());
		if (user == null || !user.password.equals(call.param("password"))) {
			return HttpCall.obj("code", "error", "error", "账号或密码错误");
		}
		newSession(call).user = user;
		return HttpCall.obj("code", "success", "name", user.displayName(), "headpic", user.headpic);
	}

	/** user/linkQQ: no QQ sign-in reaches this server, so there is nothing to bind. */
	Map<String, Object> linkQQ(HttpCall call) {
		return HttpCall.obj("code", "error", "error", "请先用QQ登录");
	}

	/** user/points: the logged-in user's points and those earned since the last query. */
	Map<String, Object> points(HttpCall call) {
		Session s = session(call);
		if (s == null || s.user == null) {
			return HttpCall.obj("code", "error", "online", "false", "points", "0", "addPoints", "0");
		}
		User user = s.user;
		String today = Catalogue.now().substring(0, 10);
		if (!today.equals(user.signedDay)) {
			user.signedDay = today;
			earn(user, DAILY_POINTS);
		}
		int added = user.unreported;
		user.unreported = 0;
		return HttpCall.obj("code", "success", "online", "true", "points", user.points + "", "addPoints", added + "");
	}

	/** apps/downInstall from a logged-in session earns install points. */
	void installed(HttpCall call) {
		Session s = session(call);
		if (s != null && s.user != null) {
			earn(s.user, INSTALL_POINTS);
		}
	}

	/** The name a comment is shown under: the logged-in user's, else null (anonymous). */
	String author(HttpCall call) {
		Session s = session(call);
		return s == null || s.user == null ? null : s.user.displayName();
	}

	/** user/toUploadPic: the multipart "headpic" becomes the user's avatar. */
	void uploadAvatar(HttpCall call) throws IOException {
		Session s = session(call);
		HttpCall.Part part = call.part("headpic");
		if (s == null || s.user == null) {
			call.json(401, HttpCall.obj("code", "error", "error", "请先登录"));
		} else if (part == null || part.data.length == 0) {
			call.json(400, HttpCall.obj("code", "error", "error", "没有头像文件"));
		} else {
			String path = "images/avatar/" + token() + ".png";
			store(path, part.data);
			s.user.headpic = Catalogue.url(path);
			call.json(200, HttpCall.obj("code", "success", "headpic", s.user.headpic));
		}
	}

	/** user/logout: ends the sessions the cookies name; 2xx either way. */
	Map<String, Object> logout(HttpCall call) {
		for (String id : call.cookies(COOKIE)) {
			sessions.remove(id);
		}
		call.setCookie(COOKIE + "=; Path=/; Max-Age=0");
		return HttpCall.obj("code", "success");
	}

	/** device/saveMobile: the device's token, the same one each time the device registers. */
	Map<String, Object> registerDevice(HttpCall call) {
		String device = call.param("device_code").trim();
		String token = devices.get(device);
		if (token == null) {
			token = token();
			if (!device.isEmpty()) {
				devices.put(device, token);
			}
		}
		return HttpCall.obj("code", "success", "token", token);
	}

	/** feed/advice: stores the feedback; the app shows a non-success code as the message. */
	Map<String, Object> feedback(HttpCall call) {
		if (call.param("content").trim().isEmpty()) {
			return HttpCall.obj("code", "请填写反馈内容");
		}
		feedback.add(HttpCall.obj("token", call.param("token"), "type", call.param("type"), "content",
				call.param("content"), "contact", call.param("contact"), "time", Catalogue.now()));
		return HttpCall.obj("code", "success");
	}

	/** backup/message: keeps the multipart "messageFile" as the session owner's backup. */
	void backup(HttpCall call) throws IOException {
		Session s = session(call);
		HttpCall.Part part = call.part("messageFile");
		if (s == null || s.owner() == null) {
			call.json(401, HttpCall.obj("code", "error", "error", "请先登录"));
		} else if (part == null) {
			call.json(400, HttpCall.obj("code", "error", "error", "没有备份文件"));
		} else {
			String old = backups.get(s.owner());
			if (old != null) {
				uploads.remove(old);
			}
			String path = "backup/file/" + token() + ".xml";
			store(path, part.data);
			backups.put(s.owner(), path);
			call.json(200, HttpCall.obj("code", "success"));
		}
	}

	/** backup/findBackup: the URL of the session owner's backup. */
	void findBackup(HttpCall call) throws IOException {
		Session s = session(call);
		String path = s == null || s.owner() == null ? null : backups.get(s.owner());
		if (s == null || s.owner() == null) {
			call.json(401, HttpCall.obj("code", "error", "error", "请先登录"));
		} else if (path == null) {
			call.json(404, HttpCall.obj("code", "error", "error", "还没有备份"));
		} else {
			call.json(200, HttpCall.obj("code", "success", "messagePath", Catalogue.url(path)));
		}
	}

	/** An uploaded avatar or backup by URL path (no leading slash), or null. */
	byte[] upload(String path) {
		return uploads.get(path);
	}

	long uploadTime(String path) {
		return uploadTimes.get(path);
	}

	private void store(String path, byte[] data) {
		uploads.put(path, data);
		uploadTimes.put(path, System.currentTimeMillis());
	}

	private static void earn(User user, int points) {
		user.points += points;
		user.unreported += points;
	}

	private String token() {
		return String.format("%032x", new BigInteger(128, random));
	}
}
