/*
 * Seeds the test server through its API, then opens Admin_Hotel and Admin_Drivers from Admin_Home.
 * It waits for their lists to load, taps rows and checks the screens that follow, and checks what
 * each fab starts.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;


/** Jobs 17 and 19, their lists: Admin_Hotel and Admin_Drivers as Admin_Home opens them. */
public class AdminHotelsAndDriversTest extends AppTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row view from the adapter and clicks it, so the screen's item listener runs and
     * the test can still read that row's text.
     */
    private static View tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void hotelListOpensAHotelsRoomsAndItsFabAddsAHotel() throws Exception {
        String token = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // The hotels are added in this order, so index 1 in the store and row 1 in the list are
        // both "Palace Hotel".
        for (String name : new String[]{"Lake Inn", "Palace Hotel"}) {
            call("POST", "/api/AddHotel/", token, new JSONObject().put("Name", name).put("Address", "MG Road")
                    .put("ContactNumber", "0801234567"));
        }
        int palace, single;
        // The store is read under its own lock because the server thread may be changing it.
        synchronized (server.store()) {
            palace = server.store().hotels.get(1).id;
            single = server.store().roomTypes.get(0).id;
        }
        // Palace Hotel gets one free room, "201", which the details list must show.
        call("POST", "/ios/api/AddRoomToHotel/", token, new JSONObject().put("HotelID", palace)
                .put("TypeID", single).put("RoomNumber", "201").put("IsOccupied", false));

        Admin_Home home = start(Admin_Home.class);
        click(home, R.id.hotel);
        Admin_Hotel hotels = (Admin_Hotel) follow(home);
        ListView list = hotels.findViewById(R.id.list);
        // The list loads asynchronously, so the test waits until both hotels are in the adapter.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Palace Hotel", text(tap(list, 1), R.id.one));

        Admin_Hotel_Details details = (Admin_Hotel_Details) follow(hotels);
        assertEquals("Palace Hotel", ((TextView) details.findViewById(R.id.title)).getText().toString());
        ListView rooms = details.findViewById(R.id.list);
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        // A room row shows its number in R.id.c1.
        assertEquals("201", text(rooms.getAdapter().getView(0, null, rooms), R.id.c1));

        // The hotel list's fab opens the add form and finishes the list screen.
        click(hotels, R.id.fab);
        assertEquals(Admin_Add_Hotel.class.getName(), shadowOf(hotels).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hotels.isFinishing());
    }

    @Test
    public void driverListOpensTheFormToUpdateADriverAndItsFabToAddOne() throws Exception {
        String token = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        call("POST", "/ios/api/AddDriver/", token, new JSONObject().put("Name", "Ravi").put("PhoneNumber", "9800000001")
                .put("VehicleNumber", "KA01 1234").put("OrganizerID", "1"));

        Admin_Home home = start(Admin_Home.class);
        click(home, R.id.drivers);
        Admin_Drivers drivers = (Admin_Drivers) follow(home);
        ListView list = drivers.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = tap(list, 0);
        assertEquals("Ravi", text(row, R.id.one));
        assertEquals("Phone No: 9800000001", text(row, R.id.two));
        assertEquals("Vehicle No: KA01 1234", text(row, R.id.three));

        // The form opens filled in with this driver (VerifiersAndDriversTest saves an update).
        Admin_Add_drivers form = (Admin_Add_drivers) follow(drivers);
        assertEquals("Ravi", text(form.getWindow().getDecorView(), R.id.username));
        assertEquals("9800000001", text(form.getWindow().getDecorView(), R.id.phone));
        assertEquals("Update Driver", text(form.getWindow().getDecorView(), R.id.add));

        // The fab opens the form to add a driver.
        Admin_Drivers again = start(Admin_Drivers.class);
        click(again, R.id.fab);
        Intent add = shadowOf(again).getNextStartedActivity();
        assertEquals(Admin_Add_drivers.class.getName(), add.getComponent().getClassName());
        // The form is told to add rather than update by the "type" extra "add".
        assertEquals("add", add.getStringExtra("type"));
    }
}
