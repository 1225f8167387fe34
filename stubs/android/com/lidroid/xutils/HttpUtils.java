// Stand-in for xUtils 2's HttpUtils: the members this app calls (send, download), over okhttp.
// Requests run on small thread pools; every callback is posted to the main thread (see HttpHandler).
// The okhttp client is this object's own, so the JVM's http.proxyHost/http.proxyPort settings apply.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

	private static final ExecutorService REQUESTS = Executors.newFixedThreadPool(3, daemons("xutils-http"));
	private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3, daemons("xutils-download"));
	/** Least time between two onLoading reports of one download. */
	private static final long LOADING_INTERVAL_MS = 200;

	private final OkHttpClient client = new OkHttpClient();

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int connTimeoutMs) {
		// Only the connect timeout takes this value, so reads keep okhttp's own default. xUtils 2
		// uses the same value for the socket read timeout as well.
		client.setConnectTimeout(connTimeoutMs, TimeUnit.MILLISECONDS);
	}

	private static ThreadFactory daemons(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** 2xx: onSuccess with the body as a String; otherwise onFailure with the status code. */
	public <T> HttpHandler<T> send(final HttpMethod method, final String url, final RequestParams params,
			RequestCallBack<T> callBack) {
		final HttpHandler<T> handler = new HttpHandler<T>(callBack);
		REQUESTS.execute(new Runnable() {
			@Override
			public void run() {
				if (handler.isCancelled()) {
					return;
				}
				handler.notifyStart();
				try {
					Request.Builder builder = new Request.Builder();
					if (method == HttpMethod.POST) {
						FormEncodingBuilder form = new FormEncodingBuilder();
						if (params != null) {
							for (String[] pair : params.getBodyParams()) {
								form.add(pair[0], pair[1]);
							}
						}
						builder.url(url).post(form.build());
					} else {
						// There is no response cache, so every GET goes to the network. By
						// default, xUtils 2 answers a GET repeated within its cache expiry from
						// memory.
						HttpUrl.Builder query = HttpUrl.parse(url).newBuilder();
						if (params != null) {
							for (String[] pair : params.getBodyParams()) {
								query.addQueryParameter(pair[0], pair[1]);
							}
						}
						builder.url(query.build()).get();
					}
					Call call = client.newCall(builder.build());
					if (!handler.attach(call)) {
						return;
					}
					Response response = call.execute();
					String body = response.body().string();
					if (response.isSuccessful()) {
						@SuppressWarnings("unchecked")
						T result = (T) body;
						handler.notifySuccess(result);
					} else {
						// The HttpException here carries only the reason phrase. xUtils 2 builds
						// it with the status code as well, which its getExceptionCode returns.
						handler.notifyFailure(
								new HttpException(response.message()), response.message());
					}
				} catch (IOException | RuntimeException e) {
					if (!handler.isCancelled()) {
						handler.notifyFailure(new HttpException(e), e.getMessage());
					}
				}
			}
		});
		return handler;
	}

	/**
	 * Saves url into target. With autoResume and a partial target it asks for the rest (Range) and
	 * appends; with autoRename the file takes the name the server gives in Content-Disposition.
	 * onLoading(total, current) reports bytes; the result is the File.
	 */
	public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, RequestCallBack<File> callBack) {
		final HttpHandler<File> handler = new HttpHandler<File>(callBack);
		DOWNLOADS.execute(new Runnable() {
			@Override
			public void run() {
				if (handler.isCancelled()) {
					return;
				}
				handler.notifyStart();
				try {
					runDownload(handler, url, new File(target), autoResume, autoRename);
				} catch (IOException | RuntimeException e) {
					if (!handler.isCancelled()) {
						handler.notifyFailure(new HttpException(e), e.getMessage());
					}
				}
			}
		});
		return handler;
	}

	private void runDownload(HttpHandler<File> handler, String url, File file, boolean autoResume,
			boolean autoRename) throws IOException {
		long start = autoResume && file.isFile() ? file.length() : 0;
		Request.Builder builder = new Request.Builder().url(url);
		if (start > 0) {
			builder.header("Range", "bytes=" + start + "-");
		}
		Call call = client.newCall(builder.build());
		if (!handler.attach(call)) {
			return;
		}
		Response response = call.execute();
		try {
			if (response.code() == 416 && start > 0) {
				// nothing left to fetch: the file is already whole
				handler.notifyLoading(start, start);
				handler.notifySuccess(file);
				return;
			}
			if (!response.isSuccessful()) {
				handler.notifyFailure(
						new HttpException(response.message()), response.message());
				return;
			}
			boolean append = response.code() == 206;
			if (!append) {
				start = 0;
			}
			long length = response.body().contentLength();
			long total = length < 0 ? -1 : start + length;
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			long current = start;
			InputStream in = response.body().byteStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (handler.isCancelled()) {
						return;
					}
					out.write(buffer, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= LOADING_INTERVAL_MS) {
						lastReport = now;
						handler.notifyLoading(total, current);
					}
				}
			} finally {
				out.close();
			}
			if (handler.isCancelled()) {
				return;
			}
			handler.notifyLoading(total < 0 ? current : total, current);
			if (autoRename) {
				file = renameFromServer(file, response.header("Content-Disposition"));
			}
			handler.notifySuccess(file);
		} finally {
			response.body().close();
		}
	}

	/** Moves file to the name in a `filename=` part of Content-Disposition, in the same folder. */
	private static File renameFromServer(File file, String disposition) {
		if (disposition == null) {
			return file;
		}
		int at = disposition.indexOf("filename=");
		if (at < 0) {
			return file;
		}
		String name = disposition.substring(at + "filename=".length()).split(";")[0].trim().replace("\"", "");
		name = new File(name).getName();
		if (name.length() == 0) {
			return file;
		}
		File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
		return file.renameTo(renamed) ? renamed : file;
	}
}
