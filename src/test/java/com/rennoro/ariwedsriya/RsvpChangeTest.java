/*
 * Walks a guest's changes to an RSVP seeded by rsvpGuest. follow() returns the activity each
 * screen starts, so the tests move from RSVP_Details to RSVP_Extra, or through RSVP_Update and
 * RSVP_Update_last, and back again. The store is checked under its lock once each screen is
 * finishing. The last test stops the server to show that a failed update stays on screen.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weddingserver.Store;

/** Jobs 9 and 10: a guest who has RSVP'd adds a person and changes the plan from RSVP_Details. */
public class RsvpChangeTest extends AppTest {

    @Test
    public void addsAPersonAndIsBackOnTheDetails() throws Exception {
        rsvpGuest("Asha", "9800000001", "Ravi");
        Activity details = loaded(start(RSVP_Details.class));
        click(details, R.id.addperson);

        Activity extra = follow(details);
        assertEquals(RSVP_Extra.class, extra.getClass());
        type(extra, R.id.name, "Meena");
        type(extra, R.id.phone, "9800000002");
        click(extra, R.id.done);
        // The screen finishing is the sign the add reply was handled, and the store is read only
        // after that.
        waitFor(extra::isFinishing);
        synchronized (server.store()) {
            Store.Rsvp rsvp = server.store().rsvps.get(0);
            assertEquals("Meena", rsvp.members.get(1).name);
            assertEquals("9800000002", rsvp.members.get(1).phoneNumber);
            // personCount is stored as a string and counts the added person together with the one
            // already there.
            assertEquals("2", rsvp.personCount);
        }
        Activity back = follow(extra);
        assertEquals(RSVP_Details.class, back.getClass());
        ListView list = back.findViewById(R.id.list);
        // The details screen reloads from the server, so the test waits for the new count.
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void changesThePlanToOtherPersonsAndThenToNo() throws Exception {
        rsvpGuest("Asha", "9800000001", "Ravi");
        Activity details = loaded(start(RSVP_Details.class));
        click(details, R.id.changeplan);
        Activity update = follow(details);
        assertEquals("Asha", ((TextView) update.findViewById(R.id.name)).getText().toString());

        // Yes: RSVP_Update_last takes the persons again.
        click(update, R.id.yes);
        Activity persons = follow(update);
        type(persons, R.id.person, "2");
        // Person fields have ids made at runtime: 3000 plus the row for a name and 4000 plus the
        // row for a phone, with rows counted from 1.
        type(persons, 3001, "Meena");
        type(persons, 3002, "Kiran");
        type(persons, 4002, "9800000003");
        click(persons, R.id.done);
        // Done asks for confirmation first, and yes sends the update.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(persons::isFinishing);
        synchronized (server.store()) {
            Store.Rsvp rsvp = server.store().rsvps.get(0);
            assertTrue(rsvp.yes);
            assertEquals("2", rsvp.personCount);
            // The update replaces the members: the original person is gone, and the two new ones
            // are stored in field order.
            assertEquals("Meena", rsvp.members.get(0).name);
            assertEquals("9800000003", rsvp.members.get(1).phoneNumber);
        }

        // No: sent from RSVP_Update with nobody along.
        details = loaded(follow(persons));
        click(details, R.id.changeplan);
        update = follow(details);
        click(update, R.id.no);
        waitFor(update::isFinishing);
        synchronized (server.store()) {
            Store.Rsvp rsvp = server.store().rsvps.get(0);
            assertTrue(rsvp.no && !rsvp.yes);
            assertEquals("0", rsvp.personCount);
            // A no clears the members and sets the count to "0".
            assertTrue(rsvp.members.isEmpty());
        }
        Activity after = follow(update);
        TextView name = after.findViewById(R.id.nam);
        // The screen shown after a no greets the guest by name, and that text arrives with the
        // reply.
        waitFor(() -> name.getText().toString().startsWith("Dear Asha"));
    }

    @Test
    public void anUpdateThatFailsSaysSoAndStaysOnThePersons() throws Exception {
        rsvpGuest("Asha", "9800000001", "Ravi");
        Activity persons = start(RSVP_Update_last.class,
                new Intent(context(), RSVP_Update_last.class).putExtra("name", "Asha"));
        type(persons, R.id.person, "1");
        type(persons, 3001, "Meena");
        // Stopping the server before Done makes the update's request fail.
        server.stop();
        click(persons, R.id.done);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> "Update Failed!".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open so the persons can be sent again.
        assertFalse(persons.isFinishing());
    }

    /** RSVP_Details once it has loaded a "yes" RSVP. */
    private Activity loaded(Activity details) throws Exception {
        // addperson only becomes visible once a yes RSVP has loaded, so its visibility marks the
        // end of the load.
        waitFor(() -> details.findViewById(R.id.addperson).getVisibility() == View.VISIBLE);
        return details;
    }
}
