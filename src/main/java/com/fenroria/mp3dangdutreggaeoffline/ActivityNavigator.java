package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens by class name.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    /**
     * Starts the screen of this app whose fully qualified class name is given.
     */
    public static void startActivity(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        context.startActivity(intent);
    }
}
