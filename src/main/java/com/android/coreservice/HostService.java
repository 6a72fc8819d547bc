/*
 * The link between CoreService and the emulator's host program: one TCP connection to the host,
 * one JSON object per line each way. Events go out on the link thread in the order they are
 * made; host requests ({"nHostContext": n, "cmd": name, args...}) run on the main thread and are
 * answered with a respondCode event, at once or, for installs, when the result comes.
 */
package com.android.coreservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HostService {
    /**
     * Returned by call for commands whose answer comes later. serve then sends no respondCode, and
     * the answer is left to that command's own code with the same nHostContext.
     */
    private static final int ANSWER_LATER = Integer.MIN_VALUE;

    private final CoreService mService;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs connect, close and every write, so mSocket and mOut need no lock and writes
     * never interleave.
     */
    private final ExecutorService mLink = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HostLink");
        t.setDaemon(true);
        return t;
    });
    /**
     * Written by init on the calling thread and by the link thread, and read from any thread. It
     * is true from the moment init queues a connect until that connect fails or the link is
     * closed. So a second init in that time queues nothing, and after a loss the next init
     * connects again.
     */
    private volatile boolean mLinked;
    // touched on the link thread only
    private Socket mSocket;
    private Writer mOut;

    HostService(CoreService service) {
        mService = service;
    }

    /**
     * Sets the flag before connecting, so repeated calls (for example one per boot notice) open at
     * most one link.
     */
    void init() {
        if (mLinked) {
            return;
        }
        mLinked = true;
        mLink.execute(this::connect);
    }

    void uninit() {
        // Queued behind any events already waiting, so those are written before the socket closes.
        // Passing the current socket makes close accept it.
        mLink.execute(() -> close(mSocket));
    }

    boolean isLinked() {
        return mLinked;
    }

    private void connect() {
        // Host and port come from system properties and default to localhost and 7100.
        String host = System.getProperty("coreservice.host", "localhost");
        int port = Integer.getInteger("coreservice.port", 7100);
        try {
            Socket socket = new Socket(host, port);
            // Events queued after init run after this task on the same thread, so they find mOut
            // set. Events queued before init are dropped.
            mOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            mSocket = socket;
            // The reader gets this socket as an argument, so its later close refers to this link
            // and not to whichever one is current.
            Thread reader = new Thread(() -> read(socket), "HostLinkReader");
            reader.setDaemon(true);
            reader.start();
            Logger.LogCat("host linked " + host + ":" + port);
        } catch (IOException e) {
            Logger.LogError("host link failed: " + e);
            mLinked = false;
        }
    }

    private void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Each line is one request, and posting to the main looper keeps them in arrival
            // order. readLine returns null when the host closes its side.
            for (String line; (line = in.readLine()) != null; ) {
                final String request = line;
                mMainHandler.post(() -> serve(request));
            }
        } catch (IOException e) {
            Logger.LogError("host link lost: " + e);
        }
        // Runs on the link thread, like every other change to mSocket.
        mLink.execute(() -> close(socket));
    }

    private void close(Socket socket) {
        // Ignores a close for a socket that is no longer current. Example: a failed write closes
        // socket A and init then opens B. A's reader, woken by the closed socket, queues close(A),
        // which must not tear down B.
        if (socket != mSocket) {
            return;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing mOut makes later events drop with a log line, and clearing mLinked lets the
        // next init reconnect.
        mSocket = null;
        mOut = null;
        mLinked = false;
    }

    private void serve(String line) {
        // Stays -1 when the request has no nHostContext or cannot be parsed; the Failed answer is
        // then sent with -1.
        int nHostContext = -1;
        int code;
        try {
            JSONObject request = new JSONObject(line);
            nHostContext = request.optInt("nHostContext", -1);
            code = call(nHostContext, request);
        } catch (Exception e) {
            Logger.LogError("bad host request " + line + ": " + e);
            code = CoreService.ResultCode.Failed;
        }
        if (code != ANSWER_LATER) {
            respondCode(nHostContext, code);
        }
    }

    /**
     * A missing required field makes getString, getInt or getLong throw, and serve then answers
     * Failed. Fields read with opt are optional and default to null or false. An unknown cmd is
     * also answered Failed.
     */
    private int call(int nHostContext, JSONObject r) throws JSONException {
        switch (r.getString("cmd")) {
            case "installPackage":
                mService.installPackage(nHostContext, r.getString("path"));
                return ANSWER_LATER;
            case "uninstallPackage":
                mService.uninstallPackage(nHostContext, r.getString("pkg"));
                return ANSWER_LATER;
            case "startApp":
                return mService.startApp(r.getString("pkg"));
            case "stopApp":
                return mService.stopApp(r.getString("pkg"));
            case "showTextToast":
                return mService.showTextToast(r.getInt("format"), r.getInt("x"), r.getInt("y"), r.getString("text"), r.getInt("expire"));
            case "showTextNotice":
                return mService.showTextNotice(r.getString("text"), r.getLong("expire"), r.optString("hostUri", null), r.optString("androidUri", null));
            case "sendImeAction":
                return mService.sendImeAction(r.getInt("actionId"), r.optString("text", null), r.getInt("start"), r.getInt("end"));
            case "setClipboardText":
                return mService.setClipboardText(r.getString("text"));
            case "openUri":
                return mService.openUri(r.getString("uri"));
            case "openGoogleUri":
                return mService.openGoogleUri(r.getString("clickUrl"), r.optBoolean("isCallbackT"), r.optString("cookie", null), r.optString("gpsType", null));
            case "onMediaPlay":
                return mService.onMediaPlay(r.getString("pkg"), r.getInt("command"));
            default:
                return CoreService.ResultCode.Failed;
        }
    }

    /**
     * args alternate key and value, with keys as strings; an odd count or a non-string key throws
     * here. A null value leaves its key out of the message, as org.json put does with null.
     */
    private void event(String name, Object... args) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", name);
            for (int i = 0; i < args.length; i += 2) {
                message.put((String) args[i], args[i + 1]);
            }
        } catch (JSONException e) {
            Logger.LogError("event " + name + ": " + e);
            return;
        }
        // The message is built on the caller's thread and written on the link thread. When no link
        // is up it is dropped, not kept for later.
        mLink.execute(() -> {
            if (mOut == null) {
                Logger.LogError("host not linked, event dropped: " + name);
                return;
            }
            try {
                mOut.write(message + "\n");
                mOut.flush();
            } catch (IOException e) {
                Logger.LogError("host write failed: " + e);
                // A failed write closes the current link, so later events are dropped until init
                // connects again.
                close(mSocket);
            }
        });
    }

    /**
     * Null in gives null out, so a missing image leaves its key out of the event.
     */
    private static String png(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    void respondCode(int nHostContext, int code) {
        event("respondCode", "nHostContext", nHostContext, "code", code);
    }

    void onBootFinishNotify() {
        event("onBootFinishNotify");
    }

    void onClipboardText(String text) {
        event("onClipboardText", "text", text);
    }

    void onTopActivity(String pkg, String activity, int taskId) {
        event("onTopActivity", "pkg", pkg, "activity", activity, "taskId", taskId);
    }

    /**
     * Copies every extra under its own key. A value that JSONObject.wrap cannot convert comes back
     * null and is left out.
     */
    void onImeNotice(Intent intent) {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    Logger.LogError("onImeNotice " + key + ": " + e);
                }
            }
        }
        event("onImeNotice", "extras", extras);
    }

    void onPackageAdded(String pkg, String name, Bitmap ico, Bitmap bmp, boolean isHardLink, int versionCode) {
        // Both bitmaps go as Base64 PNG text and may be absent.
        event("onPackageAdded", "pkg", pkg, "name", name, "ico", png(ico), "bmp", png(bmp),
                "isHardLink", isHardLink, "versionCode", versionCode);
    }

    void onPackageRemoved(String pkg) {
        event("onPackageRemoved", "pkg", pkg);
    }

    void onOpenUri(String uri) {
        event("onOpenUri", "uri", uri);
    }

    void onGameAppState(String pkg, boolean enable) {
        event("onGameAppState", "pkg", pkg, "enable", enable);
    }

    void onAppStart(String pkg, String name, Bitmap icon) {
        event("onAppStart", "pkg", pkg, "name", name, "icon", png(icon));
    }

    void onAppDied(String pkg) {
        event("onAppDied", "pkg", pkg);
    }

    void onAudioPlay(String pkg, boolean playing) {
        event("onAudioPlay", "pkg", pkg, "playing", playing);
    }

    void onVideoPlay(String pkg, boolean playing) {
        event("onVideoPlay", "pkg", pkg, "playing", playing);
    }

    void onOverlayWindow(String pkg, boolean allowed) {
        event("onOverlayWindow", "pkg", pkg, "allowed", allowed);
    }
}
