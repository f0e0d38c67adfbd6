/*
 * Tests the PickUp form. Helpers drive its date and time dialogs, wait for the success dialog and
 * read the one request the server stores. The first test creates a request; a second start of the
 * form finds it, switches the button to Update, and a reschedule keeps the time that was not
 * changed. The other tests check the messages for a missing time, a refused request, the date
 * bounds under another locale, and how dates are clamped and times shown.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import weddingserver.Store;

/** Job 11: a guest's pick-up request, created once, then loaded and rescheduled. */
public class PickUpTest extends AppTest {

    private static String text(PickUp form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Taps the field and picks the day in its date dialog (month from 0, as the dialog counts). */
    private void pickDate(PickUp form, int field, int year, int month, int day) {
        click(form, field);
        // The dialog opened by the click is the latest one, and updateDate sets it the way a user
        // would before the positive button commits it through the form's listener.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the form's reaction to the dialog run on the main looper before the caller reads
        // any field.
        idle();
    }

    private void pickTime(PickUp form, int button, int hour, int minute) {
        click(form, button);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the success dialog, gives its message and presses its OK. */
    private String confirmed(PickUp form) throws InterruptedException {
        // The success layout is recognised by its R.id.ok button, so a picker left as the latest
        // dialog does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        Dialog success = ShadowDialog.getLatestDialog();
        String message = ((TextView) success.findViewById(R.id.text)).getText().toString();
        success.findViewById(R.id.ok).performClick();
        // Pressing OK leads back to MainActivity; if nothing was started, this line throws
        // NullPointerException.
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        return message;
    }

    private Store.PickUp onlyPickUp() {
        synchronized (server.store()) {
            // Requiring exactly one stored request shows that an update changes the existing
            // request rather than adding a second.
            assertEquals(1, server.store().pickUps.size());
            return server.store().pickUps.get(0);
        }
    }

    @Test
    public void createsARequestThenLoadsAndReschedulesIt() throws Exception {
        rsvpGuest("Ari Menon", "9811111111");
        PickUp form = start(PickUp.class);
        // Month 1 is the second month, counted from 0 as the dialog counts.
        pickDate(form, R.id.sdate, 2018, 1, 14);
        // A time picked as 9:05 is stored as 09:05 AM, and 18:30 later becomes 06:30 PM.
        pickTime(form, R.id.time1, 9, 5);
        pickDate(form, R.id.edate, 2018, 1, 18);
        pickTime(form, R.id.time2, 18, 30);
        click(form, R.id.register);
        assertEquals("Your Pick-Up request has successfully received..", confirmed(form));
        Store.PickUp pickUp = onlyPickUp();
        assertEquals("14 Feb, 2018 09:05 AM 18 Feb, 2018 06:30 PM",
                pickUp.comeDate + " " + pickUp.comeTime + " " + pickUp.goDate + " " + pickUp.goTime);

        // Resetting forgets the first form's dialogs so the waits below see only the second
        // form's.
        ShadowDialog.reset();
        PickUp again = start(PickUp.class);
        assertEquals("Update", text(again, R.id.register));
        // The saved request loads asynchronously, and the start-date text filling in is the sign
        // that it has arrived.
        waitFor(() -> text(again, R.id.sdate).equals("14 Feb, 2018"));
        assertEquals("06:30 PM", text(again, R.id.outtime));
        pickTime(again, R.id.time2, 20, 0);
        click(again, R.id.register);
        assertEquals("Your Pick-Up request has reschedule..", confirmed(again));
        // Only the out time changed, so the in time keeps its stored value.
        assertEquals("08:00 PM", onlyPickUp().goTime);
        assertEquals("09:05 AM", onlyPickUp().comeTime);
    }

    @Test
    public void bothTimesAreNeededAndOnlyAConfirmedRequestSwitchesToUpdate() throws Exception {
        rsvpGuest("Ari Menon", "9811111111");
        PickUp form = start(PickUp.class);
        // With no in time chosen, the form stops at its first check and shows a snackbar.
        click(form, R.id.register);
        assertEquals("Select In Time", snackbar(form));
        pickTime(form, R.id.time1, 9, 5);
        click(form, R.id.register);
        assertEquals("Select Out Time", snackbar(form));

        // A refused request (the guest's session is no longer valid) leaves the form creating.
        prefs().saveUserToken("expired");
        pickTime(form, R.id.time2, 18, 30);
        ShadowDialog.reset();
        click(form, R.id.register);
        // The progress bar hiding marks the refused reply as handled.
        waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        assertFalse(prefs().isPickupEnabled());
        synchronized (server.store()) {
            assertTrue(server.store().pickUps.isEmpty());
        }
    }

    private static String snackbar(PickUp form) {
        // The snackbar's text is looked up by the design library's id across the whole window, not
        // just the form's content view.
        TextView text = form.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    @Config(qualifiers = "fr")
    public void theDatePickersOpenUnderAFrenchDefaultLocale() throws Exception {
        PickUp form = start(PickUp.class);
        click(form, R.id.sdate);
        // The max date must be the same instant, including 10:30 as the time of day, whatever the
        // locale qualifier.
        assertEquals(new GregorianCalendar(2018, 1, 17, 10, 30).getTimeInMillis(),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate());
        click(form, R.id.edate);
        assertEquals(new GregorianCalendar(2018, 1, 21, 10, 30).getTimeInMillis(),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate());
    }

    @Test
    public void datesAreForcedIntoFebruary2018AndTimesShownIn12Hours() throws Exception {
        PickUp form = start(PickUp.class);
        click(form, R.id.sdate);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Both bounds carry a 10:30 time of day, so they are compared as exact instants.
        assertEquals(new GregorianCalendar(2018, 1, 12, 10, 30).getTimeInMillis(), start.getDatePicker().getMinDate());
        assertEquals(new GregorianCalendar(2018, 1, 17, 10, 30).getTimeInMillis(), start.getDatePicker().getMaxDate());
        // Calling the listener directly bypasses the picker's own limits; a date in a later year
        // comes back as the window's minimum, not its maximum.
        shadowOf(start).getOnDateSetListenerCallback().onDateSet(null, 2019, 6, 11);
        assertEquals("12 Feb, 2018", text(form, R.id.sdate));
        shadowOf(start).getOnDateSetListenerCallback().onDateSet(null, 2018, 1, 15);
        assertEquals("15 Feb, 2018", text(form, R.id.sdate));

        click(form, R.id.edate);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(new GregorianCalendar(2018, 1, 16, 10, 30).getTimeInMillis(), end.getDatePicker().getMinDate());
        assertEquals(new GregorianCalendar(2018, 1, 21, 10, 30).getTimeInMillis(), end.getDatePicker().getMaxDate());
        // A date in an earlier year is pulled to the end picker's minimum.
        shadowOf(end).getOnDateSetListenerCallback().onDateSet(null, 2017, 10, 15);
        assertEquals("16 Feb, 2018", text(form, R.id.edate));
        shadowOf(end).getOnDateSetListenerCallback().onDateSet(null, 2018, 1, 20);
        assertEquals("20 Feb, 2018", text(form, R.id.edate));

        // 0:05 shows as 12:05 AM and 12:30 as 12:30 PM, the two edge hours of a 12-hour clock;
        // 14:07 shows the afternoon offset and the zero padding.
        pickTime(form, R.id.time1, 0, 5);
        assertEquals("12:05 AM", text(form, R.id.intime));
        pickTime(form, R.id.time2, 12, 30);
        assertEquals("12:30 PM", text(form, R.id.outtime));
        pickTime(form, R.id.time2, 14, 7);
        assertEquals("02:07 PM", text(form, R.id.outtime));
    }
}
