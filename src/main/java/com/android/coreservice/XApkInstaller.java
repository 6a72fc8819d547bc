/*
 * installXApkAsync runs on its own thread. It clears the previous temp folder, unzips the archive
 * into it, reads manifest.json, copies each expansion file to its install_path and collects the
 * APK list. With one APK, the path inside the temp folder goes back through the listener. With
 * more, installSplits writes them all into one session and commits it with a PendingIntent that
 * sends the result to CoreService. Any exception along the way reaches the listener as state 1
 * with its text, and the temp folder stays until deleteTemp runs.
 */
package com.android.coreservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs an XAPK: a zip of one or more APKs, a manifest.json (package_name, split_apks[].file,
 * expansions[].file and install_path; without split_apks, the APKs at its top) and the OBB files
 * it names. It is unzipped into one temporary folder, the OBB files are copied under external
 * storage, and a single APK is handed back to the caller to install while split APKs are installed
 * here in one session.
 */
class XApkInstaller {
    /**
     * Static so deleteTemp, which takes no arguments, knows which folder to remove; every call
     * uses the same folder.
     */
    private static File sTempDir;

    interface XApkInstallListener {
        /**
         * state 0 is success and 1 is failure. On success msg is the package name, and
         * unZipApkPath is the single APK's path, or null after a split commit. On failure the path
         * is null and msg holds the exception text.
         */
        void callback(int state, String unZipApkPath, String msg);
    }

    static void installXApkAsync(Context context, String xapkPath, XApkInstallListener listener) {
        // Set on the caller's thread before the worker starts.
        sTempDir = new File(context.getCacheDir(), "xapk");
        File temp = sTempDir;
        new Thread(() -> {
            try {
                // Clears what an earlier run left in the same folder before unzipping.
                deleteTemp();
                unzip(new File(xapkPath), temp);
                // A missing manifest fails the whole install through the catch below.
                JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(temp, "manifest.json").toPath()), StandardCharsets.UTF_8));
                JSONArray expansions = manifest.optJSONArray("expansions");
                for (int i = 0; expansions != null && i < expansions.length(); i++) {
                    JSONObject obb = expansions.getJSONObject(i);
                    // file is relative to the unzipped folder and install_path to external
                    // storage; both are required once an expansion is listed.
                    try (InputStream in = new FileInputStream(new File(temp, obb.getString("file")))) {
                        write(in, new File(Environment.getExternalStorageDirectory(), obb.getString("install_path")));
                    }
                }
                List<File> apks = new ArrayList<>();
                JSONArray splits = manifest.optJSONArray("split_apks");
                for (int i = 0; splits != null && i < splits.length(); i++) {
                    apks.add(new File(temp, splits.getJSONObject(i).getString("file")));
                }
                // Without split_apks, every .apk directly in the folder is taken; subfolders are
                // not searched.
                if (apks.isEmpty()) {
                    apks.addAll(List.of(temp.listFiles((d, name) -> name.endsWith(".apk"))));
                }
                // Read after the OBB copies, so a manifest without package_name fails only after
                // those files are written.
                String pkg = manifest.getString("package_name");
                if (apks.size() == 1) {
                    // The APK is left in the temp folder, so the path still points at it when the
                    // caller installs it.
                    listener.callback(0, apks.get(0).getPath(), pkg);
                } else {
                    installSplits(context, apks);
                    // Success here only means the commit was handed off; the install result
                    // arrives at CoreService.
                    listener.callback(0, null, pkg);
                }
            } catch (Exception e) {
                Logger.LogError("installXApkAsync failed: " + e);
                listener.callback(1, null, e.toString());
            }
        }, "XApkInstaller").start();
    }

    /**
     * Entry names are resolved under dir. write makes each file's parent folders, so archives
     * without directory entries still unpack.
     */
    private static void unzip(File xapk, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(xapk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    write(zip, file);
                }
            }
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        // Parent folders are made first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            FileUtils.copy(in, out);
        }
    }

    private static void installSplits(Context context, List<File> apks) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            for (File apk : apks) {
                // Each APK goes in under its own file name with its length declared, and fsync
                // makes the bytes durable before the next one.
                try (OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    FileUtils.copy(in, out);
                    session.fsync(out);
                }
            }
            // The result goes to CoreService as a start intent carrying ACTION_INSTALL_RESULT and
            // the AppInstallCallback command.
            Intent intent = new Intent(context, CoreService.class);
            intent.setAction(CoreService.ACTION_INSTALL_RESULT);
            intent.putExtra("Cmd", CoreService.ThisCmd.AppInstallCallback);
            // Using sessionId as request code keeps each session's PendingIntent separate.
            session.commit(PendingIntent.getService(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        }
    }

    /**
     * Does nothing until the first install has set the folder.
     */
    static void deleteTemp() {
        if (sTempDir != null) {
            FileUtils.deleteContentsAndDir(sTempDir);
        }
    }
}
