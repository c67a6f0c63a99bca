package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * The base of the app's screens: it lets the screen set its content, puts the theme's app bar
 * layout above that content with its Toolbar as the action bar, offers up navigation to the parent
 * screen when the parent lists this screen, and the share action where the screen enables it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The action bar; null when the screen has no toolbar.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether a screen can be reached from its parent, that is whether the parent lists the
     * screen's class among its class names.
     */
    public static class ParentReachabilityChecker {

        /**
         * The style names the screens' design family ("material"); every screen here is of it, so
         * it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Sets the screen's content with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /**
     * The class names of the screens the parent starts.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the options menu offers sharing the app; off unless the screen turns it on.
     */
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The screen's content moves below the app bar, into a column that fills the window.
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            View screen = content.getChildAt(0);
            content.removeView(screen);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            getLayoutInflater().inflate(ThemeUtils.resolveResourceId(getTheme(), R.attr.app_bar_layout), column, true);
            column.addView(screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            content.addView(column);
            toolbar = (Toolbar) column.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads load again once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the screen has been laid out, for the ads that load late; the base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours of the app bar's image and a colour that reads on them (-1 for
     * none). The app bars here have no image, so this base never calls it.
     */
    protected void onToolbarSwatchReady(int colorBackground, int contrastOnBackground) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /**
     * Adds the share action when shareAction is true; screens with their own share item pass
     * false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAction) {
        if (shareAction) {
            inflater.inflate(R.menu.share_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isParentReachable()) {
                    // The parent already in the task comes to the front; the screens above it close.
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    finish();
                    return true;
                }
                break;
            case R.id.share_app:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_app_text, AppInfo.getAppName(this, AppInfo.getDefaultColor(this))));
                startActivity(sendIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
