/*
 * Drives the smart punch kiosks end to end as a user would. The test logs in, opens the config
 * screen from the hub, starts a barcode or NFC kiosk, feeds it an id, then reads the result screen
 * and the TimeCard saved on the device. Time moves only when a test idles the main looper, so the
 * kiosk's delayed work runs exactly when a test advances it: the result screen closing itself, the
 * OT and one-time modes expiring, and the screen saver. OT and one-time modes are entered through
 * a password dialog, and each opens a further kiosk activity on top of the first. The static
 * helpers and constants here are also used by SmartPunchRulesTest.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;


import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.ScreenSaverActivity;
import sg.com.gartetec.mtcs.activity.SelectPunchInActivity;
import sg.com.gartetec.mtcs.activity.SelectPunchOutActivity;
import sg.com.gartetec.mtcs.activity.SmartBarcodeActivity;
import sg.com.gartetec.mtcs.activity.SmartCameraActivity;
import sg.com.gartetec.mtcs.activity.SmartNfcActivity;
import sg.com.gartetec.mtcs.activity.SmartOneTimeConfigActivity;
import sg.com.gartetec.mtcs.activity.SmartPunchConfigActivity;
import sg.com.gartetec.mtcs.activity.SmartPunchResultActivity;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.util.DateUtil;

/** Smart punch (jobs 10, 11, 12, 18): the kiosks started from the hub, as a user runs them. */
public class SmartPunchTest extends AppTest {
    /**
     * BEN is the staff id the tests pair with TCC-0001. DAY is a fixed date that only
     * putOneDayJob's job order covers.
     */
    static final String BEN = "S1000001A";
    static final String DAY = "2023-06-15";

    /**
     * Set by startKiosk. The card and reload helpers take a screen argument instead of reading
     * this field.
     */
    ChoosePunchTypeActivity hub;

    /** Hub, Smart punch: Harbour Hall and the capture method (1 barcode, 2 NFC), Start. */
    <T extends Activity> ActivityController<T> startKiosk(int method, Class<T> kiosk) {
        hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        // The hub's click handler is called directly, with a null view.
        hub.btnSmartPunch_onClick(null);
        SmartPunchConfigActivity config = next(hub, SmartPunchConfigActivity.class);
        ((Spinner) config.findViewById(R.id.spVenue)).setSelection(1);
        ((Spinner) config.findViewById(R.id.spCaptureIDMethod)).setSelection(method);
        // Runs the posted work so the two spinner selections reach their listeners before Start is
        // pressed.
        idleFor(0);
        config.findViewById(R.id.btnStart).performClick();
        // Returns the controller of the kiosk that the config screen started; tests need the
        // controller for newIntent and recreate.
        return open(config, kiosk);
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs what falls due; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String msg(Activity result) {
        return ((TextView) result.findViewById(R.id.tvMsg)).getText().toString();
    }

    static String ago(int minutes) {
        // The L keeps minutes * 60000 in long arithmetic. For example, ago(120) gives the time two
        // hours before now, in the yyyy-MM-dd HH:mm:ss form the card columns hold.
        return DateUtil.dateToString(new Date(System.currentTimeMillis() - minutes * 60000L), "yyyy-MM-dd HH:mm:ss");
    }

    /** A card saved on the device as the punch screens save them. */
    static TimeCard card(BaseActivity screen, String tcc, String staffId, String jod, String attendance,
                         String in, String out) {
        // The punch and mobile datetimes get the same value and status is 0. The save must
        // succeed, and the device id that later asserts compare is present only after it.
        TimeCard card = new TimeCard();
        card.setTccUserNumber(tcc);
        card.setStaffId(staffId);
        card.setJobOrderDetailsNumber(jod);
        card.setAttendanceNumber(attendance);
        card.setInPunchDatetime(in);
        card.setInMobileDatetime(in);
        card.setOutPunchDatetime(out);
        card.setOutMobileDatetime(out);
        card.setStatus((byte) 0);
        assertTrue(screen.getControllerHelper().getTimeCardController().saveTimeCard(card));
        return card;
    }

    static TimeCard reload(BaseActivity screen, TimeCard card) {
        // Fetched again by device id, so asserts see what the screens wrote to the table rather
        // than a copy held in memory.
        return screen.getControllerHelper().getTimeCardController().getTimeCard(card.getTimeCardDeviceId());
    }

    /** A job order at Harbour Hall that runs on DAY only, 20:00 to 22:00. */
    static void putOneDayJob(standin.TimeCardServer server) {
        // Starts and ends on DAY, so no other date matches this job; ATT-1001 is the attendance it
        // hangs on.
        server.put("job_order_details", row("{job_order_details_number: 'JOD-DAY', job_order_number: 'JO-DAY',"
                + " request_count: 1, start_date: '" + DAY + "', end_date: '" + DAY + "',"
                + " start_time: '20:00:00', end_time: '22:00:00', source_system: 1}"));
        server.put("attendance_job_order_details", row("{attendance_number: 'ATT-1001', job_order_details_number: 'JOD-DAY'}"));
    }

    static void putSetting(standin.TimeCardServer server, long id, String value) {
        // Setting 2 is the same-staff interval the refusal tests rely on; setting 8 is the one
        // that otAndOneTimeModesCloseAfterTheirMinutes sets.
        server.put("setting", row("{setting_id: " + id + ", value: '" + value + "'}"));
    }

    /** Types the password into the open password dialog and presses OK. */
    static void enterPassword(String password) {
        // Relies on the password dialog being the latest one shown. The idle after OK lets the
        // check run, and any screen it opens start, before the caller looks.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    SmartBarcodeActivity otKiosk(SmartBarcodeActivity kiosk) {
        // The right password makes the kiosk start a second SmartBarcodeActivity in OT mode; that
        // one is returned, and the first stays underneath.
        kiosk.findViewById(R.id.btnOT).performClick();
        enterPassword(SUPERVISOR_PASSWORD);
        return open(kiosk, SmartBarcodeActivity.class).get();
    }

    /** One-time button, password, then the option (1 actual, 2 manual) and punch in or out. */
    <T extends Activity> ActivityController<T> oneTimeKiosk(Activity kiosk, Class<T> type, int option, int punch,
                                                           int[] dateTime) {
        kiosk.findViewById(R.id.btnOneTime).performClick();
        enterPassword(SUPERVISOR_PASSWORD);
        // The config screen that the one-time button opens after the password.
        SmartOneTimeConfigActivity config = next(kiosk, SmartOneTimeConfigActivity.class);
        ((Spinner) config.findViewById(R.id.spOneTimeOptions)).setSelection(option);
        ((RadioGroup) config.findViewById(R.id.rgPunchInOut)).check(punch);
        idleFor(0);
        // With null the config keeps its defaults. Months are zero-based as in DatePicker, so
        // {2023, 5, 15, 10, 30} means 15 June 2023 at 10:30.
        if (dateTime != null) {
            config.btnDate_onClick(null);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(dateTime[0], dateTime[1], dateTime[2]);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(0);
            config.btnTime_onClick(null);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(dateTime[3], dateTime[4]);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        config.findViewById(R.id.btnOK).performClick();
        // OK must close the config screen; only then is the mode kiosk it started opened.
        assertTrue(config.isFinishing());
        return open(config, type);
    }

    SmartPunchResultActivity scanned(SmartBarcodeActivity kiosk, String id) throws Exception {
        // The same 1600 ms of idle time comes before every scan in these tests, the first one
        // included.
        idleFor(1600);
        scan(kiosk, id);
        return next(kiosk, SmartPunchResultActivity.class);
    }

    @Test
    public void barcodeKioskPunchesInThenOutTheOpenCard() throws Exception {
        // Method 1 is the barcode kiosk.
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();

        SmartPunchResultActivity in = scanned(kiosk, BEN);
        assertEquals(in.getString(R.string.msg_punched_in), msg(in));
        assertEquals("JOD-1001-1", in.timeCard.getJobOrderDetailsNumber());

        // A second scan of the same id, with a card open, passes through SelectPunchInActivity;
        // that screen's result must be handed back before the result screen shows its message.
        SmartPunchResultActivity out = scanned(kiosk, BEN);
        returnResult(out, next(out, SelectPunchInActivity.class));
        assertEquals(out.getString(R.string.msg_punched_out), msg(out));
        // The same device id shows the punch-out closed the card opened above rather than saving a
        // new one.
        assertEquals(in.timeCard.getTimeCardDeviceId(), out.timeCard.getTimeCardDeviceId());
        assertNotNull(reload(out, in.timeCard).getOutPunchDatetime());
    }

    @Test
    public void aResultScreenRecreatedAfterThePunchPunchesNoMore() throws Exception {
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();
        idleFor(1600);
        scan(kiosk, BEN);
        // recreate rebuilds the result screen as a configuration change would. The rebuilt screen
        // must start nothing, and the table must still hold exactly one card.
        ActivityController<SmartPunchResultActivity> result = open(kiosk, SmartPunchResultActivity.class);
        result.recreate();

        assertNull(shadowOf(result.get()).getNextStartedActivity());
        assertEquals(1, result.get().getDatabaseHelper().getTimeCardDao().countOf());
    }

    @Test
    public void nfcKioskTakesThePhotoTheVenueAsksFor() throws Exception {
        // barcode_photo_taking 1 on venue 1 makes the result screen open the camera before it
        // saves the punch.
        server.put("venue", row("{venue_id: 1, barcode_photo_taking: 1}"));
        enableNfc();
        ActivityController<SmartNfcActivity> kiosk = startKiosk(2, SmartNfcActivity.class);

        // An NFC read reaches the kiosk as a new intent carrying a text tag with the id.
        kiosk.newIntent(textTag(BEN));
        SmartPunchResultActivity result = next(kiosk.get(), SmartPunchResultActivity.class);
        SmartCameraActivity camera = next(result, SmartCameraActivity.class);
        idleFor(600);
        takePicture(camera);
        returnResult(result, camera);

        assertEquals(result.getString(R.string.msg_punched_in), msg(result));
        assertNotNull(reload(result, result.timeCard).getInPhoto());
    }

    @Test
    public void unknownIdAndTheSameStaffWithinTheIntervalAreRefused() throws Exception {
        // Setting 2 at 5 makes BEN's second scan, seconds after his first, fall within the
        // interval.
        putSetting(server, 2, "5");
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();

        SmartPunchResultActivity unknown = scanned(kiosk, "X9999999Z");
        assertEquals(unknown.getString(R.string.msg_employee_not_found), msg(unknown));
        // An unknown id saves nothing, so the card has no device id. Four seconds of idle time
        // later the result screen has finished by itself.
        assertNull(unknown.timeCard.getTimeCardDeviceId());
        idleFor(4000);
        assertTrue(unknown.isFinishing());

        assertEquals(kiosk.getString(R.string.msg_punched_in), msg(scanned(kiosk, BEN)));
        SmartPunchResultActivity again = scanned(kiosk, BEN);
        assertEquals(BEN + "\n" + again.getString(R.string.msg_not_allow_punch_same_staff_continously), msg(again));
    }

    @Test
    public void aJobOrderThatHasEndedIsToldAndTheResultClosesItself() throws Exception {
        // Job order detail 1 is given an end date of 2025-01-31, so BEN has no running job when he
        // scans.
        server.put("job_order_details", row("{job_order_details_id: 1, end_date: '2025-01-31'}"));
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();

        SmartPunchResultActivity ended = scanned(kiosk, BEN);
        assertEquals(ended.getString(R.string.msg_job_order_details_not_found), msg(ended));
        idleFor(4000);
        assertTrue(ended.isFinishing());
    }

    @Test
    public void otModeClearsThePunchOutAfterThePassword() throws Exception {
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();
        TimeCard card = card(kiosk, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(120), ago(10));

        // An empty password and a wrong one each show their own message and start nothing; only
        // the supervisor password opens OT mode.
        kiosk.findViewById(R.id.btnOT).performClick();
        enterPassword("");
        assertEquals(kiosk.getString(R.string.msg_password_empty), latestMessage());
        kiosk.findViewById(R.id.btnOT).performClick();
        enterPassword("wrong");
        assertEquals(kiosk.getString(R.string.msg_invalid_pwd), latestMessage());
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        SmartBarcodeActivity ot = otKiosk(kiosk);
        assertEquals(kiosk.getString(R.string.label_ot_mode), ((TextView) ot.findViewById(R.id.tvMode)).getText());

        // A card punched out within the allowance has its punch-out cleared by the OT scan, so the
        // card is open again.
        SmartPunchResultActivity result = scanned(ot, BEN);
        returnResult(result, next(result, SelectPunchOutActivity.class));
        assertEquals(result.getString(R.string.msg_punch_out_cleared), msg(result));
        assertNull(reload(result, card).getOutPunchDatetime());
    }

    @Test
    public void otModeLetsThePickOfSeveralCardsAndRefusesNone() throws Exception {
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();
        TimeCard first = card(kiosk, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(200), ago(20));
        TimeCard second = card(kiosk, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(120), ago(10));
        SmartBarcodeActivity ot = otKiosk(kiosk);

        SmartPunchResultActivity several = scanned(ot, BEN);
        // With two allowed cards, OT mode asks which one to reopen. Item 1 turns out to be second,
        // whose punch-out is cleared, while first keeps its own.
        SelectPunchOutActivity select = next(several, SelectPunchOutActivity.class);
        ListView list = select.findViewById(R.id.lvTimeCard);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        returnResult(several, select);
        assertNull(reload(several, second).getOutPunchDatetime());
        assertNotNull(reload(several, first).getOutPunchDatetime());

        // S1000002B has no card OT can reopen. The select screen shows the cannot-find message, OK
        // closes it, and the result screen then finishes.
        SmartPunchResultActivity none = scanned(ot, "S1000002B");
        select = next(none, SelectPunchOutActivity.class);
        assertEquals(String.format(select.getString(R.string.msg_cannot_find_punch_out), "S1000002B"), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(none, select);
        assertTrue(none.isFinishing());
    }

    @Test
    public void oneTimeModePunchesInAtTheManualDateAndTime() throws Exception {
        putOneDayJob(server);
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();
        // Option 2 is the manual date and time; with the picked DAY 10:30, the result date reads
        // 15/06/2023.
        SmartBarcodeActivity oneTime = oneTimeKiosk(kiosk, SmartBarcodeActivity.class, 2, R.id.rbPunchIn,
                new int[]{2023, 5, 15, 10, 30}).get();

        SmartPunchResultActivity result = scanned(oneTime, BEN);
        assertEquals(result.getString(R.string.msg_punched_in), msg(result));
        assertEquals("15/06/2023", ((TextView) result.findViewById(R.id.tvResultDate)).getText());
        TimeCard saved = reload(result, result.timeCard);
        // The picker sets no seconds, so only the part up to the minutes is checked.
        assertTrue(saved.getInPunchDatetime().startsWith(DAY + " 10:30:"));
        // The job order of that day, not today's.
        assertEquals("JOD-DAY", saved.getJobOrderDetailsNumber());
    }

    @Test
    public void oneTimeModeOfTheNfcKioskPunchesOutAtTheActualTime() throws Exception {
        enableNfc();
        SmartNfcActivity kiosk = startKiosk(2, SmartNfcActivity.class).get();
        // An open card from two hours ago; option 1 (the actual time) with punch out is chosen
        // below, and no date or time is picked.
        TimeCard card = card(kiosk, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(120), null);
        ActivityController<SmartNfcActivity> oneTime = oneTimeKiosk(kiosk, SmartNfcActivity.class, 1, R.id.rbPunchOut, null);

        assertEquals(kiosk.getString(R.string.label_one_time_mode),
                ((TextView) oneTime.get().findViewById(R.id.tvMode)).getText());
        // The one-time kiosk shows its mode label and hides the one-time button.
        assertFalse(oneTime.get().findViewById(R.id.btnOneTime).isShown());

        oneTime.newIntent(textTag(BEN));
        SmartPunchResultActivity result = next(oneTime.get(), SmartPunchResultActivity.class);
        returnResult(result, next(result, SelectPunchInActivity.class));
        assertEquals(result.getString(R.string.msg_punched_out), msg(result));
        Date out = DateUtil.sqlDatetimeStringToDate(reload(result, card).getOutPunchDatetime());
        // Actual-time mode writes the current time, checked to within one minute.
        assertTrue(Math.abs(out.getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void otAndOneTimeModesCloseAfterTheirMinutes() throws Exception {
        // With setting 8 at 10, the one-time kiosk below lasts ten minutes.
        putSetting(server, 8, "10");
        SmartBarcodeActivity kiosk = startKiosk(1, SmartBarcodeActivity.class).get();
        SmartBarcodeActivity ot = otKiosk(kiosk);
        SmartBarcodeActivity oneTime = oneTimeKiosk(kiosk, SmartBarcodeActivity.class, 1, R.id.rbPunchIn, null).get();

        // After five minutes and one second the OT kiosk has closed but the one-time kiosk has
        // not. After another five minutes the one-time kiosk closes too, while the base kiosk
        // stays open.
        idleFor(5 * 60000 + 1000);
        assertTrue(ot.isFinishing());
        assertFalse(oneTime.isFinishing());
        idleFor(5 * 60000);
        assertTrue(oneTime.isFinishing());
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void idleNfcKioskShowsTheScreenSaverUntilTapped() {
        enableNfc();
        SmartNfcActivity kiosk = startKiosk(2, SmartNfcActivity.class).get();

        // Nothing has started after nine minutes of idle time; just past ten minutes the kiosk
        // starts the screen saver, and a tap on it closes the saver.
        idleFor(9 * 60000);
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        idleFor(60000 + 1000);
        ScreenSaverActivity saver = next(kiosk, ScreenSaverActivity.class);
        saver.findViewById(R.id.clickToFinish).performClick();
        assertTrue(saver.isFinishing());
    }
}
