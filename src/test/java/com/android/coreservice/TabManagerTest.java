/*
 * Checks how TabManager reports apps opening and closing. update feeds a list of tasks, host.next
 * takes the next message of a given command the host received, host.sees tells whether one is
 * waiting, and broadcasts lists what the application sent. Together the tests cover start and
 * death messages, a launcher broadcast for some packages only, reordering that brings no new
 * start, death only when an app's last task goes, and tasks that do not count as apps.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AppUpdate and AppLowMem: TabManager tells the host and the launcher which apps open and close. */
@RunWith(RobolectricTestRunner.class)
public class TabManagerTest extends LinkedServiceTest {

    /**
     * Broadcasts come back in send order, so index 0 is the open broadcast and index 1 the close
     * broadcast.
     */
    List<Intent> broadcasts() {
        return shadowOf(service.getApplication()).getBroadcastIntents();
    }

    @Test
    public void openingAndClosingReachHostAndLauncher() throws Exception {
        update(task(5, "com.example.google"));
        assertEquals("com.example.google", host.next("onAppStart").getString("pkg"));
        Intent opened = broadcasts().get(0);
        assertEquals(TabManager.ACTION_NEW_TASK, opened.getAction());
        assertEquals("com.android.launcher3", opened.getPackage());
        assertEquals("com.example.google", opened.getStringExtra("packageName"));

        // Emptying the recent tasks before AppLowMem makes the app look gone, so that command
        // yields onAppDied and the closed-task broadcast.
        shadowOf(service.getSystemService(android.app.ActivityManager.class)).setRecentTasks(List.of());
        start(cmd(CoreService.ThisCmd.AppLowMem));
        assertEquals("com.example.google", host.next("onAppDied").getString("pkg"));
        Intent closed = broadcasts().get(1);
        assertEquals(TabManager.ACTION_CLOSED_TASK, closed.getAction());
        assertEquals("com.example.google", closed.getStringExtra("packageName"));
    }

    @Test
    public void onlyListedAppsGetTheLauncherBroadcast() throws Exception {
        // Like com.example.google, this package gets onAppStart, but unlike it no launcher
        // broadcast is sent.
        update(task(5, "com.example.game"));
        assertEquals("com.example.game", host.next("onAppStart").getString("pkg"));
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void switchingTasksIsNoNewApp() throws Exception {
        update(task(5, "a.one"), task(6, "a.two"));
        host.next("onAppStart");
        host.next("onAppStart");
        // The same task ids in reverse order: a change of order alone must not count as a start.
        update(task(6, "a.two"), task(5, "a.one"));
        assertFalse(host.sees("onAppStart"));
    }

    @Test
    public void anAppDiesWithItsLastTask() throws Exception {
        // Two tasks of one package: dropping task 5 leaves task 6, so no death is reported until
        // the empty update.
        update(task(5, "a.one"), task(6, "a.one"));
        host.next("onAppStart");
        update(task(6, "a.one"));
        assertFalse(host.sees("onAppDied"));
        update();
        assertEquals("a.one", host.next("onAppDied").getString("pkg"));
    }

    @Test
    public void blacklistedAndSystemUiTasksAreNotApps() throws Exception {
        // The PiP menu activity and systemui itself are both expected to bring no onAppStart.
        update(task(5, "com.android.systemui.tv.pip.PipMenuActivity"), task(6, "com.android.systemui"));
        assertFalse(host.sees("onAppStart"));
    }
}
