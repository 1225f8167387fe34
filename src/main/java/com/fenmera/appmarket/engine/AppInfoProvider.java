/*
 * Reads installed packages from the PackageManager and turns them into app records: AppInfo lists
 * (all, user only, system only), package-name lists, version lists for the server, and a
 * package-to-version map. The three AppInfo getters share one loop body. Each fills package,
 * version, label and icon at once, and asks the hidden getPackageSizeInfo through reflection. A
 * SacnObserver then writes the total size into the same AppInfo when the system answers. Icons are
 * rasterised by drawIcon. The static getters query with flag 0 and skip packages with no version
 * name.
 */
package com.fenmera.appmarket.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.fenmera.appmarket.domain.AppInfo;
import com.fenmera.appmarket.domain.Appinfo2Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfoProvider {

	/**
	 * Holds the most recent observer made by the getters; each package gets its own.
	 */
	SacnObserver observer;

	/**
	 * 获取app的相关属性
	 * 
	 * @param context
	 *            上下文
	 */

	public List<AppInfo> getAppinfos(Context context) {
		PackageManager pm = context.getPackageManager();
		// GET_PERMISSIONS asks for each package's requested permissions along with the basic info.
		List<PackageInfo> packinfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		List<AppInfo> appinfos = new ArrayList<AppInfo>();

		for (PackageInfo info : packinfos) {
			AppInfo appInfo = new AppInfo();
			// 获取应用程序的大小 --反射
			try {

				// getPackageSizeInfo is not public API, so it is looked up by reflection. Any
				// failure, including its absence, is only printed, and the AppInfo then gets no
				// size.
				Method method = PackageManager.class.getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				observer = new SacnObserver(info.packageName, appInfo);
				// The size arrives through the observer callback, not from this call, so it may
				// still be unset when the list is returned.
				method.invoke(pm, info.packageName, observer);

			} catch (Exception e) {
				e.printStackTrace();
			}

			appInfo.setPackname(info.packageName);
			appInfo.setVersion(info.versionName);
			appInfo.setAppName(info.applicationInfo.loadLabel(pm).toString());
			appInfo.setAppIcon(info.applicationInfo.loadIcon(pm));
			// 判断是否为用户应用
			if (filterApp(info.applicationInfo)) {
				appInfo.setUserApp(true);
			} else {
				appInfo.setUserApp(false);
			}
			appinfos.add(appInfo);
		}

		return appinfos;
	}

	/**
	 * 获取用户的app的相关属性
	 * 
	 * @param context
	 *            上下文
	 */

	public List<AppInfo> getUserAppinfos(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packinfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		List<AppInfo> appinfos = new ArrayList<AppInfo>();

		for (PackageInfo info : packinfos) {
			// 判断是系统 应用
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				AppInfo appInfo = new AppInfo();
				// 获取应用程序的大小 --反射
				try {

					Method method = PackageManager.class.getDeclaredMethod("getPackageSizeInfo", String.class,
							IPackageStatsObserver.class);
					observer = new SacnObserver(info.packageName, appInfo);
					method.invoke(pm, info.packageName, observer);

				} catch (Exception e) {
					e.printStackTrace();
				}

				appInfo.setPackname(info.packageName);
				appInfo.setVersion(info.versionName);
				appInfo.setAppName(info.applicationInfo.loadLabel(pm).toString());
				appInfo.setAppIcon(info.applicationInfo.loadIcon(pm));
				appinfos.add(appInfo);
			}
		}

		return appinfos;
	}

	public List<AppInfo> getSystemAppinfos(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packinfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		List<AppInfo> appinfos = new ArrayList<AppInfo>();

		for (PackageInfo info : packinfos) {
			// 判断是系统 应用
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				AppInfo appInfo = new AppInfo();
				// 获取应用程序的大小 --反射
				try {

					Method method = PackageManager.class.getDeclaredMethod("getPackageSizeInfo", String.class,
							IPackageStatsObserver.class);
					observer = new SacnObserver(info.packageName, appInfo);
					method.invoke(pm, info.packageName, observer);

				} catch (Exception e) {
					e.printStackTrace();
				}

				appInfo.setPackname(info.packageName);
				appInfo.setVersion(info.versionName);
				appInfo.setAppName(info.applicationInfo.loadLabel(pm).toString());
				appInfo.setAppIcon(info.applicationInfo.loadIcon(pm));
				appinfos.add(appInfo);
			}
		}
		return appinfos;
	}

	public static Bitmap getAppIcon(Context context, String packName) {
		Bitmap bitmap = null;
		PackageManager pm = context.getPackageManager();
		try {
			// An unknown package name is caught and printed, and null is returned.
			ApplicationInfo appInfo = pm.getApplicationInfo(packName, PackageManager.GET_META_DATA);
			bitmap = drawIcon(pm.getApplicationIcon(appInfo));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/** Draws an icon into a bitmap of its own size: an adaptive or vector icon is no BitmapDrawable. */
	public static Bitmap drawIcon(Drawable icon) {
		// createBitmap throws if the intrinsic size is not positive, as with a drawable that
		// reports -1 for having no intrinsic size.
		Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		// Bounds must be set before draw, or the drawable paints into its default empty bounds.
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Binder callback for one package-size query. It writes into the AppInfo it was created with.
	 */
	final class SacnObserver extends IPackageStatsObserver.Stub {

		String packname;
		AppInfo appInfo;

		public SacnObserver(String packname, AppInfo appInfo) {
			this.packname = packname;
			this.appInfo = appInfo;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
			long codeSize = pStats.codeSize;
			long cacheSize = pStats.cacheSize;
			long dataSize = pStats.dataSize;
			// The total is code plus cache plus data, e.g. 10 MB + 2 MB + 3 MB = 15 MB.
			long size = codeSize + cacheSize + dataSize;
			// 设置大小的关联
			appInfo.setSize(size);
		}

	}

	/**
	 * 获取用户安装的App的包名集合
	 * 
	 * @param context
	 *            上下文
	 */

	public static List<String> getUserApps(Context context) {
		PackageManager pckMan = context.getPackageManager();
		List<String> list = new ArrayList<String>();
		// Flag 0 returns basic package info only.
		List<PackageInfo> packs = pckMan.getInstalledPackages(0);
		int count = packs.size();
		for (int i = 0; i < count; i++) {
			PackageInfo p = packs.get(i);
			// Packages without a version name are skipped.
			if ((p.versionName) == null) {
				continue;
			}
			ApplicationInfo appInfo = p.applicationInfo;

			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { // 用户app
				String packageName = appInfo.packageName;
				list.add(packageName);
			}

		}
		return list;
	}

	/**判断是否为用户应用（含已更新的系统应用）*/
	public static boolean filterApp(ApplicationInfo info) {
		// An updated system app returns true even though FLAG_SYSTEM is also set. A plain system
		// app falls through to false.
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return true;
		} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取安装的App的包名及版本号集合
	 * 
	 * @param context
	 *            上下文
	 */
	public static List<Appinfo2Server> getAppinfo2Server(Context context){
		List<Appinfo2Server> list = new ArrayList<Appinfo2Server>();
		PackageManager pckMan = context.getPackageManager();
		List<PackageInfo> packs = pckMan.getInstalledPackages(0);
		int count = packs.size();

		for (int i = 0; i < count; i++) {
			PackageInfo p = packs.get(i);
			if ((p.versionName) == null) {
				continue;
			}
			ApplicationInfo appInfo = p.applicationInfo;
			String packageName = appInfo.packageName;
			int versionCode = p.versionCode;
			String versionName = p.versionName;
			Appinfo2Server app = new Appinfo2Server();
			app.setPackageName(packageName);
			// The int version code is sent as text, e.g. 42 becomes "42".
			app.setVersionCode(versionCode+"");
			app.setVersionName(versionName);
			list.add(app);


		}
		return list;
		
		
	}
	
	public static Map<String, String> getInstallApp(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		int count = packs.size();

		for (int i = 0; i < count; i++) {
			PackageInfo p = packs.get(i);
			if ((p.versionName) == null) {
				continue;
			}
			ApplicationInfo appInfo = p.applicationInfo;
			String packageName = appInfo.packageName;
			String versionName = p.versionName;
			// Keyed by package name, so each package appears once.
			map.put(packageName, versionName);

		}
		return map;
	}


}
