/*
 * Tests Request_Service. The persons of the guest's RSVP load into a picker dialog, the chosen
 * person fills requestedby, and a send stores one request on the server and offers OK back to
 * MainActivity. The second test holds the store's lock while the screen starts and the picker
 * opens, so the picker exists before the persons are loaded and its list must catch up when they
 * arrive.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: a guest picks one of the RSVP's persons and sends a service request. */
public class RequestServiceTest extends AppTest {

    @Test
    public void picksAPersonOfTheRsvpAndSendsTheRequest() throws Exception {
        rsvpGuest("Ari Menon", "9811111111", "Maya", "Ravi");
        Request_Service screen = start(Request_Service.class);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        type(screen, R.id.message, "A wheelchair at the hall, please");

        // Sending with no person chosen opens the list of the RSVP's persons instead.
        click(screen, R.id.send);
        ListView persons = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The list holds the two persons given to rsvpGuest after the phone number.
        assertEquals(2, persons.getAdapter().getCount());
        // Position 1 picks the second person; a fresh row view stands in for the clicked child.
        persons.performItemClick(persons.getAdapter().getView(1, null, persons), 1, 0);
        assertEquals("Ravi", ((TextView) screen.findViewById(R.id.requestedby)).getText().toString());

        click(screen, R.id.send);
        // The OK button marks the success dialog, as opposed to the persons dialog opened earlier.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        synchronized (server.store()) {
            assertEquals(1, server.store().requests.size());
            assertEquals("Ravi", server.store().requests.get(0).requestedName);
            assertEquals("A wheelchair at the hall, please", server.store().requests.get(0).body);
        }
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Your REQUEST has successfully received..", ((TextView) sent.findViewById(R.id.text)).getText().toString());
        sent.findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePickerOpenedBeforeThePersonsArriveShowsThemWhenTheyDo() throws Exception {
        rsvpGuest("Ari Menon", "9811111111", "Maya", "Ravi");
        final Request_Service screen;
        final ListView persons;
        synchronized (server.store()) {
            screen = start(Request_Service.class);
            click(screen, R.id.requestedby);
            persons = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        }
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // getChildCount counts the rows the list has actually laid out, so 2 means the list redrew
        // after the data came, not only that its adapter changed.
        assertEquals(2, persons.getChildCount());
    }
}
