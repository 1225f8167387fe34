package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.download.DownloadManager;
import com.fenmera.appmarket.download.DownloadService;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBService extends IntentService {

	private DownloadManager downloadManager;

	public DBService() {
		super(DBService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		downloadManager = DownloadService.getDownloadManager(getBaseContext());
		List<RecommendBoutique> remove = new ArrayList<RecommendBoutique>();
		int count = downloadManager.getDownloadInfoListCount();
		for (int i = 0; i < count; i++) {
			RecommendBoutique downloadInfo = downloadManager.getDownloadInfo(i);
			String fileSavePath = downloadInfo.getFileSavePath();
			File file = new File(fileSavePath);
			if (!file.exists()) {
				remove.add(downloadInfo);
			}
		}
		while (remove.size() > 0) {
			try {
				downloadManager.removeDownload(remove.get(remove.size() - 1));
			} catch (DbException e) {
				new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
				LogUtils.e(e.getMessage());
			}
			remove.remove(remove.size() - 1);
		}

	}

}
