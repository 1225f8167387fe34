/*
 * Drives DownloadManager directly against the test server, using catalogue entries built by app().
 * One test lets a download finish and checks the file, the entry's length and progress, and the
 * row stored for it in the xUtils database. The other stops a download, resumes it, and expects
 * the whole file with a single entry left in the manager's list.
 */
package com.fenmera.appmarket.download;

import android.content.Context;

import com.fenmera.appmarket.AppTestBase;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DownloadManagerTest extends AppTestBase {

	/**
	 * Name and apk name are both the package. apkpath is the server's download address for the
	 * given file.
	 */
	private RecommendBoutique app(String pkg, String apk) {
		RecommendBoutique rb = new RecommendBoutique();
		rb.setName(pkg);
		rb.setApkName(pkg);
		rb.setAppId("1");
		rb.setApkpath(server.HOST + "download/" + apk);
		return rb;
	}

	@Test
	public void downloadReachesSuccessAndIsKeptInTheDatabase() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final DownloadManager manager = DownloadService.getDownloadManager(ctx);
		final RecommendBoutique rb = app("com.example.notes", "com.example.notes-3.apk");
		manager.addNewDownload(rb.getApkpath(), "bt", FilePathUtils.getDownloadAPkPath(ctx), true, false, null, rb);
		// The entry already has a state when addNewDownload returns, so the wait below starts from
		// a set value.
		assertNotNull(rb.getState());
		waitFor(() -> rb.getState() == HttpHandler.State.SUCCESS);
		File file = new File(rb.getFileSavePath());
		assertTrue(file.length() > 0);
		// After success, the file's length, the reported total and the progress are one and the
		// same number.
		assertEquals(file.length(), rb.getFileLength());
		assertEquals(file.length(), rb.getProgress());
		// The row is read by name through a fresh DbUtils, so the success state must have been
		// written to the database.
		RecommendBoutique row = DbUtils.create(ctx).findFirst(
				Selector.from(RecommendBoutique.class).where("name", "=", "com.example.notes"));
		assertEquals(HttpHandler.State.SUCCESS, row.getState());
		assertEquals(rb.getFileSavePath(), row.getFileSavePath());
	}

	@Test
	public void stoppedDownloadResumesToTheWholeFile() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DownloadManager manager = DownloadService.getDownloadManager(ctx);
		final RecommendBoutique rb = app("com.example.tanks", "com.example.tanks-30.apk");
		manager.addNewDownload(rb.getApkpath(), "bt", FilePathUtils.getDownloadAPkPath(ctx), true, false, null, rb);
		// Stopped right after it is added, the download may leave a partial file, yet resuming
		// must still reach the full length.
		manager.stopDownload(rb);
		waitFor(() -> rb.getState() == HttpHandler.State.CANCELLED);
		manager.resumeDownload(rb, new DownloadRequestCallBack());
		waitFor(() -> rb.getState() == HttpHandler.State.SUCCESS);
		assertEquals(new File(rb.getFileSavePath()).length(), rb.getFileLength());
		// Resuming reuses the entry, so the manager still lists exactly one download.
		assertEquals(1, manager.getDownloadInfoListCount());
	}
}
