/*
 * Checks the home screen. With camera permission already granted it asks for storage at once and
 * lays the seeded past memories out in rows of three. A cell opens its original in a viewer, which
 * back closes. Each drawer item routes to its screen. A guest without a saved token is sent
 * through a dialog to RSVP, and one with a token goes to RSVP_Details.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jsibbold.zoomage.ZoomageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the home screen's past memories, and the drawer that opens every other screen. */
public class HomeTest extends AppTest {

    @Test
    public void showsPastMemoriesInThreeColumnsAndOpensAnOriginal() throws Exception {
        // The camera granted already, storage is asked for at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = start(MainActivity.class);
        // Only the first requested permission is checked: storage, since the camera is already
        // granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = home.findViewById(R.id.list);
        // Five images in rows of three cells make two rows.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The seed's five images: columns of 2, 2 and 1, so the last cell of row 1 is blank.
        View row = list.getAdapter().getView(1, null, list);
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.two)).getDrawable();
        assertEquals(60, thumbnail.getBitmap().getWidth());

        // Tapping a cell shows the viewer; its photo loads asynchronously, hence the wait below.
        row.findViewById(R.id.one).performClick();
        View viewer = home.findViewById(R.id.image);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ZoomageView original = (ZoomageView) ((android.view.ViewGroup) viewer).getChildAt(0);
        waitFor(() -> original.getDrawable() != null);

        // Back hides the viewer instead of leaving the screen.
        home.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void drawerOpensEachScreenAndAsksGuestsWithoutASessionToRsvp() throws Exception {
        MainActivity home = start(MainActivity.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        shadowOf(home).clearNextStartedActivities();
        // items and screens are parallel arrays: entry i of one must belong with entry i of the
        // other.
        int[] items = {R.id.itinenary, R.id.nav_gallery, R.id.rsvp, R.id.admin, R.id.video};
        Class<?>[] screens = {Itinenary.class, Gallery.class, RSVP.class, Login.class, Video.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the drawer's item handling as a tap would; each started
            // intent is read and consumed in turn, so the next check sees only the next item's
            // screen.
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Pick-up needs an RSVP first: the dialog's OK leads to RSVP.
        drawer.getMenu().performIdentifierAction(R.id.pickup, 0);
        idle();
        // No screen opens yet, because no user token is saved.
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(RSVP.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With a token saved, the RSVP item opens RSVP_Details instead of RSVP.
        prefs().saveUserToken("token");
        drawer.getMenu().performIdentifierAction(R.id.rsvp, 0);
        assertEquals(RSVP_Details.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
