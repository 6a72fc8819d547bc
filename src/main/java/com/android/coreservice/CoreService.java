/*
 * Runs as an Android service that carries out commands for a host-side HostService and reports
 * results and events back to it. Commands arrive two ways: as intents to onStartCommand whose
 * integer "Cmd" extra picks a branch, and as package-private methods (install, uninstall, start or
 * stop app, toasts, clipboard, URIs) that mostly return a ResultCode value. An install writes the
 * APK into a PackageInstaller session on an AsyncTask. The commit result comes back to this same
 * service as an AppInstallCallback intent, which answers the host using the original nHostContext.
 * The constructor builds the host, TabManager and CoreServiceUI; onCreate initializes the host,
 * hooks clipboard changes and starts the window and media watchers that onDestroy stops.
 */
package com.android.coreservice;

import android.app.ActivityManager;
import android.app.LdUtils;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.StatFs;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.systemui.shared.system.ActivityManagerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Implements InstallCallback so the launcher update install started in workservice reports its end
 * through onFinished.
 */
public class CoreService extends Service implements ApkInstaller.InstallCallback {
    
    static final String ACTION_EMU_TOP_ACTIVITY_CHANGED = "android.intent.action.TOP_ACTIVITY_CHANGED";
    static final String ACTION_EMU_OPEN_HOST_URI = "android.intent.action.OPEN_HOST_URI";
    static final String ACTION_EMU_IME_ACTION = "android.intent.action.EMU_IME_ACTION";
    static final String ACTION_EUM_APP_UPDATE = "android.intent.action.APP_UPDATE";
    static final String ACTION_EUM_APP_LOWMEM = "android.intent.action.APP_LOWMEM";
    static final String ACTION_GAMEBATTLE_STATE = "android.intent.action.GAMEBATTLE_STATE";
    static final String ACTION_EMU_IME_NOTICE = "android.intent.action.EMU_IME_NOTICE";
    /**
     * Action on the self-addressed intent that PackageInstaller fires when a session commit
     * completes; the Cmd extra, not this action, selects the branch in onStartCommand.
     */
    static final String ACTION_INSTALL_RESULT = "com.android.CoreService.ACTION_INSTALL_RESULT";
    
    private static final String ACTION_MEDIA_TEST = "com.android.coreservice.MEDIA_TEST";

    /**
     * Values of the "Cmd" int extra read in onStartCommand. Each value selects one switch case;
     * any other value, including the -1 used when the extra is absent, falls to the default case
     * and does nothing.
     */
    interface ThisCmd {
        int BootCompleted = 1;
        int ActivityDisplay = 2;
        int EmuImeNotice = 3;
        int PackageAdded = 4;
        int PackageRemoved = 5;
        int OpenHostUri = 6;
        int AppUpdate = 7;
        int AppLowMem = 8;
        int AppInstallCallback = 9;
        int GameAppState = 10;
    }

    /**
     * Codes returned to callers and passed to host.respondCode. Install paths also send -2, -3 or
     * a raw PackageInstaller status, so the host can receive values outside this set.
     */
    interface ResultCode {
        int Success = 0;
        int Failed = 1;
        int LowMemory = 2;
        int AppNotFound = 3;
        int FolderNotExists = 4;
    }

    /**
     * Empty Binder returned from onBind; it defines no transactions of its own.
     */
    private Binder mBinder = new Binder() {

    };

    /**
     * Filled lazily by getAcvityManager; other code reads it only through that method.
     */
    ActivityManager mAm;
    private HostService host;
    private TabManager tabManager;
    private OverlayWindowWatcher mWndWatcher;
    private HandlerThread mMediaHThread;
    private Handler mMediaHandler;
    private MediaVideoWatcher mVideoWatcher;
    private MediaAudioWatcher mAudioWatcher;

    CoreServiceUI mCoreServiceUI;

    /**
     * Largest edge of the small icon thumbnail sent to the host on PackageAdded.
     */
    private final int THUMBNAIL_SIZE = 64;
    /**
     * Upper bound on a density variant's intrinsic width when PackageAdded searches for a sharper
     * icon.
     */
    private final int MAX_SIZE = 256;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Whatever res is, the host is told boot has finished. This is the same notice workservice
     * sends when the install cannot be started.
     */
    @Override
    public void onFinished(int res, String msg) {
        Logger.LogCat("install onFinished: res=" + res + ", msg=" + msg);
        host.onBootFinishNotify();
    }

    /**
     * Collaborators are created here, before onCreate, so the host exists for every later
     * lifecycle call and command.
     */
    public CoreService() {
        host = new HostService(this);
        tabManager = new TabManager(this, host);
        mCoreServiceUI = new CoreServiceUI(this, host);
    }

    @Override
    public void onCreate() {
        Logger.LogCat("CoreService create!");
        super.onCreate();
        // init is called here and again at the start of every onStartCommand.
        host.init();
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                // Any exception in this chain is caught and printed, such as a null clip or an
                // item without text, so such a change is dropped without reaching the host.
                try {
                    ClipData clipData = clipboard.getPrimaryClip();
                    String text = clipData.getItemAt(0).getText().toString();
                    // onClipboardText skips text equal to mClipText, so a clip that
                    // setClipboardText placed is not sent back to the host.
                    onClipboardText(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        workservice();
    }

    private void workservice() {
        // Runs only when an update APK exists at this path. If ApkInstaller.install returns false,
        // boot finish is sent at once; otherwise onFinished sends it later. If the file is absent,
        // no boot-finish notice is sent from here.
        File launcherApkLatestFile = new File("/data/ota_cache/common/launcher_update.apk");
        if (launcherApkLatestFile.exists()) {
            if (!ApkInstaller.install(this, "/data/ota_cache/common/launcher_update.apk", 3000, this)) {
                host.onBootFinishNotify();
            }
        }

        mWndWatcher = new OverlayWindowWatcher(this, host);
        mWndWatcher.start();

        // Both media watchers post to this one thread's looper; onDestroy stops them before the
        // thread quits.
        mMediaHThread = new HandlerThread("CoreMediaWatcher");
        mMediaHThread.start();
        mMediaHandler = new Handler(mMediaHThread.getLooper());
        mVideoWatcher = new MediaVideoWatcher(this, mMediaHandler, host);
        mAudioWatcher = new MediaAudioWatcher(this, mMediaHandler, host);
        mVideoWatcher.start();
        mAudioWatcher.start();

        // TabManager reports package changes as (tid, package); they go through onPackageUpate to
        // onMediaWatcher.
        tabManager.setCallback((int tid, String packgeName)->{
            onPackageUpate(tid, packgeName);
        });
    }
    
    /**
     * Only tid 1 is handled. The package goes to the video watcher if the lookup with key 146 is
     * true, otherwise to the audio watcher if key 147 is true, never to both.
     */
    private void onMediaWatcher(int tid, String packgeName) {
        switch (tid) {
            case 1:
                if (LdUtils.getXptContentCache(146, packgeName, null)) {
                    mVideoWatcher.addPackage(packgeName);
                } else
                if (LdUtils.getXptContentCache(147, packgeName, null)) {
                    mAudioWatcher.addPackage(packgeName);
                }
                break;
        }
    }

    private void onPackageUpate(int tid, String packgeName) {
        Logger.LogCat("onPackageUpate: " + tid + ", " + packgeName);
        onMediaWatcher(tid, packgeName);
    }
    
    int onMediaPlay(String packgeName, int command) {
        // Maps the watcher's boolean to Success or Failed.
        return mAudioWatcher.sendMediaCommand(packgeName, command) ? ResultCode.Success : ResultCode.Failed;
    }

    @Override
    public void onDestroy() {
        Logger.LogCat("CoreService onDestroy!");
        if (mWndWatcher != null) {
            mWndWatcher.stop();
        }
        // Neither media watcher is null-checked; both are created in workservice, which onCreate
        // always runs.
        mVideoWatcher.stop();
        mAudioWatcher.stop();
        // quitSafely is posted to the media handler instead of being called directly, so it runs
        // after messages already queued, such as work from the watchers' stop calls.
        mMediaHandler.post(() -> {
            mMediaHThread.quitSafely();
        });
        super.onDestroy();
        host.uninit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command branch reaches the host, so init runs first here too.
        host.init();
        // intent is read without a null check.
        int cmd = intent.getIntExtra("Cmd", -1);
        switch (cmd) {
            case ThisCmd.BootCompleted: {
                Logger.LogCat("CoreService On Boot Complete !");

                break;
            }
            case ThisCmd.ActivityDisplay: {
                String packageName = intent.getStringExtra("packageName");
                String activityName = intent.getStringExtra("componentName");
                int taskId = intent.getIntExtra("taskId", 0);
                host.onTopActivity(packageName, activityName, taskId);
                break;
            }
            case ThisCmd.EmuImeNotice: {
                host.onImeNotice(intent);
                break;
            }
            case ThisCmd.PackageAdded: {
                // Collects label, versionCode, icons and the hard-link flag. Any exception leaves
                // the remaining defaults (null name and icons, false, 0), and host.onPackageAdded
                // is still called with them.
                PackageManager pm = getApplicationContext().getPackageManager();
                String pkg = intent.getStringExtra("packageName");
                String name = null;
                boolean isHardLink = false;
                int versionCode = 0;
                Bitmap ico = null;
                Bitmap bmp = null;
                try {
                    PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
                    versionCode = pkgInfo.versionCode;
                    ApplicationInfo app = pkgInfo.applicationInfo;
                    String publicSourceDir = app.sourceDir;
                    name = (String) app.loadLabel(pm);
                    Drawable iconDrawable =app.loadIcon(pm);
                    Resources apkResources = pm.getResourcesForApplication(app);
                    DisplayMetrics dm = apkResources.getDisplayMetrics();
                    // Tries densities 640, 480 and 320 and keeps the variant with the largest
                    // intrinsic width not over MAX_SIZE. For widths 288, 216 and 144, the 288 is
                    // skipped as too large and 216 wins. For 192, 144 and 96, 192 wins.
                    int dpi[] = {640, 480, 320};
                    Drawable bestDrawable = null;
                    int bestDrawableDensity = 0;
                    for (int dpiIndex = 0; dpiIndex < dpi.length; ++dpiIndex) {
                        try {
                            int dpiFound = dpi[dpiIndex];
                            dm.densityDpi = dpiFound;
                            Drawable drawable = apkResources.getDrawableForDensity(app.icon, dpiFound, null);
                            int w = drawable.getIntrinsicWidth();
                            if (w > bestDrawableDensity && w <= MAX_SIZE) {
                                bestDrawable = drawable;
                                bestDrawableDensity = w;
                            }
                        } catch (Resources.NotFoundException e) {
                            // ignore, take lower dpi version
                        }
                    }
                    // The default icon is replaced only when the found variant is strictly wider,
                    // so a tie keeps loadIcon's drawable.
                    if (bestDrawable != null && iconDrawable.getIntrinsicWidth() < bestDrawable.getIntrinsicWidth()) {
                        iconDrawable = bestDrawable;
                    }
                    // An adaptive icon is drawn into an ARGB_8888 bitmap of its intrinsic size, at
                    // least 1x1. Any other drawable is cast to BitmapDrawable; any other type
                    // throws ClassCastException, which the outer catch handles, leaving both icons
                    // null.
                    if (iconDrawable instanceof AdaptiveIconDrawable) {
                        int w = Math.max(iconDrawable.getIntrinsicWidth(), 1);
                        int h = Math.max(iconDrawable.getIntrinsicHeight(), 1);
                        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        iconDrawable.draw(canvas);
                    } else {
                        bmp = ((BitmapDrawable)iconDrawable).getBitmap();
                    }
                    {
                        // Thumbnail edge is the smallest of 64, the width and the height. A
                        // 192x192 bitmap gives 64; a 48x40 bitmap gives 40.
                        int tmp = THUMBNAIL_SIZE;
                        if (bmp.getWidth() < tmp) {
                            tmp = bmp.getWidth();
                        }
                        if (bmp.getHeight() < tmp) {
                            tmp = bmp.getHeight();
                        }
                        ico = ImageUtil.scale(bmp, tmp);
                    }
                    
                    // The hard-link check and the icon file both use the APK path from sourceDir.
                    // The full-size bitmap, not the thumbnail, is saved.
                    isHardLink = isHardLink(publicSourceDir);
                    saveIconToPrivateStorage(publicSourceDir, bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                host.onPackageAdded(pkg, name, ico, bmp, isHardLink, versionCode);
                break;
            }
            case ThisCmd.PackageRemoved: {
                String pkg = intent.getStringExtra("packageName");
                host.onPackageRemoved(pkg);
                break;
            }
            case ThisCmd.OpenHostUri: {
                String uri = intent.getStringExtra("uri");
                host.onOpenUri(uri);
                break;
            }
            case ThisCmd.AppUpdate: {
                tabManager.onUpdate();
                break;
            }
            case ThisCmd.AppLowMem: {
                tabManager.onLowMem();
                break;
            }
            case ThisCmd.AppInstallCallback: {
                // These extras come from the PendingIntent built in MySilentInstallApkAsyncTask. A
                // missing status defaults to STATUS_FAILURE.
                int installResult = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE);
                String msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
                int nHostContext = intent.getIntExtra("nHostContext", -1);
                boolean isDeleteTemp = intent.getBooleanExtra("isDeleteTemp", false);
                if (installResult != PackageInstaller.STATUS_SUCCESS) {
                    Logger.LogError("AppInstallCallback failed! status=" + installResult + " msg=" + msg);
                } else {
                    Logger.LogCat("AppInstallCallback success");
                }
                // Success becomes ResultCode.Success; any other status is passed raw.
                // STATUS_FAILURE is 1, the same number as ResultCode.Failed.
                if (installResult==PackageInstaller.STATUS_SUCCESS) {
                    host.respondCode(nHostContext, ResultCode.Success);
                } else {
                    host.respondCode(nHostContext, installResult);
                }
                // Set only for the single-APK xapk path. The temp files are deleted whether the
                // install succeeded or not.
                if (isDeleteTemp) {
                    Logger.LogCat("installXApkAsync single success, delete temp");
                    XApkInstaller.deleteTemp();
                }
                break;
            }
            case ThisCmd.GameAppState: {
                String pkgAppName = intent.getStringExtra("packageName");
                boolean enable = intent.getBooleanExtra("enable", true);
                host.onGameAppState(pkgAppName, enable);
                break;
            }
            default:
                break;
        }
        // 0 is START_STICKY_COMPATIBILITY.
        return 0;
    }

    /**
     * The extension is the text after the last dot. "/sdcard/a.xapk" gives "xapk". A path with no
     * dot yields the whole string, because lastIndexOf returns -1, plus 1 gives 0. The comparison
     * is case-sensitive, so "A.XAPK" takes the plain APK path. A null path sends no reply to the
     * host.
     */
    void installPackage(final int nHostContext, String pkgApk) {
        if (pkgApk!=null) {
            String extension = pkgApk.substring(pkgApk.lastIndexOf(".") + 1);
            if ("xapk".equals(extension)) {
                XApkInstaller.installXApkAsync(this, pkgApk, new XApkInstaller.XApkInstallListener() {
                    @Override
                    public void callback(int state, String unZipApkPath, String msg) {
                        // State 0 with a path means one extracted APK: it is installed and the
                        // temp files are removed once its commit result arrives. State 0 without a
                        // path means XApkInstaller installed several APKs itself, so only cleanup
                        // is needed. Any other state sends nothing to the host from here.
                        if (state == 0) {
                            if (unZipApkPath != null) {
                                Logger.LogCat("installXApkAsync single success, unZipApkPath=" + unZipApkPath);
                                installPackageFile(nHostContext, unZipApkPath, true);
                            } else {
                                Logger.LogCat("installXApkAsync multi success, delete  temp");
                                XApkInstaller.deleteTemp();
                            }
                        }
                    }
                });
            } else {
                installPackageFile(nHostContext, pkgApk, false);
            }
        }
    }

    /**
     * The icon folder sits beside the APK: "/data/app/x/base.apk" gives
     * "/data/app/x/icons/largest_icon.png", overwritten on each add. The mkdirs result is not
     * checked; if the file cannot be opened, the IOException is caught and printed.
     */
    private void saveIconToPrivateStorage(String publicSourceDir, Bitmap largest) {
        File launcherDir = new File(publicSourceDir.substring(0, publicSourceDir.lastIndexOf("/")));
        File iconFolder = new File(launcherDir, "icons");
        if (!iconFolder.exists()) {
            iconFolder.mkdirs();
        }
        File file = new File(iconFolder,"largest_icon.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            largest.compress(Bitmap.CompressFormat.PNG,100,fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * First hands a read-only descriptor to session.write. If that throws SecurityException, it
     * streams the file instead in 64 KiB chunks, then fsyncs. Both write the entry "base.apk" with
     * the file's full length. Any other throwable from either attempt reaches the outer catch and
     * returns false.
     */
    static boolean readApkFileToSession(PackageInstaller.Session session, File apk) {
        try {
            //1 hard link mode
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY)) {
                session.write("base.apk", 0, apk.length(), pfd);
                return true;
            } catch (SecurityException e){
                Logger.LogError("apksession link error");
                //2 not hard link mode
                try (OutputStream out = session.openWrite("base.apk", 0, apk.length()); FileInputStream fis = new FileInputStream(apk)){
                    byte[] b = new byte[65536];
                    int num;
                    while ((num = fis.read(b)) != -1) {
                        out.write(b, 0, num);
                    }
                    session.fsync(out);
                    return true;
                }
            }
        } catch (Throwable t) {
            Logger.LogError(Log.getStackTraceString(t));
            return false;
        }
    }

    /**
     * A missing, non-regular or empty file answers -3; an archive the PackageManager cannot parse
     * answers -2. Otherwise the install task starts, and the host hears back later through the
     * AppInstallCallback command.
     */
    void installPackageFile(final int nHostContext, String apkPath, boolean isDeleteT) {
        Logger.LogCat("installPackage " + apkPath);
        final boolean isDeleteTemp = isDeleteT;
        PackageManager pm = getApplicationContext().getPackageManager();
        File file = new File(apkPath);
        if (file.exists() && file.isFile() && file.length()>0){
            Uri uri = Uri.fromFile(file);
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, 8192);
            if (info == null) {
                host.respondCode(nHostContext, -2);
            } else {
                String packageName = info.packageName;
                MySilentInstallApkAsyncTask installApkTask = new MySilentInstallApkAsyncTask(nHostContext, isDeleteTemp);
                installApkTask.execute(file);
            }
        } else {
            host.respondCode(nHostContext, -3);
        }
    }

    /**
     * deletePackage returns at once; the result reaches the host when the observer's
     * packageDeleted is called.
     */
    void uninstallPackage(final int nHostContext, String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
        IPackageDeleteObserver.Stub mStub = new MyPackageDeleteObserver(nHostContext);
        pm.deletePackage(packageName, mStub, 0);
    }

    /**
     * Returns free space available to apps on the data partition in MiB, rounded down. 51200
     * blocks of 4096 bytes give 209715200 bytes, which is 200.
     */
    static long availableMemory() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long m = availableBlocks * blockSize / 1024 / 1024;
        return m;
    }

    /**
     * Returns the id of the first recent task whose base component's package matches, ignoring
     * case, or -1 when none matches or any exception occurs. When origActivity is set, it replaces
     * the base intent's component before the compare.
     */
    private int getTaskId(String packagename) {
        int taskId = -1;
        try {
            List<ActivityManager.RecentTaskInfo> infoList = getAcvityManager()
                .getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            for (ActivityManager.RecentTaskInfo info : infoList) {
                if( info.origActivity != null) {
                    info.baseIntent.setComponent(info.origActivity);
                }
                if(packagename.equalsIgnoreCase(info.baseIntent.getComponent().getPackageName())){
                    taskId = info.id;
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return taskId;
    }

    /**
     * If a task exists, it is brought to the front and Success is returned even if that call
     * throws. Otherwise the app is launched, and a failure code from the launch is returned.
     */
    int startApp(String packagename) {
        if(TextUtils.isEmpty(packagename)) {
            Logger.LogError("startApp package name empty:" + packagename);
            return ResultCode.Failed;
        }
        
        int taskId = getTaskId(packagename);
        Logger.LogDebug("startApp packagename:" + packagename+", taskId:"+taskId);
        
        if(taskId >= 0) {
            try {
                getAcvityManager().moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int code = startAppInner(packagename);
            if(code != ResultCode.Success) {
                Logger.LogError("startApp launchApp package name:" + packagename+" failed");
                return code;
            }
        }
        return ResultCode.Success;
    }

    int stopApp(String packagename) {
        // The task id is looked up before the package is stopped. The task is then removed by id
        // afterwards.
        int taskId = getTaskId(packagename);
        Logger.LogDebug("stopApp packagename:" + packagename+", taskId:"+taskId);
        if(stopAppInner(packagename) != ResultCode.Success) {
            Logger.LogError("stopApp package name:" + packagename+" failed");
            return ResultCode.Failed;
        }
        
        if(taskId >= 0) {
            try {
                ActivityManagerWrapper.getInstance().removeTask(taskId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ResultCode.Success;
    }

    /**
     * A string starting with "intent:#Intent;" is opened as an intent URI, and Success is returned
     * whatever openUri reports.
     */
    private int startAppInner(String packagename) {
        //Open external App
        if (packagename.startsWith("intent:#Intent;")) {
            openUri(packagename);
            return ResultCode.Success;
        }

        try {
            PackageManager packgeManager = getPackageManager();
            final Intent intent = packgeManager.getLaunchIntentForPackage(packagename);
            // The 200 MiB storage check comes before the null-intent check, so low space reports
            // LowMemory even for a package that has no launch intent.
            if (availableMemory() < 200) {
                return ResultCode.LowMemory;
            }
            if (intent == null) {
                return ResultCode.AppNotFound;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return ResultCode.Failed;
        }
        return ResultCode.Success;
    }
    
    /**
     * One listed package only has its background processes killed, and three others are left
     * running. Every other package is force-stopped. Success is returned in every branch.
     */
    private int stopAppInner(String packagename) {
        if (packagename.equals("com.android.vending")){
            // google play
            getAcvityManager().killBackgroundProcesses(packagename);
        } else if (packagename.equals("com.tencent.mobileqq")) {
            // qq
        } else if (packagename.equals("com.android.chrome")) {
            //chrome
        } else if (packagename.equals("com.ld.phonestore")) {
            // left running
        } else {
            getAcvityManager().forceStopPackage(packagename);
        }
        return ResultCode.Success;
    }

    private ActivityManager getAcvityManager(){
        if(mAm == null) {
            mAm = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mAm;
    }

    int showTextToast(int format, int x, int y, String text, int expire) {
        mCoreServiceUI.showTextToast(format, x, y, text, expire);
        return ResultCode.Success;
    }

    int showTextNotice(String text, long expire, String hostUri, String androidUri) {
        // The Runnable given to CoreServiceUI opens hostUri through the host and androidUri on the
        // device, each only when non-empty; both can fire.
        mCoreServiceUI.showTextNotice(text, expire, new Runnable() {
            @Override
            public void run() {
                if (hostUri!=null && hostUri.length()>0) {
                    host.onOpenUri(hostUri);
                }
                if (androidUri!=null && androidUri.length()>0) {
                    openUri(androidUri);
                }
            }
        });
        return ResultCode.Success;
    }

    int sendImeAction(int actionId, String text, int start, int end) {
        // Sent as an explicit broadcast to a fixed receiver component in an input-method package,
        // carrying the action id, text and a start/end pair.
        Intent intent = new Intent(ACTION_EMU_IME_ACTION);
        intent.putExtra("actionId", actionId);
        intent.putExtra("text", text);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        intent.setComponent(new ComponentName("com.android.inputmethod.pinyin", "com.android.inputmethod.pinyin.InputServiceReceiver"));
        sendBroadcast(intent);
        return ResultCode.Success;
    }
    
    /**
     * Last clipboard text seen in either direction. setClipboardText and onClipboardText both
     * update it, so a text is not sent back the way it came.
     */
    private String mClipText;
    
    int setClipboardText(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Text over 8000 chars is cut to its first 8000; a 10000-char text keeps chars 0 to
            // 7999. A null text throws here, is caught, and returns Failed.
            if (text.length() > 8000) {
                text = text.substring(0, 8000);
            }
            // Stored before setPrimaryClip, so the change listener sees equal text and does not
            // forward it to the host.
            mClipText = text;
            ClipData clip = ClipData.newPlainText(null, text);
            PersistableBundle extras = new PersistableBundle();
            // Extra on the clip description that asks the system UI not to show its clipboard
            // overlay for this clip.
            extras.putBoolean("com.android.systemui.SUPPRESS_CLIPBOARD_OVERLAY", true);
            clip.getDescription().setExtras(extras);
            clipboard.setPrimaryClip(clip);
            return ResultCode.Success;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResultCode.Failed;
    }

    /**
     * Exact URI string that openSdcardPictures intercepts.
     */
    String openpic = "intent:#Intent;launchFlags=0x10000000;component=com.cyanogenmod.filemanager/.activities.ShortcutActivity;S.extra_shortcut_fso=%2Fstorage%2Femulated%2F0%2FPictures;S.extra_shortcut_type=navigate;end";

    int openSdcardPictures(String uri){
        // Only an exact match is handled; it opens the Pictures folder in the documents UI. Any
        // other string returns Failed so that openUri parses it instead.
        if(openpic.equals(uri)) {
            Uri dir = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setComponent(new ComponentName("com.android.documentsui",
                            "com.android.documentsui.files.FilesActivity"))
                    .setDataAndType(dir, "vnd.android.document/directory")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return ResultCode.Success;
        }
        return ResultCode.Failed;
    }

    int openUri(String uri){
        try {
            if (openSdcardPictures(uri) == ResultCode.Success) {
                return ResultCode.Success;
            }
            // Parse errors and start failures are caught and return Failed.
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
            return ResultCode.Failed;
        }
        return ResultCode.Success;
    }
    
    int openGoogleUri(String clickUrl, boolean isCallbackT, String cookie, String gpsType) {
        // Delegates to AdvertisingIdClient and returns Success without checking any result.
        AdvertisingIdClient.openUri(this, clickUrl, isCallbackT, cookie, gpsType);
        return ResultCode.Success;
    }

    private void onClipboardText(String text) {
        if (text != null && !text.equals(mClipText)) {
            mClipText = text;
            host.onClipboardText(text);
        }
    }

    /**
     * True when the APK file has more than one directory entry (st_nlink above 1). A stat failure
     * is printed and gives false.
     */
    private boolean isHardLink(String publicSourceDir) {
        try {
            StructStat stat = Os.stat(publicSourceDir);
            if (stat.st_nlink>1) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the session, writes the APK and commits it off the main thread. It returns true only
     * when commit was called; the install outcome arrives later as a service intent.
     */
    private final class MySilentInstallApkAsyncTask extends AsyncTask<File, Void, Boolean> {
        private final int mHostContext;
        private boolean mIsDeleteTemp = false;
        public MySilentInstallApkAsyncTask(int nHostContext, boolean isDeleteTemp) {
            mHostContext = nHostContext;
            mIsDeleteTemp = isDeleteTemp;
        }
        @Override
        protected Boolean doInBackground(File... params) {
            Logger.LogCat("doInBackground");
            if (params != null && params.length>0){
                File file = params[0];
                Context context = getApplicationContext();
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sessionParams.setSize(file.length());
                try {
                    int sessionId = installer.createSession(sessionParams);
                    PackageInstaller.Session session = installer.openSession(sessionId);
                    try {
                        //start readApkFileToSession
                        if (readApkFileToSession(session, file)) {
                            try {
                                Intent intent = new Intent(context, CoreService.class);
                                intent.setAction(ACTION_INSTALL_RESULT);
                                intent.putExtra("Cmd", ThisCmd.AppInstallCallback);
                                intent.putExtra("nHostContext", mHostContext);
                                intent.putExtra("isDeleteTemp", mIsDeleteTemp);
                                // Using sessionId as the request code keeps the PendingIntents of
                                // concurrent installs distinct. Otherwise FLAG_UPDATE_CURRENT
                                // would overwrite one install's nHostContext and isDeleteTemp with
                                // another's.
                                PendingIntent pintent = PendingIntent.getService(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                session.commit(pintent.getIntentSender());
                                Logger.LogCat("done install session commit");
                                return true;
                            } catch (Exception e) {
                                Logger.LogError(Log.getStackTraceString(e));
                            }
                        } else {
                            Logger.LogError("readApkFileToSession failed!");
                        }
                    } finally {
                        // The session is closed on every path, after commit or after a failed
                        // write.
                        if (session != null) {
                            session.close();
                        }
                    }
                } catch (Exception e) {
                    Logger.LogError(Log.getStackTraceString(e));
                }
            } else {
                Logger.LogError("doInBackground params invalid");
            }
            // Every failure here is only logged; no respondCode is sent for it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Only a false result is logged.
            if (!isSuccess) {
                Logger.LogError("onPostExecute success=" + isSuccess);
            }
        }
    }

    /**
     * Forwards the uninstall outcome to the host with the nHostContext captured in the
     * constructor.
     */
    class MyPackageDeleteObserver extends IPackageDeleteObserver.Stub {
        int mHostContext;

        MyPackageDeleteObserver(int nHostContext) {
            this.mHostContext = nHostContext;
        }

        @Override
        public void packageDeleted(String pkgName, int code) throws RemoteException {
            // Code 1 maps to Success; every other code maps to Failed.
            if(code == 1) {
                Logger.LogCat("uninstall success");
                host.respondCode(mHostContext, ResultCode.Success);
            } else{
                Logger.LogCat("uninstall failed");
                host.respondCode(mHostContext, ResultCode.Failed);
            }
        }
    }
}
