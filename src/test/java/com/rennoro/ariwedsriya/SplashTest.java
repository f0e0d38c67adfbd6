/*
 * Checks where the splash screen sends each kind of stored session. Each case signs someone in
 * through the shared AppTest helpers and then starts Pre_login through landing(). Admin and
 * verifier sessions must open their own home screens. A guest's RSVP session, an empty store and a
 * staff session of any other type must all open MainActivity. prefs().clearAll() runs between
 * cases so that a session saved by one case cannot steer the next one.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Job 1: the splash routes a stored session to its home after 1.2 s. */
public class SplashTest extends AppTest {

    @Test
    public void routesEachStoredSessionToItsHomeAfterTheSplash() throws Exception {
        String adminToken = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        assertEquals(Admin_Home.class, landing());

        // The admin token is needed to create the verifying user; the admin session is then
        // cleared so that only Vera's session is stored when the splash runs.
        call("POST", "/api/CreateVerifyingUser/", adminToken, new JSONObject()
                .put("Name", "Vera").put("MobileNumber", "9100000001").put("Password", "verify123"));
        prefs().clearAll();
        signInStaff("9100000001", "verify123");
        assertEquals(Verifier_Home.class, landing());

        prefs().clearAll();
        rsvpGuest("Asha", "9800000001");
        assertEquals(MainActivity.class, landing());

        prefs().clearAll();
        assertEquals(MainActivity.class, landing());

        // A staff session of a type with no home of its own leaves the splash like a guest's.
        prefs().saveAdminSession("token", "Driver");
        assertEquals(MainActivity.class, landing());
    }

    /** Starts Pre_login as the launcher does; returns the screen it opens once the splash is over. */
    private Class<?> landing() throws Exception {
        Pre_login splash = start(Pre_login.class);
        // Advancing the main looper by 1100 ms and then 100 ms brackets the splash delay: nothing
        // may start by 1.1 s, and the next screen must have started and the splash must be
        // finishing by 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull("left the splash early", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("splash not closed", splash.isFinishing());
        // The started intent names its target by class name, which is turned back into a Class so
        // callers can compare it with the screen's class.
        return Class.forName(shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
