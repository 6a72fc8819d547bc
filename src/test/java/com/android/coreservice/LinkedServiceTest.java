/*
 * A base for tests that need a created CoreService linked to a FakeHost: setUp opens the host's
 * socket first, creates the service, then waits for it to link, and tearDown destroys the service
 * before closing the socket. Helpers install launcher apps into the shadow package manager and set
 * recent tasks, after which an AppUpdate command is started.
 */
package com.android.coreservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** A created CoreService linked to a FakeHost. */
abstract class LinkedServiceTest {
    FakeHost host;
    ServiceController<CoreService> controller;
    CoreService service;

    @Before
    public void setUp() throws Exception {
        // Created before the service because its constructor opens the socket and puts its address
        // and port in system properties; accept then waits up to 10 s for the link.
        host = new FakeHost();
        controller = Robolectric.buildService(CoreService.class).create();
        service = controller.get();
        host.accept();
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed before the host's socket is closed.
        controller.destroy();
        host.close();
    }

    void start(Intent intent) {
        // Always flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
    }

    /** Installs a package with a launcher activity, Main, and gives that activity. */
    ComponentName installApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(service.getPackageManager()).installPackage(info);
        // Both the activity and a MAIN/LAUNCHER filter are registered so that the activity
        // resolves as the package's launcher entry.
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    /** A recent task of that package's main activity. */
    ActivityManager.RecentTaskInfo task(int id, String pkg) {
        ComponentName main = installApp(pkg);
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = id;
        task.realActivity = main;
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(main);
        return task;
    }

    /** The recent tasks, front first, after which the system says apps were updated. */
    void update(ActivityManager.RecentTaskInfo... tasks) {
        // The list of tasks is front first; RecentTasksShadow then gives each caller of
        // getRecentTasks a copy of its own.
        shadowOf(service.getSystemService(ActivityManager.class)).setRecentTasks(List.of(tasks));
        start(cmd(CoreService.ThisCmd.AppUpdate));
    }

    /**
     * An intent with no component, only the Cmd extra, handed to onStartCommand to choose the
     * command.
     */
    static Intent cmd(int cmd) {
        return new Intent().putExtra("Cmd", cmd);
    }
}
