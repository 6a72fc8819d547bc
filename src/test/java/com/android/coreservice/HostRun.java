package com.android.coreservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The start: Robolectric plays Android, which creates CoreService and StageService from the
 * manifest and starts CoreService at boot; then the main looper runs, serving the host's requests,
 * until the host closes the link. Not part of the tests: mvn test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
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
                new Intent().putExtra("Cmd", CoreService.ThisCmd.BootCompleted)).create().startCommand(0, 1).get();
        Robolectric.buildService(StageService.class).create();
        HostService host = ReflectionHelpers.getField(service, "host");
        while (host.isLinked()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Android's installer finishes each committed session, and its result intent starts
            // CoreService
            if (SessionShadow.committed != null) {
                SessionShadow.finish(PackageInstaller.STATUS_SUCCESS);
                SessionShadow.committed = null;
            }
            Intent started = shadowOf(service.getApplication()).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, 2);
            }
            Thread.sleep(10);
        }
    }
}
