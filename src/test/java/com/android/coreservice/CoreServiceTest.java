/*
 * Robolectric tests that drive CoreService with command intents through start, then read the JSON
 * events the fake host receives and check their fields. The clipboard test also sends a host
 * request with host.call and checks its answer code.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The jobs the system starts through CoreService.onStartCommand and onCreate. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest extends LinkedServiceTest {
    @Test
    public void bootCompletedKeepsOneLinkAndRelinksAfterLoss() throws Exception {
        // A second BootCompleted while linked must not open a new connection within 300 ms. After
        // the host goes away, the loss is noticed on another thread, so BootCompleted is retried
        // up to 50 times until the new host reports an accepted connection. A later event then has
        // to arrive over the new link.
        start(cmd(CoreService.ThisCmd.BootCompleted));
        assertFalse(host.tryAccept(300));

        host.close();
        host = new FakeHost();
        for (int i = 0; i < 50 && !host.tryAccept(100); i++) {
            start(cmd(CoreService.ThisCmd.BootCompleted));
        }
        start(cmd(CoreService.ThisCmd.PackageRemoved).putExtra("packageName", "a.b"));
        assertEquals("a.b", host.next("onPackageRemoved").getString("pkg"));
    }

    @Test
    public void activityDisplayTellsTopActivity() throws Exception {
        // All three extras must come through unchanged as pkg, activity and taskId.
        start(cmd(CoreService.ThisCmd.ActivityDisplay).putExtra("packageName", "a.b")
                .putExtra("componentName", "a.b.Main").putExtra("taskId", 12));
        JSONObject e = host.next("onTopActivity");
        assertEquals("a.b", e.getString("pkg"));
        assertEquals("a.b.Main", e.getString("activity"));
        assertEquals(12, e.getInt("taskId"));
    }

    @Test
    public void imeNoticeSendsItsExtras() throws Exception {
        // A boolean and a string extra must both keep their type in the JSON.
        start(cmd(CoreService.ThisCmd.EmuImeNotice).putExtra("show", true).putExtra("text", "hi"));
        JSONObject extras = host.next("onImeNotice").getJSONObject("extras");
        assertTrue(extras.getBoolean("show"));
        assertEquals("hi", extras.getString("text"));
    }

    @Test
    public void packageAddedSendsLabelIconsAndSavesLargestIcon() throws Exception {
        // The APK file holds one byte. Its folder matters because the saved icon is looked for in
        // an icons folder beside it, found through sourceDir.
        File apkDir = Files.createTempDirectory("app").toFile();
        File apk = new File(apkDir, "base.apk");
        Files.write(apk.toPath(), new byte[] {1});
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Example";
        // Label, version and icon come from the shadow package manager, so the event fields can be
        // checked against known values.
        shadowOf(service.getPackageManager()).installPackage(info);
        shadowOf(service.getPackageManager()).setApplicationIcon(info.packageName,
                new BitmapDrawable(service.getResources(), Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888)));

        start(cmd(CoreService.ThisCmd.PackageAdded).putExtra("packageName", info.packageName));
        JSONObject e = host.next("onPackageAdded");
        assertEquals("Example", e.getString("name"));
        assertEquals(7, e.getInt("versionCode"));
        assertFalse(e.getBoolean("isHardLink"));
        assertTrue(e.has("ico") && e.has("bmp"));
        // The largest icon must be written to disk, with some content, beside the APK.
        assertTrue(new File(apkDir, "icons/largest_icon.png").length() > 0);
    }

    @Test
    public void packageRemovedIsTold() throws Exception {
        // packageName becomes pkg in the event.
        start(cmd(CoreService.ThisCmd.PackageRemoved).putExtra("packageName", "a.b"));
        assertEquals("a.b", host.next("onPackageRemoved").getString("pkg"));
    }

    @Test
    public void openHostUriIsTold() throws Exception {
        // The uri extra is passed to onOpenUri unchanged.
        start(cmd(CoreService.ThisCmd.OpenHostUri).putExtra("uri", "host://x"));
        assertEquals("host://x", host.next("onOpenUri").getString("uri"));
    }

    @Test
    public void gameAppStateIsTold() throws Exception {
        // A false flag must arrive as false.
        start(cmd(CoreService.ThisCmd.GameAppState).putExtra("packageName", "a.b").putExtra("enable", false));
        JSONObject e = host.next("onGameAppState");
        assertEquals("a.b", e.getString("pkg"));
        assertFalse(e.getBoolean("enable"));
    }

    @Test
    public void clipboardChangeIsToldOnlyWhenTextDiffers() throws Exception {
        // The host sets the text itself and gets Success; that change must not be echoed back as
        // onClipboardText.
        assertEquals(CoreService.ResultCode.Success, host.call("{\"nHostContext\":1,\"cmd\":\"setClipboardText\",\"text\":\"same\"}"));
        assertFalse(host.sees("onClipboardText"));
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // A different text set on the device must be reported with its value.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "other"));
        assertEquals("other", host.next("onClipboardText").getString("text"));
    }
}
