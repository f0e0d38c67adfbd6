/*
 * Exercises the Login screen against the test server. signIn fills both fields, taps login and
 * waits for the progress dialog to close, and opened reads the class of the activity the screen
 * started. Results are checked through the saved preferences and, for the admin token, through a
 * direct call to the server.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;

/** Job 7: staff login, its empty-field checks and its routing by user type. */
public class LoginTest extends AppTest {

    private Login signIn(String phone, String password) throws Exception {
        Login login = start(Login.class);
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        click(login, R.id.login);
        // The dialog closing marks the reply as handled, whether the login succeeded or failed.
        waitFor(() -> !login.progressDialog.isShowing());
        return login;
    }

    private static String opened(Login login) {
        // This throws NullPointerException if nothing was started, so it is only called where a
        // launch is expected.
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void adminSignsInAndGetsTheAdminHome() throws Exception {
        Login login = signIn(ADMIN_PHONE, ADMIN_PASSWORD);
        assertEquals(Admin_Home.class.getName(), opened(login));
        assertEquals("Admin", prefs().getUserType());
        // The saved token is the server's: a staff-only list answers to it.
        assertEquals("[]", call("GET", "/api/ListHotel/", prefs().getAdminToken(), null));
    }

    @Test
    public void emptyFieldsAreFlaggedOneAtATimeAndNothingIsSent() {
        Login login = start(Login.class);
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        click(login, R.id.login);
        assertEquals("Empty!", String.valueOf(username.getError()));
        // Only the first empty field is flagged per tap: with both fields empty, the password
        // field gets no error.
        assertNull(password.getError());
        assertFalse(login.progressDialog.isShowing());

        type(login, R.id.username, ADMIN_PHONE);
        click(login, R.id.login);
        assertEquals("Empty!", String.valueOf(password.getError()));
        assertFalse(login.progressDialog.isShowing());
        // No request went out, so no admin session was stored.
        assertFalse(prefs().isAdminLoggedIn());
    }

    @Test
    public void aVerifierGetsTheVerifierHomeAndAWrongPairNoSession() throws Exception {
        Login wrong = signIn(ADMIN_PHONE, "admin124");
        // With the wrong password, no screen is opened.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(prefs().isAdminLoggedIn());

        // The verifier user is added under the store's lock before the screen runs.
        synchronized (server.store()) {
            server.store().addUser("Vera", "9000000002", "check42", "Verifier", null);
        }
        Login login = signIn("9000000002", "check42");
        assertEquals(Verifier_Home.class.getName(), opened(login));
        assertEquals("Verifier", prefs().getUserType());
    }
}
