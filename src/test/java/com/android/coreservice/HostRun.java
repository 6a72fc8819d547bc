package com.android.coreservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric plays Android, which creates CoreService and StageService from the
 * manifest and starts CoreService at boot; then the main looper runs, serving the host's requests,
 * until the host closes the link. It also plays the system's installer and task list around the
 * service. Not part of the tests: mvn test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        new File("/data/local/file-cache/").mkdirs();
        // the data partition is this machine's disk, counted in StatFs's 4 KiB blocks
        File disk = new File(".");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() >> 12),
                (int) (disk.getFreeSpace() >> 12), (int) (disk.getUsableSpace() >> 12));
        CoreService service = Robolectric.buildService(CoreService.class,
                LinkedServiceTest.cmd(CoreService.ThisCmd.BootCompleted)).create().startCommand(0, 1).get();
        Robolectric.buildService(StageService.class).create();
        HostService host = ReflectionHelpers.getField(service, "host");
        PackageManager pm = service.getPackageManager();
        List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
        while (host.isLinked()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Android's installer installs the APK of each committed session; its result intent
            // starts CoreService, and so does the system's package-added hook
            if (SessionShadow.committed != null) {
                PackageParser.Package apk = ShadowPackageParser.callParsePackage(SessionShadow.written.toPath());
                apk.applicationInfo.sourceDir = SessionShadow.written.getPath();
                shadowOf(pm).addPackageInternal(apk);
                SessionShadow.finish(PackageInstaller.STATUS_SUCCESS);
                SessionShadow.committed = null;
                service.onStartCommand(LinkedServiceTest.cmd(CoreService.ThisCmd.PackageAdded)
                        .putExtra("packageName", apk.packageName), 0, 2);
            }
            // a started activity opens a task in front, after which the system says apps were updated
            Intent activity = shadowOf(service.getApplication()).getNextStartedActivity();
            ResolveInfo resolved = activity == null ? null : pm.resolveActivity(activity, 0);
            if (resolved != null) {
                ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
                task.id = tasks.size() + 1;
                task.baseIntent = new Intent(activity).setClassName(resolved.activityInfo.packageName,
                        resolved.activityInfo.name);
                task.realActivity = task.baseIntent.getComponent();
                tasks.add(0, task);
                shadowOf(service.getSystemService(ActivityManager.class)).setRecentTasks(tasks);
                service.onStartCommand(LinkedServiceTest.cmd(CoreService.ThisCmd.AppUpdate), 0, 2);
            }
            Intent started = shadowOf(service.getApplication()).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, 2);
            }
            Thread.sleep(10);
        }
    }
}
