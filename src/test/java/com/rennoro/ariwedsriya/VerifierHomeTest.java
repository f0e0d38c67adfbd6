/*
 * Reaches Verifier_Home the way a user does, by stored session and splash, after an RSVP'd guest
 * and a verifier account are set up on the test server. It then checks, in order: the CALL_PHONE
 * request, that each button opens its screen, that Verifier_RSVP loads with the verifier's token,
 * that the settings menu item logs out, and that the permission is not asked again once it is
 * granted. The logout step comes late because it clears the session the earlier steps rely on.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Job 20: the verifier's home screen, reached from the splash with a stored Verifier session. */
public class VerifierHomeTest extends AppTest {

    @Test
    public void verifierHomeOpensEachScreenAsksForCallsAndLogsOut() throws Exception {
        // A guest who RSVP'd on this device: the guest's token stays saved beside the verifier's.
        rsvpGuest("Asha", "9100000001", "Ben");
        call("POST", "/api/CreateVerifyingUser/", signInStaff(ADMIN_PHONE, ADMIN_PASSWORD),
                new JSONObject().put("Name", "Vera").put("MobileNumber", "9200000001").put("Password", "vera1234"));
        signInStaff("9200000001", "vera1234");

        Pre_login splash = start(Pre_login.class);
        // Idling the full 1200 ms lets the splash delay expire, so follow() finds the home screen
        // it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Verifier_Home home = (Verifier_Home) follow(splash);

        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        // The request code is pinned so that the home screen's permission result handler and this
        // request stay matched.
        assertEquals(105, asked.requestCode);

        // Queued starts are dropped, so each getNextStartedActivity() in the loop reads only the
        // screen started by its own click.
        shadowOf(home).clearNextStartedActivities();
        // buttons and screens are parallel arrays: the button at index i must start the screen at
        // index i.
        int[] buttons = {R.id.request, R.id.pickup, R.id.itinerary, R.id.hotel, R.id.assignhotel};
        Class<?>[] screens = {Verifier_Request.class, Verifier_Pickup.class, Itinenary.class,
                Verifier_Hotels_Details.class, Verifier_Hotel_Assign.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Verifier_RSVP acts with the verifier's token: the guest's one would be refused (401).
        click(home, R.id.rsvp);
        Verifier_RSVP rsvps = (Verifier_RSVP) follow(home);
        ListView list = rsvps.findViewById(R.id.list);
        // The list is filled by an asynchronous server call, so the test waits for the one RSVP,
        // Asha's, to arrive.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Asha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.one)).getText().toString());

        // The settings menu item acts as logout: the admin flag goes off, the token falls back to
        // "NoToken", MainActivity is started and the home screen finishes.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertFalse(prefs().isAdminLoggedIn());
        assertEquals("NoToken", prefs().getToken());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // Once the permission is held, the home screen does not ask again.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A fresh Verifier_Home is started after the grant; a null last request proves that it
        // skipped asking.
        assertNull(shadowOf(start(Verifier_Home.class)).getLastRequestedPermission());
    }
}
