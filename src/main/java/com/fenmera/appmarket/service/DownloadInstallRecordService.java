package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenmera.appmarket.engine.DownloadInstallRecord;

public class DownloadInstallRecordService extends IntentService {

	public DownloadInstallRecordService() {
		super(" com.fenmera.appmarket.service.DownloadInstallRecordService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DownloadInstallRecord downloadInstallRecord = new DownloadInstallRecord();
		String id = intent.getStringExtra("id");
		String type = intent.getStringExtra("type");
		downloadInstallRecord.loadData(id, type);
	}

}
