package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;

/**
 * The app's name and default colour.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's default colour, the primary colour of its theme.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name as plain text; the colour does not tint plain text.
     */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
