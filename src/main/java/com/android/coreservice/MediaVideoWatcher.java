/*
 * Registers one audio playback callback on the handler. For each new list of playback
 * configurations, it rebuilds the set of watched packages that have a started player marked as
 * movie content. It compares that set with the one from the last update, reports starts and stops
 * to the host, then keeps the new set. Packages added later are first counted at the next playback
 * change.
 */
package com.android.coreservice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches audio playback and tells the host when a package added to it starts or stops playing
 * a movie.
 */
class MediaVideoWatcher {
    private final Context mContext;
    private final Handler mHandler;
    private final HostService mHost;
    /**
     * Concurrent because addPackage may be called off the handler while update reads the set.
     */
    private final Set<String> mPackages = ConcurrentHashMap.newKeySet();
    // touched on mHandler only
    private Set<String> mPlaying = new HashSet<>();
    private final AudioManager.AudioPlaybackCallback mCallback = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            update(configs);
        }
    };

    MediaVideoWatcher(Context context, Handler handler, HostService host) {
        mContext = context;
        mHandler = handler;
        mHost = host;
    }

    void start() {
        mContext.getSystemService(AudioManager.class).registerAudioPlaybackCallback(mCallback, mHandler);
    }

    void stop() {
        mContext.getSystemService(AudioManager.class).unregisterAudioPlaybackCallback(mCallback);
    }

    void addPackage(String packageName) {
        mPackages.add(packageName);
    }

    private void update(List<AudioPlaybackConfiguration> configs) {
        Set<String> playing = new HashSet<>();
        for (AudioPlaybackConfiguration config : configs) {
            if (config.getPlayerState() != AudioPlaybackConfiguration.PLAYER_STATE_STARTED
                    || config.getAudioAttributes().getContentType() != AudioAttributes.CONTENT_TYPE_MOVIE) {
                continue;
            }
            // A uid can belong to several packages, and each watched one is counted. An unknown
            // uid gives null and counts for no package.
            String[] pkgs = mContext.getPackageManager().getPackagesForUid(config.getClientUid());
            for (String pkg : pkgs == null ? new String[0] : pkgs) {
                if (mPackages.contains(pkg)) {
                    playing.add(pkg);
                }
            }
        }
        // Example: last time {a}, now {b}, so b is reported playing, then a is reported stopped.
        for (String pkg : playing) {
            if (!mPlaying.contains(pkg)) {
                mHost.onVideoPlay(pkg, true);
            }
        }
        for (String pkg : mPlaying) {
            if (!playing.contains(pkg)) {
                mHost.onVideoPlay(pkg, false);
            }
        }
        mPlaying = playing;
    }
}
