/*
 * Has a guest file a service request, then has Vera approve it from Verifier_Request, reached
 * through Verifier_Home. A tapped row shows the requester's ID proof and selects the request, and
 * the fab approves it. The approved request must leave the pending list and appear on tab1 with
 * Vera's name and the stored approval time. The same line must then appear on the admin's
 * Admin_Request, read after the admin signs in again.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import weddingserver.Store;

/** Job 22: Verifier_Request, from Verifier_Home, approves a guest's service request. */
public class VerifierRequestTest extends AppTest {

    /**
     * Reads a field from row 0 only; every list in this test holds at most one row when read.
     */
    private static String text(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void verifierApprovesARequestWhichThenShowsAsApprovedToTheAdminToo() throws Exception {
        // rsvpGuest returns the guest's token, which files the request on Ben's behalf.
        String guest = rsvpGuest("Asha", "9100000001", "Ben");
        call("POST", "/api/CreateRequestServiceByGuest/", guest,
                new JSONObject().put("Body", "Extra towels").put("RequestedName", "Ben"));
        call("POST", "/api/CreateVerifyingUser/", signInStaff(ADMIN_PHONE, ADMIN_PASSWORD),
                new JSONObject().put("Name", "Vera").put("MobileNumber", "9200000001").put("Password", "vera1234"));
        signInStaff("9200000001", "vera1234");

        Verifier_Home home = start(Verifier_Home.class);
        click(home, R.id.request);
        Verifier_Request requests = (Verifier_Request) follow(home);
        ListView list = requests.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Row text is the requester's name followed by the RSVP owner's name in brackets.
        assertEquals("Ben (Asha)", text(list, R.id.one));
        assertEquals("Requested: Extra towels", text(list, R.id.three));

        // A tap shows the requester's ID proof and selects the request; the fab approves it.
        list.performItemClick(null, 0, 0);
        ImageView proof = requests.findViewById(R.id.picture);
        assertEquals(View.VISIBLE, proof.getVisibility());
        // The ID proof image loads asynchronously, so the test waits for its drawable.
        waitFor(() -> proof.getDrawable() != null);
        click(requests, R.id.fab);
        String approvedOn;
        // The store is read only after the row has left the list, so the approval has already been
        // saved.
        waitFor(() -> list.getAdapter().getCount() == 0);
        synchronized (server.store()) {
            Store.ServiceRequest request = server.store().requests.get(0);
            assertEquals("Vera", request.verifiedBy);
            // The stored approval time is kept so the approved rows can be compared with the exact
            // text both screens should show.
            approvedOn = request.verifiedOn;
            assertNotNull(approvedOn);
        }
        assertEquals(View.GONE, proof.getVisibility());

        click(requests, R.id.tab1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Approved By: Vera on " + approvedOn, text(list, R.id.three));
        assertEquals("Requested: Extra towels", text(list, R.id.four));

        // Signing in as the admin replaces Vera's session, so Admin_Request loads with the admin's
        // token.
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Admin_Request admin = start(Admin_Request.class);
        click(admin, R.id.tab1);
        ListView adminList = admin.findViewById(R.id.list);
        waitFor(() -> adminList.getAdapter().getCount() == 1);
        assertEquals("Approved By: Vera on " + approvedOn, text(adminList, R.id.three));
    }
}
