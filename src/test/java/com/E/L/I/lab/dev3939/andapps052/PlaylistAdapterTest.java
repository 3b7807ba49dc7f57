/*
 * Builds a PlaylistAdapter over a three-track playlist whose second track is current and paused.
 * It measures and lays out a RecyclerView by hand at 480 by 800, so the rows are bound without a
 * window. It then checks what each bound row shows, and that taps and long presses reach the two
 * listeners with their adapter positions.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list a screen shows, in a RecyclerView with a row layout of the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Listener calls in order, each as "click" or "menu" with its position.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = TestPlaylists.urls("one", "two", "three");
        playlist.setCurrentIndex(1);
        // Index 1 with a Paused state is what row 1 must reflect.
        playlist.playerState = AudioService.PlayerState.Paused;
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio106986);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Measure and layout are called directly, so the RecyclerView creates and binds its rows
        // before getChildAt reads them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        // Row 1 holds track "two". The expected title and description are the strings the test
        // playlist gives that track.
        assertEquals("Track two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("About two", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        ImageView mark = (ImageView) row.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The current, paused row shows the framework's pause icon and is activated. Other rows
        // keep their mark INVISIBLE.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertTrue(row.isActivated());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // An index past the last item gives null rather than throwing.
        assertNull(adapter.getItem(3));

        recycler.getChildAt(2).performClick();
        row.performLongClick();
        // The tap on row 2 and the long press on row 1 arrive in that order, each with its own
        // position.
        assertEquals(List.of("click 2", "menu 1"), calls);
    }
}
