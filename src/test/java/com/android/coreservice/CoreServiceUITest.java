/*
 * Sends showTextToast and showTextNotice requests over the FakeHost link and checks the views
 * CoreService adds to the window manager, read back through Robolectric's ShadowWindowManagerImpl.
 * Expiry timers fire by advancing the paused main looper with idleFor, with no real waiting.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The host's text toast and text notice. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceUITest extends LinkedServiceTest {

    /**
     * The shadow is extracted again on each call and lists only the views attached now; the tests
     * read index 0 because only one window is up at a time.
     */
    List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void toastShowsAtItsPlaceAndGoesAfterItsTime() throws Exception {
        // TOP and LEFT are combined and sent as the numeric format field, so the check on
        // lp.gravity shows that the whole value reaches the LayoutParams.
        int gravity = Gravity.TOP | Gravity.LEFT;
        assertEquals(CoreService.ResultCode.Success, host.call("{\"nHostContext\":1,\"cmd\":\"showTextToast\",\"format\":"
                + gravity + ",\"x\":10,\"y\":20,\"text\":\"Saved\",\"expire\":1000}"));
        TextView toast = (TextView) windows().get(0);
        assertEquals("Saved", toast.getText().toString());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) toast.getLayoutParams();
        assertEquals(gravity, lp.gravity);
        assertEquals(10, lp.x);
        assertEquals(20, lp.y);
        // With expire 1000, the toast must still be up after 900 ms; the next 200 ms (1100 in all)
        // passes the deadline, so the window must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(1, windows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void noticeTapOpensItsUriAndUntappedNoticeGoes() throws Exception {
        assertEquals(CoreService.ResultCode.Success, host.call(
                "{\"nHostContext\":1,\"cmd\":\"showTextNotice\",\"text\":\"Update\",\"expire\":5000,\"hostUri\":\"host://open\"}"));
        // One click must both send the notice's hostUri to the host as an onOpenUri event and
        // remove the window.
        windows().get(0).performClick();
        assertEquals("host://open", host.next("onOpenUri").getString("uri"));
        assertTrue(windows().isEmpty());

        assertEquals(CoreService.ResultCode.Success, host.call(
                "{\"nHostContext\":1,\"cmd\":\"showTextNotice\",\"text\":\"Later\",\"expire\":5000,\"hostUri\":\"host://later\"}"));
        assertEquals(1, windows().size());
        // 5001 is one past the 5000 ms expire; sees then waits up to 500 ms to show that an
        // expired notice sends no onOpenUri.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertTrue(windows().isEmpty());
        assertFalse(host.sees("onOpenUri"));
    }
}
