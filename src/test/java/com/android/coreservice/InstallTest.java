/*
 * Tests installing through the host's installPackage, with a plain APK or an XAPK zip, and through
 * ApkInstaller.install directly. Robolectric does not finish sessions, so each test waits in
 * committed for the session to exist and for the ApkInstaller threads to end, then calls
 * SessionShadow.finish. succeed feeds the result intent back to CoreService as a start command,
 * and the host then expects a respondCode with the request's nHostContext. Every APK and split is
 * written from the bytes of one file.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** installPackage from the host, XAPKs, and ApkInstaller for the launcher update. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends LinkedServiceTest {
    /**
     * Relative to the working directory; its bytes are copied into every APK and split these tests
     * write, so it must exist before they run.
     */
    static final File APK = new File("target/resources.ap_");

    PackageInstaller installer() {
        return service.getPackageManager().getPackageInstaller();
    }

    /** Waits for the install's session and for the installer threads to be done with it. */
    void committed() throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, until
        // a session exists; on timeout it falls through without failing.
        for (int i = 0; i < 500 && installer().getAllSessions().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Joins each live thread whose name ends in ApkInstaller, up to 10 s each, so that
        // SessionShadow.finish is not called while the installer threads are still working on the
        // session.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("ApkInstaller")) {
                t.join(10000);
            }
        }
    }

    /** The session succeeds and its result comes back to CoreService as Android would start it. */
    void succeed() throws Exception {
        committed();
        SessionShadow.finish(PackageInstaller.STATUS_SUCCESS);
        // The session's result must come back as a started-service intent with Cmd
        // AppInstallCallback; start hands it to onStartCommand, as Android would.
        Intent result = shadowOf(service.getApplication()).getNextStartedService();
        assertEquals(CoreService.ThisCmd.AppInstallCallback, result.getIntExtra("Cmd", 0));
        start(result);
    }

    /**
     * Writes manifest.json, one copy of APK for each name given, and always a 3-byte obb entry at
     * Android/obb/a.b/main.1.a.b.obb, whatever the manifest lists.
     */
    File xapk(String manifest, String... apks) throws Exception {
        File file = File.createTempFile("app", ".xapk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes());
            for (String apk : apks) {
                zip.putNextEntry(new ZipEntry(apk));
                zip.write(Files.readAllBytes(APK.toPath()));
            }
            zip.putNextEntry(new ZipEntry("Android/obb/a.b/main.1.a.b.obb"));
            zip.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void apkIsCommittedAndItsResultAnswered() throws Exception {
        // Makes AsyncTask work run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File apk = File.createTempFile("app", ".apk");
        Files.copy(APK.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // nHostContext 3 must come back in the respondCode that follows the install callback.
        host.send("{\"nHostContext\":3,\"cmd\":\"installPackage\",\"path\":\"" + apk + "\"}");
        succeed();
        JSONObject answer = host.next("respondCode");
        assertEquals(3, answer.getInt("nHostContext"));
        assertEquals(CoreService.ResultCode.Success, answer.getInt("code"));
    }

    @Test
    public void singleApkXapkIsInstalledAndItsTempRemoved() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File xapk = xapk("{\"package_name\":\"a.b\",\"split_apks\":[{\"file\":\"a.b.apk\"}],"
                + "\"expansions\":[{\"file\":\"Android/obb/a.b/main.1.a.b.obb\",\"install_path\":\"Android/obb/a.b/main.1.a.b.obb\"}]}",
                "a.b.apk");
        host.send("{\"nHostContext\":4,\"cmd\":\"installPackage\",\"path\":\"" + xapk + "\"}");
        succeed();
        assertEquals(4, host.next("respondCode").getInt("nHostContext"));
        // After success, the extraction folder under the cache must be gone and the obb must be
        // copied to external storage at its install_path; the length of 3 is the three bytes xapk
        // writes.
        assertFalse(new File(service.getCacheDir(), "xapk").exists());
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "Android/obb/a.b/main.1.a.b.obb").length());
    }

    @Test
    public void splitXapkIsInstalledInOneSession() throws Exception {
        // Two splits, and succeed finishes a single session, so Success means both were installed
        // in one session.
        File xapk = xapk("{\"package_name\":\"a.b\",\"split_apks\":[{\"file\":\"base.apk\"},{\"file\":\"config.x86.apk\"}]}",
                "base.apk", "config.x86.apk");
        host.send("{\"nHostContext\":6,\"cmd\":\"installPackage\",\"path\":\"" + xapk + "\"}");
        succeed();
        assertEquals(CoreService.ResultCode.Success, host.next("respondCode").getInt("code"));
    }

    @Test
    public void missingOrNonApkFilesAreRefused() throws Exception {
        // The codes are compared as plain numbers: -3 for a path that does not exist and -2 for a
        // file that is not an APK.
        assertEquals(-3, host.call("{\"nHostContext\":1,\"cmd\":\"installPackage\",\"path\":\"/no/such.apk\"}"));
        File text = File.createTempFile("text", ".apk");
        Files.write(text.toPath(), "not an apk".getBytes());
        assertEquals(-2, host.call("{\"nHostContext\":1,\"cmd\":\"installPackage\",\"path\":\"" + text + "\"}"));
    }

    @Test
    public void apkInstallerReportsTheResultOrATimeout() throws Exception {
        AtomicReference<Integer> result = new AtomicReference<>();
        // true means a session was started; the callback receives the status, and it runs once the
        // main looper is idled after finish.
        assertTrue(ApkInstaller.install(service, APK.getPath(), 3000, (res, msg) -> result.set(res)));
        committed();
        SessionShadow.finish(PackageInstaller.STATUS_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(PackageInstaller.STATUS_SUCCESS), result.get());

        result.set(null);
        assertTrue(ApkInstaller.install(service, APK.getPath(), 3000, (res, msg) -> result.set(res)));
        committed();
        // This session is never finished, so each round moves the looper on one second until the
        // 3000 ms timeout reports STATUS_FAILURE; after that, a file that does not exist makes
        // install return false.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(PackageInstaller.STATUS_FAILURE), result.get());
        assertFalse(ApkInstaller.install(service, "/no/such.apk", 3000, (res, msg) -> result.set(res)));
    }

    @Test
    public void launcherUpdateIsInstalledOnCreateThenBootFinishIsTold() throws Exception {
        // The update is placed at this path before a second CoreService is created; its onCreate
        // must install it and, once the session succeeds, send onBootFinishNotify.
        File update = new File("/data/ota_cache/common/launcher_update.apk");
        update.getParentFile().mkdirs();
        Files.copy(APK.toPath(), update.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The new FakeHost's constructor overwrites the port property, so the second service links
        // to booted instead of the host made in setUp.
        try (FakeHost booted = new FakeHost()) {
            ServiceController<CoreService> second = Robolectric.buildService(CoreService.class).create();
            booted.accept();
            committed();
            SessionShadow.finish(PackageInstaller.STATUS_SUCCESS);
            booted.next("onBootFinishNotify");
            second.destroy();
        } finally {
            // Deleted in finally so that a CoreService created by a later test does not find an
            // update to install.
            update.delete();
        }
    }
}
