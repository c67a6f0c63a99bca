package com.fenroria.mp3dangdutreggaeoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads theme attributes: the resources and colours they name, and the themes of the app's screens.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme's attribute names; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The resource id the attribute of the context's theme names; 0 when the theme does not set
     * it.
     */
    public static int resolveResourceId(Context context, int attr) {
        return resolveResourceId(context.getTheme(), attr);
    }

    /**
     * The colour the attribute of the context's theme holds.
     */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    /**
     * The theme of the named screen of this app: its own or, without one, the app's.
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        int themeResId = context.getApplicationInfo().theme;
        try {
            themeResId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Not a screen of this app: the app's theme.
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The context's theme with the style laid over it.
     */
    public static Resources.Theme themeOf(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The colour of the toolbar's text and icons in the theme (its primary text colour).
     */
    public static int getToolbarColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The dimmer partner of the colour in the theme (its secondary text colour); the colour itself
     * when the theme has none.
     */
    public static int getContrastColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int contrast = a.getColor(0, color);
        a.recycle();
        return contrast;
    }
}
