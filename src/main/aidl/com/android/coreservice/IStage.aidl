package com.android.coreservice;

import android.app.PendingIntent;
import com.android.coreservice.StageHandle;

interface IStage {
    StageHandle openStage(String apkname);
    boolean createCacheFile(String apkname);
    void install(String apkname, String installer, in PendingIntent receiver);
}
