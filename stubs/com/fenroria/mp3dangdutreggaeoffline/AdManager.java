package com.fenroria.mp3dangdutreggaeoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner manager, which cannot be had here: it shows no ad, so the
 * banner slots stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the layout; shows none.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would resume the ads after the screen comes back; there are none.
     */
    public static void resume() {
    }
}
