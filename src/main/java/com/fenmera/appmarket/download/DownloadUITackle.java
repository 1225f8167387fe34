/*
 * Turns a tap on a download entry into the matching DownloadManager action, and binds a running
 * download's callback to the row that shows it. updateData links a RecommendBoutique's HttpHandler
 * callback to a ViewHolderDownloadBase. tackleDownloadState and downloadStateTackle read a
 * download state and stop, resume or finish the download. They differ in that the first installs a
 * finished APK, while the second refreshes the adapter after a resume. DbException from the
 * manager is logged, not rethrown.
 */
package com.fenmera.appmarket.download;

import android.content.Context;
import android.widget.BaseAdapter;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadUITackle {

	/**
	 * 更新下载数据
	 * 
	 * @param holder
	 * @param rb
	 */
	public void updateData(ViewHolderDownloadBase holder,
			RecommendBoutique rb) {
		// With no handler there is no callback to bind, so the method does nothing.
		HttpHandler<File> handler = rb.getHandler();
		if (handler != null) {
			RequestCallBack<File> callBack = handler
					.getRequestCallBack();
			if (callBack instanceof DownloadManager.ManagerCallBack) {
				DownloadManager.ManagerCallBack mCallBack = (DownloadManager.ManagerCallBack) callBack;
				// The base callback is filled only when empty, so one already attached is kept.
				if (mCallBack.getBaseCallBack() == null) {
					mCallBack.setBaseCallBack(new DownloadRequestCallBack());
				}
			}
			// A weak reference lets a discarded row be garbage collected while the download keeps
			// running.
			callBack
					.setUserTag(new WeakReference<ViewHolderDownloadBase>(
							holder));
		}

	}
	/**
	 * 处理下载状态
	 * 
	 * @param mAppContext
	 * @param downloadManager
	 * @param rb
	 * @param state
	 */
	public void tackleDownloadState(Context mAppContext,
			DownloadManager downloadManager, RecommendBoutique rb,
			HttpHandler.State state) {

		// Works as a toggle: a queued or running download is stopped, a failed or cancelled one is
		// resumed with a fresh callback, and a finished one is installed from its save path.
		switch (state) {
		case WAITING:
		case STARTED:
		case LOADING:
			try {
				downloadManager.stopDownload(rb);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			break;
		case FAILURE:
		case CANCELLED:
			try {
				downloadManager.resumeDownload(rb,
						new DownloadRequestCallBack());
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			break;
		case SUCCESS:
			String path = rb.getFileSavePath();
			File file = new File(path);
			if (file != null) {
				InstallApkUtils.installApk(mAppContext, file);
			}
			break;
		default:
			LogUtils.i("default");

		}

	}
	//下载状态处理，只处理下载
	public void downloadStateTackle(DownloadManager downloadManager , RecommendBoutique rb, BaseAdapter adapter){
		HttpHandler.State state = rb.getState();
		switch (state) {
		case WAITING:
		case STARTED:
		case LOADING:
			try {
				downloadManager.stopDownload(rb);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			break;
		case FAILURE:
		case CANCELLED:
			try {
				downloadManager.resumeDownload(rb, new DownloadRequestCallBack());
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			// Only the resume branch notifies the adapter.
			adapter.notifyDataSetChanged();
			break;
		case SUCCESS:
			LogUtils.i("下载成功");
			break;

		default:
			break;
		}
	}
}
