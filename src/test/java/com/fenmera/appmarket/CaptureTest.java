/*
 * Feeds the scanner screen a made-up camera frame that holds the QR code of a share link. Decoding
 * it must start ACTION_VIEW for that link and finish the scanner.
 */
package com.fenmera.appmarket;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends AppTestBase {

	@Test
	public void aFrameHoldingTheQrCodeOfALinkOpensTheLink() throws Exception {
		String url = "http://api.appstore.example/apps/share?id=2";
		// a 640x480 NV21 preview frame: white luminance with the code's dark modules at (170, 90)
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// NV21 stores width*height luma bytes and then half as many interleaved chroma bytes. Here
		// that is 307200 luma bytes set to 255 and 153600 chroma bytes set to 128, the neutral
		// chroma value.
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				if (code.get(x, y)) {
					// Each dark module becomes a black luma byte at row 90+y, column 170+x. For
					// example, x=0, y=0 lands at 90*640+170 = 57770, and the code covers columns
					// 170 to 469 and rows 90 to 389, inside the frame.
					frame[(90 + y) * 640 + 170 + x] = 0;
				}
			}
		}
		// the scan button of the home screen
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
		// Hands the bytes to the preview callback that the activity set on its camera. The
		// assertions that follow expect decoding and the started activity before this call
		// returns.
		shadowOf(capture.camera).invokePreviewCallback(frame);
		Intent opened = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(url), opened.getData());
		assertTrue(capture.isFinishing());
	}
}
