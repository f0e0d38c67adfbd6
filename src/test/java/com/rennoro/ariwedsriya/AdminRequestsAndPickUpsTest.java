/*
 * Tests Admin_Request and Admin_PickUp against the test server, with guests, requests and pick-ups
 * seeded through the same API calls the guest and admin screens make. It checks each tab's rows
 * and the ID proof a tap shows. It holds the server's store lock to force late replies and checks
 * that a tab ignores rows meant for the other. It also checks that row colours wrap after ten,
 * including on Verifier_Pickup.
 */
package com.rennoro.ariwedsriya;

import static com.rennoro.ariwedsriya.AdminRsvpTest.rowColour;
import static com.rennoro.ariwedsriya.AdminRsvpTest.tapRow;
import static com.rennoro.ariwedsriya.AdminRsvpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 15 and 16: Admin_Request and Admin_PickUp list pending and approved entries and show ID proofs. */
public class AdminRequestsAndPickUpsTest extends AppTest {

    /** A guest who has RSVP'd, then asked for a service and a pick-up, as the guest screens send them. */
    static void guestWithRequestAndPickUp(AppTest test, String name, String phone, String requestedBy)
            throws Exception {
        // When requestedBy differs from the guest's name it is sent as an extra person on the
        // RSVP, which the pick-up row later shows as "Extra Person: 1".
        String token = test.rsvpGuest(name, phone, requestedBy.equals(name) ? new String[0] : new String[]{requestedBy});
        test.call("POST", "/api/CreateRequestServiceByGuest/", token,
                new JSONObject().put("Body", "Taxi").put("RequestedName", requestedBy));
        test.call("POST", "/api/CreatePickUpRequestByGuest/", token, new JSONObject().put("ComeDate", "16 Feb 2018")
                .put("ComeTime", "10:30 AM").put("GoDate", "21 Feb 2018").put("GoTime", "06:00 PM"));
    }

    /** "Done Guest", whose request and pick-up (driver Sam) the admin approved, and "Ari Guest", pending. */
    private String oneApprovedOnePending() throws Exception {
        String admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // Done Guest is created first, so index 0 of the store's requests, pick-ups and RSVPs
        // belongs to Done Guest.
        guestWithRequestAndPickUp(this, "Done Guest", "9100000002", "Done Guest");
        guestWithRequestAndPickUp(this, "Ari Guest", "9100000001", "Cousin");
        call("POST", "/ios/api/AddDriver/", admin, new JSONObject().put("Name", "Sam")
                .put("PhoneNumber", "9200000001").put("VehicleNumber", "KA 01 1234").put("OrganizerID", "1"));
        int request, pickUp, driver;
        synchronized (server.store()) {
            request = server.store().requests.get(0).id;
            pickUp = server.store().pickUps.get(0).id;
            driver = server.store().drivers.get(0).id;
        }
        // The admin token approves the request, verifies the pick-up and then assigns driver Sam,
        // so only Done Guest's entries reach the approved tabs.
        call("PUT", "/api/ApproveRequestServiceByVerifier/", admin, new JSONObject().put("RequestID", request));
        call("PUT", "/api/VerifyPickUpByVerifier/", admin, new JSONObject().put("PickUpID", pickUp));
        call("PUT", "/ios/api/AssignDriverForPickUp/", admin,
                new JSONObject().put("PickUpID", pickUp).put("DriverID", driver));
        return admin;
    }

    /** The list's one row, once loaded. */
    private View onlyRow(ListView list) throws Exception {
        // Waits for the asynchronous load, then builds row 0 straight from the adapter.
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list);
    }

    private void showsIdProofOfRow(ListView list, ImageView picture) throws Exception {
        tapRow(list, 0);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Glide loads the image asynchronously, so the view is visible before its drawable is set.
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void requestsListPendingAndApprovedAndShowIdProof() throws Exception {
        oneApprovedOnePending();
        Activity requests = start(Admin_Request.class);
        ListView list = requests.findViewById(R.id.list);
        View row = onlyRow(list);
        // The name and body are joined with "|" so one assertion checks both fields.
        assertEquals("Cousin (Ari Guest)|Requested: Taxi", text(row, R.id.one) + "|" + text(row, R.id.three));

        click(requests, R.id.tab1);
        row = onlyRow(list);
        assertEquals("Done Guest (Done Guest)", text(row, R.id.one));
        assertTrue(text(row, R.id.three).startsWith("Approved By: Wedding Admin on "));
        showsIdProofOfRow(list, requests.findViewById(R.id.picture));
    }

    @Test
    public void pickUpsListPendingAndApprovedAndShowIdProof() throws Exception {
        oneApprovedOnePending();
        Activity pickUps = start(Admin_PickUp.class);
        ListView list = pickUps.findViewById(R.id.list);
        View row = onlyRow(list);
        assertEquals("Ari Guest|Arrival 10:30 AM 16 Feb 2018  \n  Departure 06:00 PM 21 Feb 2018  |Extra Person: 1",
                text(row, R.id.one) + "|" + text(row, R.id.three) + "|" + text(row, R.id.four));

        click(pickUps, R.id.tab1);
        row = onlyRow(list);
        assertEquals("Done Guest|Driver: Sam (9200000001)", text(row, R.id.one) + "|" + text(row, R.id.four));
        assertTrue(text(row, R.id.three).startsWith("Approved By: Wedding Admin on "));
        showsIdProofOfRow(list, pickUps.findViewById(R.id.picture));
    }

    /** The approved tab, tapped while the pending list is on its way, shows only approved rows. */
    @Test
    public void aTabShowsOnlyItsOwnRows() throws Exception {
        String admin = oneApprovedOnePending();
        int doneRsvp;
        synchronized (server.store()) {
            doneRsvp = server.store().rsvps.get(0).id;
        }
        // Done Guest's RSVP is verified too, so Admin_RSVP's approved tab also has exactly one
        // row.
        call("PUT", "/api/VerifyRsvpForGuestUser/", admin, new JSONObject().put("RsvpID", doneRsvp));
        // Counts every request the shared queue finishes, whether it succeeded or failed.
        AtomicInteger finished = new AtomicInteger();
        VolleyManager.getInstance(context()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        });
        for (Class<? extends Activity> screen : new Class[]{Admin_Request.class, Admin_PickUp.class, Admin_RSVP.class}) {
            finished.set(0);
            Activity shown;
            // The server answers neither list until both tabs have asked.
            synchronized (server.store()) {
                // While the test holds the store lock the server cannot answer, so the pending
                // load from start and the approved load from the tab click are both in flight
                // before either reply.
                shown = start(screen);
                click(shown, R.id.tab1);
            }
            waitFor(() -> finished.get() == 2);
            ListView list = shown.findViewById(R.id.list);
            // Exactly one row means the pending reply, which arrives after the tab changed, was
            // not appended to the approved list.
            assertEquals(screen.getSimpleName(), 1, list.getAdapter().getCount());
            assertTrue(text(list.getAdapter().getView(0, null, list), R.id.one).startsWith("Done Guest"));
        }
    }

    /** The lists of requests and pick-ups colour rows by position, ten colours, then round again. */
    @Test
    public void rowColoursCyclePastTenRows() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // Eleven guests give phone numbers 9100000010 to 9100000020 and eleven rows, one more than
        // the ten colours.
        for (int i = 0; i < 11; i++) {
            guestWithRequestAndPickUp(this, "Guest " + i, "91000000" + (10 + i), "Guest " + i);
        }
        for (Class<? extends Activity> screen : new Class[]{Admin_Request.class, Admin_PickUp.class, Verifier_Pickup.class}) {
            ListView list = start(screen).findViewById(R.id.list);
            waitFor(() -> list.getAdapter().getCount() == 11);
            // Row 9 takes the tenth colour and row 10 wraps back to the first, because the colour
            // is position % 10.
            assertEquals(screen.getSimpleName(), "#3E2723", rowColour(list, 9));
            assertEquals(screen.getSimpleName(), "#B41C69", rowColour(list, 10));
        }
    }
}
