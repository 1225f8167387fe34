package com.fenmera.appmarket.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The application: the shared okhttp client, whose cookies (the login session) are kept in
 * PersistentCookieStore, a main-thread handler that shows the messages of IntegrateUtils (what 1,
 * the text to show) and InstallReceiver (what 0, the name of an app whose APK was deleted), and
 * Universal Image Loader's set-up.
 */
public class APPMarketApplication extends Application {

	/** Created with the class, so it exists before any Activity or Service is built. */
	public static OkHttpClient client = new OkHttpClient();

	public Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(APPMarketApplication.this, msg.obj + " 的安装包已删除",
						Toast.LENGTH_SHORT).show();
				break;
			case HandlerConstant.SUCCESS:
				Toast.makeText(APPMarketApplication.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		client.setCookieHandler(new CookieManager(new PersistentCookieStore(this),
				CookiePolicy.ACCEPT_ALL));
		ImageLoader.getInstance().init(
				new ImageLoaderConfiguration.Builder(this)
						.defaultDisplayImageOptions(DisplayImageOptionsUtils.getOptions())
						.build());
	}

}
