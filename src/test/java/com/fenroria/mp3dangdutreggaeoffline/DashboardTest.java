/*
 * Tests that the dashboard grid shows a single tile, "MP3 Dangdut Reggae", and that tapping it
 * starts the audio screen. Another test checks that a click at a position past the class-name list
 * starts nothing. A third checks that the audio screen's up button goes back to the dashboard with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the screen.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The dashboard's tiles and where they lead, and the way back up from the audio screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static RecyclerView laidOutGrid(Dashboard_000 dashboard) {
        // Idling the main looper runs the pending layout, so the grid has child views to read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
    }

    @Test
    public void tappingTheTileStartsTheAudioScreen() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = laidOutGrid(dashboard);

        assertEquals(1, grid.getChildCount());
        View tile = grid.getChildAt(0);
        assertEquals("MP3 Dangdut Reggae", ((TextView) tile.findViewById(R.id.item_title)).getText().toString());
        tile.performClick();

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio571365.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPositionPastTheClassListStartsNothing() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = laidOutGrid(dashboard);
        View tile = grid.getChildAt(0);
        ItemViewHolder holder = (ItemViewHolder) grid.getChildViewHolder(tile);
        // The array's length is the first position with no class name; with one entry that is 1.
        int pastTheEnd = dashboard.getClassNamesArray(dashboard).length;

        // onItemClick is called directly with the tile's own binding, so only the out-of-range
        // position differs from a real tap.
        dashboard.onItemClick(tile, pastTheEnd, pastTheEnd, holder.binding);

        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void upFromTheAudioScreenReturnsToTheDashboard() {
        // Created only: up navigation needs no service.
        Audio571365 audio = Robolectric.buildActivity(Audio571365.class).create().get();
        // The dashboard lists the audio screen, so its toolbar offers the way up.
        assertTrue((audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up is the home item; the screen handles it by starting the dashboard with CLEAR_TOP and
        // finishing itself.
        assertTrue(audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(audio.isFinishing());
    }
}
