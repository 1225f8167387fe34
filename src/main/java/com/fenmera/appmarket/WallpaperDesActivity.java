/*
 * Shows a swipeable full-screen gallery of the wallpaper URLs passed in the launching intent, and
 * lets the user set the current one as the system wallpaper or crop it first. onCreate builds one
 * ImageView per URL and tags each with its URL, and the pager adapter loads that URL into the view
 * through Picasso at screen size. The cut button downloads the current image into the download
 * directory, and the handler then opens a crop activity on that file. onActivityResult shows the
 * cropped file on the current page and puts its path in the save button's tag. The save button
 * sets the wallpaper from that stored path, or, when the tag is empty, fetches the current URL and
 * sets the decoded bytes on the main thread; network callbacks reach the UI only through
 * WDAHandler messages.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/*
 * 壁纸大图
 */
public class WallpaperDesActivity extends Activity{

	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.btn_save)
	private Button btn_save;
	@ViewInject(R.id.btn_back)
	private Button btn_back;

	private Context mContext;
	/**
	 * Large-image URLs from the "strs" extra; page i shows strs[i], and btn_cut and btn_save read
	 * the current page's URL from here.
	 */
	private String[] strs;
	/**
	 * One view per URL, created once by createImage and reused by the adapter each time a page is
	 * instantiated; each view's tag holds its URL.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private PagerAdapter pagerAdapter;
	AlertDialog.Builder builder;
	/**
	 * The progress dialog last shown by dialog(); handler cases and btn_save cancel whatever this
	 * field holds at that moment.
	 */
	private AlertDialog create;
	OkHttpClient client = APPMarketApplication.client;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there.
	 */
	WDAHandler handler = new WDAHandler(this);
	/**
	 * Request code passed to the crop activity and matched in onActivityResult.
	 */
	private static final int CROP_SMALL_PICTURE = 4; //裁剪图片
	private Uri imageUri;
	/**
	 * Page whose view currently shows a cropped bitmap; stays -1 until the first crop completes
	 * and is not reset afterwards.
	 */
	private int pagerIndex = -1;
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpager_des);
		ViewUtils.inject(this);
		mContext = this;

		Intent intent = getIntent();
		// createImage requires this extra, because strs.length on a null array throws
		// NullPointerException.
		strs = intent.getStringArrayExtra("strs");
		index = intent.getIntExtra("index", 0);

		// Must run before the adapter is set, since getCount reports imageViews.size().
		createImage();

		btn_back.setText(" 壁纸大图");

		pagerAdapter = new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {

				((ViewPager)container).removeView(imageViews.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The image is reloaded from the URL tag on every instantiation, so a cropped
				// bitmap on a page that leaves the pager's range and comes back is replaced by the
				// original.
				ImageView image = imageViews.get(position);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Picasso.with(mContext).
				load((String)image.getTag())
				.resize(MainActivity.screenWidth, MainActivity.screenHeight)
				.placeholder(R.drawable.ic_stub)
				.error(R.drawable.ic_error)
				.into(image);
				((ViewPager)container).addView(image);
				return image;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so identity is enough.
				return view==object;
			}

			@Override
			public int getCount() {
				return imageViews.size();
			}
		};
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(index);
		// The listener is attached after setCurrentItem, so the initial jump to index does not
		// reach onPageSelected.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageSelected(int position) {
				// Clearing the tag makes btn_save fetch the newly selected page's URL instead of
				// using a crop made on another page.
				btn_save.setTag(null);
				// Once a crop has been shown, the cropped page is reloaded from its URL on each
				// page change. Example: a crop on page 2 sets pagerIndex to 2, and a swipe to page
				// 3 puts page 2's original image back.
				if(pagerIndex != -1){
					ImageView image = imageViews.get(pagerIndex);
					Picasso.with(mContext).
					load((String)image.getTag())
					.resize(MainActivity.screenWidth, MainActivity.screenHeight)
					.placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error)
					.into(image);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void createImage() {

		// Views are added in URL order, so index i of imageViews, of strs and of the pager all
		// refer to the same image.
		for (int i = 0; i < strs.length; i++) {
			ImageView iamge = new ImageView(mContext);
			iamge.setTag(strs[i]);
			imageViews.add(iamge);
		}
	}

	/**
	 * 后退
	 */
	@OnClick(R.id.btn_back)
	public void btn_back(View v){
		finish();
	}

	/**
	 * 剪切壁纸
	 */
	@OnClick(R.id.btn_cut)
	public void btn_cut(View vi){
		// Shown before the request; handler case 10 or case 2 cancels it.
		dialog("正在启动裁剪功能,请稍等...");
		int currentItem = pager.getCurrentItem();
		final String url = strs[currentItem];
		String downloadDirPath = FilePathUtils.getDownloadDirPath();
		// The substring keeps the leading slash, so it joins the directory path with a separator;
		// "…/img/a.jpg" gives "/a.jpg". A URL with no slash makes lastIndexOf return -1, and
		// substring(-1) throws.
		final String fileName = url.substring(url.lastIndexOf("/"));
		final File file = new File(downloadDirPath+fileName);

		LogUtils.i(Environment.getExternalStorageDirectory().getAbsolutePath()+""+fileName);
		
		//设置网络
		client.setCookieHandler(new CookieManager(new PersistentCookieStore(mContext), CookiePolicy.ACCEPT_ALL));

		//请求网络
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

			@Override
			public void onResponse(Response res) {
				// Runs on OkHttp's callback thread; the file is written here and only its path
				// goes to the main thread as message 10. Any non-success status becomes message 2
				// with the code.
				if(res.isSuccessful()){
					try {
						FileOutputStream fos = new FileOutputStream(file);
						// The whole body is read into memory before it is written; any failure
						// while writing becomes message 2 carrying the exception text.
						fos.write(res.body().bytes());//写入文件
						fos.close();
						Message msg = handler.obtainMessage();
						msg.what = 10;
						msg.obj = file.getAbsolutePath();
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = handler.obtainMessage();
						msg.obj = e.getMessage();
						msg.what = 2;
						handler.sendMessage(msg );
					}
				}else{
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = "服务器错误:"+res.code();
					handler.sendMessage(msg );
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = "网络错误:"+e.getMessage();
				handler.sendMessage(msg );
			}
		});
	}

	/**
	 * 设置壁纸
	 */
	@OnClick(R.id.btn_save)
	public void btn_save(View v){
		dialog("正在为您设置壁纸,请稍等...");
		// Set to the cropped file's path by onActivityResult and cleared on each page change.
		String path = (String) btn_save.getTag();
		if(path != null && !"".equals(path)){
			/** 加载本机图片 */

			WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);

			Bitmap bitmap = BitmapFactory.decodeFile(path);

			try {
				// This runs in the click handler on the main thread; an IOException goes through
				// message 2, which cancels the dialog.
				wallpaperManager.setBitmap(bitmap);
				create.cancel();
				Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = e.getMessage();
				handler.sendMessage(msg );
			}
		}else{
			/** 加载网络图片 */
			int currentItem = pager.getCurrentItem();
			final String url = strs[currentItem];
			
			//设置网络
			client.setCookieHandler(new CookieManager(new PersistentCookieStore(mContext), CookiePolicy.ACCEPT_ALL));

			//请求网络
			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

				@Override
				public void onResponse(Response res) throws IOException {
					if(res.isSuccessful()){
						Message msg = handler.obtainMessage();
						msg.what = 1;
						// Bytes are read on the callback thread and decoded on the main thread in
						// case 1; a body cut off fails as the network does.
						try {
							msg.obj = res.body().bytes();
						} catch (IOException e) {
							onFailure(res.request(), e);
							return;
						}
						handler.sendMessage(msg);
					}else{
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = "服务器错误:"+res.code();
						handler.sendMessage(msg );
					}
				}

				@Override
				public void onFailure(Request request, IOException e) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = "网络错误:"+e.getMessage();
					handler.sendMessage(msg );
				}
			});
		}
	}

	/**
	 * Holds the activity weakly, so messages arriving after it is gone do nothing. Codes: 1
	 * carries image bytes, 10 a downloaded file path, 2 and -1 a text to toast, and -2 means
	 * setting the wallpaper failed.
	 */
	static class WDAHandler extends Handler{
		WeakReference<WallpaperDesActivity> mReference;
		WDAHandler(WallpaperDesActivity reference){
			mReference = new WeakReference<WallpaperDesActivity>(reference);
		}
		@Override
		public void handleMessage(Message msg) {
			WallpaperDesActivity activity = mReference.get();
			// 界面已被回收
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				byte[] bytes = (byte[]) msg.obj;
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
				try {
					wallpaperManager.setBitmap(bitmap);
					Toast.makeText(activity.mContext, "设置成功", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					// finally cancels the dialog before this -2 message is handled, so that case
					// only shows the toast.
					sendEmptyMessage(-2);
				} finally {
					activity.create.cancel();
				}
				break;

			case -2:
				if(activity.create != null){
					activity.create.cancel();
				}
				Toast.makeText(activity, "设置失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if(activity.create != null){
					activity.create.cancel();
				}
				Toast.makeText(activity.mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				if(activity.create != null){
					activity.create.cancel();
				}
				Toast.makeText(activity.mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 10:
				activity.create.cancel();
				String filePath = (String) msg.obj;
				activity.imageUri = Uri.parse("file://" + filePath);
				
				/**
				 * 裁剪图片
				 */
				activity.cropImageUri(activity.imageUri, MainActivity.screenWidth/2, MainActivity.screenHeight, CROP_SMALL_PICTURE);
				break;

			default:
				break;
			}
		}
	}

	private void dialog(String str){
		// Each call builds a new dialog the user cannot dismiss and overwrites create, so a dialog
		// that is still showing loses its only reference here.
		builder = new AlertDialog.Builder(mContext);
		builder.setMessage(str)
		.setCancelable(false);
		create = builder.create();
		create.show();
	}
	/**
	 * 
	 * 功能描述：裁剪图片的后续处理
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled crop leaves the page and the save tag unchanged.
		if (resultCode == RESULT_OK) {
			Bitmap formbit = null;
			switch (requestCode) {
			case CROP_SMALL_PICTURE:
				if (imageUri != null) {
					// return-data is false, so the cropped image is read from the file at
					// imageUri, not from the result intent.
					formbit = decodeUriAsBitmap(imageUri);
					int currentItem = pager.getCurrentItem();
					ImageView image = imageViews.get(currentItem);
					image.setImageBitmap(formbit);
					// Recording the page lets onPageSelected restore the original later; the path
					// in the tag makes btn_save use the local file.
					pagerIndex=currentItem;
					btn_save.setTag(imageUri.getPath());
					pagerAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, "图片不能加载", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 
	 * @Description：进行图片的裁剪
	 * @param uri
	 * @param outputX
	 * @param outputY
	 * @param requestCode
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Implicit intent; startActivityForResult throws ActivityNotFoundException when no
		// installed activity handles this action.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", MainActivity.screenWidth/2);
		intent.putExtra("aspectY", MainActivity.screenHeight);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// The crop output overwrites the downloaded file in place.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 
	 * @Description：根据Uri 获取图片
	 * @param uri
	 * @return Bitmap
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		// Stays null when the stream cannot be opened or decoded, and the caller then sets a null
		// bitmap on the page.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
			e.printStackTrace();
		}
		return bitmap;
	}
}
