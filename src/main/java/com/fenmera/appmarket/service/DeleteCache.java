package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * 退出时清除本应用的缓存文件(内部与外部缓存目录的内容)
 */
public class DeleteCache extends IntentService {

	public DeleteCache() {
		super(DeleteCache.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		clear(getCacheDir());
		clear(getExternalCacheDir());
	}

	/**
	 * 删除目录下的所有文件, 目录本身保留
	 */
	private void clear(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			clear(file);
			file.delete();
		}
	}
}
