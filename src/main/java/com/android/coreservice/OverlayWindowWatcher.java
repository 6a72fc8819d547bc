/*
 * Watches the system-alert-window app op for all packages. On each change it looks up the
 * package's uid, reads its current mode and tells the host whether that mode is allowed.
 */
package com.android.coreservice;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Watches which apps may draw overlay windows over others and tells the host each change.
 */
class OverlayWindowWatcher {
    private final Context mContext;
    private final HostService mHost;
    private final AppOpsManager.OnOpChangedListener mListener = this::onOpChanged;

    OverlayWindowWatcher(Context context, HostService host) {
        mContext = context;
        mHost = host;
    }

    private AppOpsManager appOps() {
        return mContext.getSystemService(AppOpsManager.class);
    }

    void start() {
        // A null package means changes for every package are reported.
        appOps().startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, mListener);
    }

    void stop() {
        appOps().stopWatchingMode(mListener);
    }

    /**
     * Every mode other than MODE_ALLOWED, the default mode included, is sent as not allowed. A
     * package that cannot be found is only logged.
     */
    private void onOpChanged(String op, String packageName) {
        try {
            int uid = mContext.getPackageManager().getPackageUid(packageName, 0);
            int mode = appOps().unsafeCheckOpNoThrow(op, uid, packageName);
            mHost.onOverlayWindow(packageName, mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.LogError("overlay watcher: " + packageName + " not found");
        }
    }
}
