package com.android.coreservice;

import android.media.session.MediaController;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;

/** Plays the media session service that Robolectric lacks: the session takes each key sent to it. */
@Implements(MediaController.class)
public class MediaKeysShadow extends ShadowMediaController {
    final List<KeyEvent> keys = new ArrayList<>();

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        keys.add(keyEvent);
        return true;
    }
}
