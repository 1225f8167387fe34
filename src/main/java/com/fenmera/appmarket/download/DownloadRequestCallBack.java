package com.fenmera.appmarket.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Redraws the row of a download on each of its events: the row's ViewHolderDownloadBase is held
 * weakly in the user tag (see DownloadUITackle.updateData).
 */
public class DownloadRequestCallBack extends RequestCallBack<File> {

	private void refreshListItem() {
		Object tag = getUserTag();
		if (tag instanceof WeakReference) {
			Object holder = ((WeakReference<?>) tag).get();
			if (holder instanceof ViewHolderDownloadBase) {
				((ViewHolderDownloadBase) holder).refresh();
			}
		}
	}

	@Override
	public void onStart() {
		refreshListItem();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		refreshListItem();
	}

	@Override
	public void onSuccess(ResponseInfo<File> responseInfo) {
		refreshListItem();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		refreshListItem();
	}

	@Override
	public void onCancelled() {
		refreshListItem();
	}
}
