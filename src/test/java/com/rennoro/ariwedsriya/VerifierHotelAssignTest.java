/*
 * Seeds a hotel with one occupied and one free room, two RSVPs of which only Asha's is verified,
 * and a verifier, Vera, who is signed in. Vera opens Verifier_Hotel_Assign from her home screen
 * and picks hotel, room and RSVP through dialog pickers. The order matters, because rooms load
 * only once a hotel is chosen. After the assignment the test reads the server's store under its
 * lock to check the room. It then opens Verifier_Hotels_Details to see that room shown with its
 * head count.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import weddingserver.Store;

/** Job 25: Verifier_Hotel_Assign, from Verifier_Home, puts a verified RSVP's party into a free room. */
public class VerifierHotelAssignTest extends AppTest {

    /** Opens the picker behind the field, checks what it offers and picks the first item. */
    private void pick(Activity screen, int field, String... offered) {
        // The click opens a dialog picker; the latest dialog is taken to be that picker.
        click(screen, field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        // The count must match exactly, so an extra offered item, such as an occupied room or an
        // unverified RSVP, fails the check.
        assertEquals(offered.length, list.getAdapter().getCount());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(offered[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.one)).getText());
        }
        // Picks the item at position 0; idle() then runs the main-looper work the pick queued,
        // such as loading rooms for a chosen hotel.
        list.performItemClick(null, 0, 0);
        idle();
    }

    /**
     * Reads the Support Library snackbar's text from the window; if no snackbar is showing, the
     * lookup yields null and getText throws.
     */
    private static String snackbar(Activity screen) {
        View bar = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return ((TextView) bar).getText().toString();
    }

    @Test
    public void verifierAssignsAVerifiedPartyToAFreeRoomAndTheRoomGridShowsIt() throws Exception {
        String admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        call("POST", "/api/AddHotel/", admin, new JSONObject().put("Name", "Palace Hotel").put("Address", "MG Road")
                .put("ContactNumber", "0801234567"));
        int hotel, single;
        // The store is shared with the server thread, so it is read under its lock; index 0 is the
        // hotel just added and the room type the test treats as single.
        synchronized (server.store()) {
            hotel = server.store().hotels.get(0).id;
            single = server.store().roomTypes.get(0).id;
        }
        // Room 101 is added as occupied and 102 as free, so only "102 (Single)" should be offered
        // later.
        for (String room : new String[]{"101", "102"}) {
            call("POST", "/ios/api/AddRoomToHotel/", admin, new JSONObject().put("HotelID", hotel).put("TypeID", single)
                    .put("RoomNumber", room).put("IsOccupied", room.equals("101")));
        }
        // Asha's party is listed with two companions and Dev's with none; only Asha's RSVP gets
        // verified below.
        rsvpGuest("Asha", "9100000001", "Ben", "Cara");
        rsvpGuest("Dev", "9100000002");
        String asha;
        synchronized (server.store()) {
            // Asha's RSVP was created first, so it is at index 0; its id is kept as a string to
            // match the request body and the room's RSVP.
            asha = String.valueOf(server.store().rsvps.get(0).id);
        }
        call("PUT", "/api/VerifyRsvpForGuestUser/", admin, new JSONObject().put("RsvpID", asha));
        call("POST", "/api/CreateVerifyingUser/", admin,
                new JSONObject().put("Name", "Vera").put("MobileNumber", "9200000001").put("Password", "vera1234"));
        signInStaff("9200000001", "vera1234");

        Verifier_Home home = start(Verifier_Home.class);
        click(home, R.id.assignhotel);
        Verifier_Hotel_Assign assign = (Verifier_Hotel_Assign) follow(home);
        // Tapping assign before anything is chosen must stop at the first missing choice and
        // report "Select Hotel".
        click(assign, R.id.assign);
        assertEquals("Select Hotel", snackbar(assign));
        // One hotel name and one RSVP label must load; a single RSVP label means Dev's unverified
        // RSVP was left out.
        waitFor(() -> assign.hotelNames.size() == 1 && assign.rsvpLabels.size() == 1);

        // Only the free room, and only the verified RSVP, are offered.
        pick(assign, R.id.hotel, "Palace Hotel");
        waitFor(() -> assign.roomLabels.size() == 1);
        pick(assign, R.id.room, "102 (Single)");
        pick(assign, R.id.rsvp, "Asha (2)");
        click(assign, R.id.assign);
        waitFor(() -> snackbar(assign).equals("Room Assigned"));
        synchronized (server.store()) {
            // Index 1 is room 102, the second room added; it must now be occupied by Asha's RSVP
            // with a people count of "2", matching the "(2)" in her label.
            Store.Room room = server.store().rooms.get(1);
            assertTrue(room.occupied);
            assertEquals("2", room.peopleCount);
            assertEquals(asha, String.valueOf(room.rsvp.id));
        }

        // Verifier_Hotels_Details, with the verifier's own token, shows the room taken by two.
        click(home, R.id.hotel);
        Verifier_Hotels_Details grid = (Verifier_Hotels_Details) follow(home);
        waitFor(() -> grid.hotelNames.size() == 1);
        pick(grid, R.id.hotel, "Palace Hotel");
        ListView rooms = grid.findViewById(R.id.list);
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        View row = rooms.getAdapter().getView(0, null, rooms);
        // In the grid row, c2 holds the room number and p2 the number of people in it.
        assertEquals("102", ((TextView) row.findViewById(R.id.c2)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.p2)).getText().toString());
    }
}
