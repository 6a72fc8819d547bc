/*
 * Stand-in for the ad service (advertising id and click tracking), which is not rebuilt here: it
 * only opens the click URL on the device and logs what the ad service would have used.
 */
package com.android.coreservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

final class AdvertisingIdClient {
    private static final String PLAY_STORE = "com.android.vending";

    static void openUri(Context context, String clickUrl, boolean isCallbackT, String cookie, String gpsType) {
        Logger.LogCat("openGoogleUri isCallbackT=" + isCallbackT + ", cookie=" + cookie + ", gpsType=" + gpsType);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            intent.setPackage(PLAY_STORE);
        } catch (PackageManager.NameNotFoundException e) {
            // no Play store: whatever handles the link opens it
        }
        context.startActivity(intent);
    }
}
