/*
 * Covers the guest RSVP flow from RSVP to RSVP_last and what it writes on the server. rsvpLast
 * fills RSVP for a yes with a given number of persons and an ID proof, then returns the screen
 * that RSVP opens. pickIdProof writes an 8 by 8 PNG to the cache and returns it as the result of
 * the upload's content pick, and okDialog waits for the reply dialog. The failure tests stop the
 * server at set points in RSVP_last's chain of requests and expect the upload dialog closed and a
 * toast naming the step that failed. NATIVE graphics mode lets the bitmap really encode as PNG
 * data.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weddingserver.Store;

/** Job 5: a guest RSVPs through RSVP and RSVP_last; the checks those screens make. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RsvpTest extends AppTest {

    @Test
    public void guestRsvpsYesWithPersonsAndIdProof() throws Exception {
        RSVP rsvp = start(RSVP.class);
        click(rsvp, R.id.yes);
        type(rsvp, R.id.name, "Asha");
        type(rsvp, R.id.phone, "9800000001");
        type(rsvp, R.id.count, "2");
        pickIdProof(rsvp);
        // Cleared so the next started activity is the one that next opens.
        shadowOf(rsvp).clearNextStartedActivities();
        click(rsvp, R.id.next);

        Activity last = follow(rsvp);
        // The first person gets only a name; the second also gets a phone through field 4002.
        type(last, 3001, "Ravi");
        type(last, 3002, "Meena");
        type(last, 4002, "9800000002");
        click(last, R.id.done);
        Dialog done = okDialog();
        // Before OK is pressed, no guest session is saved.
        assertFalse(prefs().isLoggedIn());
        done.findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());

        // The token saved by the flow is the server's own, since the RSVP detail lookup answers to
        // it.
        String token = prefs().getToken();
        synchronized (server.store()) {
            Store.Rsvp saved = server.store().rsvps.get(0);
            assertEquals("Asha", saved.guest.name);
            assertEquals("9800000001", saved.guest.mobileNumber);
            byte[] proof = server.store().media.get(saved.guest.idProof);
            // PNG data has 'P' at offset 1 of its signature, so the picked image reached the
            // server as a PNG.
            assertEquals('P', proof[1]);
            assertTrue(saved.yes && !saved.no);
            assertEquals("2", saved.personCount);
            assertEquals("Ravi", saved.members.get(0).name);
            // A person without a phone is stored with null, not with an empty string.
            assertNull(saved.members.get(0).phoneNumber);
            assertEquals("9800000002", saved.members.get(1).phoneNumber);
        }
        assertEquals("Asha", new JSONObject(call("GET", "/api/GuestRsvpDetail/", token, null)).getString("Name"));
    }

    @Test
    public void rsvpFlagsEachMissingAnswerAndANoBringsNobody() throws Exception {
        RSVP rsvp = start(RSVP.class);
        shadowOf(rsvp).clearNextStartedActivities();
        click(rsvp, R.id.next);
        assertEquals("Select Yes or No", snackbar(rsvp));

        click(rsvp, R.id.yes);
        int[] fields = {R.id.name, R.id.phone, R.id.count};
        String[] values = {"Asha", "9800000001", "1"};
        for (int i = 0; i < fields.length; i++) {
            click(rsvp, R.id.next);
            // Each pass taps next while one field is still empty; only that field gets the error,
            // and then it is filled in.
            assertEquals("Empty!", ((EditText) rsvp.findViewById(fields[i])).getError());
            type(rsvp, fields[i], values[i]);
        }
        click(rsvp, R.id.next);
        assertEquals("Select ID Proof", snackbar(rsvp));
        // Without an ID proof, RSVP opens nothing.
        assertNull(shadowOf(rsvp).getNextStartedActivity());

        // A "no" brings nobody, whatever the count field holds.
        click(rsvp, R.id.no);
        // The count is cleared to show that a no needs none.
        type(rsvp, R.id.count, "");
        pickIdProof(rsvp);
        shadowOf(rsvp).clearNextStartedActivities();
        click(rsvp, R.id.next);
        Intent next = shadowOf(rsvp).getNextStartedActivity();
        // RSVP hands RSVP_last a count extra and the answer as a JSON string in the object extra.
        assertEquals("0", next.getStringExtra("count"));
        JSONObject answer = new JSONObject(next.getStringExtra("object"));
        assertTrue(answer.getBoolean("No") && !answer.getBoolean("Yes"));
        assertEquals("0", answer.getString("PersonCount"));
    }

    @Test
    public void aPersonWithoutANameIsFlaggedOpenedAndLeftOut() throws Exception {
        Activity last = rsvpLast("9800000001", 2);
        type(last, 3002, "Meena");
        click(last, R.id.done);
        okDialog();
        // The person without a name gets the error, the view with id 2001 stays visible and 2002
        // goes, and the RSVP is still sent with only the named person.
        assertEquals("Empty!", ((EditText) last.findViewById(3001)).getError());
        assertEquals(View.VISIBLE, last.findViewById(2001).getVisibility());
        assertEquals(View.GONE, last.findViewById(2002).getVisibility());
        synchronized (server.store()) {
            Store.Rsvp saved = server.store().rsvps.get(0);
            assertEquals(1, saved.members.size());
            assertEquals("Meena", saved.members.get(0).name);
        }
    }

    @Test
    public void aPhoneThatHasRsvpdIsToldSoAndNothingIsSaved() throws Exception {
        synchronized (server.store()) {
            // A guest with this phone already exists before the screen runs.
            server.store().addUser("Asha", "9800000001", null, "Guest", "/media/memory1.png");
        }
        Activity last = rsvpLast("9800000001", 0);
        click(last, R.id.done);
        Dialog told = okDialog();
        assertEquals("Your number has already been RSVP'd. Thank You.",
                ((TextView) told.findViewById(R.id.text)).getText().toString());
        told.findViewById(R.id.ok).performClick();
        assertTrue(last.isFinishing());
        assertFalse(prefs().isLoggedIn());
        synchronized (server.store()) {
            // The user count stays at two, so no second guest was created for the repeated phone.
            assertEquals(2, server.store().users.size());
            assertTrue(server.store().rsvps.isEmpty());
        }
    }

    @Test
    public void anUploadThatCannotGoOutClosesTheDialogAndSaysSo() throws Exception {
        RSVP_last last = (RSVP_last) rsvpLast("9800000001", 0);
        server.stop();
        click(last, R.id.done);
        // The dialog closes when the first request fails.
        waitFor(() -> !last.uploadDialog.isShowing());
        assertEquals("Upload Failed!", ShadowToast.getTextOfLatestToast());

        // The ID proof is gone by the time of Done: nothing is sent.
        assertTrue(new File(context().getCacheDir(), "id.png").delete());
        click(last, R.id.done);
        assertFalse(last.uploadDialog.isShowing());
        // The second Done adds exactly one toast and never shows the dialog.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aLoginThatFailsAfterTheGuestIsCreatedClosesTheDialogAndSaysSo() throws Exception {
        // With one answer, the guest is created, and the login that follows is the request that
        // fails.
        doneWhileServerStopsAfter(1);
        assertEquals("Login Failed!", ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            // The guest created before the failure is the second user in the store.
            assertEquals("Asha", server.store().users.get(1).name);
        }
    }

    @Test
    public void anRsvpThatFailsAfterTheLoginClosesTheDialogAndSaysSo() throws Exception {
        // With two answers, the create and the login succeed, and the RSVP request fails.
        doneWhileServerStopsAfter(2);
        assertEquals("RSVP Failed!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * RSVP_last with no persons, Done tapped, and the server stopped once it has answered the
     * given number of the screen's requests (create, login); waits for the dialog to close.
     */
    private RSVP_last doneWhileServerStopsAfter(int answers) throws Exception {
        RSVP_last last = (RSVP_last) rsvpLast("9800000001", 0);
        for (int i = 0; i < answers; i++) {
            // The server waits while the screen sends; its answer then waits on the paused main
            // looper until idle() hands it to the screen.
            synchronized (server.store()) {
                if (i == 0) {
                    click(last, R.id.done);
                } else {
                    idle();
                }
            }
            // Waits up to 500 rounds of 20 ms until the server's answer is queued on the looper,
            // so the stop below comes after exactly that many answers.
            for (int n = 0; n < 500 && shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                Thread.sleep(20);
            }
        }
        // The next request is not yet answered when the server stops, so that request is the one
        // that fails.
        server.stop();
        waitFor(() -> !last.uploadDialog.isShowing());
        return last;
    }

    /** Picks a small PNG through the cropper stand-in, as the guest does on RSVP's upload. */
    private void pickIdProof(RSVP rsvp) throws Exception {
        // The image is written to the cache directory, where the upload failure test later deletes
        // it.
        File file = new File(context().getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(rsvp).clearNextStartedActivities();
        click(rsvp, R.id.upload);
        Intent pick = shadowOf(rsvp).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning RESULT_OK with the file's URI reaches the screen's result handler the way a
        // content pick would.
        shadowOf(rsvp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** RSVP_last as RSVP opens it for a "yes" of Asha with the given number of persons. */
    private Activity rsvpLast(String phone, int count) throws Exception {
        RSVP rsvp = start(RSVP.class);
        click(rsvp, R.id.yes);
        type(rsvp, R.id.name, "Asha");
        type(rsvp, R.id.phone, phone);
        type(rsvp, R.id.count, String.valueOf(count));
        pickIdProof(rsvp);
        click(rsvp, R.id.next);
        // The activity RSVP started on next is returned, so callers work on RSVP_last.
        return follow(rsvp);
    }

    /** Waits for RSVP_last's reply dialog (the shared success layout) and gives it. */
    private Dialog okDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String snackbar(Activity activity) {
        // idle lets the snackbar's posted show run before its text view is looked up; without it
        // the lookup can return null.
        idle();
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }
}
