/*
 * Robolectric tests of multiple venue punching. A supervisor logs in and opens the config screen
 * from the hub, picks barcode or NFC capture and presses Start. The scanner screen is built from
 * the intent that Start sent, and a scan or a tag hands off to MultipleVenueSelectionActivity,
 * where OK saves a TimeCard to the local database. The helpers chain in that order: config, start,
 * barcodeScanner, scanned. The tests drive the main looper by hand, so each posted step, dialog
 * timeout or idle screen saver runs only after idle or idleFor. Cards are read straight from the
 * DAO, so the assertions see what was stored.
 */
package sg.com.gartetec.mtcs;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.MultipleVenueBarcodeActivity;
import sg.com.gartetec.mtcs.activity.MultipleVenueConfigActivity;
import sg.com.gartetec.mtcs.activity.MultipleVenueNfcActivity;
import sg.com.gartetec.mtcs.activity.MultipleVenueSelectionActivity;
import sg.com.gartetec.mtcs.activity.ScreenSaverActivity;
import sg.com.gartetec.mtcs.activity.SelectPunchInActivity;
import sg.com.gartetec.mtcs.activity.SmartCameraActivity;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;

/** Job 13: multiple venue punch, from the hub through a scanner to the saved card. */
public class MultipleVenuePunchTest extends AppTest {
    /**
     * Positions in spCaptureIDMethod passed to setSelection; if the spinner's item order changes,
     * these values must change with it.
     */
    private static final int BARCODE = 1;
    private static final int NFC = 2;

    /** Logs in and opens multiple venue punch from the hub. */
    private MultipleVenueConfigActivity config() {
        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        // The click handler is called directly with a null view, so it must not use its view
        // argument.
        hub.btnMultipleVenuePunch_onClick(null);
        return next(hub, MultipleVenueConfigActivity.class);
    }

    /** Picks the capture method and presses Start: the scanner screen's intent. */
    private static Intent start(MultipleVenueConfigActivity config, int method) {
        ((Spinner) config.findViewById(R.id.spCaptureIDMethod)).setSelection(method);
        // Idling lets the spinner's selection listener run before Start reads the chosen method.
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.btnStart).performClick();
        // getNextStartedActivity removes the intent from the queue, so each call to start returns
        // the intent for that press only.
        return shadowOf(config).getNextStartedActivity();
    }

    private MultipleVenueBarcodeActivity barcodeScanner() {
        // Building the scanner from the intent sent by Start passes on whatever extras the config
        // screen put in it.
        return Robolectric.buildActivity(MultipleVenueBarcodeActivity.class, start(config(), BARCODE)).setup().get();
    }

    private MultipleVenueSelectionActivity scanned(MultipleVenueBarcodeActivity scanner, String staffId) throws Exception {
        idleFor(Duration.ofSeconds(2)); // the scanner pauses after a decode
        scan(scanner, staffId);
        // The selection screen is built from the intent the scanner started after the decode.
        return next(scanner, MultipleVenueSelectionActivity.class);
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's OK, and what the click posts. */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // peekNextStartedActivityForResult leaves the intent in the queue. The class check fails
        // here, early, if a different screen was started for a result.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** An open time card on the server, punched in the given minutes ago. */
    private void openCard(String tcc, String staffId, String attendance, String jod, int minutesAgo) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutesAgo);
        // The card's age is in minutes before now, in the default time zone, and the punch time
        // and the mobile time are the same value.
        String in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime());
        JsonObject card = row("{in_client_supervisor_number: 'TCC-S01'}");
        // A null tcc is stored by Gson as a JSON null, which stands for a card whose staff id no
        // known user has.
        card.addProperty("tcc_user_number", tcc);
        card.addProperty("staff_id", staffId);
        card.addProperty("attendance_number", attendance);
        card.addProperty("job_order_details_number", jod);
        card.addProperty("in_punch_datetime", in);
        card.addProperty("in_mobile_datetime", in);
        server.put("time_card", card);
    }

    private List<TimeCard> cards() throws Exception {
        // Reads every card from the same database helper the app uses, so any card saved by the
        // screens is seen here.
        return Session.getInstance().getDatabaseHelper(app).getTimeCardDao().queryForAll();
    }

    @Test
    public void scannedEmployeeOfOneVenueIsPunchedInThereOnOk() throws Exception {
        MultipleVenueBarcodeActivity scanner = barcodeScanner();
        scan(scanner, "S1000001A");
        MultipleVenueSelectionActivity selection = next(scanner, MultipleVenueSelectionActivity.class);

        assertFalse(dialog().isShowing()); // no venue to choose
        assertEquals(selection.getString(R.string.label_punch_in), text(selection, R.id.tvTitle));
        assertEquals("Ben Tan", text(selection, R.id.tvResultName));
        selection.findViewById(R.id.btnOK).performClick();

        // OK saves the punch-in and then closes the selection screen.
        assertTrue(selection.isFinishing());
        List<TimeCard> cards = cards();
        assertEquals(1, cards.size());
        assertEquals("TCC-0001", cards.get(0).getTccUserNumber());
        assertEquals("ATT-1001", cards.get(0).getAttendanceNumber());
        assertNotNull(cards.get(0).getInPunchDatetime());
        assertNull(cards.get(0).getOutPunchDatetime());
        // Saving also schedules an alarm whose PendingIntent is aimed at SubmitTimeCardReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(SubmitTimeCardReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aWrongClockAtOkSavesNothingAndSaysSo() throws Exception {
        MultipleVenueSelectionActivity selection = scanned(barcodeScanner(), "S1000001A");
        // Automatic time is switched off after the scan and before OK, so the check on the clock
        // happens at OK itself.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 0);
        selection.findViewById(R.id.btnOK).performClick();

        assertEquals(selection.getString(R.string.msg_date_time_settings), text(selection, R.id.tvMsg));
        assertTrue(selection.isFinishing());
        // The screen shows the date-time message and closes, and no card is stored.
        assertTrue(cards().isEmpty());
    }

    @Test
    public void employeeOfBothVenuesGetsTheVenueDialogWhichClosesTheScreenUnanswered() throws Exception {
        // A second job_order_staff row puts TCC-0001 on JOD-2001-1 as well, so the employee
        // belongs to both venues.
        server.put("job_order_staff", row("{job_order_details_number: 'JOD-2001-1', tcc_user_number: 'TCC-0001'}"));
        MultipleVenueBarcodeActivity scanner = barcodeScanner();

        MultipleVenueSelectionActivity unanswered = scanned(scanner, "S1000001A");
        assertTrue(dialog().isShowing());
        // Six seconds without an answer close the venue dialog and finish the screen, so the
        // timeout is below six seconds.
        idleFor(Duration.ofSeconds(6));
        assertFalse(dialog().isShowing());
        assertTrue(unanswered.isFinishing());

        MultipleVenueSelectionActivity selection = scanned(scanner, "S1000001A");
        RadioGroup venues = dialog().findViewById(R.id.rgAttendanceSelection);
        assertEquals(2, venues.getChildCount());
        // RadioGroup.check takes a view id, not a position, so the option with id 2 must be the
        // one for ATT-2001.
        venues.check(2);
        clickOk(dialog());
        selection.findViewById(R.id.btnOK).performClick();

        List<TimeCard> cards = cards();
        assertEquals(1, cards.size());
        assertEquals("ATT-2001", cards.get(0).getAttendanceNumber());
    }

    @Test
    public void unknownTagOffersCancellingItsCardElsewhereThenTakesTheNewEmployeeFormAndConfirmsItself() throws Exception {
        // An open card from 60 minutes ago at ATT-2001 for a staff id that belongs to no user.
        openCard(null, "S9000009Z", "ATT-2001", "JOD-2001-1", 60);
        enableNfc();
        ActivityController<MultipleVenueNfcActivity> reader =
                Robolectric.buildActivity(MultipleVenueNfcActivity.class, start(config(), NFC)).setup();
        // newIntent hands the NFC tag to the reader as if it had been read.
        reader.newIntent(textTag("S9000009Z"));
        MultipleVenueSelectionActivity selection = next(reader.get(), MultipleVenueSelectionActivity.class);

        clickOk(dialog()); // the first venue, Harbour Hall
        // The second dialog names the other venue, where the open card of this staff id is.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Garden Pavilion"));
        clickOk(dialog()); // cancel the card there
        assertEquals(View.VISIBLE, selection.findViewById(R.id.llNewEmployee).getVisibility());
        // The new-employee form opens with the staff id from the tag already filled in.
        assertEquals("S9000009Z", text(selection, R.id.etStaffId));

        selection.btnInfoOK_onClick(null);
        // With name and mobile both empty, the dialog lists both messages, joined by a newline.
        assertEquals(selection.getString(R.string.msg_enter_name) + "\n" + selection.getString(R.string.msg_enter_contact_mobile),
                shadowOf(dialog()).getMessage().toString());
        ((EditText) selection.findViewById(R.id.etName)).setText("Finn Lee");
        ((EditText) selection.findViewById(R.id.etContactMobile)).setText("81239999");
        selection.findViewById(R.id.btnPassExpiryDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January, which becomes -01- in the
        // stored pass expiry date.
        picker.updateDate(2030, 0, 31);
        clickOk(picker);
        selection.btnInfoOK_onClick(null);
        assertEquals("Finn Lee", text(selection, R.id.tvResultName));
        // The old card is already marked cancelled once the form is accepted, before the new card
        // is saved.
        assertEquals(TimeCard.STATUS_CANCEL, cards().get(0).getStatus());

        idleFor(Duration.ofSeconds(6)); // setting 13: 5 seconds
        assertTrue(selection.isFinishing());
        List<TimeCard> cards = cards();
        assertEquals(2, cards.size());
        // The new card comes second, after the cancelled one, and carries the name, mobile and
        // expiry from the form and the first venue's attendance.
        TimeCard card = cards.get(1);
        assertEquals("S9000009Z", card.getStaffId());
        assertEquals("Finn Lee", card.getEmployeeName());
        assertEquals("81239999", card.getContactMobile());
        assertEquals("2030-01-31", card.getPassExpiryDate());
        assertEquals("ATT-1001", card.getAttendanceNumber());
    }

    @Test
    public void openCardsArePickedAndPunchedOut() throws Exception {
        // Two open cards for the same employee, from 120 and 60 minutes ago, so the scan leads to
        // a list to pick from.
        openCard("TCC-0001", "S1000001A", "ATT-1001", "JOD-1001-1", 120);
        openCard("TCC-0001", "S1000001A", "ATT-1001", "JOD-1001-1", 60);
        MultipleVenueBarcodeActivity scanner = barcodeScanner();

        MultipleVenueSelectionActivity selection = scanned(scanner, "S1000001A");
        SelectPunchInActivity pick = startedForResult(selection, SelectPunchInActivity.class);
        ListView list = pick.findViewById(R.id.lvTimeCard);
        assertEquals(2, list.getCount());
        // The item id at position 1 is taken as the card's database id and used below to find the
        // card that was punched out.
        long picked = list.getItemIdAtPosition(1);
        shadowOf(list).performItemClick(1);
        // Passes the pick screen's result back to the selection screen, which then switches to
        // punch-out.
        returnResult(selection, pick);
        assertEquals(selection.getString(R.string.label_punch_out), text(selection, R.id.tvTitle));
        selection.findViewById(R.id.btnOK).performClick();
        TimeCard out = Session.getInstance().getDatabaseHelper(app).getTimeCardDao().queryForId(picked);
        assertNotNull(out.getOutPunchDatetime());

        selection = scanned(scanner, "S1000001A"); // one open card left: straight to punch out
        assertEquals(selection.getString(R.string.label_punch_out), text(selection, R.id.tvTitle));
        selection.findViewById(R.id.btnOK).performClick();
        // Both cards, the picked one and the one left over, must now have a punch-out time.
        for (TimeCard card : cards()) {
            assertNotNull(card.getOutPunchDatetime());
        }
    }

    @Test
    public void venuePhotoRuleTakesAPictureForTheCard() throws Exception {
        // Venue 1 is set to take a photo on barcode punches, so the scan starts the camera for a
        // result before the punch.
        server.put("venue", row("{venue_id: 1, barcode_photo_taking: 1}"));
        MultipleVenueBarcodeActivity scanner = barcodeScanner();

        MultipleVenueSelectionActivity selection = scanned(scanner, "S1000001A");
        SmartCameraActivity camera = startedForResult(selection, SmartCameraActivity.class);
        takePicture(camera);
        returnResult(selection, camera);
        assertEquals(selection.getString(R.string.label_punch_in), text(selection, R.id.tvTitle));
        selection.findViewById(R.id.btnOK).performClick();

        // The picture taken is stored on the saved card as its punch-in photo.
        assertNotNull(cards().get(0).getInPhoto());
    }

    @Test
    public void scannersSleepWhenIdleAndLeaveOnlyWithThePassword() throws Exception {
        enableNfc();
        MultipleVenueConfigActivity config = config();
        Activity[] scanners = {
                Robolectric.buildActivity(MultipleVenueNfcActivity.class, start(config, NFC)).setup().get(),
                Robolectric.buildActivity(MultipleVenueBarcodeActivity.class, start(config, BARCODE)).setup().get()};
        idleFor(Duration.ofMinutes(5)); // setting 14: 5 minutes
        for (Activity scanner : scanners) {
            ScreenSaverActivity saver = next(scanner, ScreenSaverActivity.class);
            // Tapping the screen saver closes it and gives the scanner back.
            saver.findViewById(R.id.clickToFinish).performClick();
            assertTrue(saver.isFinishing());

            // Each try opens a new password dialog with back: an empty entry and a wrong one must
            // be refused with their messages, and only the supervisor's password lets the scanner
            // close.
            String[] entered = {"", "wrong", SUPERVISOR_PASSWORD};
            int[] refusals = {R.string.msg_password_empty, R.string.msg_invalid_pwd};
            for (int i = 0; i < entered.length; i++) {
                scanner.onBackPressed();
                AlertDialog password = dialog();
                ((EditText) password.findViewById(R.id.etPassword)).setText(entered[i]);
                clickOk(password);
                // The third try has no refusal to check; the loop ends and the scanner must be
                // finishing.
                if (i < refusals.length) {
                    assertEquals(scanner.getString(refusals[i]), shadowOf(dialog()).getMessage().toString());
                    assertFalse(scanner.isFinishing());
                }
            }
            assertTrue(scanner.isFinishing());
        }
    }
}
