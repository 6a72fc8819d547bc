package com.android.coreservice;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Plays the installer service that Robolectric's session lacks: it refuses a linked file as a real
 * one does for a file it may not link, so the copy is taken; it keeps the copy in a file; and it
 * sends a committed session's status to its receiver only when a test says the install finished
 * (Robolectric's own commit answers at once, without a status).
 */
@Implements(PackageInstaller.Session.class)
public class SessionShadow extends ShadowPackageInstaller.ShadowSession {
    static IntentSender committed;
    static File written;

    @Implementation
    protected void write(String name, long offsetBytes, long lengthBytes, ParcelFileDescriptor fd) {
        throw new SecurityException("link refused");
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        written = File.createTempFile("session", name);
        written.deleteOnExit();
        return new FileOutputStream(written);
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
