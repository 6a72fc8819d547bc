/*
 * Keeps a media-controller callback on every active session whose package is in the watch set. It
 * reports each package's playing flag to the host only when that flag changes. Start, addPackage,
 * stop and every change to the session list lead to watch running on the handler. watch drops all
 * callbacks, registers fresh ones for the current sessions and reports each one's state, then
 * reports as stopped any package left without a session. Media keys from the host go to the first
 * active session of the named package.
 */
package com.android.coreservice;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the media sessions of the packages added to it and tells the host when one of them
 * starts or stops playing; sends the host's media keys to a package's session.
 */
class MediaAudioWatcher {
    private final Context mContext;
    private final Handler mHandler;
    private final HostService mHost;
    /**
     * Concurrent because addPackage may run on any thread while watch reads the set on the
     * handler.
     */
    private final Set<String> mPackages = ConcurrentHashMap.newKeySet();
    // touched on mHandler only
    private final Map<MediaController, MediaController.Callback> mWatched = new HashMap<>();
    /**
     * The last playing flag sent for each package; a package not in the map counts as not playing.
     */
    private final Map<String, Boolean> mPlaying = new HashMap<>();
    /**
     * Kept in a field so stop removes the same listener instance that start added.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener mSessionsListener = this::watch;

    MediaAudioWatcher(Context context, Handler handler, HostService host) {
        mContext = context;
        mHandler = handler;
        mHost = host;
    }

    private MediaSessionManager sessions() {
        return mContext.getSystemService(MediaSessionManager.class);
    }

    void start() {
        // No notification-listener component is given, and the listener is called on mHandler.
        // rewatch picks up sessions that were already active before the listener existed.
        sessions().addOnActiveSessionsChangedListener(mSessionsListener, null, mHandler);
        rewatch();
    }

    void stop() {
        sessions().removeOnActiveSessionsChangedListener(mSessionsListener);
        // An empty list unregisters every callback and reports each package still marked playing
        // as stopped.
        mHandler.post(() -> watch(List.of()));
    }

    void addPackage(String packageName) {
        mPackages.add(packageName);
        rewatch();
    }

    private void rewatch() {
        // getActiveSessions is also called on the handler, when the task runs.
        mHandler.post(() -> watch(sessions().getActiveSessions(null)));
    }

    /**
     * Rebuilds everything from scratch each time. When a package has two sessions, mPlaying holds
     * the state reported last, from the later session in the list.
     */
    private void watch(List<MediaController> controllers) {
        for (Map.Entry<MediaController, MediaController.Callback> e : mWatched.entrySet()) {
            e.getKey().unregisterCallback(e.getValue());
        }
        mWatched.clear();
        Set<String> seen = new HashSet<>();
        for (MediaController controller : controllers) {
            String pkg = controller.getPackageName();
            if (!mPackages.contains(pkg)) {
                continue;
            }
            MediaController.Callback callback = new MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    report(pkg, state);
                }
            };
            controller.registerCallback(callback, mHandler);
            mWatched.put(controller, callback);
            seen.add(pkg);
            report(pkg, controller.getPlaybackState());
        }
        // Iterates a copy because report writes into mPlaying.
        for (String pkg : new HashSet<>(mPlaying.keySet())) {
            if (!seen.contains(pkg)) {
                report(pkg, null);
            }
        }
    }

    private void report(String pkg, PlaybackState state) {
        boolean playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
        Boolean was = mPlaying.put(pkg, playing);
        // Example: if was is null and the state is paused, playing is false, which matches, so
        // nothing is sent. If was is true and the state is null, false is sent.
        if (playing != Boolean.TRUE.equals(was)) {
            mHost.onAudioPlay(pkg, playing);
        }
    }

    /**
     * command is a KeyEvent key code. Only the first active session of the package gets it, as a
     * down event then an up event with the same times. The result is whether the down event was
     * handled, or false when the package has no session.
     */
    boolean sendMediaCommand(String packageName, int command) {
        for (MediaController controller : sessions().getActiveSessions(null)) {
            if (controller.getPackageName().equals(packageName)) {
                long now = SystemClock.uptimeMillis();
                boolean taken = controller.dispatchMediaButtonEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, command, 0));
                controller.dispatchMediaButtonEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, command, 0));
                return taken;
            }
        }
        return false;
    }
}
