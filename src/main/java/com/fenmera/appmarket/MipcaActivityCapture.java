/*
 * Runs a QR scanner over the live camera preview, holding the camera only between onResume and
 * onPause. The preview needs both an open camera and a ready surface, so it is started by
 * whichever of onResume or surfaceCreated happens second. Frames are requested one at a time
 * through the one-shot callback, which onPreviewFrame arms again after each frame. A web link
 * opens in a viewer and ends the screen; any other text is shown once in a Toast.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;

/**
 * 扫一扫: 从相机的预览帧中识别二维码, 链接用浏览器打开, 其他文字用Toast显示
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * 打开的相机, onResume 到 onPause 之间有效
	 */
	Camera camera;
	/**
	 * Set in onCreate from the preview SurfaceView; startPreview gives it to the camera as the
	 * display.
	 */
	private SurfaceHolder holder;
	/**
	 * True from surfaceCreated until surfaceDestroyed; onResume checks it to decide whether it can
	 * start the preview itself.
	 */
	private boolean hasSurface;
	/**
	 * One reader serves every frame and is reset after each decode attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	/**
	 * 上次提示的文字, 同一个二维码只提示一次
	 */
	private String lastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 预览按竖屏旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.btn_capture_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null on a device without a back-facing camera and throws when
			// the camera is busy or refused, so both cases end in the same Toast and finish.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Rotates only the on-screen preview for portrait; the bytes passed to onPreviewFrame keep
		// the sensor's orientation.
		camera.setDisplayOrientation(90);
		// Arms just the next frame, so frames are not delivered faster than they are decoded.
		camera.setOneShotPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Clearing and releasing here lets other apps and the next onResume open the camera;
			// camera is set to null so surfaceCreated will not touch a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			// setPreviewDisplay needs a created surface, which is why both callers check that one
			// exists first.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtils.e("camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is gone; the next surfaceCreated sets this again and restarts the preview if
		// a camera is open.
		hasSurface = false;
	}

	/**
	 * 一帧预览(NV21, 前 宽x高 字节为亮度); 没识别出二维码时等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The crop starts at 0,0 and covers the whole frame, without mirroring; for a 640x480
		// preview the first 307200 bytes are read as luminance.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		String text = null;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// 这一帧没有可识别的二维码
		} finally {
			// Runs in finally, so the reader's state is cleared after a found code and after a
			// failed frame alike.
			reader.reset();
		}
		if (text != null) {
			Uri uri = Uri.parse(text);
			if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				// Returns before the callback is armed again, so no further frames are decoded.
				finish();
				return;
			}
			// While the same code stays in view, each frame decodes the same text, and this
			// comparison keeps the Toast from repeating; new text replaces lastText.
			if (!text.equals(lastText)) {
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				lastText = text;
			}
		}
		// Reached for frames with no code as well, so scanning goes on until a link is found or
		// onPause runs.
		camera.setOneShotPreviewCallback(this);
	}
}
