/*
 * Tests the admin's verifier and driver screens. Verifiers are added through the list's fab and
 * read back from the server's user list. Drivers are added, edited by tapping their row and
 * deleted from the edit form's fab. Further cases cover a verifier list whose load fails, the
 * password rule, empty-field refusal on both forms and row colours past ten rows. submit() drives
 * both forms and returns the list screen each form starts once it finishes.
 */
package com.rennoro.ariwedsriya;

import static com.rennoro.ariwedsriya.AdminRsvpTest.rowColour;
import static com.rennoro.ariwedsriya.AdminRsvpTest.tapRow;
import static com.rennoro.ariwedsriya.AdminRsvpTest.text;
import static com.rennoro.ariwedsriya.HotelsTest.refusesEmptyFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 18 (Admin_Verifier, Admin_Add_verifier) and 19 (Admin_Add_drivers). */
public class VerifiersAndDriversTest extends AppTest {

    /** Users besides the seeded admin. */
    private int verifiers() {
        // The seeded admin is one user, so an empty verifier list gives 0.
        synchronized (server.store()) {
            return server.store().users.size() - 1;
        }
    }

    /**
     * The third field differs between forms: password for verifiers and vehicle number for
     * drivers. The method waits until the form finishes and returns the screen it started.
     */
    private Activity submit(Activity form, String name, String phone, String third, int thirdId) throws Exception {
        type(form, R.id.username, name);
        type(form, R.id.phone, phone);
        type(form, thirdId, third);
        click(form, R.id.add);
        waitFor(form::isFinishing);
        return follow(form);
    }

    @Test
    public void adminAddsAVerifierAndSeesItListed() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Activity verifiers = start(Admin_Verifier.class);
        click(verifiers, R.id.fab);
        verifiers = submit(follow(verifiers), "Vera", "9300000001", "vera1", R.id.password);
        assertEquals(1, verifiers());

        ListView list = verifiers.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The three fields are joined with "|" so that a mismatch shows all of them in one
        // message.
        assertEquals("Vera|Phone No: 9300000001|vera1",
                text(row, R.id.one) + "|" + text(row, R.id.two) + "|" + text(row, R.id.three));
    }

    @Test
    public void adminAddsUpdatesAndDeletesADriver() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Activity drivers = start(Admin_Drivers.class);
        click(drivers, R.id.fab);
        drivers = submit(follow(drivers), "Sam", "9200000001", "KA 01 1234", R.id.driver);
        ListView list = drivers.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Vehicle No: KA 01 1234", text(list.getAdapter().getView(0, null, list), R.id.three));

        // Tapping a driver row opens the same form prefilled, so submitting it updates that driver
        // instead of adding another.
        tapRow(list, 0);
        Activity form = follow(drivers);
        assertEquals("Sam", ((EditText) form.findViewById(R.id.username)).getText().toString());
        drivers = submit(form, "Sam", "9200000001", "KA 02 9999", R.id.driver);
        synchronized (server.store()) {
            // One stored driver with the new vehicle number proves the edit replaced the old
            // values.
            assertEquals(1, server.store().drivers.size());
            assertEquals("KA 02 9999", server.store().drivers.get(0).vehicleNumber);
        }

        ListView updated = drivers.findViewById(R.id.list);
        waitFor(() -> updated.getAdapter().getCount() == 1);
        tapRow(updated, 0);
        form = follow(drivers);
        // The fab shows on the edit form and deletes the driver.
        assertEquals(View.VISIBLE, form.findViewById(R.id.fab).getVisibility());
        click(form, R.id.fab);
        waitFor(form::isFinishing);
        synchronized (server.store()) {
            assertTrue(server.store().drivers.isEmpty());
        }
    }

    @Test
    public void verifierListThatCantBeHadStopsLoading() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // With the server stopped before the screen starts, the load fails, and the progress bar
        // must still hide.
        server.stop();
        View indicator = start(Admin_Verifier.class).findViewById(R.id.progressBar);
        waitFor(() -> indicator.getVisibility() == View.GONE);
    }

    /** The trimmed password must be 4 to 16 characters with a lowercase letter; a refused one sends nothing. */
    @Test
    public void verifierPasswordRule() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        Activity form = start(Admin_Add_verifier.class);
        type(form, R.id.username, "Vera");
        type(form, R.id.phone, "9300000001");
        EditText password = form.findViewById(R.id.password);
        // Each is refused: "abc" is too short, "  abc  " trims to 3, "ABCD1234" has no lowercase,
        // and "abcdefghijklmnopq" has 17 characters. All get the same error text.
        for (String refused : new String[]{"abc", "  abc  ", "ABCD1234", "abcdefghijklmnopq"}) {
            // The error is cleared first, so each check sees only the error set by its own tap.
            password.setError(null);
            type(form, R.id.password, refused);
            click(form, R.id.add);
            assertEquals(refused, "Password should have at least four Characters.", String.valueOf(password.getError()));
        }
        // The sleep and idle give any request sent by mistake time to reach the server before the
        // empty user list is checked.
        Thread.sleep(300);
        idle();
        assertEquals(0, verifiers());

        // Sixteen letters once trimmed, and four characters with one lowercase letter, are the
        // edge cases that must pass.
        String[] accepted = {"  abcdefghijklmnop  ", "ABCd"};
        for (int i = 0; i < accepted.length; i++) {
            // The first accepted password reuses the open form; submit finishes a form, so the
            // second needs a new one.
            Activity next = i == 0 ? form : start(Admin_Add_verifier.class);
            submit(next, "Vera " + i, "930000001" + i, accepted[i], R.id.password);
            // The password is the assertion message, so a failure names the value that was not
            // saved.
            assertEquals(accepted[i], i + 1, verifiers());
        }
    }

    @Test
    public void verifierAndDriverFormsRefuseEmptyFields() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        refusesEmptyFields(this, start(Admin_Add_verifier.class), R.id.username, R.id.phone, R.id.password);
        // The driver form is started with the "type" extra set to "add", so it opens as an empty
        // add form.
        refusesEmptyFields(this, start(Admin_Add_drivers.class,
                new Intent(context(), Admin_Add_drivers.class).putExtra("type", "add")), R.id.username, R.id.phone, R.id.driver);
    }

    @Test
    public void verifierAndDriverColoursCyclePastTenRows() throws Exception {
        String admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        // Eleven verifiers and eleven drivers give each list row indexes 0 to 10, one past ten
        // rows.
        for (int i = 0; i < 11; i++) {
            call("POST", "/api/CreateVerifyingUser/", admin, new JSONObject().put("Name", "V" + i)
                    .put("MobileNumber", "93000000" + (10 + i)).put("Password", "pass" + i));
            call("POST", "/ios/api/AddDriver/", admin, new JSONObject().put("Name", "D" + i)
                    .put("PhoneNumber", "92000000" + (10 + i)).put("VehicleNumber", "KA " + i).put("OrganizerID", "1"));
        }
        for (Class<? extends Activity> screen : new Class[]{Admin_Verifier.class, Admin_Drivers.class}) {
            ListView list = start(screen).findViewById(R.id.list);
            waitFor(() -> list.getAdapter().getCount() == 11);
            // Index 9 is the tenth row and index 10 the eleventh; both lists must give these two
            // rows the same colours.
            assertEquals(screen.getSimpleName(), "#3E2723", rowColour(list, 9));
            assertEquals(screen.getSimpleName(), "#B41C69", rowColour(list, 10));
        }
    }
}
