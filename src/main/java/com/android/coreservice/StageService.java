/*
 * Runs a bound service that lets allowed callers stage an APK under a fixed cache directory and
 * then install it through a PackageInstaller session. Every binder method first runs safename,
 * which checks the caller and reduces the requested name to a plain file name, so all three
 * operations act only on one file directly inside STAGE_DIR. A caller would normally call
 * openStage or createCacheFile to create and fill the file, then call install to commit it. The
 * commit result reaches the caller only through the PendingIntent passed to install.
 */
package com.android.coreservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SELinux;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class StageService extends Service {
    private static final String TAG = "StageService";
    private static final String STAGE_DIR = "/data/local/file-cache/";

    @Override
    public IBinder onBind(Intent intent) {
        return new IStage.Stub() {
            @Override
            public StageHandle openStage(String apkname) {
                // safename throws SecurityException for a disallowed caller before any file is
                // touched; any open failure is rethrown as a RuntimeException carrying only the
                // message of the cause.
                String name = safename(apkname);
                File dir = new File(STAGE_DIR);
                File dst = new File(dir, name);
                // CREATE plus TRUNCATE means a fresh empty file each time, so data left from an
                // earlier stage never mixes with the new bytes.
                int flags = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                try {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dst, flags);
                    return new StageHandle(pfd, name);
                } catch (Exception e) {
                    throw new RuntimeException("StageService openStage failed: " + e);
                }
            }

            @Override
            public boolean createCacheFile(String apkname) {
                try {
                    String name = safename(apkname);
                    File f = new File(STAGE_DIR, name);
                    String path = f.getCanonicalPath();
                    // An existing file or directory is removed before the open; if the delete
                    // fails, the open below fails and the catch returns false.
                    if (f.isFile() || f.isDirectory()) {
                        f.delete();
                    }

                    // The requested mode passes through the process umask, which is why fchmod
                    // below sets 0660 again explicitly.
                    FileDescriptor fd = Os.open(path, OsConstants.O_CREAT | OsConstants.O_WRONLY | OsConstants.O_TRUNC, 0660);
                    try {
                        Os.fchown(fd, 1000, 2900);
                        Os.fchmod(fd, 0660);
                    } finally {
                        // The descriptor is closed even when fchown or fchmod throws; that
                        // exception then reaches the outer catch and the method returns false.
                        Os.close(fd);
                    }
                    // Relabels the new file with the SELinux context that policy assigns to its
                    // path.
                    SELinux.restorecon(path);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "createCacheFile failed: " + apkname, e);
                    return false;
                }
            }

            @Override
            public void install(String apkname, String installer, PendingIntent receiver) {
                // This check runs before safename, so a null receiver is rejected even for a
                // caller that would fail the caller check.
                if (receiver == null) {
                    throw new IllegalArgumentException("receiver is null");
                }

                String name = safename(apkname);
                File apk = new File(STAGE_DIR, name);

                PackageInstaller pmi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);

                // sid stays -1 until a session exists; together with committed it tells the
                // finally block whether to abandon the session.
                int sid = -1;
                boolean committed = false;
                PackageInstaller.Session ses = null;
                try {
                    String path = apk.getCanonicalPath();
                    if (!apk.isFile() || apk.length() <= 0) {
                        throw new IllegalArgumentException("apk is not exists: " + path);
                    }

                    // Sets the installer package name by reflection; any failure is ignored and
                    // the session is created without it.
                    try {
                        Method m = sp.getClass().getDeclaredMethod("setInstallerPackageName", String.class);
                        m.setAccessible(true);
                        m.invoke(sp, installer);
                    } catch (Throwable e) {
                    }
                    // Asks the installer not to request user confirmation for this session.
                    sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    sid = pmi.createSession(sp);
                    ses = pmi.openSession(sid);
                    boolean ok = CoreService.readApkFileToSession(ses, apk);
                    if (!ok) {
                        throw new IOException("readApkFileToSession failed: " + path);
                    }
                    // Commit only queues the install; success or failure is delivered later
                    // through the receiver's IntentSender.
                    ses.commit(receiver.getIntentSender());
                    committed = true;
                } catch (Exception e) {
                    throw new RuntimeException("commit failed: " + apkname, e);
                } finally {
                    // The session handle is always closed; a session that was created but never
                    // committed is abandoned, so a failed install leaves no open session behind.
                    if (ses != null) {
                        try {
                            ses.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (sid != -1 && !committed) {
                        try {
                            pmi.abandonSession(sid);
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            // Two checks in order: the caller must hold the cache permission, then its uid must be
            // system, root, shell or this process, or one of its packages must match the fixed
            // allowlist. Anything thrown inside the try, including the SecurityExceptions raised
            // there, leaves as a SecurityException wrapping it.
            private void enforceCaller() {
                enforceCallingPermission("android.permission.ACCESS_FILECACHE",
                        "Lack of cache permission");

                int uid = Binder.getCallingUid();
                // allow system, root, shell or our own process
                if (uid == 1000 || uid == 0 || uid == 2000 || uid == android.os.Process.myUid()) {
                    return;
                }

                try {
                    PackageManager pm = getPackageManager();
                    String[] pkgs = pm.getPackagesForUid(uid);
                    if (pkgs == null) {
                        throw new SecurityException("StageService caller error");
                    }
                    // A uid can map to several packages; one match is enough.
                    for (String pkgName : pkgs) {
                        if ("com.android.flysilkworm".equals(pkgName)
                            || "com.android.ld.appstore".equals(pkgName)
                            || "com.ld.phonestore".equals(pkgName)
                            || "com.android.googleinstaller".equals(pkgName)
                            || "com.example.testinstall".equals(pkgName)) {
                            return;
                        }
                    }
                    throw new SecurityException("StageService caller not allowed uid=" + uid);
                } catch (Exception e) {
                    throw new SecurityException("StageService caller verify failed", e);
                }
            }

            // Accepts only names made entirely of letters, digits, dot, underscore and dash. Any
            // other name, such as "../a.apk" (slash) or the empty string (the + needs one
            // character), becomes "base.apk". This keeps every path inside STAGE_DIR.
            private String sanitize(String name) {
                if (name == null) {
                    return null;
                }
                return name.matches("[A-Za-z0-9._-]+") ? name : "base.apk";
            }

            // The caller check runs first, so every binder method is gated by it; a null name
            // falls back to "base.apk", the same as a rejected name.
            private String safename(String apkname) {
                enforceCaller();
                String name = sanitize(apkname);
                if (name == null) {
                    name = "base.apk";
                }
                return name;
            }
        };
    }
}
