/*
 * Scans every installed package's cache size through reflective PackageManager calls on a
 * background AsyncTask and shows the total in a four-row list, with optional walks of external
 * storage for .apk archives and files of at least 10 MiB. Stats callbacks write into cacheInfo
 * from other threads while the scan thread sums it and publishes strings to onProgressUpdate on
 * the UI thread. Pressing the clean button either stops the scan or invokes freeStorageAndNotify
 * reflectively while a worker thread feeds a shrinking total to CCAHandler. The static vectors and
 * byte totals are shared with CleanApkActivity and CleanBigFileActivity, which are opened for rows
 * 2 and 3; onActivityResult rebuilds those rows from the vectors, and onDestroy resets everything.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.BigFile;
import com.fenmera.appmarket.domain.CleanCacheItem;
import com.fenmera.appmarket.domain.UnInstallApk;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.HandlerConstant;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 清理缓存Activity
 */
public class CleanCacheActivity extends Activity {

    /**
     * Request code for the big-file screen; its result makes onActivityResult rebuild row 3 from
     * bigFiles.
     */
    protected static final int REQUEST_BIGFILE = 1;
    /**
     * Serves both as the request code for the apk screen and as msg.what for each countdown step
     * sent to CCAHandler; the two uses never meet because one goes through onActivityResult and
     * the other through the handler.
     */
    private static final int REQUEST_CLEAN = 0;
    /**
     * Always holds four rows in a fixed order: 0 app cache, 1 process management, 2 apk files, 3
     * big files; listeners, scan, handler and adapter all address rows by these indices.
     */
    private List<CleanCacheItem> cacheItems;
    private StateBarTop barTop = new StateBarTop();
    private CleanAdapter cleanAdapter;
    /**
     * Built during field initialisation on the main thread, so it binds to the main looper and its
     * handleMessage runs on the UI thread.
     */
    CCAHandler handler = new CCAHandler(this);
    /**
     * Latest cache total written by the scan thread; the clean button's worker thread later halves
     * it down to zero.
     */
    private long sums;
    private Button btn_clean;
    private TextView tv_clear, tv_cache_des;
    /**
     * Static, so onCreate resets it; it becomes true when clean is pressed, when the scan finishes
     * or on destroy, and the scan loop checks it before each package.
     */
    public static boolean isStop = false;
    private ListView lv_clear_cache;
    private Context mContext;
    /**
     * Package name to cache bytes; each key is written at most once per package by a stats
     * callback, so repeated sums stay stable.
     */
    private Map<String, Long> cacheInfo;
    PackageManager pm;
    private CleanCacheItem cacheItem;
    View scanView;
    List<Long> caches;
    private final int REQUEST_PROGRESS = 2;
    /**
     * False only while the in-scan file walk runs, so progress updates from that walk, which carry
     * "0" as the cache value, do not overwrite the cache row.
     */
    private boolean isStart = true;
    private TranslateAnimation animation;
    private CleanCacheItem apkItem;
    private CleanCacheItem bigFileItem;
    /**
     * Ensures the file walk inside the scan task starts at most once per activity instance.
     */
    private boolean isStartFile;
    /**
     * Static and synchronized so the scan threads can add while the child screens read; cleared in
     * onDestroy.
     */
    public final static Vector<BigFile> bigFiles = new Vector<BigFile>();
    public final static Vector<UnInstallApk> installApks = new Vector<UnInstallApk>();
    /**
     * Set only by the dialog's clean button; until then rows 2 and 3 open the dialog instead of
     * their screens and the scan loop skips the file walk.
     */
    private boolean isSacnFile;

    /**
     * Byte totals of found apk archives and big files; static so they outlive a single task and
     * are zeroed in onDestroy.
     */
    public static long apkSum = 0;
    public static long bigFileSum = 0;
    /**
     * Set together with isSacnFile by the dialog and cleared when findBigFile completes.
     */
    private boolean isCleanBigFile;
    //定义大文件标准,10M
    final long BIG_SIZE = 10*1024*1024;
    private CleanCacheItem progressItem;
    /**
     * True while CleanBigFileActivity is open, so scan progress also refreshes that screen's
     * static adapter; cleared in onActivityResult.
     */
    private boolean isUpdateBigFile;
    /**
     * Same role as isUpdateBigFile for CleanApkActivity.
     */
    private boolean isUpdateApk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A previous instance may have left the static flag true, which would end the new scan
        // before its first package.
        isStop = false;
        // 设置状态栏颜色
        barTop.setTranslucentStatus(getWindow(), this);
        setContentView(R.layout.activity_cleancache);
        mContext = this;
        Button imgBack = (Button) findViewById(R.id.img_back_activity_cleancache);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The rows must exist before the adapter and scanCache, which reads indices 0 to 3.
        cacheItems = new ArrayList<CleanCacheItem>();
        // 填充数据
        fillClearItemData();
        scanView = findViewById(R.id.view_scan_activity_cleancache);
        caches = new ArrayList<Long>();
        // 提示文本
        tv_clear = (TextView) findViewById(R.id.tv_cache_activity_cleancache);
        btn_clean = (Button) findViewById(R.id.btn_clean_activity_cleancache);
        tv_cache_des = (TextView) findViewById(R.id.tv_cache_des_activity_cleancache);
        lv_clear_cache = (ListView) findViewById(R.id.lv_activity_cleancache);
        cleanAdapter = new CleanAdapter();
        lv_clear_cache.setAdapter(cleanAdapter);
        lv_clear_cache.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row 0 has no action; row 1 opens the process screen; rows 2 and 3 need the file
                // scan enabled first and otherwise show the confirmation dialog.
                switch (position) {
                    case 1:
                        Intent progressIntent = new Intent(mContext,
                                CleanProgressActivity.class);
                        startActivityForResult(progressIntent, REQUEST_PROGRESS);
                        break;
                    case 2:
                        if (!isSacnFile) {
                            dialogShow();
                        } else {
                            Intent apkIntent = new Intent(CleanCacheActivity.this,
                                    CleanApkActivity.class);
                            // Set before starting so progress updates arriving while the apk
                            // screen is open refresh its list.
                            isUpdateApk = true;
                            startActivityForResult(apkIntent, REQUEST_CLEAN);
                        }
                        break;
                    case 3:
                        if (!isSacnFile) {
                            dialogShow();

                        } else {
                            Intent fileIntent = new Intent(CleanCacheActivity.this,
                                    CleanBigFileActivity.class);
                            isUpdateBigFile = true;
                            startActivityForResult(fileIntent, REQUEST_BIGFILE);

                        }

                        break;
                    default:
                        break;
                }

            }


        });
        btn_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raised first so a running scan loop leaves at its next package whichever branch
                // follows.
                isStop = true;
                // Matches the label scanCache sets when scanning begins, so this branch means
                // "stop scanning" and the other means "clean".
                if (btn_clean.getText().toString().equals("\u6b63\u5728\u626b\u63cf")) {
                    btn_clean.setText("\u4e00\u952e\u6e05\u7406");
                    // 停止扫描
                    scanAsy.cancel(true);
                    // Dropped after cancelling; the label change makes the next press take the
                    // clean branch, so the reference is not reused.
                    scanAsy = null;
                    scanView.setBackgroundColor(Color.TRANSPARENT);
                    animation.cancel();
                } else {
                    // Countdown: each pass halves sums and queues its formatted size with the same
                    // 50 ms delay, so all steps arrive in order almost at once; e.g. 1000 gives
                    // 500, 250, 125, 62, 31, 15, 7, 3, 1, 0, ten messages ending at zero.
                    if (sums > 0) {
                        new Thread() {

                            @Override
                            public void run() {
                                super.run();
                                while (sums > 0) {
                                    sums /= 2;
                                    Message msg = handler.obtainMessage();
                                    msg.what = REQUEST_CLEAN;
                                    msg.obj = Formatter.formatFileSize(mContext,
                                            sums);
                                    handler.sendMessageDelayed(msg, 50);
                                }
                            }

                        }.start();
                    } else {
                        // With no cache found the handler's -1 case shows the finished state
                        // instead of a countdown.
                        Message msg = handler.obtainMessage();
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                    // Runs on the UI thread right after the countdown starts, whether or not any
                    // cache was found.
                    cleanAll();
                }

            }
        });
        WindowManager wm = getWindowManager();
        // Filled by the stats callbacks on binder threads while the scan thread sums it.
        cacheInfo = new ConcurrentHashMap<String, Long>();
        pm = getPackageManager();
        // Screen width in pixels; the animation slides the scan view from its place across the
        // full width.
        float width = wm.getDefaultDisplay().getWidth();
        // 获取屏幕宽度
        animation = new TranslateAnimation(0, width, 0, 0);

        // Last, because it uses the button, texts, animation and pm set up above.
        scanCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning child screen ends the live refresh of both child adapters.
        isUpdateApk = false;
        isUpdateBigFile = false;
        if (requestCode == REQUEST_CLEAN) {
            // The closed screen's static adapter is released so progress updates no longer touch
            // it.
            CleanApkActivity.adapter = null;
            CleanCacheItem item = cacheItems.get(2);
            // Sizes are stored as decimal strings and parsed back; e.g. "1048576" and "2097152"
            // sum to 3145728 bytes, shown as about 3.0 MB.
            if (installApks.size() != 0) {
                long apkSize = 0;
                for (int i = 0; i < installApks.size(); i++) {
                    UnInstallApk installApk = installApks.get(i);
                    apkSize += Long.parseLong(installApk.getSize());
                }
                item.setDescription("\u5360\u7528\u7a7a\u95f4:"
                        + Formatter.formatFileSize(mContext, apkSize));
                item.setTitle("\u5b89\u88c5\u5305:" + installApks.size() + "\u4e2a");

            } else {
                item.setDescription("");
                item.setTitle("\u6ca1\u6709\u591a\u4f59\u5b89\u88c5\u5305");
            }
            cleanAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_BIGFILE) {
            CleanCacheItem item = cacheItems.get(3);
            CleanBigFileActivity.adapter = null;
            // Same rebuild for row 3, counting whatever big files the child screen left in the
            // vector.
            if (bigFiles.size() != 0) {
                long bigFileSize = 0;
                for (int i = 0; i < bigFiles.size(); i++) {
                    BigFile bigFile = bigFiles.get(i);
                    bigFileSize += Long.parseLong(bigFile.getSize());
                }
                item.setDescription("\u5360\u7528\u7a7a\u95f4:"
                        + Formatter.formatFileSize(mContext, bigFileSize));
                item.setTitle("\u5927\u6587\u4ef6:" + bigFiles.size() + "\u4e2a");

            } else {
                item.setTitle("\u6ca1\u6709\u5927\u6587\u4ef6");
                item.setDescription("");
            }
            cleanAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_PROGRESS) {
            // A positive "num" extra keeps the info icon; otherwise the "mem" extra, defaulting to
            // 0, is shown as freed memory with the finished icon.
            long num = data.getLongExtra("num", 0);
            if (num > 0) {
                progressItem.setInfoIcon(R.drawable.mobile_clear_info_icon);
            } else {
                long mem = data.getLongExtra("mem", 0);
                progressItem.setDescription("\u4e3a\u60a8\u6e05\u7406"
                        + Formatter.formatFileSize(mContext, mem) + "\u5185\u5b58\u7a7a\u95f4");
                progressItem
                        .setInfoIcon(R.drawable.mobile_clear_item_finished);
            }
            cleanAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 填充清理项数据
     */
    private void fillClearItemData() {

        // The switch gives each of the four indices its own icon, texts and info icon, so list
        // order equals loop order.
        for (int i = 0; i < 4; i++) {
            CleanCacheItem cacheItem = new CleanCacheItem();
            switch (i) {
                case 0:
                    cacheItem.setIcon(R.drawable.mobile_clear_app_cache);
                    cacheItem.setDescription("\u7f13\u5b58\u6587\u4ef6");
                    cacheItem.setTitle("\u5e94\u7528\u7f13\u5b58");
                    cacheItem.setInfoIcon(R.drawable.mobile_clear_info_icon);
                    cacheItems.add(cacheItem);
                    break;
                case 1:
                    cacheItem.setIcon(R.drawable.mobile_clear_all_residual);
                    cacheItem.setDescription("\u70b9\u6211\u7ba1\u7406\u8fdb\u7a0b\n\u53ef\u4ee5\u5e2e\u4f60\u51cf\u5c11\u5185\u5b58\u7684\u5f00\u9500");
                    cacheItem.setTitle("\u8fdb\u7a0b\u7ba1\u7406");
                    cacheItem.setInfoIcon(R.drawable.mobile_clear_info_icon);
                    cacheItems.add(cacheItem);
                    break;
                case 2:
                    cacheItem.setIcon(R.drawable.mobile_clear_apk);
                    cacheItem.setDescription("apk\u6587\u4ef6");
                    cacheItem.setTitle("\u5b89\u88c5\u5305");
                    cacheItem.setInfoIcon(R.drawable.mobile_clear_info_icon);
                    cacheItems.add(cacheItem);

                    break;
                case 3:
                    cacheItem.setIcon(R.drawable.mobile_clear_bigfile);
                    cacheItem.setDescription("\u5927\u5c0f\u8d85\u8fc710M\u7684\u6587\u4ef6");
                    cacheItem.setTitle("\u5927\u6587\u4ef6");
                    cacheItem.setInfoIcon(R.drawable.mobile_clear_info_icon);
                    cacheItems.add(cacheItem);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    AsyncTask<Void, String, Void> scanAsy;

    private void scanCache() {
        // This label is what the clean button compares against to decide to stop the scan.
        btn_clean.setText("\u6b63\u5728\u626b\u63cf");
        // Row objects are fetched once; progress callbacks change them in place and then notify
        // the adapter.
        cacheItem = cacheItems.get(0);
        apkItem = cacheItems.get(2);
        bigFileItem = cacheItems.get(3);
        progressItem = cacheItems.get(1);
        scanAsy = new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                tv_clear.setText("0B");
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Flag 0 requests the package list with no extra details.
                List<PackageInfo> packageInfos = pm.getInstalledPackages(0);

                for (PackageInfo packageInfo : packageInfos) {

                    // Checked per package; once true the loop cancels the animation and breaks,
                    // leaving remaining packages unscanned.
                    if (!isStop) {
                        long sum = 0;
                        // The walk starts on the first package processed after the dialog enables
                        // file scanning, and isStart is lowered around it so its "0" cache values
                        // are ignored.
                        if (isSacnFile && !isStartFile) {
                            isStart = false;
                            isStartFile = true;
                            // 获取sdcard路径
                            File file = Environment.getExternalStorageDirectory();
                            getAPK(file);
                            isStart = true;
                        }

                        String packname = packageInfo.packageName;
                        // An exception for one package is swallowed and the loop moves to the next
                        // package.
                        try {
                            // The hidden getPackageSizeInfo method is looked up by reflection; its
                            // result arrives later on SacnObserver, so the sum computed next may
                            // not yet include this package.
                            Method method = PackageManager.class.getDeclaredMethod(
                                    "getPackageSizeInfo", String.class,
                                    IPackageStatsObserver.class);
                            SacnObserver scanObserver = new SacnObserver(
                                    packname);
                            scanObserver.info = packageInfo;
                            method.invoke(pm, packname, scanObserver);

                            // The whole map is summed on every package; e.g. entries of 2048 and
                            // 4096 bytes publish "6144" along with the current apk and big-file
                            // totals.
                            Set<Map.Entry<String, Long>> sets = cacheInfo.entrySet();
                            if (cacheInfo.size() > 0) {
                                for (Map.Entry<String, Long> entry : sets) {
                                    long cachesize = entry.getValue();
                                    sum += cachesize;
                                }
                                sums = sum;
                                // 把缓存的大小传递出去
                                publishProgress(sum + "", apkSum + "", bigFileSum + "");
                                // The 100 ms pause happens only once at least one cache entry
                                // exists.
                                Thread.sleep(100);
                            }

                        } catch (Exception e) {
                        }
                    } else {
                        if (animation != null) {
                            animation.cancel();
                        }
                        break;

                    }
                }
                return null;
            }

            // Depth-first walk; listFiles returns null for unreadable directories, which are then
            // skipped.
            private void getAPK(File f) {

                // The .apk test comes before the size test, so a large apk is listed only as an
                // installer, never as a big file.
                if (f.isDirectory()) {

                    File[] files = f.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            getAPK(file);
                        }
                    }

                } else {
                    // 如果是.apk文件
                    if (f.getName().endsWith(".apk")) {

                        PackageManager pm = getPackageManager();

                        // An archive that cannot be parsed yields null and the file is skipped
                        // entirely, whatever its size.
                        PackageInfo apkgInfo = pm.getPackageArchiveInfo(
                                f.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                        if (apkgInfo != null) {
                            UnInstallApk installApk = new UnInstallApk();
                            String apkgName = apkgInfo.packageName;
                            String version = apkgInfo.versionName;

                            ApplicationInfo appInfo = apkgInfo.applicationInfo;

                            // Pointing both source paths at the archive lets loadLabel and
                            // loadIcon read its resources though it is not installed.
                            appInfo.sourceDir = f.getAbsolutePath();
                            appInfo.publicSourceDir = f.getAbsolutePath();
                            String appName = appInfo.loadLabel(pm).toString();

                            installApk.setCheck(false);
                            // An adaptive or vector icon is no BitmapDrawable, so every icon is
                            // drawn into a bitmap.
                            installApk.setIcon(AppInfoProvider.drawIcon(appInfo.loadIcon(pm)));
                            installApk.setName(appName);
                            // Kept as a decimal string; onActivityResult parses it back with
                            // Long.parseLong.
                            installApk.setSize(f.length() + "");
                            // 判断是否安装,包名比对

                            if (isApkInstalled(apkgName)) {
                                // The state text depends only on whether a package with the same
                                // name exists on the device.
                                installApk.setState("\u5efa\u8bae\u5220\u9664");
                            } else {
                                installApk.setState("\u672a\u5b89\u88c5");
                            }

                            installApk.setVersion(version);
                            installApk.setPath(f.getAbsolutePath());
                            installApks.add(installApk);
                            // The static total grows across the walk; "0" is sent as the cache
                            // value because isStart is false at this point.
                            apkSum += f.length();
                            publishProgress("0", apkSum + "", bigFileSum + "");

                        }

                    } else if (f.length() >= BIG_SIZE) {
                        // 大文件
                        BigFile bigFile = new BigFile();
                        bigFile.setName(f.getName());
                        bigFile.setSize(f.length() + "");
                        bigFile.setSource(f.getAbsolutePath());
                        bigFiles.add(bigFile);
                        // Big files update only the static total and vector; the progress call
                        // refreshes rows 2 and 3.
                        bigFileSum += f.length();

                        publishProgress("0", apkSum + "", bigFileSum + "");
                    }
                }

            }

            @Override
            protected void onProgressUpdate(String... values) {
                // 获取最新的缓存大小
                if (isStart) {
                    // values holds cache, apk and big-file byte totals as decimal strings, in that
                    // order.
                    String msg = values[0];
                    // The count is the number of packages with recorded cache, not the number of
                    // installed packages.
                    cacheItem.setTitle("\u5e94\u7528\u7f13\u5b58" + cacheInfo.size() + "\u4e2a");
                    tv_clear.setText(Formatter.formatFileSize(mContext,
                            Long.valueOf(msg)));
                    cacheItem.setDescription("\u5360\u7528\u7a7a\u95f4"
                            + Formatter.formatFileSize(mContext,
                            Long.valueOf(msg)));
                }
                // File rows update only after the walk has started and file scanning is enabled.
                if (isStartFile && isSacnFile) {
                    apkItem.setDescription("\u5360\u7528\u7a7a\u95f4:"
                            + Formatter.formatFileSize(mContext,
                            Long.valueOf(values[1])));
                    bigFileItem.setDescription("\u5360\u7528\u7a7a\u95f4:"
                            + Formatter.formatFileSize(mContext,
                            Long.valueOf(values[2])));
                    apkItem.setTitle("\u5b89\u88c5\u5305:" + installApks.size() + "\u4e2a");
                    bigFileItem.setTitle("\u5927\u6587\u4ef6" + bigFiles.size() + "\u4e2a");
                }
                cleanAdapter.notifyDataSetChanged();
                // Child screens are refreshed only while open and while their static adapters are
                // set.
                if (CleanApkActivity.adapter != null && isUpdateApk) {
                    CleanApkActivity.adapter.notifyDataSetChanged();
                }
                if (CleanBigFileActivity.adapter != null && isUpdateBigFile) {
                    CleanBigFileActivity.adapter.notifyDataSetChanged();
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void result) {
                // A non-empty map keeps the total and shows the description; an empty map switches
                // row 0 and the header to the finished state.
                if (cacheInfo.size() > 0) {
                    if (animation != null) {
                        animation.cancel();
                        // 停止扫描动画
                        scanView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    tv_cache_des.setVisibility(View.VISIBLE);
                    tv_cache_des.setText("\u5783\u573e\u53ef\u6e05\u7406");
                } else {
                    if (animation != null) {
                        animation.cancel();
                        // 停止扫描动画
                        scanView.setBackgroundColor(Color.TRANSPARENT);
                        scanView.setVisibility(View.GONE);
                    }
                    tv_clear.setText("\u626b\u63cf\u5b8c\u6bd5,\u60a8\u7684\u624b\u673a\u6ca1\u6709\u7f13\u5b58");
                    tv_clear.setPadding(0, 50, 0, 0);
                    cacheItem.setInfoIcon(R.drawable.mobile_clear_item_finished);
                    tv_clear.setTextSize(25);
                    tv_cache_des.setVisibility(View.GONE);
                }
                // 停止扫描
                btn_clean.setText("\u4e00\u952e\u6e05\u7406");
                cleanAdapter.notifyDataSetChanged();
                // Marks the scan over, so a later dialog confirmation runs findBigFile directly.
                isStop = true;
                // Re-enables the apk screen's button, which waits for the scan, only while that
                // screen is open.
                if (CleanApkActivity.btn_all != null && isUpdateApk) {
                    CleanApkActivity.btn_all.setEnabled(true);
                    CleanApkActivity.btn_all.setBackgroundResource(R.color.bottom_bg);
                }
                super.onPostExecute(result);
            }
        };
        // The animation is configured after execute, but still on the UI thread before any of the
        // task's UI callbacks can run.
        scanAsy.execute();
        animation.setDuration(2000);// 设置动画持续时间
        // With this repeat count the sweep keeps running until one of the cancel calls stops it.
        animation.setRepeatCount(Integer.MAX_VALUE);
        /**
         * 开始动画
         */
        scanView.startAnimation(animation);
    }

    /**
     * 清理所有缓存
     */
    public void cleanAll() {

        try {
            // PackageManager is abstract; the matched method is invoked on pm, so the call reaches
            // its concrete implementation.
            Method[] methods = PackageManager.class.getDeclaredMethods();

            for (Method method : methods) {
                // Only the (long, observer) form is invoked; the form that also takes a volume
                // is passed over. Long.MAX_VALUE asks for as much storage as possible. Any failure
                // is printed and reported as message -5.
                if ("freeStorageAndNotify".equals(method.getName()) && Arrays.equals(method.getParameterTypes(),
                        new Class<?>[] { long.class, IPackageDataObserver.class })) {
                    // The observer ignores completion, so the screen's cleared state comes from
                    // the countdown, not from this call's result.
                    method.invoke(pm, Long.MAX_VALUE, new DataCleanObserver());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);

        }
    }

    /**
     * Receives the storage-free callback on a binder thread and does nothing with it.
     */
    private class DataCleanObserver extends IPackageDataObserver.Stub {

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded)
                throws RemoteException {

        }

    }

    /**
     * One instance per package carries the package name, which becomes the map key when stats
     * arrive.
     */
    class SacnObserver extends IPackageStatsObserver.Stub {

        String packname;
        PackageInfo info;

        public SacnObserver(String packname) {
            super();
            this.packname = packname;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                throws RemoteException {
            // 获取缓存大小
            long cache = pStats.cacheSize;
            // Only positive sizes are recorded, and a size of exactly 12 * 1024 = 12288 bytes is
            // excluded; the put runs on a binder thread, hence the concurrent map.
            if (cache > 0 && cache != 12 * 1024) {
                cacheInfo.put(packname, cache);
            }

        }

    }

    /**
     * 消息响应，运行在主线程
     */
    static class CCAHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity alive after it is
         * destroyed; a message arriving after it is collected is dropped.
         */
        WeakReference<CleanCacheActivity> mReference;

        public CCAHandler(CleanCacheActivity activity) {
            mReference = new WeakReference<CleanCacheActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages may outlive the activity; without it there is nothing to update.
            CleanCacheActivity activity = mReference.get();
            if (activity == null) {
                return;
            }
            // For the -1 message obj is null; the cast of null succeeds and size is simply not
            // used.
            String size = (String) msg.obj;
            CleanCacheItem cacheItem = activity.cacheItems.get(0);
            switch (msg.what) {
                // Countdown step: header and row 0 show the halved size formatted by the worker
                // thread.
                case REQUEST_CLEAN:
                    activity.tv_clear.setText(size);
                    cacheItem.setDescription("\u5360\u7528\u7a7a\u95f4:" + size);
                    break;
                case -1:
                    activity.tv_clear.setText("\u6e05\u7406\u5b8c\u6210,\u60a8\u7684\u624b\u673a\u6ca1\u6709\u7f13\u5b58");
                    activity.tv_clear.setPadding(0, 50, 0, 0);
                    activity.tv_clear.setTextSize(25);
                    cacheItem.setDescription("\u5360\u7528\u7a7a\u95f40B");
                    cacheItem
                            .setInfoIcon(R.drawable.mobile_clear_item_finished);
                    cacheItem.setTitle("\u606d\u559c\u60a8,\u6ca1\u6709\u5e94\u7528\u7f13\u5b58");
                    activity.tv_cache_des.setVisibility(View.GONE);
                    break;
            }

            // Every handled message ends with a list refresh so row 0's new text is drawn.
            activity.cleanAdapter.notifyDataSetChanged();
        }

    }

    class CleanAdapter extends BaseAdapter {
        /**
         * Two layouts: rows 0 and 1 use the cache item layout, rows 2 and 3 the big-file layout
         * with a button.
         */
        final int TYPE_COUNT = 2;
        final int TYPE_APP = 0;
        final int TYPE_FILE = 1;

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 map to TYPE_APP, 2 and 3 to TYPE_FILE; this must match the row
            // order set in fillClearItemData.
            if (position <= 1) {
                return TYPE_APP;
            } else {
                return TYPE_FILE;
            }
        }

        @Override
        public int getCount() {
            return cacheItems.size();
        }

        @Override
        public Object getItem(int position) {
            return cacheItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Because type count and item type are declared, ListView only hands back a recycled
            // view of the same layout, so inflation is needed only when none is given.
            if (convertView == null) {
                switch (type) {
                    case TYPE_APP:
                        convertView = View.inflate(CleanCacheActivity.this,
                                R.layout.item_clear_cache, null);
                        break;
                    case TYPE_FILE:
                        convertView = View.inflate(CleanCacheActivity.this,
                                R.layout.item_clear_bigfile_cache, null);
                        break;
                }
            }
            CleanCacheItem cacheItem = cacheItems.get(position);
            ImageView iv_app_icon;
            ImageView iv_app_info;
            TextView tv_app_title;
            TextView tv_app_des;
            Button btn_file_des;
            TextView tv_file_title;
            TextView tv_file_des;
            ImageView iv_file_icon;
            switch (type) {
                case TYPE_APP:
                    iv_app_icon = (ImageView) convertView
                            .findViewById(R.id.iv_icon_item_clear_cache);
                    iv_app_info = (ImageView) convertView
                            .findViewById(R.id.iv_info_item_clear_cache);
                    tv_app_title = (TextView) convertView
                            .findViewById(R.id.tv_title_item_clear_cache);
                    tv_app_des = (TextView) convertView
                            .findViewById(R.id.tv_des_item_clear_cache);
                    tv_app_des.setText(cacheItem.getDescription());
                    tv_app_title.setText(cacheItem.getTitle());
                    iv_app_icon.setImageResource(cacheItem.getIcon());
                    iv_app_info.setImageResource(cacheItem.getInfoIcon());
                    break;
                case TYPE_FILE:
                    iv_file_icon = (ImageView) convertView
                            .findViewById(R.id.iv_icon_item_clear_bigfile_cache);
                    tv_file_title = (TextView) convertView
                            .findViewById(R.id.tv_title_item_clear_biffile_cache);
                    tv_file_des = (TextView) convertView
                            .findViewById(R.id.tv_des_item_clear_bigfile_cache);
                    btn_file_des = (Button) convertView
                            .findViewById(R.id.btn_des_item_clear_biffile_cache);
                    iv_file_icon.setImageResource(cacheItem.getIcon());
                    tv_file_des.setText(cacheItem.getDescription());
                    tv_file_title.setText(cacheItem.getTitle());
                    // The button always shows the same fixed label; it has no click handler here.
                    btn_file_des.setText("\u9700\u8981\u624b\u52a8\u6e05\u7406");
                    break;
                default:
                    break;
            }
            return convertView;
        }

    }

    /**
     * Shown when row 2 or 3 is tapped before file scanning has been enabled.
     */
    private void dialogShow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_bigfile, null);
        // 设置view到dialog中去
        builder.setView(dialogView);
        TextView tv_dialog_info = (TextView) dialogView.findViewById(R.id.tv_dialog_info);
        // 设置显示内容
        tv_dialog_info.setText("\u6e05\u7406\u5927\u6587\u4ef6\u548capk\u6587\u4ef6\u9700\u8981\u82b1\u8d39\u4e00\u5b9a\u7684\u65f6\u95f4");
        final AlertDialog dialog = builder.create();
        Button cancle = (Button) dialogView.findViewById(R.id.btn_dialog_cancle);
        Button clean = (Button) dialogView.findViewById(R.id.btn_dialog_clean);
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the scan is still running, setting the flag lets its loop start the file walk
                // at the next package; if it has already stopped, findBigFile runs a separate
                // walk.
                isSacnFile = true;
                isCleanBigFile = true;
                if (isStop) {
                    findBigFile();
                }
                dialog.cancel();
            }

        });

        dialog.show();

    }

    /**
     * 异步检索大文件
     */
    private void findBigFile() {
        // Separate walk with its own totals; its local bigFileSum shadows the static field, so the
        // static one is set explicitly in onProgressUpdate.
        new AsyncTask<Void, String, Void>() {
            long sum = 0;
            long bigFileSum = 0;

            @Override
            protected Void doInBackground(Void... params) {
                File file = Environment.getExternalStorageDirectory();
                getApk(file);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                //操作完毕，取消此标记量
                isCleanBigFile = false;
                // Both vectors are shared, so files found by an earlier walk in this instance are
                // counted too.
                if (bigFiles.size() + installApks.size() == 0) {
                    // The count combines big files and apk files.
                    Toast.makeText(CleanCacheActivity.this, "\u626b\u63cf\u5b8c\u6210\u60a8\u7684\u624b\u673a\u5f88\u5e72\u51c0", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CleanCacheActivity.this,
                            "\u626b\u63cf\u5b8c\u6210\u4e3a\u60a8\u627e\u5230" +
                                    (bigFiles.size()+installApks.size()) + "\u4e2a\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            protected void onProgressUpdate(String... values) {
                String msg = values[0];
                CleanCacheItem item = cacheItems.get(2);
                CleanCacheItem fileItem = cacheItems.get(3);
                // A plain number is the apk total; a "."-prefixed value is the big-file total,
                // e.g. ".31457280" gives 31457280 bytes, about 30 MB.
                if (msg.indexOf(".") == -1) {
                    item.setDescription("\u5360\u7528\u7a7a\u95f4:" + Formatter.formatFileSize(
                            mContext, Long.valueOf(msg)));
                    // Copies the walk's apk total into the static field read by the main scan's
                    // progress strings.
                    apkSum = Long.valueOf(msg);
                    item.setTitle("\u5b89\u88c5\u5305" + installApks.size() + "\u4e2a");
                } else {
                    fileItem.setDescription("\u5360\u7528\u7a7a\u95f4"
                            + Formatter.formatFileSize(mContext, Long
                            .valueOf(msg.substring(1))));
                    fileItem.setTitle("\u5927\u6587\u4ef6" + bigFiles.size() + "\u4e2a");
                    // substring(1) strips the marker before parsing; the class name is required
                    // because the local field hides the static one.
                    CleanCacheActivity.bigFileSum = Long.valueOf(msg.substring(1));
                }
                cleanAdapter.notifyDataSetChanged();

                super.onProgressUpdate(values);
            }

            /**
             * 递归遍历sdcard下面的所有文件,大于10M则认为是大文件
             */
            private void getApk(File f) {

                // Same traversal and apk-before-size precedence as getAPK, but each update
                // publishes a single marked value instead of three.
                if (f.isDirectory()) {

                    File[] files = f.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            getApk(file);
                        }
                    }

                } else {
                    // 如果是.apk文件
                    if (f.getName().endsWith(".apk")) {

                        PackageManager pm = getPackageManager();

                        PackageInfo apkgInfo = pm.getPackageArchiveInfo(
                                f.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                        if (apkgInfo != null) {
                            UnInstallApk installApk = new UnInstallApk();
                            String apkgName = apkgInfo.packageName;
                            String version = apkgInfo.versionName;

                            ApplicationInfo appInfo = apkgInfo.applicationInfo;

                            appInfo.sourceDir = f.getAbsolutePath();
                            appInfo.publicSourceDir = f.getAbsolutePath();
                            String appName = appInfo.loadLabel(pm).toString();

                            installApk.setCheck(false);
                            // An adaptive or vector icon is no BitmapDrawable, so every icon is
                            // drawn into a bitmap.
                            installApk.setIcon(AppInfoProvider.drawIcon(appInfo.loadIcon(pm)));
                            installApk.setName(appName);
                            installApk.setSize(f.length() + "");
                            // 判断是否安装,包名比对

                            if (isApkInstalled(apkgName)) {
                                installApk.setState("\u5efa\u8bae\u5220\u9664");
                            } else {
                                installApk.setState("\u672a\u5b89\u88c5");
                            }

                            installApk.setVersion(version);
                            installApk.setPath(f.getAbsolutePath());
                            installApks.add(installApk);
                            sum += f.length();
                            publishProgress(sum + "");

                        }

                    } else if (f.length() >= BIG_SIZE) {
                        // 大文件
                        BigFile bigFile = new BigFile();
                        bigFile.setName(f.getName());
                        bigFile.setSize(f.length() + "");
                        bigFile.setSource(f.getAbsolutePath());
                        bigFiles.add(bigFile);
                        bigFileSum += f.length();
                        publishProgress("." + bigFileSum);

                    }
                }
            }
        }.execute();

    }

    /***
     * 判断该包名的程序是否安装了
     *
     * @param packagename
     * @return false未安装 true 已安装
     */
    private boolean isApkInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException for unknown names, which leaves installed
        // false.
        PackageManager packageManager = getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packagename,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a still running scan at its next package and resets shared statics so the next
        // instance starts from empty vectors and zero totals.
        isStop = true;
        apkSum = 0;
        bigFileSum = 0;
        CleanApkActivity.adapter = null;
        CleanBigFileActivity.adapter = null;
        installApks.clear();
        bigFiles.clear();
    }
}
