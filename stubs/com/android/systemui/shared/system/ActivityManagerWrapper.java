/*
 * Stand-in for SystemUI's shared library class of this name, which no registry serves. Only the
 * members this app calls, done through the framework's own task service.
 */
package com.android.systemui.shared.system;

import android.app.ActivityTaskManager;
import android.util.Log;

public class ActivityManagerWrapper {
    private static final ActivityManagerWrapper sInstance = new ActivityManagerWrapper();

    public static ActivityManagerWrapper getInstance() {
        return sInstance;
    }

    public boolean removeTask(int taskId) {
        try {
            return ActivityTaskManager.getService().removeTask(taskId);
        } catch (Exception e) {
            Log.w("ActivityManagerWrapper", "Failed to remove task=" + taskId, e);
            return false;
        }
    }
}
