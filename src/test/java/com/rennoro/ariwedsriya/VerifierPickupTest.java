/*
 * Tests Verifier_Pickup, whose default tab lists pick-ups waiting for verification and whose tab1
 * lists approved ones. Every test first calls driverAndPickUps, which adds the driver Sam, one
 * guest with a request and a pick-up per count, and signs in Vera. Some tests also verify pick-ups
 * directly through the server. Selecting a row shows its ID proof; the fab then verifies it on the
 * pending tab, or opens a driver picker on the approved tab. The server's store is shared with its
 * thread and is always read under its lock.
 */
package com.rennoro.ariwedsriya;

import static com.rennoro.ariwedsriya.AdminRequestsAndPickUpsTest.guestWithRequestAndPickUp;
import static com.rennoro.ariwedsriya.AdminRsvpTest.tapRow;
import static com.rennoro.ariwedsriya.AdminRsvpTest.text;
import static com.rennoro.ariwedsriya.VerifierRsvpTest.signInVerifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: Verifier_Pickup verifies a pick-up and assigns a driver to an approved one. */
public class VerifierPickupTest extends AppTest {

    /**
     * Set by driverAndPickUps, so that verifyPickUps, which needs the admin token, must be called
     * after it.
     */
    private String admin;

    private void driverAndPickUps(int count) throws Exception {
        admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        call("POST", "/ios/api/AddDriver/", admin, new JSONObject().put("Name", "Sam")
                .put("PhoneNumber", "9200000001").put("VehicleNumber", "KA 01 1234").put("OrganizerID", "1"));
        for (int i = 0; i < count; i++) {
            // Phone numbers are built as "91000000" + (10 + i): 9100000010 for i = 0, 9100000011
            // for i = 1, so each guest gets a distinct ten-digit number.
            guestWithRequestAndPickUp(this, "Guest " + i, "91000000" + (10 + i), "Guest " + i);
        }
        signInVerifier(this, admin);
    }

    /**
     * Verifies the first count pick-ups in store order straight through the server as the admin,
     * so they start out on the approved tab.
     */
    private void verifyPickUps(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int id;
            synchronized (server.store()) {
                id = server.store().pickUps.get(i).id;
            }
            call("PUT", "/api/VerifyPickUpByVerifier/", admin, new JSONObject().put("PickUpID", id));
        }
    }

    /**
     * True once a driver is stored on the pick-up at that index.
     */
    private boolean hasDriver(int pickUp) {
        synchronized (server.store()) {
            return server.store().pickUps.get(pickUp).driver != null;
        }
    }

    /** Taps the row, then the fab over its ID proof: on the approved tab that opens the driver picker. */
    private Dialog openDriverPicker(Verifier_Pickup screen, ListView list, int row) {
        // The dialog that was latest before the tap is kept, so that a stale dialog cannot pass as
        // the new driver picker.
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(list, row);
        click(screen, R.id.fab);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotSame("no driver picker", before, picker);
        return picker;
    }

    private void pickDriver(Dialog picker) throws Exception {
        ListView drivers = picker.findViewById(R.id.list);
        // Only Sam was added, so the picker is ready once it holds one row.
        waitFor(() -> drivers.getAdapter().getCount() == 1);
        tapRow(drivers, 0);
    }

    @Test
    public void verifiesAPickUpAndAssignsADriver() throws Exception {
        driverAndPickUps(1);
        Verifier_Pickup screen = start(Verifier_Pickup.class);
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Extra Person: 0", text(list.getAdapter().getView(0, null, list), R.id.four));
        tapRow(list, 0);
        View idProof = screen.findViewById(R.id.imageblock);
        assertEquals(View.VISIBLE, idProof.getVisibility());
        // With the row selected, the fab verifies it: the ID proof hides, the store records Vera
        // as verifier, and the row leaves the pending list.
        click(screen, R.id.fab);
        waitFor(() -> idProof.getVisibility() == View.GONE);
        synchronized (server.store()) {
            assertEquals("Vera", server.store().pickUps.get(0).verifiedBy);
        }
        waitFor(() -> list.getAdapter().getCount() == 0);

        // The verified pick-up moves to the approved tab, at first with no driver.
        click(screen, R.id.tab1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Driver: Not Assign", text(list.getAdapter().getView(0, null, list), R.id.four));
        pickDriver(openDriverPicker(screen, list, 0));
        // The row is re-read until it names Sam and his phone number, showing that the list
        // refreshed after the assignment.
        waitFor(() -> list.getAdapter().getCount() == 1
                && text(list.getAdapter().getView(0, null, list), R.id.four).equals("Driver: Sam (9200000001)"));
    }

    /** After one assignment the approved list is still shown, so its fab still assigns drivers. */
    @Test
    public void approvedTabKeepsAssigningDriversAfterAnAssignment() throws Exception {
        driverAndPickUps(2);
        verifyPickUps(2);
        Verifier_Pickup screen = start(Verifier_Pickup.class);
        ListView list = screen.findViewById(R.id.list);
        click(screen, R.id.tab1);
        waitFor(() -> list.getAdapter().getCount() == 2);
        pickDriver(openDriverPicker(screen, list, 0));
        View idProof = screen.findViewById(R.id.imageblock);
        // Two rows after the assignment prove the approved list, not the pending one, is shown
        // again.
        waitFor(() -> idProof.getVisibility() == View.GONE && list.getAdapter().getCount() == 2);
        assertTrue(hasDriver(0));

        // Opening the picker from the second row proves the fab still assigns drivers.
        pickDriver(openDriverPicker(screen, list, 1));
        waitFor(() -> hasDriver(1));
    }

    /** An answer that the tab left still had due is dropped: the list shows the chosen tab's rows only. */
    @Test
    public void switchingTabsShowsOnlyTheChosenTabsRows() throws Exception {
        driverAndPickUps(2);
        verifyPickUps(1);
        Verifier_Pickup screen;
        // While the test holds the store's lock the server cannot answer, so the pending tab's
        // request and tab1's request are both outstanding when their answers arrive.
        synchronized (server.store()) { // the server answers neither tab until both have asked
            screen = start(Verifier_Pickup.class);
            click(screen, R.id.tab1);
        }
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The sleep and idle give a late answer for the pending tab time to arrive and be applied,
        // if it were not dropped, before the single row is checked.
        Thread.sleep(300);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // Guest 0 is the only verified pick-up, so it is the one row tab1 should show.
        assertEquals("Guest 0", text(list.getChildAt(0), R.id.one));
    }
}
