package com.fenmera.appmarket.download;

import android.content.Context;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download list: each app downloaded or being downloaded, kept in the xUtils database so the
 * list survives a restart. Downloads run through HttpUtils; the ManagerCallBack of each keeps the
 * RecommendBoutique's state, sizes and speed current and saves it, and a finished download opens the
 * installer while the setting "下载完成后弹出安装界面" is on. The list is read from worker
 * threads, so it is a copy-on-write list.
 */
public class DownloadManager {

	private final List<RecommendBoutique> downloadInfoList = new CopyOnWriteArrayList<RecommendBoutique>();
	private final Context context;
	private final DbUtils db;
	private final HttpUtils http = new HttpUtils();

	DownloadManager(Context appContext) {
		context = appContext;
		db = DbUtils.create(appContext);
		try {
			List<RecommendBoutique> saved = db.findAll(RecommendBoutique.class);
			for (RecommendBoutique rb : saved) {
				// a download the last process left running is no longer running
				HttpHandler.State state = rb.getState();
				if (state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
						|| state == HttpHandler.State.LOADING) {
					rb.setState(HttpHandler.State.CANCELLED);
					db.saveOrUpdate(rb);
				}
			}
			downloadInfoList.addAll(saved);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public RecommendBoutique getDownloadInfo(int index) {
		return downloadInfoList.get(index);
	}

	public void addNewDownload(String url, String fileName, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback, RecommendBoutique rb) throws DbException {
		addNewDownload(url, fileName, target, autoResume, autoRename, callback, rb, Integer.MAX_VALUE);
	}

	/**
	 * Starts downloading url into target for rb and keeps rb in the list at index (at the end when
	 * index is past it). fileName is only a label and is not kept.
	 */
	public synchronized void addNewDownload(String url, String fileName, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback, RecommendBoutique rb, int index) throws DbException {
		HttpHandler<File> old = rb.getHandler();
		if (old != null) {
			old.cancel();
		}
		rb.setApkpath(url);
		rb.setFileSavePath(target);
		rb.setProgress(0);
		rb.setCurrent(0);
		rb.setFileLength(0);
		rb.setTotal(0);
		rb.setSpeed(null);
		HttpHandler<File> handler = http.download(url, target, autoResume, autoRename,
				new ManagerCallBack(this, rb, callback));
		rb.setHandler(handler);
		rb.setState(handler.getState());
		if (!downloadInfoList.contains(rb)) {
			downloadInfoList.add(Math.min(index, downloadInfoList.size()), rb);
		}
		db.saveOrUpdate(rb);
	}

	/** Continues rb's download into its file, asking only for the bytes still missing. */
	public synchronized void resumeDownload(RecommendBoutique rb, RequestCallBack<File> callback) throws DbException {
		HttpHandler<File> old = rb.getHandler();
		if (old != null) {
			old.cancel();
		}
		HttpHandler<File> handler = http.download(rb.getApkpath(), rb.getFileSavePath(), true, false,
				new ManagerCallBack(this, rb, callback));
		rb.setHandler(handler);
		rb.setState(handler.getState());
		save(rb);
	}

	/** Cancels rb's download (its state becomes CANCELLED unless it had ended). */
	public synchronized void stopDownload(RecommendBoutique rb) throws DbException {
		HttpHandler<File> handler = rb.getHandler();
		if (handler != null) {
			handler.cancel();
			rb.setState(handler.getState());
		}
		save(rb);
	}

	/** Cancels rb's download and drops it from the list and the database; rb is left with no state. */
	public synchronized void removeDownload(RecommendBoutique rb) throws DbException {
		HttpHandler<File> handler = rb.getHandler();
		if (handler != null) {
			handler.cancel();
		}
		rb.setHandler(null);
		rb.setState(null);
		downloadInfoList.remove(rb);
		db.delete(rb);
	}

	/** Writes rb to the database while it is in the list (a removed item stays removed). */
	private void save(RecommendBoutique rb) throws DbException {
		if (downloadInfoList.contains(rb)) {
			db.saveOrUpdate(rb);
		}
	}

	/**
	 * The callback of every managed download: copies the download's state, sizes and speed into its
	 * RecommendBoutique, saves it, then hands the event on to the base callback (which takes the user
	 * tag). Events of a download that is no longer the item's own are dropped.
	 */
	public static class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadManager manager;
		private final RecommendBoutique rb;
		private RequestCallBack<File> baseCallBack;
		private long lastTime;
		private long lastBytes = -1;

		ManagerCallBack(DownloadManager manager, RecommendBoutique rb, RequestCallBack<File> baseCallBack) {
			this.manager = manager;
			this.rb = rb;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? super.getUserTag() : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack == null) {
				super.setUserTag(userTag);
			} else {
				baseCallBack.setUserTag(userTag);
			}
		}

		/** Whether this is still the callback of rb's own download. */
		private boolean isCurrent() {
			HttpHandler<File> handler = rb.getHandler();
			return handler != null && handler.getRequestCallBack() == this;
		}

		/** Copies the download's state into rb and saves it. */
		private void record() {
			rb.setState(rb.getHandler().getState());
			try {
				manager.save(rb);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}

		@Override
		public void onStart() {
			if (!isCurrent()) {
				return;
			}
			record();
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (!isCurrent()) {
				return;
			}
			long now = System.nanoTime() / 1000000;
			if (lastBytes < 0) {
				rb.setSpeed("0KB/s");
			} else if (now > lastTime) {
				rb.setSpeed((current - lastBytes) * 1000 / (now - lastTime) / 1024 + "KB/s");
			}
			lastTime = now;
			lastBytes = current;
			rb.setFileLength(total);
			rb.setTotal(total);
			rb.setProgress(current);
			rb.setCurrent(current);
			record();
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (!isCurrent()) {
				return;
			}
			rb.setFileSavePath(responseInfo.result.getAbsolutePath());
			record();
			Context context = manager.context;
			if (context.getSharedPreferences("bsrt", Context.MODE_PRIVATE).getBoolean("setting_install", true)) {
				InstallApkUtils.installApk(context, responseInfo.result);
			}
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (!isCurrent()) {
				return;
			}
			record();
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			if (!isCurrent()) {
				return;
			}
			record();
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
