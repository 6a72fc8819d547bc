/*
 * Checks the APK and opens an install session on the caller's thread. A worker thread then copies
 * the file into the session and commits it with a broadcast aimed back at this app. One Result
 * object is the receiver for that broadcast and also the timeout task, and it takes failures
 * posted from the worker too. Whichever of these comes first decides the callback, and the others
 * are dropped. A false return means nothing was started and the callback will not run; after true
 * it runs on the main thread.
 */
package com.android.coreservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Installs one APK through a PackageInstaller session off the main thread and reports the
 * session's result, or a failure when none comes in time, once to the callback on the main thread.
 */
class ApkInstaller {
    /**
     * Prefix only: the session id is appended to it, giving each install its own action.
     */
    private static final String ACTION_RESULT = "com.android.coreservice.ApkInstaller.RESULT";

    interface InstallCallback {
        void onFinished(int res, String msg);
    }

    /**
     * timeoutMs counts from the commit, not from the start of the copy, so a slow copy does not
     * use it up. Errors before the worker starts come back as false, with no receiver left
     * registered.
     */
    static boolean install(Context context, String apkPath, int timeoutMs, InstallCallback callback) {
        File apk = new File(apkPath);
        if (!apk.isFile() || !apk.canRead()) {
            Logger.LogError("ApkInstaller cannot read " + apkPath);
            return false;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declares the full file length to the installer before any bytes are written.
        params.setSize(apk.length());
        final int sessionId;
        final PackageInstaller.Session session;
        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
        } catch (Exception e) {
            Logger.LogError("ApkInstaller session error: " + e);
            return false;
        }
        // A per-session action keeps two installs running at once from taking each other's
        // results. For example, sessions 5 and 6 listen for the prefix plus 5 and the prefix plus
        // 6.
        String action = ACTION_RESULT + sessionId;
        Result result = new Result(context, callback);
        // Registered before the commit so that a result arriving quickly is not lost.
        context.registerReceiver(result, new IntentFilter(action));
        new Thread(() -> {
            // The session is closed when this block ends, after the commit or after any failure.
            try (PackageInstaller.Session s = session) {
                if (!CoreService.readApkFileToSession(s, apk)) {
                    result.post(PackageInstaller.STATUS_FAILURE, "readApkFileToSession failed");
                    return;
                }
                // setPackage keeps the result broadcast inside this app.
                Intent intent = new Intent(action).setPackage(context.getPackageName());
                // Using the session id as request code gives each session a separate
                // PendingIntent, so FLAG_UPDATE_CURRENT cannot rewrite the intent of another
                // install.
                s.commit(PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                // Posted only after a successful commit. With timeoutMs 60000, no broadcast within
                // 60 s of the commit ends as STATUS_FAILURE. The broadcast may already have come,
                // and then the timeout later finds mDone set.
                result.mHandler.postDelayed(result, timeoutMs);
            } catch (Exception e) {
                result.post(PackageInstaller.STATUS_FAILURE, "commit failed: " + e);
            }
        }, "ApkInstaller").start();
        return true;
    }

    /**
     * Being the Runnable as well lets finish cancel the pending timeout with
     * removeCallbacks(this).
     */
    private static final class Result extends BroadcastReceiver implements Runnable {
        private final Context mContext;
        private final InstallCallback mCallback;
        /**
         * finish only runs on the main looper: from onReceive, from the timeout and through post.
         * That is why mDone needs no lock.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        // main thread only
        private boolean mDone;

        Result(Context context, InstallCallback callback) {
            mContext = context;
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status counts as STATUS_FAILURE; the message may be null.
            finish(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }

        // the time for the result ran out
        @Override
        public void run() {
            finish(PackageInstaller.STATUS_FAILURE, "no install result in time");
        }

        /**
         * Used from the worker thread to move onto the main thread before finishing.
         */
        void post(int res, String msg) {
            mHandler.post(() -> finish(res, msg));
        }

        /**
         * The first call wins and later ones return early. Without this guard, a second call would
         * unregister the receiver again, which the platform rejects, and would call the callback
         * twice. Example: the broadcast arrives and finish runs, then the timeout posted by the
         * worker fires and returns here.
         */
        private void finish(int res, String msg) {
            if (mDone) {
                return;
            }
            mDone = true;
            mHandler.removeCallbacks(this);
            mContext.unregisterReceiver(this);
            mCallback.onFinished(res, msg);
        }
    }
}
