/*
 * Builds a white-on-dark TextView and adds it as an overlay window through the service's
 * WindowManager. A delayed task on the main looper removes it after the expire time in
 * milliseconds. The toast lets touches pass through and sits where the caller's gravity and
 * offsets put it. The notice sits at the top centre and takes clicks; on a click it removes itself
 * at once, then runs the caller's action.
 */
package com.android.coreservice;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The host's text toast and text notice, shown as system overlay windows from the service.
 */
class CoreServiceUI {
    private final CoreService mService;
    /**
     * The removal tasks run on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    CoreServiceUI(CoreService service, HostService host) {
        mService = service;
    }

    /**
     * format is used directly as the window gravity, and x and y are offsets from the edges that
     * gravity picks.
     */
    void showTextToast(int format, int x, int y, String text, int expire) {
        WindowManager.LayoutParams lp = params(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        lp.gravity = format;
        lp.x = x;
        lp.y = y;
        show(textView(text), lp, expire);
    }

    /**
     * onClick runs on every click and must not be null.
     */
    void showTextNotice(String text, long expire, Runnable onClick) {
        WindowManager.LayoutParams lp = params(0);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        TextView view = textView(text);
        Runnable dismiss = show(view, lp, expire);
        view.setOnClickListener(v -> {
            // Cancels the timed removal first so the view is not removed a second time after it is
            // gone.
            mHandler.removeCallbacks(dismiss);
            dismiss.run();
            onClick.run();
        });
    }

    private TextView textView(String text) {
        TextView view = new TextView(mService);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // Black with alpha 0xCC, so the app behind stays faintly visible.
        view.setBackgroundColor(0xCC000000);
        view.setPadding(24, 16, 24, 16);
        return view;
    }

    private static WindowManager.LayoutParams params(int flags) {
        // FLAG_NOT_FOCUSABLE is always added so key input stays with the app underneath. The
        // overlay window type needs the permission to draw over other apps.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Returns the removal task so a caller can run it early; that caller must then cancel the
     * delayed copy.
     */
    private Runnable show(View view, WindowManager.LayoutParams lp, long expire) {
        WindowManager wm = mService.getSystemService(WindowManager.class);
        wm.addView(view, lp);
        Runnable dismiss = () -> wm.removeView(view);
        mHandler.postDelayed(dismiss, expire);
        return dismiss;
    }
}
