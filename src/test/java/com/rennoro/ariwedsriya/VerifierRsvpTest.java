/*
 * Tests Verifier_RSVP with one RSVP the admin has already verified ("Done Guest") and one pending
 * ("Ari Guest"), with Vera signed in. The default tab must show only the pending RSVP and tab1
 * only the verified one, with the admin's name as approver. From tab2, a row opens a details
 * screen whose fab verifies the RSVP as Vera. signInVerifier is also used by VerifierPickupTest.
 */
package com.rennoro.ariwedsriya;

import static com.rennoro.ariwedsriya.AdminRsvpTest.tapRow;
import static com.rennoro.ariwedsriya.AdminRsvpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 21: Verifier_RSVP lists pending and verified RSVPs and verifies one. */
public class VerifierRsvpTest extends AppTest {

    /** The admin adds the verifier "Vera", who then signs in as Login does. */
    static void signInVerifier(AppTest test, String admin) throws Exception {
        // Vera's phone number differs from every guest number used by callers, so her account does
        // not clash with theirs.
        test.call("POST", "/api/CreateVerifyingUser/", admin, new JSONObject().put("Name", "Vera")
                .put("MobileNumber", "9300000001").put("Password", "vera1"));
        test.signInStaff("9300000001", "vera1");
    }

    /** "Done Guest", whose RSVP the admin verified, and "Ari Guest", pending; Vera signed in. */
    private void oneVerifiedOnePending() throws Exception {
        // oneVerifiedOnePendingRsvp returns the admin token, which signInVerifier needs to create
        // Vera.
        signInVerifier(this, oneVerifiedOnePendingRsvp());
    }

    @Test
    public void listsPendingAndVerifiedAndVerifiesOne() throws Exception {
        oneVerifiedOnePending();
        Verifier_RSVP rsvps = start(Verifier_RSVP.class);
        ListView list = rsvps.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ari Guest", text(list.getAdapter().getView(0, null, list), R.id.one));

        click(rsvps, R.id.tab1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Done Guest", text(row, R.id.one));
        assertTrue(text(row, R.id.five).startsWith("Approved By: Wedding Admin on "));

        // tab2 also holds one row; tapping it opens a details screen whose visible fab verifies
        // the RSVP.
        click(rsvps, R.id.tab2);
        waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        Activity details = follow(rsvps);
        assertEquals(View.VISIBLE, details.findViewById(R.id.fab).getVisibility());
        click(details, R.id.fab);
        // The details screen finishes once the verification succeeds; only then is the store
        // checked for the second RSVP's verifier.
        waitFor(details::isFinishing);
        synchronized (server.store()) {
            assertEquals("Vera", server.store().rsvps.get(1).verifiedBy);
        }
    }

    /** An answer that the tab left still had due is dropped: the list shows the chosen tab's rows only. */
    @Test
    public void switchingTabsShowsOnlyTheChosenTabsRows() throws Exception {
        oneVerifiedOnePending();
        Verifier_RSVP rsvps;
        // Holding the store's lock keeps the server from answering, so both tabs' requests are
        // outstanding when the switch to tab1 happens.
        synchronized (server.store()) { // the server answers neither tab until both have asked
            rsvps = start(Verifier_RSVP.class);
            click(rsvps, R.id.tab1);
        }
        ListView list = rsvps.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The sleep and idle let any late answer for the first tab arrive and be applied before
        // the list is checked for tab1's single row.
        Thread.sleep(300);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Done Guest", text(list.getChildAt(0), R.id.one));
    }
}
