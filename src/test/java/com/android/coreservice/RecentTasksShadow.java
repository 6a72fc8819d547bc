package com.android.coreservice;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework hands each caller of getRecentTasks a list of its own, as the binder call does,
 * where Robolectric shares one that cannot be changed through its iterator.
 */
@Implements(ActivityManager.class)
public class RecentTasksShadow extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        return new ArrayList<>(super.getRecentTasks(maxNum, flags));
    }
}
