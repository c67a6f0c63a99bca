/*
 * Starts the app through StartApp.launch and collects the texts visible in the decor view of the
 * activity it returns. The test checks that this activity is the dashboard, and that the texts
 * include the dashboard title and the first entry of activity_000_titles.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheDashboard() throws Exception {
        Activity activity = StartApp.launch();
        List<String> texts = StartApp.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(activity instanceof Dashboard_000);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Dashboard_000_activity_title)));
        assertTrue(texts.toString(), texts.contains(activity.getResources().getStringArray(R.array.activity_000_titles)[0]));
    }
}
