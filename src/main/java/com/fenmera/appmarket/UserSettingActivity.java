/*
 * Lets the user take a photo or pick an image and hands it back to the calling activity. A button
 * starts the matching picker through pick(). onActivityResult turns the answer into a result code
 * with a "bitmap" extra and then finishes. Gallery images are downsampled in decode() before they
 * are returned; the cancel button finishes without setting a result.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 设置头像: 拍照或从相册选择一张图片, 交回个人中心
 */
public class UserSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Tell the two pickers apart in onActivityResult, where any code other than REQUEST_CAMERA is
	 * handled as the gallery.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	/**
	 * 相册图片解码后的最长边(像素), Intent 传递的头像要小
	 */
	private static final int MAX_SIDE = 320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		findViewById(R.id.btn_user_setting_camera).setOnClickListener(this);
		findViewById(R.id.btn_user_setting_gallery).setOnClickListener(this);
		findViewById(R.id.btn_user_setting_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_user_setting_camera:
			pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			break;
		case R.id.btn_user_setting_gallery:
			pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
			break;
		// Reached by the cancel button, which has no picker.
		default:
			finish();
			break;
		}
	}

	private void pick(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// 没有相机或相册程序: 40, 无法得到图片
			setResult(40);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照或选图被取消: 留在本页, 可重选或取消
		if (resultCode != RESULT_OK) {
			return;
		}
		// 20 = 拍照的缩略图(一定有图), 30 = 相册的图(解码失败时为空, 个人中心提示), 40 = 相机没交回图片
		if (requestCode == REQUEST_CAMERA) {
			// Without an output file, ACTION_IMAGE_CAPTURE returns a small thumbnail in the "data"
			// extra.
			Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			if (bitmap == null) {
				setResult(40);
			} else {
				setResult(20, new Intent().putExtra("bitmap", bitmap));
			}
		} else {
			// When decode fails the extra is put with a null value.
			setResult(30, new Intent().putExtra("bitmap", decode(data == null ? null : data.getData())));
		}
		finish();
	}

	/**
	 * 把相册返回的图片解码成最长边不超过 MAX_SIDE 的小图, 失败返回 null
	 */
	private Bitmap decode(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass only fills outWidth and outHeight; if the stream cannot be decoded
			// they are -1, the loop below does not run, and the second pass returns null.
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// The sample size doubles until the longest side fits: a 4000x3000 image gives 2000,
			// 1000, 500 and then 250, so inSampleSize is 16 and the result is about 250x188.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
