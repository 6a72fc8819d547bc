package com.android.coreservice;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Plays the installer service that Robolectric's session lacks: it refuses a linked file as a real
 * one does for a file it may not link, so the copy is taken, and it sends a committed session's
 * status to its receiver only when a test says the install finished (Robolectric's own commit
 * answers at once, without a status).
 */
@Implements(PackageInstaller.Session.class)
public class SessionShadow extends ShadowPackageInstaller.ShadowSession {
    static IntentSender committed;

    @Implementation
    protected void write(String name, long offsetBytes, long lengthBytes, ParcelFileDescriptor fd) {
        throw new SecurityException("link refused");
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }

    static void finish(int status) throws Exception {
        committed.sendIntent(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }
}
