/*
 * Checks the watchers that turn media sessions, audio playback and overlay-permission changes into
 * host messages, and the host command that sends a media key into an app's session. session
 * registers a controller with a package and a playback state in the shadow session manager. Shadow
 * audio and app-op settings stand in for the other events. The tests expect audio and video
 * messages only for a package that has an open task, so each opens one with update before waiting
 * on host.next.
 */
package com.android.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

/** The media and overlay watchers report to the host; the host's media keys reach a session. */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest extends LinkedServiceTest {
    /**
     * Builds a session under pkg, sets that package and the given state on its controller's
     * shadow, and adds the controller to the session manager's list, where the watchers look for
     * active sessions.
     */
    MediaController session(String pkg, int state) {
        MediaController controller = new MediaSession(service, pkg).getController();
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        shadowOf(service.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    @Test
    public void audioOfAListedAppThatOpenedIsTold() throws Exception {
        update(task(7, "com.example.audio"));
        host.next("onAppStart");
        // A playing session of a package with no open task is added first; the next onAudioPlay
        // must still name com.example.audio, showing the other was skipped.
        session("com.example.other", PlaybackState.STATE_PLAYING);
        MediaController audio = session("com.example.audio", PlaybackState.STATE_PLAYING);
        JSONObject e = host.next("onAudioPlay");
        assertEquals("com.example.audio", e.getString("pkg"));
        assertTrue(e.getBoolean("playing"));

        // Fires the controller's playback callback with a paused state, as a real session change
        // would.
        shadowOf(audio).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        e = host.next("onAudioPlay");
        assertEquals("com.example.audio", e.getString("pkg"));
        assertFalse(e.getBoolean("playing"));
        // The pause produced exactly one message; nothing further is queued.
        assertFalse(host.sees("onAudioPlay"));
    }

    @Test
    public void mediaPlayKeyReachesTheAppsSession() throws Exception {
        // Shadow.extract returns the controller's shadow as MediaKeysShadow, whose keys list holds
        // the KeyEvents the controller received.
        MediaKeysShadow audio = Shadow.extract(session("com.example.audio", PlaybackState.STATE_PLAYING));
        // The host command carries the key code in "command"; Success goes with the session
        // receiving it, and its first recorded event is the key's ACTION_DOWN.
        assertEquals(CoreService.ResultCode.Success, host.call("{\"nHostContext\":1,\"cmd\":\"onMediaPlay\",\"pkg\":\"com.example.audio\",\"command\":"
                + KeyEvent.KEYCODE_MEDIA_PAUSE + "}"));
        assertEquals(KeyEvent.ACTION_DOWN, audio.keys.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, audio.keys.get(0).getKeyCode());
        // No session belongs to com.example.none, so the same command returns Failed.
        assertEquals(CoreService.ResultCode.Failed, host.call("{\"nHostContext\":1,\"cmd\":\"onMediaPlay\",\"pkg\":\"com.example.none\",\"command\":"
                + KeyEvent.KEYCODE_MEDIA_PAUSE + "}"));
    }

    @Test
    public void movieOfAListedAppThatOpenedIsTold() throws Exception {
        // Maps uid 0 to com.example.video; the video watcher is expected to find the playing app
        // through this mapping.
        shadowOf(service.getPackageManager()).setPackagesForUid(0, "com.example.video");
        AudioManager am = service.getSystemService(AudioManager.class);
        AudioAttributes movie = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
        shadowOf(am).setActivePlaybackConfigurationsFor(List.of(movie), true);
        // Movie playback while the app has no open task must bring no message.
        assertFalse(host.sees("onVideoPlay"));

        update(task(8, "com.example.video"));
        host.next("onAppStart");
        // Music content with the task open brings no onVideoPlay either; the movie content type
        // set next does.
        AudioAttributes music = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        shadowOf(am).setActivePlaybackConfigurationsFor(List.of(music), true);
        assertFalse(host.sees("onVideoPlay"));
        shadowOf(am).setActivePlaybackConfigurationsFor(List.of(movie), true);
        JSONObject e = host.next("onVideoPlay");
        assertEquals("com.example.video", e.getString("pkg"));
        assertTrue(e.getBoolean("playing"));

        // An empty playback list ends the video, reported as playing false.
        shadowOf(am).setActivePlaybackConfigurationsFor(List.of(), true);
        assertFalse(host.next("onVideoPlay").getBoolean("playing"));
    }

    @Test
    public void overlayPermissionChangesAreTold() throws Exception {
        // The package must be installed for getPackageUid to resolve the uid the app-op change is
        // keyed on.
        installApp("com.example.float");
        int uid = service.getPackageManager().getPackageUid("com.example.float", 0);
        AppOpsManager appOps = service.getSystemService(AppOpsManager.class);
        // MODE_ALLOWED for the system-alert-window op reaches the host as allowed true;
        // MODE_ERRORED below reaches it as false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, "com.example.float", AppOpsManager.MODE_ALLOWED);
        JSONObject e = host.next("onOverlayWindow");
        assertEquals("com.example.float", e.getString("pkg"));
        assertTrue(e.getBoolean("allowed"));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, "com.example.float", AppOpsManager.MODE_ERRORED);
        assertFalse(host.next("onOverlayWindow").getBoolean("allowed"));
    }
}
