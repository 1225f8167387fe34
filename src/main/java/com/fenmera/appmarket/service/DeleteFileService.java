package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenmera.appmarket.CleanCacheActivity;

import java.io.File;

public class DeleteFileService extends IntentService {

	public DeleteFileService() {
		super(DeleteFileService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String path = intent.getStringExtra("path");
		int index = intent.getIntExtra("index", -1);
		File file = new File(path);
		if (index != -1) {
			CleanCacheActivity.installApks.remove(index);
		}

		if (file != null) {
			file.delete();
		}
	}

}
