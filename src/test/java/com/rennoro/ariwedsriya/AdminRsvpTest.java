/*
 * Drives the admin RSVP screens against server data seeded through the API. The pending list loads
 * and its only row is tapped and followed into the details screen. That screen's verify button
 * updates the stored RSVP and closes the screen. The verified tab then lists both RSVPs and opens
 * one without the button. A second test checks the colour bar of guest rows beyond the tenth.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jsibbold.zoomage.ZoomageView;

import org.junit.Test;

/** Job 14: Admin_RSVP lists pending and verified RSVPs; Admin_RSVP_Details shows one and verifies it. */
public class AdminRsvpTest extends AppTest {

    /**
     * Casts the found view to TextView, so an id naming another kind of view throws
     * ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row as a person would, so the list's click listener opens what it opens. */
    static View tapRow(ListView list, int position) {
        // Passing null as the recycled view makes the adapter build a fresh row, so the row
        // reflects the data at this position and not an earlier binding.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        return row;
    }

    @Test
    public void listsPendingAndVerifiedAndVerifiesOne() throws Exception {
        oneVerifiedOnePendingRsvp();

        Admin_RSVP rsvps = start(Admin_RSVP.class);
        ListView list = rsvps.findViewById(R.id.list);
        // Only one RSVP is pending, since the other was verified during setup.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = tapRow(list, 0);
        // The pending guest was added with one extra person, so the row's count reads 1.
        assertEquals("Ari Guest|Number of Person: 1", text(row, R.id.one) + "|" + text(row, R.id.three));

        // The tap only asked Android to start the details screen; follow starts it with that
        // intent so its extras arrive.
        Admin_RSVP_Details details = (Admin_RSVP_Details) follow(rsvps);
        assertEquals("Ari Guest\n9100000001", ((TextView) details.findViewById(R.id.nam)).getText().toString());
        ListView guests = details.findViewById(R.id.list);
        // The details list holds the extra persons; position 0 is the one sent with the RSVP.
        assertEquals("Cousin", text(guests.getAdapter().getView(0, null, guests), R.id.one));
        ZoomageView idProof = details.findViewById(R.id.myZoomageView);
        // The ID proof image loads asynchronously, so the test waits until the view holds a
        // drawable.
        waitFor(() -> idProof.getDrawable() != null);

        assertEquals(View.VISIBLE, details.findViewById(R.id.fab).getVisibility());
        click(details, R.id.fab);
        waitFor(details::isFinishing);
        // Index 1 is the second RSVP created in setup, the one that was pending; the store is read
        // under its own monitor, as everywhere in these tests.
        synchronized (server.store()) {
            assertEquals("Wedding Admin", server.store().rsvps.get(1).verifiedBy);
        }

        click(rsvps, R.id.tab1);
        // Once this RSVP is verified the verified tab lists both; position 1 is the one just
        // approved, and only the prefix is checked because the approval time follows it.
        waitFor(() -> list.getAdapter().getCount() == 2);
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Ari Guest", text(row, R.id.one));
        assertTrue(text(row, R.id.five).startsWith("Approved By: Wedding Admin on "));
        // A verified RSVP opens without the verify button.
        tapRow(list, 1);
        assertEquals(View.GONE, follow(rsvps).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void guestColoursCyclePastTenRows() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // Eleven extra persons give the details list eleven rows, positions 0 to 10.
        String[] extras = new String[11];
        for (int i = 0; i < extras.length; i++) {
            extras[i] = "Person " + i;
        }
        rsvpGuest("Big Family", "9100000003", extras);
        Admin_RSVP rsvps = start(Admin_RSVP.class);
        ListView list = rsvps.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        ListView guests = follow(rsvps).findViewById(R.id.list);

        assertEquals(11, guests.getAdapter().getCount());
        // Position 10 is the first row beyond ten, so these asserts check that a colour is still
        // found there and that it differs from row 9's.
        assertEquals("#3E2723", rowColour(guests, 9));
        assertEquals("#B41C69", rowColour(guests, 10));
    }

    /** The colour bar of a row, as #RRGGBB. */
    static String rowColour(ListView list, int position) {
        View bar = list.getAdapter().getView(position, null, list).findViewById(R.id.colorview);
        // Masking with 0xFFFFFF drops the alpha byte, so %06X prints exactly six hex digits.
        return String.format("#%06X", ((ColorDrawable) bar.getBackground()).getColor() & 0xFFFFFF);
    }
}
