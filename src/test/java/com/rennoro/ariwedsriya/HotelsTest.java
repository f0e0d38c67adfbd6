/*
 * Exercises the hotel screens for admins and verifiers. Hotels and rooms are seeded through the
 * API, then each test drives a screen, waits for its list and checks the store or the cells shown.
 * Room lists show five rooms per row, so list counts are rows, not rooms. Holding the store's
 * monitor while clicking or scrolling keeps server work waiting, so the screen can change while a
 * request is in flight. The empty-field helper is static and takes an AppTest, so it can run
 * against any form.
 */
package com.rennoro.ariwedsriya;

import static com.rennoro.ariwedsriya.AdminRsvpTest.tapRow;
import static com.rennoro.ariwedsriya.AdminRsvpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17 (Admin_Add_Hotel, Admin_Hotel_Details) and 24 (Verifier_Hotels_Details). */
public class HotelsTest extends AppTest {

    /**
     * Token of the signed-in admin, used by hotelWithRooms; each test that seeds hotels sets it
     * first.
     */
    private String admin;

    /** A hotel with rooms R1..Rn of type Single, as Admin_Add_Hotel and Admin_Hotel_Details send them. */
    private String hotelWithRooms(String name, int rooms) throws Exception {
        call("POST", "/api/AddHotel/", admin, new JSONObject().put("Name", name).put("Address", "MG Road")
                .put("ContactNumber", "0801234567"));
        String hotel, single;
        synchronized (server.store()) {
            // The hotel just added is the store's last; every seeded room gets the store's first
            // room type.
            hotel = String.valueOf(server.store().hotels.get(server.store().hotels.size() - 1).id);
            single = String.valueOf(server.store().roomTypes.get(0).id);
        }
        // Rooms are numbered from R1, so a count of zero adds none and still returns the hotel's
        // id.
        for (int i = 1; i <= rooms; i++) {
            call("POST", "/ios/api/AddRoomToHotel/", admin, new JSONObject().put("OrganizerID", "1")
                    .put("HotelID", hotel).put("RoomNumber", "R" + i).put("IsOccupied", false).put("TypeID", single));
        }
        return hotel;
    }

    private Activity adminRooms(String hotel, String name) {
        return start(Admin_Hotel_Details.class, new Intent(context(), Admin_Hotel_Details.class)
                .putExtra("hotelid", hotel).putExtra("hotelname", name));
    }

    /** Opens a screen's picker dialog and taps an entry once the list holds count entries. */
    private void pick(Activity screen, int pickerId, int count, int position) throws Exception {
        click(screen, pickerId);
        // The picker is the latest dialog; its list fills from the server, so the tap waits for
        // count entries.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        waitFor(() -> choices.getAdapter().getCount() == count);
        tapRow(choices, position);
        // Runs what the tap posted to the main looper before the caller looks at the screen again.
        idle();
    }

    /** Clicks add as the fields fill one by one: each time only the first empty field is flagged. */
    static void refusesEmptyFields(AppTest test, Activity form, int... fields) {
        for (int i = 0; i < fields.length; i++) {
            test.click(form, R.id.add);
            EditText field = form.findViewById(fields[i]);
            // String.valueOf turns a missing error into "null", so the assertion fails with a
            // readable message.
            assertEquals("Empty!", String.valueOf(field.getError()));
            assertTrue(field.hasFocus());
            // The next field must stay unflagged, because only the first empty field gets an
            // error.
            if (i + 1 < fields.length) {
                assertNull(((EditText) form.findViewById(fields[i + 1])).getError());
            }
            // Filling this field makes the next one the first empty field on the following click.
            test.type(form, fields[i], "x");
        }
    }

    @Test
    public void adminAddsAHotelAndARoomOfAChosenType() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Activity hotels = start(Admin_Hotel.class);
        click(hotels, R.id.fab);
        Activity form = follow(hotels);
        type(form, R.id.name, "Lake Inn");
        type(form, R.id.address, "1 Lake Road");
        type(form, R.id.phone, "0801112222");
        click(form, R.id.add);
        // The form closes only after the server has taken the hotel, so the stored address is
        // checked after that.
        waitFor(form::isFinishing);
        synchronized (server.store()) {
            assertEquals("1 Lake Road", server.store().hotels.get(0).address);
        }

        hotels = follow(form);
        ListView list = hotels.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        Activity details = follow(hotels);
        assertEquals("Lake Inn", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // Three room types are offered; position 1, the second, is the one stored as Double.
        pick(details, R.id.type, 3, 1);
        type(details, R.id.room, "101");
        click(details, R.id.add);

        ListView rooms = details.findViewById(R.id.list);
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        synchronized (server.store()) {
            assertEquals("Double", server.store().rooms.get(0).type.type);
        }
        View row = rooms.getAdapter().getView(0, null, rooms);
        // The first room's cells are joined with spaces: its number, its type and a third value of
        // 0.
        assertEquals("101 Double 0", text(row, R.id.c1) + " " + text(row, R.id.one) + " " + text(row, R.id.p1));
    }

    /** A room added to a long list reloads it, and the list scrolls while the reload is on its way. */
    @Test
    public void aRoomAddedToALongListReloadsIt() throws Exception {
        admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Activity details = adminRooms(hotelWithRooms("Lake Inn", 50), "Lake Inn");
        ListView rooms = details.findViewById(R.id.list);
        // Fifty rooms at five per row make ten rows.
        waitFor(() -> rooms.getAdapter().getCount() == 10);
        pick(details, R.id.type, 3, 0);
        type(details, R.id.room, "R51");
        synchronized (server.store()) {
            // Clicked while holding the store's monitor, so the add cannot be handled until this
            // block ends; the click itself only queues the request.
            click(details, R.id.add);
        }
        // Polls with no time limit, releasing the monitor between checks, until the store holds
        // the 51st room.
        while (true) {
            synchronized (server.store()) {
                if (server.store().rooms.size() == 51) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        // The reload waits at the server while the add's reply clears the form.
        synchronized (server.store()) {
            // waitFor idles the main looper while the monitor is held: the add's reply clears the
            // room field while the reload that follows cannot be answered, and the scroll happens
            // during that reload.
            waitFor(() -> ((TextView) details.findViewById(R.id.room)).getText().length() == 0);
            rooms.scrollListBy(300);
        }
        // Fifty-one rooms need eleven rows: ten full rows and R51 alone.
        waitFor(() -> rooms.getAdapter().getCount() == 11);
    }

    @Test
    public void verifierPicksAHotelAndSeesItsRooms() throws Exception {
        admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        hotelWithRooms("First Hotel", 6);
        hotelWithRooms("Second Hotel", 2);
        VerifierRsvpTest.signInVerifier(this, admin);

        // Opened from the verifier's home, whose request queue is already running.
        Activity home = start(Verifier_Home.class);
        click(home, R.id.hotel);
        Activity screen = follow(home);
        ListView rooms = screen.findViewById(R.id.list);
        pick(screen, R.id.hotel, 2, 0);
        // Six rooms make two rows: R1 to R5, then R6.
        waitFor(() -> rooms.getAdapter().getCount() == 2);
        assertEquals("R1 Single,R2 Single,R3 Single,R4 Single,R5 Single,R6 Single,", shownRooms(rooms));

        // The rows on screen are reused for the second hotel, with fewer rooms.
        pick(screen, R.id.hotel, 2, 1);
        assertEquals("Second Hotel", ((TextView) screen.findViewById(R.id.hotel)).getText().toString());
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        // The second hotel's two rooms fill one row. shownRooms reads the rows on screen, so stale
        // cells from the six-room hotel would show up here.
        assertEquals("R1 Single,R2 Single,", shownRooms(rooms));

        // A pick whose rooms fail to load shows no rooms, not the hotel picked before.
        server.stop();
        // With the server stopped the rooms request fails; the hidden progress bar marks that the
        // request has ended.
        pick(screen, R.id.hotel, 2, 0);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("", shownRooms(rooms));
    }

    /** The number and type of every room cell that the list's rows show. */
    private String shownRooms(ListView rooms) {
        // Idles first so the list has laid out its rows for the current data.
        idle();
        int[][] cells = {{R.id.c1, R.id.one}, {R.id.c2, R.id.two}, {R.id.c3, R.id.three}, {R.id.c4, R.id.four},
                {R.id.c5, R.id.five}};
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View row = rooms.getChildAt(i);
            for (int[] cell : cells) {
                // A cell counts only if its number view is shown and not empty, so hidden or
                // cleared cells in reused rows are skipped.
                if (row.findViewById(cell[0]).isShown() && !text(row, cell[0]).isEmpty()) {
                    shown.append(text(row, cell[0])).append(' ').append(text(row, cell[1])).append(',');
                }
            }
        }
        return shown.toString();
    }

    /**
     * Both room grids deal rooms into five columns (room n at row n / 5, column n % 5) and leave
     * the cells past the last room blank, also in a row reused from a full one, as on scrolling.
     */
    @Test
    public void roomGridsSplitRoomsIntoFiveColumns() throws Exception {
        admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // Seven rooms: row 0 holds R1 to R5, and row 1 holds R6 and R7 with three blank cells.
        String hotel = hotelWithRooms("Big Hotel", 7);
        Activity adminGrid = adminRooms(hotel, "Big Hotel");
        Activity verifierGrid = start(Verifier_Hotels_Details.class);
        // Only one hotel exists, so the verifier's picker lists one entry.
        pick(verifierGrid, R.id.hotel, 1, 0);
        int[] cells = {R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5};
        for (Activity screen : new Activity[]{adminGrid, verifierGrid}) {
            String name = screen.getClass().getSimpleName();
            ListView rooms = screen.findViewById(R.id.list);
            waitFor(() -> rooms.getAdapter().getCount() == 2);
            StringBuilder grid = new StringBuilder();
            View row = null;
            for (int i = 0; i < 2; i++) {
                // Row 1 is built from row 0's view, a full row, so its last three cells must be
                // cleared rather than keep R3 to R5.
                row = rooms.getAdapter().getView(i, row, rooms);
                for (int cell : cells) {
                    // A cell counts as blank when its parent is not visible, whatever text it
                    // still holds.
                    grid.append(((View) row.findViewById(cell).getParent()).getVisibility() == View.VISIBLE ? text(row, cell) : "")
                            .append(cell == R.id.c5 ? "|" : ",");
                }
            }
            // The screen's class name is the assertion message, telling which grid failed.
            assertEquals(name, "R1,R2,R3,R4,R5|R6,R7,,,|", grid.toString());
        }
    }

    /** The hotel form and the room form each stop at their first missing entry. */
    @Test
    public void hotelAndRoomFormsRefuseEmptyFields() throws Exception {
        admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        refusesEmptyFields(this, start(Admin_Add_Hotel.class), R.id.name, R.id.address, R.id.phone);

        // A hotel with no rooms gives the room form an empty list to start from.
        Activity details = adminRooms(hotelWithRooms("Lake Inn", 0), "Lake Inn");
        type(details, R.id.room, "101");
        click(details, R.id.add);
        TextView snackbar = details.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Without a room type the add is refused with a snackbar, found through the window's decor
        // view.
        assertEquals("Select Room Type", snackbar.getText().toString());
        pick(details, R.id.type, 3, 0);
        // Clearing the room field makes it the only entry left to check.
        type(details, R.id.room, "");
        refusesEmptyFields(this, details, R.id.room);
    }
}
