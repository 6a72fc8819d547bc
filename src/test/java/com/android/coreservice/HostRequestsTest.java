/*
 * Sends host commands through FakeHost and compares each answered code with
 * CoreService.ResultCode. Each test then checks the effect through Robolectric shadows: started
 * activities, sent broadcasts, the clipboard, force-stopped packages and pending uninstall
 * callbacks. Most requests go through call, which gives them all nHostContext 5.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

/** The host's requests, sent over the link and answered with their codes. */
@RunWith(RobolectricTestRunner.class)
public class HostRequestsTest extends LinkedServiceTest {

    /**
     * args is pasted raw after the cmd field, so it must be empty or start with a comma;
     * call("startApp", ",\"pkg\":\"a\"") sends {"nHostContext":5,"cmd":"startApp","pkg":"a"}.
     */
    int call(String cmd, String args) throws Exception {
        return host.call("{\"nHostContext\":5,\"cmd\":\"" + cmd + "\"" + args + "}");
    }

    @Test
    public void startAppLaunchesOrTellsWhyNot() throws Exception {
        // A million total, free and available blocks on the data directory let startApp pass its
        // space check; re-registering with 10 free blocks later makes the same request answer
        // LowMemory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        installApp("com.example.game");
        assertEquals(CoreService.ResultCode.Success, call("startApp", ",\"pkg\":\"com.example.game\""));
        assertEquals("com.example.game", shadowOf(service).getNextStartedActivity().getComponent().getPackageName());

        // An unknown package answers AppNotFound, while an empty pkg answers Failed, so the two
        // cases get different codes.
        assertEquals(CoreService.ResultCode.AppNotFound, call("startApp", ",\"pkg\":\"com.example.none\""));
        assertEquals(CoreService.ResultCode.Failed, call("startApp", ",\"pkg\":\"\""));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 10, 10);
        assertEquals(CoreService.ResultCode.LowMemory, call("startApp", ",\"pkg\":\"com.example.game\""));
    }

    @Test
    public void startAppBringsARunningTaskToFront() throws Exception {
        // Only a recent task for the package is set, with no installApp; Success with no started
        // activity means the running task is brought forward instead of being launched again.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = 9;
        task.baseIntent = new Intent().setComponent(new ComponentName("com.example.game", "com.example.game.Main"));
        shadowOf((ActivityManager) service.getSystemService(ActivityManager.class)).setRecentTasks(List.of(task));
        assertEquals(CoreService.ResultCode.Success, call("startApp", ",\"pkg\":\"com.example.game\""));
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void startAppOpensIntentUris() throws Exception {
        // pkg may hold an intent: URI, which is parsed into an intent for package com.example.web;
        // nothing is installed first.
        assertEquals(CoreService.ResultCode.Success,
                call("startApp", ",\"pkg\":\"intent:#Intent;action=android.intent.action.VIEW;package=com.example.web;end\""));
        assertEquals("com.example.web", shadowOf(service).getNextStartedActivity().getPackage());
    }

    @Test
    public void stopAppForceStopsButLeavesThePlayStoreAlone() throws Exception {
        ActivityManager am = service.getSystemService(ActivityManager.class);
        assertEquals(CoreService.ResultCode.Success, call("stopApp", ",\"pkg\":\"com.example.game\""));
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
        // The Play Store package still answers Success, but it must not be force-stopped.
        assertEquals(CoreService.ResultCode.Success, call("stopApp", ",\"pkg\":\"com.android.vending\""));
        assertFalse(shadowOf(am).isPackageForceStopped("com.android.vending"));
    }

    @Test
    public void sendImeActionBroadcastsToThePinyinIme() throws Exception {
        assertEquals(CoreService.ResultCode.Success,
                call("sendImeAction", ",\"actionId\":6,\"text\":\"ni\",\"start\":1,\"end\":2"));
        // The first broadcast sent is read back, and its actionId, text and end extras must match
        // the request.
        Intent sent = shadowOf(service.getApplication()).getBroadcastIntents().get(0);
        assertEquals(CoreService.ACTION_EMU_IME_ACTION, sent.getAction());
        assertEquals("com.android.inputmethod.pinyin", sent.getComponent().getPackageName());
        assertEquals(6, sent.getIntExtra("actionId", 0));
        assertEquals("ni", sent.getStringExtra("text"));
        assertEquals(2, sent.getIntExtra("end", 0));
    }

    @Test
    public void setClipboardTextCutsAt8000() throws Exception {
        // 8005 characters are sent, and the clipboard must hold 8000, so the last five are cut
        // while the answer is still Success.
        assertEquals(CoreService.ResultCode.Success, call("setClipboardText", ",\"text\":\"" + "x".repeat(8005) + "\""));
        ClipboardManager clipboard = service.getSystemService(ClipboardManager.class);
        assertEquals(8000, clipboard.getPrimaryClip().getItemAt(0).getText().length());
    }

    @Test
    public void openUriStartsTheIntentOrFails() throws Exception {
        // JSONObject.quote turns service.openpic into a JSON string; the test expects it to open
        // documentsui at the Pictures document URI.
        assertEquals(CoreService.ResultCode.Success, call("openUri", ",\"uri\":" + JSONObject.quote(service.openpic)));
        Intent pictures = shadowOf(service).getNextStartedActivity();
        assertEquals("com.android.documentsui", pictures.getComponent().getPackageName());
        assertEquals("content://com.android.externalstorage.documents/document/primary%3APictures", pictures.getDataString());

        assertEquals(CoreService.ResultCode.Success, call("openUri", ",\"uri\":\"https://example.com/a\""));
        assertEquals("https://example.com/a", shadowOf(service).getNextStartedActivity().getDataString());

        // A malformed intent: URI answers Failed.
        assertEquals(CoreService.ResultCode.Failed, call("openUri", ",\"uri\":\"intent:#Intent;bad\""));
    }

    @Test
    public void openGoogleUriOpensTheClickUrl() throws Exception {
        // Only clickUrl is checked: it must be opened as ACTION_VIEW with that URL as data, while
        // isCallbackT, cookie and gpsType are only sent.
        assertEquals(CoreService.ResultCode.Success,
                call("openGoogleUri", ",\"clickUrl\":\"market://details?id=a.b\",\"isCallbackT\":true,\"cookie\":\"c\",\"gpsType\":\"g\""));
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=a.b", opened.getDataString());
    }

    @Test
    public void uninstallPackageAnswersWhenDeleted() throws Exception {
        installApp("com.example.game");
        // send is used here instead of call because the answer is held back: sees waits 500 ms and
        // must find no respondCode until doPendingUninstallCallbacks runs the uninstall callback,
        // and then the answer carries this request's nHostContext 8.
        host.send("{\"nHostContext\":8,\"cmd\":\"uninstallPackage\",\"pkg\":\"com.example.game\"}");
        assertFalse(host.sees("respondCode"));
        shadowOf(service.getPackageManager()).doPendingUninstallCallbacks();
        JSONObject answer = host.next("respondCode");
        assertEquals(8, answer.getInt("nHostContext"));
        assertEquals(CoreService.ResultCode.Success, answer.getInt("code"));
    }

    @Test
    public void badRequestsFailAndKeepTheLink() throws Exception {
        // A line that is not JSON, an unknown cmd and a startApp with no pkg all answer Failed,
        // and the clipboard request that follows still succeeds, showing the link stays open after
        // each one.
        host.send("not json");
        assertEquals(CoreService.ResultCode.Failed, host.next("respondCode").getInt("code"));
        assertEquals(CoreService.ResultCode.Failed, call("noSuchCommand", ""));
        assertEquals(CoreService.ResultCode.Failed, call("startApp", ""));
        assertEquals(CoreService.ResultCode.Success, call("setClipboardText", ",\"text\":\"still here\""));
    }
}
