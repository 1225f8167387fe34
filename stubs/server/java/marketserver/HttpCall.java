/*
 * One request to the market server stand-in and its answer: reads the form fields (query and
 * x-www-form-urlencoded body), multipart parts and every Cookie header line, and writes JSON or
 * file answers (Content-Length, Last-Modified, If-Modified-Since -> 304, Range: bytes=N- -> 206).
 */
package marketserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpCall {

	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** One part of a multipart/form-data body. */
	static final class Part {
		String name;
		String filename;
		byte[] data;
	}

	final HttpExchange exchange;
	final String method;
	final String path;
	/** Host the request was meant for: the absolute URI's (proxy form) or the Host header's. */
	final String host;
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, Part> parts = new HashMap<String, Part>();

	HttpCall(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		URI uri = exchange.getRequestURI();
		path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		String h = uri.getHost();
		if (h == null) {
			h = exchange.getRequestHeaders().getFirst("Host");
			if (h != null && h.indexOf(':') >= 0) {
				h = h.substring(0, h.indexOf(':'));
			}
		}
		host = h;
		parseForm(uri.getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, UTF8));
		} else if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1));
			}
		}
	}

	/** The form field, or "" when it was not sent. */
	String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	boolean has(String name) {
		return params.containsKey(name);
	}

	/** The 1-based page asked for; 1 when absent or not a positive number. */
	int page() {
		try {
			return Math.max(1, Integer.parseInt(param("page").trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	Part part(String name) {
		return parts.get(name);
	}

	/** Every value of the named cookie, over all Cookie header lines, in the order sent. */
	List<String> cookies(String name) {
		List<String> values = new ArrayList<String>();
		List<String> lines = exchange.getRequestHeaders().get("Cookie");
		if (lines == null) {
			return values;
		}
		for (String line : lines) {
			for (String pair : line.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
					values.add(pair.substring(eq + 1).trim());
				}
			}
		}
		return values;
	}

	void setCookie(String cookie) {
		exchange.getResponseHeaders().add("Set-Cookie", cookie);
	}

	void json(int status, Object reply) throws IOException {
		send(status, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(UTF8));
	}

	void send(int status, String contentType, byte[] data) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean noBody = data == null || data.length == 0 || "HEAD".equals(method);
		exchange.sendResponseHeaders(status, noBody ? -1 : data.length);
		if (!noBody) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	/**
	 * Serves a file: 304 when If-Modified-Since is not older than lastModified, 206 with the
	 * rest for "Range: bytes=N-" (or N-M), 416 for a start past the end, else the whole file.
	 * Returns true when the file's bytes were sent from the first byte.
	 */
	boolean file(byte[] data, String contentType, long lastModified) throws IOException {
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (lastModified / 1000 <= httpDateFormat().parse(since).getTime() / 1000) {
					send(304, null, null);
					return false;
				}
			} catch (ParseException e) {
				// an unreadable date asks for the whole file
			}
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			long start = Long.parseLong(m.group(1));
			if (start >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(416, contentType, null);
				return false;
			}
			long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			send(206, contentType, Arrays.copyOfRange(data, (int) start, (int) end + 1));
			return start == 0;
		}
		send(200, contentType, data);
		return true;
	}

	/** A JSON object with the given key, value, key, value, ... in order. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static String httpDate(long millis) {
		return httpDateFormat().format(new Date(millis));
	}

	private static SimpleDateFormat httpDateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private void parseForm(String encoded) throws UnsupportedEncodingException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!name.isEmpty()) {
				params.put(name, value);
			}
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] first = ("--" + boundary).getBytes(LATIN1);
		byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return;
		}
		pos += first.length;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), pos);
			if (headerEnd < 0) {
				return;
			}
			int end = indexOf(body, next, headerEnd + 4);
			if (end < 0) {
				return;
			}
			Part part = new Part();
			for (String header : new String(body, pos, headerEnd - pos, UTF8).split("\r\n")) {
				String lower = header.toLowerCase(Locale.US);
				if (lower.startsWith("content-disposition:")) {
					part.name = attribute(header, "name");
					part.filename = attribute(header, "filename");
				}
			}
			part.data = Arrays.copyOfRange(body, headerEnd + 4, end);
			if (part.name != null) {
				parts.put(part.name, part);
				if (part.filename == null) {
					params.put(part.name, new String(part.data, UTF8));
				}
			}
			pos = end + next.length;
		}
	}

	private static String attribute(String header, String name) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
