/*
 * Keeps the host in sync with the recent-task list: each update takes a fresh snapshot, compares
 * it with the previous one, reports tasks that disappeared as closed and new or newly focused
 * tasks as opened. Opening resolves the task's label and icon and passes them to HostService and
 * the optional Callback; closing may remove the task and sends a broadcast to the launcher once no
 * tracked task of that package is left. The snapshot (lastRunningTasks), the front task (lastTask)
 * and the task-to-package map are changed only inside updateInner under taskLock. A caller must
 * call onUpdate or onLowMem to drive it.
 */
package com.android.coreservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.LdUtils;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.SparseArray;

import com.android.systemui.shared.system.ActivityManagerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabManager {

    private static final String TAG = TabManager.class.getSimpleName();

    private static final int THUMBNAIL_SIZE = 24;

    public static final String ACTION_NEW_TASK = "android.intent.action.NEW_TASK";
    public static final String ACTION_CLOSED_TASK = "android.intent.action.CLOSE_TASK";

	/**
	 * event is one of the AppStatus values, Start or Close.
	 */
	public interface Callback {
        void onPackageUpate(int event, String packageName);
	}
    interface AppStatus {
        int Start = 1;
        int Close = 2;
    };

    /**
     * Entries are compared with both the class name and the package name of a task's real
     * activity.
     */
    static final List<String> sRecentsBlacklist = new ArrayList<String>();
    static {
        sRecentsBlacklist.add("com.android.systemui.tv.pip.PipOnboardingActivity");
        sRecentsBlacklist.add("com.android.systemui.tv.pip.PipMenuActivity");

    }

    /**
     * Loaded once when the class is initialised, one package name per line with lines kept exactly
     * as read; if the file cannot be read the list stays empty and notifyGoogleInstall never
     * broadcasts.
     */
    static final List<String> sGoogleInstallList = new ArrayList<String>();
    static {
        String strTmp;
        String strConfigPath = LdUtils.get_valid_config_path("googleinstall");
        try {
            FileInputStream fin = new FileInputStream(strConfigPath);
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffReader = new BufferedReader(reader);

            while((strTmp = buffReader.readLine()) != null) {
                if (strTmp != null)
                    sGoogleInstallList.add(strTmp);
            }
            buffReader.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ids of the tasks kept by the previous update, not counting systemui tasks; replaced as a
     * whole at the end of each update.
     */
    private ArrayList<Integer> lastRunningTasks = new ArrayList<Integer>(32);
    /**
     * Id of the front task at the last update where it changed; -1 before the first update, so the
     * first front task is always reported.
     */
    private int lastTask = -1;
    private final Object taskLock = new Object();
    /**
     * Maps task id to package only for tasks that were reported as new; notifyClosing reads and
     * removes entries here.
     */
    private SparseArray<String> taskPackageNames = new SparseArray<String>(32);

	private Context context;
    private HostService host;
    private ActivityManager mAm = null;

    private ArraySet<Integer> mCurrentQuietProfiles = new ArraySet<>();
    /**
     * Both intents are reused; the "packageName" extra is overwritten before each send.
     */
    private final Intent mNewTaskIntent = new Intent(ACTION_NEW_TASK);
    private final Intent mClosedTaskIntent = new Intent(ACTION_CLOSED_TASK);
    private Callback mCallback;

	TabManager(Context context, HostService host) {
		this.context = context;
		this.host = host;
        // Restricts both broadcasts to the launcher package.
        mNewTaskIntent.setPackage("com.android.launcher3");
        mClosedTaskIntent.setPackage("com.android.launcher3");
	}


    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Rebuilds the set from scratch; USER_CURRENT is resolved to the real current user id before
     * profiles are queried, and only managed profiles in quiet mode are added.
     */
    private void updateCurrentQuietProfilesCache(int currentUserId) {
        mCurrentQuietProfiles.clear();

        if (currentUserId == UserHandle.USER_CURRENT) {
            currentUserId = ActivityManager.getCurrentUser();
        }

        final UserManager userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Find the quiet mode profiles of current user.
        final List<UserInfo> profiles = userManager.getProfiles(currentUserId);

        if (profiles != null) {
            for (int i = 0; i < profiles.size(); i++) {
                final UserInfo user = profiles.get(i);
                if (user.isManagedProfile() && user.isQuietModeEnabled()) {
                    mCurrentQuietProfiles.add(user.id);
                }
            }
        }
    }

    /**
     * Asks for at least 10 tasks (or numLatestTasks if more), removes blacklisted tasks, then
     * removes excluded-from-recents or quiet-profile tasks. The first non-blacklisted task is the
     * one exception, kept only when includeFrontMostExcludedTask is set. Example: numLatestTasks 5
     * queries 10, and at most the first 5 survivors come back as a subList view.
     */
    private List<RecentTaskInfo> getRecentTasks(int numLatestTasks, int userId,
            boolean includeFrontMostExcludedTask,
            ArraySet<Integer> quietProfileIds) {

        // mAm is created here on first use; isAppOnForeground relies on this having run, which
        // holds because notifyClosing is only reached from updateInner after this call.
        if (mAm == null) {
            mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        // Load the task list
        int numTasksToQuery = Math.max(10, numLatestTasks);

        int flags = 2;
        if (includeFrontMostExcludedTask) {
            flags |= 1;
        }

        List<RecentTaskInfo> tasks = null;
        try {
            tasks = mAm.getRecentTasks(numTasksToQuery, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or null query yields an empty list, so the next update treats every previously
        // running task as closed.
        if (tasks == null) {
            return new ArrayList<>();
        }

        boolean isFirstValidTask = true;
        Iterator<ActivityManager.RecentTaskInfo> iter = tasks.iterator();
        while (iter.hasNext()) {
            RecentTaskInfo t = iter.next();

            // Remove blacklisted tasks.
            if (sRecentsBlacklist.contains(t.realActivity.getClassName()) ||
                    sRecentsBlacklist.contains(t.realActivity.getPackageName())) {
                iter.remove();
                continue;
            } else if ((
                    ((t.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                == Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            | quietProfileIds.contains(t.userId))
                    && (!isFirstValidTask || !includeFrontMostExcludedTask)) {
                iter.remove();
            }
            isFirstValidTask = false;
        }
        return tasks.subList(0, Math.min(tasks.size(), numLatestTasks));
    }

    /**
     * The whole compare-and-notify pass runs under taskLock, so concurrent onUpdate and onLowMem
     * calls cannot interleave changes to the snapshot or the package map.
     */
    private void updateInner(boolean bNotifyLowMem) {
        synchronized (taskLock) {
            PackageManager pm = context.getPackageManager();
            updateCurrentQuietProfilesCache(UserHandle.USER_CURRENT);
            List<RecentTaskInfo> tasks = getRecentTasks(
                    ActivityManager.getMaxRecentTasksStatic(), UserHandle.USER_CURRENT, false,
                    mCurrentQuietProfiles);
            // Skip tasks without a valid id
            final ArrayList<RecentTaskInfo> activeTasks = new ArrayList<RecentTaskInfo>(tasks.size());
            for (RecentTaskInfo task : tasks) {
                // Tasks with a negative id have no valid id and are ignored.
                if (task.id < 0) {
                    continue;
                }
                activeTasks.add(task);
            }

            ArrayList<Integer> runningTasks = new ArrayList<Integer>(activeTasks.size());
            for (RecentTaskInfo task : activeTasks) {
                runningTasks.add(task.id);
            }

            int notifyClosingCount = 0;
            // Closings are handled before openings, against the previous snapshot.
            for (Integer lastRunningTask : lastRunningTasks) {
                if (!runningTasks.contains(lastRunningTask)) {
                    notifyClosing(lastRunningTask);
                    notifyClosingCount ++;
                }
            }
            // The list is rebuilt below with only non-systemui tasks, so systemui tasks are never
            // recorded as running.
            runningTasks.clear();

            // Walks from the last task to index 0, so the front task is handled last. Example:
            // previous snapshot [7, 9], lastTask 7, new front task 9 gives notifyOpening(9, false)
            // and lastTask becomes 9; no new tab is reported, only the switch.
            for (int i = activeTasks.size() - 1; i >= 0; --i) {
                RecentTaskInfo task = activeTasks.get(i);
                int taskId = task.id;

                Intent intent = new Intent(task.baseIntent);
                if (task.origActivity != null) {
                    intent.setComponent(task.origActivity);
                }
                String packageName = intent.getComponent().getPackageName();
                Logger.LogDebug("updateInner i:" + i + ", lastTask:" + lastTask + ", taskId:" + taskId + ", packageName:" + packageName);
                if (!packageName.equals("com.android.systemui")) {
                    runningTasks.add(taskId);

                    if (i == 0) {
                        // The front most task is visible task.
                        if (lastTask != taskId) {
                            notifyOpening(context, task, !lastRunningTasks.contains(taskId));
                            lastTask = taskId;
                        }
                    } else {
                        // A background task counts as opened only the first time it shows up.
                        if (!lastRunningTasks.contains(taskId)) {
                            notifyOpening(context, task, true);
                        }
                    }
                }
            }

            lastRunningTasks = runningTasks;

            // Low-memory notification only happens when this pass actually closed something.
            if (bNotifyLowMem && notifyClosingCount > 0) {
                    notifyLowMem(notifyClosingCount);
            }
        }
    }

    public void onUpdate() {
        updateInner(false);
    }

    public void onLowMem() {
        updateInner(true);
    }

    /**
     * Rebuilds the launch intent the way the task was started: origActivity overrides the
     * component, the reset-task flag is cleared and NEW_TASK is set. resolveActivity may return
     * null, which loadLabel passes through.
     */
    private ResolveInfo getResolveInfo(Context context, Intent baseIntent,
            ComponentName origActivity) {
        final Intent intent = new Intent(baseIntent);
        if (origActivity != null) {
            intent.setComponent(origActivity);
        }
        final PackageManager packageManager = context.getPackageManager();
        intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        return resolveInfo;
    }

    private CharSequence loadLabel(Context context, ResolveInfo resolveInfo) {
        if (resolveInfo == null) {
            return null;
        }
        final PackageManager packageManager = context.getPackageManager();
        return resolveInfo.loadLabel(packageManager);
    }

    /**
     * Looks for icons/largest_icon.png in the directory that holds the package's APK, e.g.
     * sourceDir /data/app/x/base.apk gives /data/app/x/icons/largest_icon.png. Returns null when
     * the file is missing, cannot be decoded, or any step throws, such as an unknown package.
     */
    private Bitmap loadIconFromPrivateStorage(Context context,String pkgName){
        try{
            PackageManager pm =context.getPackageManager();
            PackageInfo pi =pm.getPackageInfo(pkgName,0);
            ApplicationInfo appInfo =pi.applicationInfo;
            String apkStr = appInfo.sourceDir;

            String hardCode = apkStr.substring(0,apkStr.lastIndexOf("/"));
            File filesDir = new File(hardCode);
            
                
            File addicons = new File(filesDir,"icons");
            File filter = new File(addicons,"largest_icon.png");
            if(!filter.exists()){
                Logger.LogError("LoadIconFile not found");
                return null;
            }else{
                Bitmap bmOut = BitmapFactory.decodeFile(filter.getAbsolutePath());
                if(bmOut == null){
                    Logger.LogError("LoadIconCannot get bitmap");
                }
                return bmOut;
            }
            
        }catch(Exception e){
            Logger.LogError("NameNotFound");
            return null;
        }
    }

    /**
     * Order of preference: the icon file from loadIconFromPrivateStorage, then the drawable's own
     * bitmap, then the drawable drawn onto a new ARGB_8888 bitmap. Any exception falls back to the
     * default activity icon.
     */
    private Bitmap loadIcon(Context context, ResolveInfo resolveInfo) {
        BitmapDrawable drawableScale;
        try {
            final PackageManager packageManager = context.getPackageManager();
            Drawable icon = resolveInfo.loadIcon(packageManager);
            String iconPath = context.getPackageResourcePath();
            Bitmap loadedBitmap = loadIconFromPrivateStorage(context,resolveInfo.activityInfo.packageName);
            if(loadedBitmap != null){
                return loadedBitmap;
            }
            if (icon instanceof BitmapDrawable) {
                drawableScale = (BitmapDrawable) icon;
            } else {
                // Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap
                // from rejecting the size.
                int width = Math.max(icon.getIntrinsicWidth(), 1);
                int height = Math.max(icon.getIntrinsicHeight(), 1);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);

                drawableScale = new BitmapDrawable(context.getResources(), bitmap);
            }
        }catch (Exception e) {
            drawableScale = (BitmapDrawable) context.getPackageManager().getDefaultActivityIcon();
            e.printStackTrace();
        }
        return drawableScale.getBitmap();
    }

    /**
     * Only packages listed in the config file trigger the broadcast, and only receivers holding
     * the given permission get it.
     */
    private void notifyGoogleInstall(Context context, String packageName) {
        if (sGoogleInstallList.contains(packageName)) {
            mNewTaskIntent.putExtra("packageName", packageName);
            context.sendBroadcast(mNewTaskIntent, "android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
        }
    }

    /**
     * A task whose activity cannot be resolved or has no label is dropped with no state change, so
     * it never gets a package entry and its later closing reports nothing.
     */
    private void notifyOpening(Context context, RecentTaskInfo task, boolean isNewTask) {
        final ResolveInfo resolveInfo = getResolveInfo(context, task.baseIntent, task.origActivity);
        CharSequence name = loadLabel(context, resolveInfo);
        if (name == null) {
            Logger.LogError("notifyOpening Unable to get the name of task " + task);
            return;
        }
        int taskId = task.id;
        Bitmap icon = loadIcon(context, resolveInfo);
        
        try {
            String taskPackageName = resolveInfo.activityInfo.packageName;
            Logger.LogDebug("notifyOpening taskId:" + taskId + " packageName:" + taskPackageName + ", name:" + name + ", icon:" + icon.getWidth() + "x" + icon.getHeight());

            // isNewTask false means the user only switched to a task already running; nothing is
            // recorded or reported.
            if (isNewTask) {
                // The package is recorded before the callbacks run, so notifyClosing can find it
                // even if a callback below throws.
                taskPackageNames.put(taskId, taskPackageName);
                if (mCallback != null) {
                    mCallback.onPackageUpate(AppStatus.Start, taskPackageName);
                }

                host.onAppStart(taskPackageName, name.toString(), icon);
                
                
                notifyGoogleInstall(context, taskPackageName);

                Logger.LogDebug("notifyOpening notify tab opened taskPackageName:" + taskPackageName);
            } else {
                Logger.LogDebug("notifyOpening don't notify open tab in android as it's just switching task " + taskPackageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.LogError("notifyOpening Unable to convert the icon of task " + task);
        }
    }

	private boolean isAppOnForeground(int taskId, String packageName) {
        // Matches a process name exactly against the package name, so a process running under
        // another name such as "pkg:remote" does not count; a null process list counts as not
        // running, so the task is removed.
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = mAm.getRunningAppProcesses();
        // Only checks whether a process with the package name is running,
        // not whether it is actually in the foreground.
		if (appProcessInfos == null) {
			Logger.LogError("isAppOnForeground appProcessInfos is null");
			return false;
		}
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfos) {
			if (appProcess.processName.equals(packageName)) {
				Logger.LogDebug("isAppOnForeground packageName:" + packageName + "is running on foreground...");
                return true;
            }
        }
		return false;
	}

    /**
     * Acts only on tasks recorded by notifyOpening. If no process is running under the package
     * name, the task is removed outright; the entry is then dropped, and Close is reported only
     * when no other tracked task shares the package. Example: tasks 4 and 6 both map to package A;
     * closing 4 finds 6 and breaks out of the labelled block, and only closing 6 later reports
     * Close.
     */
    private void notifyClosing(int taskId) {
        String taskPackageName = taskPackageNames.get(taskId);
        Logger.LogDebug("notifyClosing taskId:" + taskId + ", taskPackageName:" + taskPackageName);
        if (!TextUtils.isEmpty(taskPackageName)) {
            // Just close task
			if (!isAppOnForeground(taskId, taskPackageName)) {
				try{
					ActivityManagerWrapper.getInstance().removeTask(taskId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            // The entry must be removed before the search below, or the task would always find
            // itself and Close would never be sent.
            taskPackageNames.remove(taskId);
            For:
            {
                for (int i = 0; i < taskPackageNames.size(); i ++) {
                    String packageName = taskPackageNames.valueAt(i);
                    if (packageName.equals(taskPackageName)) {
                        Logger.LogCat("notifyClosing notify tab closed still exist packageName:" + packageName);
                        break For;
                    }
                }

                if (mCallback != null) {
                    mCallback.onPackageUpate(AppStatus.Close, taskPackageName);
                }
                host.onAppDied(taskPackageName);
                mClosedTaskIntent.putExtra("packageName", taskPackageName);
                context.sendBroadcast(mClosedTaskIntent, "android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
                Logger.LogCat("notifyClosing notify tab closed taskPackageName:" + taskPackageName);
            }
        }
    }

    /**
     * Only logs how many tasks the low-memory pass closed.
     */
    private void notifyLowMem(int closeCount) {
        Logger.LogCat("notifyLowMem notify low mem closeCount:" + closeCount);
    }
}
