/*
 * Checks RSVP_Details against a seeded RSVP with two extra persons: the guest's name, the person
 * rows with their numbers, and a delete that asks before acting. The second test takes the store's
 * lock to catch the screen between the delete's reply and the reload's reply, and sees the list
 * cleared in between.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: a guest's RSVP with its extra persons; a person is deleted only after "yes". */
public class RsvpDetailsTest extends AppTest {

    private static void tapPerson(ListView list, int position) {
        // A fresh row view is passed as the clicked view, so the list's own rows need not be laid
        // out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void showsTheAnswerAndPersonsAndDeletesOneAfterYes() throws Exception {
        rsvpGuest("Ari Menon", "9811111111", "Maya", "Ravi");
        RSVP_Details details = start(RSVP_Details.class);
        ListView list = details.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ari Menon", ((TextView) details.findViewById(R.id.nam)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.addperson).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ravi", ((TextView) row.findViewById(R.id.one)).getText().toString());
        // The count field shows the row's place, counting from 1.
        assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());

        tapPerson(list, 0);
        // Answering no leaves the list unchanged; the next tap answered with yes is what deletes.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        tapPerson(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Maya", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.one)).getText().toString());
        synchronized (server.store()) {
            assertEquals(1, server.store().rsvps.get(0).members.size());
            assertEquals("Maya", server.store().rsvps.get(0).members.get(0).name);
        }
    }

    @Test
    public void aReloadAfterADeleteEmptiesTheListViewUntilItsReplyComes() throws Exception {
        rsvpGuest("Ari Menon", "9811111111", "Maya", "Ravi");
        RSVP_Details details = start(RSVP_Details.class);
        ListView list = details.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2);
        tapPerson(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The delete's reply waits on the paused main looper; the reload it starts is held here.
        for (int n = 0; n < 500 && members() == 2; n++) {
            Thread.sleep(20);
        }
        synchronized (server.store()) {
            // While the lock is held the reload's reply cannot be served, so the screen's names
            // list, emptied when the reload started, shows as an empty ListView.
            waitFor(() -> details.names.isEmpty());
            assertEquals(0, list.getCount());
        }
        // Once the lock is released, the reply refills the list with the one remaining person.
        waitFor(() -> list.getCount() == 1);
    }

    /**
     * The store is read under its lock, as every store access in these tests is.
     */
    private int members() {
        synchronized (server.store()) {
            return server.store().rsvps.get(0).members.size();
        }
    }
}
