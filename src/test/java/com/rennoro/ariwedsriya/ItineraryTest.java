/*
 * Drives the Itinenary screen against the test server's itinerary data and checks three things:
 * the tab strip, the list adapter behind it, and the map intent that a row's button fires. The
 * first test uses the stored itinerary as it is. The second edits the store under its lock before
 * the screen starts, so the screen's load sees one day with no Data array and one entry with no
 * Location.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;

/** Job 3: one tab per day of the itinerary, that day's entries, and a row's map link. */
public class ItineraryTest extends AppTest {

    @Test
    public void showsOneTabPerDayWithItsEntriesAndOpensAMapLink() throws Exception {
        Itinenary screen = start(Itinenary.class);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        ListView list = screen.findViewById(R.id.list);
        // The tab count is the sign that the itinerary reply has been applied; reading the adapter
        // earlier would see an unfilled list.
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("17 Feb 2018", tabs.getTabAt(1).getText().toString());
        // The screen opens on the first day, so the adapter holds that day's two entries.
        assertEquals(2, list.getAdapter().getCount());

        // Selecting a tab swaps the adapter's contents, and idle() lets the work queued on the
        // main looper run before the count is read.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Wedding", ((TextView) row.findViewById(R.id.one)).getText().toString());
        assertEquals("at 11:00 AM", ((TextView) row.findViewById(R.id.two)).getText().toString());
        assertEquals("Venue: Palace Grounds", ((TextView) row.findViewById(R.id.four)).getText().toString());

        // Clearing first makes getNextStartedActivity return the intent from this click rather
        // than one started earlier.
        shadowOf(screen).clearNextStartedActivities();
        row.findViewById(R.id.five).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link is built from the entry's coordinates followed by its Location text in
        // parentheses.
        assertEquals("http://maps.google.com/maps?q=loc:13.0050,77.5920 (Palace Grounds)", map.getDataString());
    }

    @Test
    public void aDayWithoutDataAndAnEntryWithoutItsPlaceLeaveTabsAndRowsInStep() throws Exception {
        // Edits are made under the store's monitor, the same one every other test in this suite
        // holds while touching the store.
        synchronized (server.store()) {
            JsonArray days = server.store().itinerary;
            days.get(1).getAsJsonObject().getAsJsonArray("Data").get(1).getAsJsonObject().remove("Location");
            days.get(2).getAsJsonObject().remove("Data");
        }
        Itinenary screen = start(Itinenary.class);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        ListView list = screen.findViewById(R.id.list);
        // The tab count is what this test checks, so the wait is on the progress bar hiding
        // instead.
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // There are three stored days, but the one without Data gets no tab, so only two tabs are
        // built.
        assertEquals(2, tabs.getTabCount());

        // The rows before the entry without a Location show; the list has been told of them.
        tabs.getTabAt(1).select();
        // A new layout pass makes the ListView compare its item count with the adapter's, and it
        // throws if the adapter changed without notifying the list.
        list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
        // Only the entry before the one without a Location is kept for that day.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Baraat", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.one)).getText().toString());
    }
}
