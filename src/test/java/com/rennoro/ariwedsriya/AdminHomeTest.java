/*
 * Drives Admin_Home end to end with Robolectric: a real sign-in through Login, each menu button's
 * target screen, the log-out menu item and the back key.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job 13: the admin's home screen, reached through Login. */
public class AdminHomeTest extends AppTest {

    @Test
    public void loginLandsOnAdminHomeWhichOpensEachScreenAndLogsOut() throws Exception {
        Login login = start(Login.class);
        type(login, R.id.username, ADMIN_PHONE);
        type(login, R.id.password, ADMIN_PASSWORD);
        click(login, R.id.login);
        // Login finishes only after the server's reply arrives on another thread, so the test
        // waits for that before following it.
        waitFor(login::isFinishing);
        Admin_Home home = (Admin_Home) follow(login);

        // Clears activities already started, so each getNextStartedActivity returns the one
        // started by the latest click.
        shadowOf(home).clearNextStartedActivities();
        // buttons and screens are parallel: the button at each index must start the screen at the
        // same index.
        int[] buttons = {R.id.rsvp, R.id.request, R.id.pickup, R.id.hotel, R.id.verifier, R.id.drivers, R.id.gallery};
        Class<?>[] screens = {Admin_RSVP.class, Admin_Request.class, Admin_PickUp.class, Admin_Hotel.class,
                Admin_Verifier.class, Admin_Drivers.class, Gallery.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // The menu's log out clears the session and leaves for MainActivity for good.
        assertTrue(prefs().isAdminLoggedIn());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertFalse(prefs().isAdminLoggedIn());
        // "NoToken" is what getAdminToken returns once the session has been cleared.
        assertEquals("NoToken", prefs().getAdminToken());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // Back leaves for the device's home screen rather than the screen before.
        Admin_Home again = start(Admin_Home.class);
        again.onBackPressed();
        Intent left = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, left.getAction());
        assertTrue(left.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.isFinishing());
    }
}
