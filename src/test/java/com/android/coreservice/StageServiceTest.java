/*
 * Drives StageService through its binder interface the way another process would. Each test builds
 * and binds a fresh service, wraps its binder so every call is marshalled through the Proxy and
 * onTransact, and grants the file-cache permission. The tests check four things: staged bytes land
 * in STAGE_DIR, install hands the caller's receiver to the installer session
 * (SessionShadow.committed), cache files come back empty, and names that escape the folder are
 * replaced. A missing receiver or a missing permission must be refused.
 */
package com.android.coreservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Another app binds StageService, stages an APK in its cache folder and installs it. */
@RunWith(RobolectricTestRunner.class)
public class StageServiceTest {
    /**
     * The folder the service is expected to stage into; the tests read and write it directly to
     * check results.
     */
    static final File STAGE_DIR = new File("/data/local/file-cache/");
    IStage stage;

    @Before
    public void bind() {
        // The folder must exist before the service opens files in it; mkdirs leaves an existing
        // folder as it is.
        STAGE_DIR.mkdirs();
        IBinder local = Robolectric.buildService(StageService.class).create().get().onBind(new Intent());
        // a binder of its own, so the calls go through the Proxy and onTransact as from another process
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        stage = IStage.Stub.asInterface(remote);
        // The calling pid differs from this process's own, so the call does not look local; the
        // uid stays this app's, the one the permission grant below covers.
        ShadowBinder.setCallingPid(android.os.Process.myPid() + 1);
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FILECACHE");
    }

    @Test
    public void stagedApkIsWrittenAndInstalled() throws Exception {
        StageHandle handle = stage.openStage("app.apk");
        assertEquals("app.apk", handle.getName());
        // The handle's descriptor is writable; try-with-resources closes the stream, so the three
        // bytes are on disk before they are read back.
        try (FileOutputStream out = new FileOutputStream(handle.getFileDescriptor().getFileDescriptor())) {
            out.write(new byte[] {1, 2, 3});
        }
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(STAGE_DIR, "app.apk").toPath()));

        // The install must forward this receiver's IntentSender to the session's commit, which
        // SessionShadow only records.
        PendingIntent receiver = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("done"), PendingIntent.FLAG_MUTABLE);
        stage.install("app.apk", "com.android.ld.appstore", receiver);
        assertEquals(receiver.getIntentSender(), SessionShadow.committed);
    }

    @Test
    public void cacheFileIsCreatedEmpty() throws Exception {
        File file = new File(STAGE_DIR, "cache.apk");
        // One byte is written first, so a length of zero afterwards shows that createCacheFile
        // emptied the file.
        Files.write(file.toPath(), new byte[] {1});
        assertTrue(stage.createCacheFile("cache.apk"));
        assertEquals(0, file.length());
    }

    @Test
    public void namesThatLeaveTheFolderBecomeBaseApk() throws Exception {
        // "../x.apk" points outside STAGE_DIR; the service is expected to substitute base.apk
        // rather than refuse.
        StageHandle handle = stage.openStage("../x.apk");
        handle.getFileDescriptor().close();
        assertEquals("base.apk", handle.getName());
        assertTrue(new File(STAGE_DIR, "base.apk").exists());
    }

    @Test
    public void installNeedsAReceiverAndCallersNeedThePermission() {
        // The null-receiver check runs while the permission is still granted, so its
        // IllegalArgumentException comes from the receiver rule alone; openStage is tried only
        // after the denial.
        assertThrows(IllegalArgumentException.class, () -> stage.install("app.apk", "x", null));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_FILECACHE");
        assertThrows(SecurityException.class, () -> stage.openStage("app.apk"));
    }
}
