/*
 * Drives the standard punch screens that the hub's Standard punch button opens. MainActivity picks
 * the venue and punch mode; Punch In and Punch Out then take an id through manual entry, barcode
 * capture or an NFC tag, followed by the details, camera and location screens. Results are read
 * back from the device's TimeCard table. Each test seeds its server rows first and then logs in as
 * supervisor. The helpers keep a needed order: open answers the mode warning before fetching the
 * started screen, enter reuses an input the screen has already restarted, and locate waits until
 * the address reaches the screen.
 */
package sg.com.gartetec.mtcs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import sg.com.gartetec.mtcs.activity.*;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.service.CheckUpdateIntentService;
import sg.com.gartetec.mtcs.util.DateUtil;

/** Jobs 5 to 9: standard punch from the hub; punch in, punch out, punch log, photo. */
public class StandardPunchTest extends AppTest {
	/**
	 * The address the location screens must derive from the fix that locate simulates; the
	 * punch-in and punch-out addresses are both checked against it.
	 */
	private static final String ADDRESS = "1 Harbour Road, Singapore 1.2834 103.8607";
	/**
	 * Today's date, read before each test; the expected punch times are built from it.
	 */
	private String today;

	@Before
	public void gpsOn() {
		today = DateUtil.getCurrentDateString();
		// GPS is enabled before every test so the location screens can receive the simulated fix.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void setupListsTheVenuesEnablesTheButtonsAndWarnsOfTheMode() {
		// The spinner holds three items, and Punch log stays disabled until a venue is picked.
		server.put("venue", row("{venue_id: 2, barcode_photo_taking: 1}"));
		ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
		hub.btnStandardPunch_onClick(null);
		MainActivity main = next(hub, MainActivity.class);
		Spinner venues = main.findViewById(R.id.spVenue);
		assertEquals(3, venues.getCount());
		assertEquals("Garden Pavilion", venues.getAdapter().getItem(2));
		assertFalse(main.findViewById(R.id.btnPunchLog).isEnabled());
		venues.setSelection(2);
		idle();
		assertTrue(main.findViewById(R.id.btnPunchLog).isEnabled());

		// Punch In in actual-time mode starts CheckUpdateIntentService. It then warns twice, once
		// about photos and once about time breaks, each feature working only in normal mode.
		// NEGATIVE on the first warning leads to the second, and POSITIVE there opens the punch
		// screen with punch_mode 1.
		main.<RadioButton>findViewById(R.id.rbPunchModeActualTime).setChecked(true);
		main.findViewById(R.id.btnPunchIn).performClick();
		assertEquals(CheckUpdateIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		String normal = main.getString(R.string.label_punch_mode_normal);
		assertTrue(answer(BUTTON_NEGATIVE).startsWith(
				String.format(main.getString(R.string.msg_venue_picture_only_available_in_normal_mode), normal)));
		assertTrue(answer(BUTTON_POSITIVE).startsWith(
				String.format(main.getString(R.string.msg_venue_time_break_only_available_in_normal_mode), normal)));
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("punch_mode", 0));
	}

	@Test
	public void punchInByTypedIdTakesTheDetailsAndPhotoOfKnownAndNewStaff() throws Exception {
		server.put("venue", row("{venue_id: 1, barcode_photo_taking: 1}"));
		// In normal mode the first press on the details screen asks for a photo. Only after a
		// photo and a location fix does the second press save.
		PunchInActivity punchIn = open(standardPunch(), R.id.btnPunchIn, R.id.rbPunchModeNormal, PunchInActivity.class);
		enter(punchIn, R.id.btnManual, "S1000001A");
		PunchInDetailsActivity details = next(punchIn, PunchInDetailsActivity.class);
		assertEquals("Ben Tan", text(details, R.id.tvName));
		details.findViewById(R.id.btnManual).performClick();
		assertEquals(details.getString(R.string.msg_take_photo), message());
		photo(details);
		locate(details);
		details.findViewById(R.id.btnManual).performClick();
		returnResult(punchIn, details);
		TimeCard card = cards().get(0);
		assertEquals("TCC-0001", card.getTccUserNumber());
		// Normal mode stores today 00:00:00 as the in time, not the current time.
		assertEquals(today + " 00:00:00", card.getInPunchDatetime());
		assertEquals(1.2834, card.getInLatitude(), 1e-9);
		assertEquals(ADDRESS, card.getInAddress());
		// The card keeps the photo as Base64 text that decodes to 80 by 60, smaller than the 336
		// by 448 file the camera screen saved.
		byte[] photo = Base64.decode(card.getInPhoto(), Base64.DEFAULT);
		Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(80, stored.getWidth());
		assertEquals(60, stored.getHeight());

		// An unknown id opens the details screen with the new-employee fields shown. The card is
		// saved under that staff id with the typed name.
		enter(punchIn, R.id.btnManual, "X1234567Z");
		details = next(punchIn, PunchInDetailsActivity.class);
		assertEquals(View.VISIBLE, details.findViewById(R.id.llNewEmployee).getVisibility());
		assertEquals(details.getString(R.string.msg_employee_not_found), message());
		details.<EditText>findViewById(R.id.etName).setText("Fay Ong");
		details.<EditText>findViewById(R.id.etContactMobile).setText("81239999");
		photo(details);
		details.findViewById(R.id.btnNfc).performClick();
		card = cards().get(1);
		assertEquals("X1234567Z", card.getStaffId());
		assertEquals("Fay Ong", card.getEmployeeName());
	}

	@Test
	public void aQuickSecondTapOnTheDetailsPunchesInOnce() throws Exception {
		PunchInActivity punchIn = open(standardPunch(), R.id.btnPunchIn, R.id.rbPunchModeNormal, PunchInActivity.class);
		enter(punchIn, R.id.btnManual, "S1000002B");
		PunchInDetailsActivity details = next(punchIn, PunchInDetailsActivity.class);
		// Two real touches in a row: the first press disables the button, so the second touch is
		// not taken and only one card is saved.
		tap(details.findViewById(R.id.btnManual));
		tap(details.findViewById(R.id.btnManual));
		assertEquals(1, cards().size());
	}

	@Test
	public void punchInModesTwoToFourSaveAtOnceAndRefuseTheSameStaffWithinTheInterval() throws Exception {
		// Setting 2 at 30 makes a repeat punch-in of the same staff, moments later, fall within
		// the interval.
		server.put("setting", row("{setting_id: 2, value: '30'}"));
		MainActivity main = standardPunch();
		// Booking-time mode saves straight from the punch-in screen once it has a location fix,
		// and then shows the punched-in message.
		PunchInActivity punchIn = open(main, R.id.btnPunchIn, R.id.rbPunchModeBookingTime, PunchInActivity.class);
		locate(punchIn);
		enter(punchIn, R.id.btnBarcode, "S1000001A");
		assertTrue(message().startsWith(main.getString(R.string.msg_punched_in)));
		enter(open(main, R.id.btnPunchIn, R.id.rbPunchModeActualTime, PunchInActivity.class), R.id.btnNfc, "S1000002B");
		punchIn = open(main, R.id.btnPunchIn, R.id.rbPunchModeSetTime, PunchInActivity.class);
		// Set-time mode opens a dialog with date and time pickers; today at 07:45 is chosen.
		Dialog setTime = ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		setTime.<DatePicker>findViewById(R.id.datePicker).updateDate(now.get(YEAR), now.get(MONTH), now.get(DAY_OF_MONTH));
		TimePicker time = setTime.findViewById(R.id.timePicker);
		time.setHour(7);
		time.setMinute(45);
		setTime.findViewById(R.id.btnSetDateTime).performClick();
		// G2000003C is saved at 07:45. S1000001A, already in, is then refused in set-time mode and
		// again in normal mode, where no details screen opens.
		enter(punchIn, R.id.btnManual, "G2000003C");
		enter(punchIn, R.id.btnManual, "S1000001A");
		String refused = "S1000001A\n" + main.getString(R.string.msg_not_allow_punch_same_staff_continously);
		assertEquals(refused, message());
		punchIn = open(main, R.id.btnPunchIn, R.id.rbPunchModeNormal, PunchInActivity.class);
		enter(punchIn, R.id.btnManual, "S1000001A");
		assertEquals(refused, message());
		assertNull(shadowOf(punchIn).getNextStartedActivity());

		List<TimeCard> cards = cards();
		// The three cards are: booking-time at 00:00 with the address, actual time near now, and
		// set time at 07:45.
		assertEquals(3, cards.size());
		assertEquals(today + " 00:00:00", cards.get(0).getInPunchDatetime());
		assertEquals(ADDRESS, cards.get(0).getInAddress());
		long actual = DateUtil.sqlDatetimeStringToDate(cards.get(1).getInPunchDatetime()).getTime();
		assertTrue(Math.abs(actual - System.currentTimeMillis()) < 60000);
		assertTrue(cards.get(2).getInPunchDatetime().startsWith(today + " 07:45:"));
	}

	@Test
	public void tagScreenOfAVenueWithoutSleepModeLeavesNoScreenSaverBehind() throws Exception {
		// Venue 1 has sleep mode off but an idle period of 1. After two minutes of idle time, what
		// the tag screen started last must not be the screen saver.
		server.put("venue", row("{venue_id: 1, enable_sleep_mode: 0, period_idle_enter_sleep: 1}"));
		PunchInActivity punchIn = open(standardPunch(), R.id.btnPunchIn, R.id.rbPunchModeActualTime, PunchInActivity.class);
		enter(punchIn, R.id.btnNfc, "S1000002B");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("TCC-0002", cards().get(0).getTccUserNumber());
		assertNotEquals(ScreenSaverActivity.class.getName(),
				shadowOf(punchIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void punchOutPicksAmongNoneOneOrSeveralAndSavesAtMostTwoBreaks() throws Exception {
		// A Dinner break at 18:00 for 30 minutes is added to venue 1.
		server.put("time_break", row("{venue_id: 1, name: 'Dinner', break_start: '18:00:00', break_interval: 30}"));
		// TCC-0001 has one open card, and TCC-0002 has two, at 00:00:00 and 00:00:01, so S1000002B
		// gets a choice.
		openCard("TCC-0001", "00:00:00");
		openCard("TCC-0002", "00:00:00");
		openCard("TCC-0002", "00:00:01");
		PunchOutActivity punchOut = open(standardPunch(), R.id.btnPunchOut, R.id.rbPunchModeNormal, PunchOutActivity.class);
		// S1000004D has no open card: the select screen shows the cannot-find message, OK closes
		// it, and the details screen finishes.
		enter(punchOut, R.id.btnManual, "S1000004D");
		PunchOutDetailsActivity details = next(punchOut, PunchOutDetailsActivity.class);
		SelectPunchInActivity select = next(details, SelectPunchInActivity.class);
		assertEquals(String.format(select.getString(R.string.msg_cannot_find_punch_in), "S1000004D"), answer(BUTTON_POSITIVE));
		returnResult(details, select);
		assertTrue(details.isFinishing());
		returnResult(punchOut, details);

		enter(punchOut, R.id.btnManual, "S1000001A");
		details = next(punchOut, PunchOutDetailsActivity.class);
		returnResult(details, next(details, SelectPunchInActivity.class));
		LinearLayout breaks = details.findViewById(R.id.llTimeBreak);
		// Checking all three boxes leaves the third unchecked and shows the limit message. The two
		// saved breaks are 12:00:00 and 15:30:00, so Dinner is the third box.
		for (int i = 0; i < 3; i++) {
			((CheckBox) breaks.getChildAt(i)).setChecked(true);
		}
		assertFalse(((CheckBox) breaks.getChildAt(2)).isChecked());
		assertEquals(details.getString(R.string.msg_break_time_limit), message());
		locate(details);
		details.findViewById(R.id.btnManual).performClick();
		returnResult(punchOut, details);
		TimeCard card = cards().get(0);
		// Normal mode's punch-out time is today 23:59:59.
		assertEquals(today + " 23:59:59", card.getOutPunchDatetime());
		assertEquals("12:00:00", card.getBreakStart1());
		assertEquals("15:30:00", card.getBreakStart2());
		assertEquals(ADDRESS, card.getOutAddress());

		enter(punchOut, R.id.btnManual, "S1000002B");
		details = next(punchOut, PunchOutDetailsActivity.class);
		select = next(details, SelectPunchInActivity.class);
		ListView list = select.findViewById(R.id.lvTimeCard);
		assertEquals(2, list.getCount());
		// Item 1 of the two open cards is the 00:00:01 one, and the details screen then shows its
		// punch-in time.
		shadowOf(list).performItemClick(1);
		returnResult(details, select);
		assertEquals(DateUtil.sqlDatetimeStringToDisplayDatetimeString(today + " 00:00:01"),
				text(details, R.id.tvPunchInDateTime));
	}

	@Test
	public void punchOutInBookingModeStopsAtAWrongClockElseSavesAndRelabels() throws Exception {
		openCard("TCC-0001", "00:00:00");
		PunchOutActivity punchOut = open(standardPunch(), R.id.btnPunchOut, R.id.rbPunchModeBookingTime, PunchOutActivity.class);
		// With AUTO_TIME at 0 the device clock is set by hand, and booking mode refuses every
		// input with the date-time settings message.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 0);
		for (int input : new int[] {R.id.btnManual, R.id.btnBarcode, R.id.btnNfc}) {
			String reopened = enter(punchOut, input, "S1000001A");
			assertEquals(punchOut.getString(R.string.msg_date_time_settings), message());
			// Four seconds later the screen reopens the same input it used. The empty loop drains
			// the for-result starts it left, so the next round's enter finds nothing queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(reopened, shadowOf(punchOut).getNextStartedActivity().getComponent().getClassName());
			assertNull(shadowOf(punchOut).getNextStartedActivity());
			while (shadowOf(punchOut).getNextStartedActivityForResult() != null) {
			}
		}

		Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 1);
		String pending = punchOut.getString(R.string.label_pending_punch_out_count);
		// The pending punch-out label reads 1 before the punch-out and 0 after it.
		assertEquals(String.format(pending, 1), text(punchOut, R.id.tvPendingPunchOutCount));
		enter(punchOut, R.id.btnBarcode, "S1000001A");
		returnResult(punchOut, next(punchOut, SelectPunchInActivity.class));
		assertEquals(today + " 23:59:59", cards().get(0).getOutPunchDatetime());
		assertEquals(String.format(pending, 0), text(punchOut, R.id.tvPendingPunchOutCount));
	}

	@Test
	public void cardsNamingRowsNotOnTheDeviceCanBeTappedAndTakeTheirOwnOutTime() throws Exception {
		openCard("TCC-0001", "00:00:00");
		// Two server cards that name rows missing on the device: a TCC user with staff id
		// S9000099Z, and a job order JOD-GONE.
		for (String card : new String[] {"tcc_user_number: 'TCC-0099', staff_id: 'S9000099Z', job_order_details_number: 'JOD-1001-1'",
				"tcc_user_number: 'TCC-0002', job_order_details_number: 'JOD-GONE'"}) {
			server.put("time_card", row("{" + card + ", attendance_number: 'ATT-1001',"
					+ " in_punch_datetime: '" + today + " 00:00:00', in_mobile_datetime: '" + today + " 00:00:00'}"));
		}
		PunchOutActivity punchOut = open(standardPunch(), R.id.btnPunchOut, R.id.rbPunchModeBookingTime, PunchOutActivity.class);
		ListView list = punchOut.findViewById(R.id.lvPunchLog);
		assertEquals(2, list.getCount());
		// Every row of the log is tapped; none of the taps may fail.
		for (int i = 0; i < list.getCount(); i++) {
			shadowOf(list).performItemClick(i);
		}

		enter(punchOut, R.id.btnBarcode, "S1000001A");
		returnResult(punchOut, next(punchOut, SelectPunchInActivity.class));
		// Four seconds pass before the second staff member punches out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		enter(punchOut, R.id.btnBarcode, "S1000002B");
		returnResult(punchOut, next(punchOut, SelectPunchInActivity.class));
		List<TimeCard> cards = cards();
		// Ben's card takes today 23:59:59, while TCC-0002's JOD-GONE card at index 2 takes the
		// current time instead.
		assertEquals(today + " 23:59:59", cards.get(0).getOutPunchDatetime());
		long out = DateUtil.sqlDatetimeStringToDate(cards.get(2).getOutPunchDatetime()).getTime();
		assertTrue(Math.abs(out - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void punchLogSearchesRefreshesOnSubmissionAndDeletesOldData() throws Exception {
		// JOD-1000-9 ran only in January 2025, and TCC-0004's closed card there is the old data
		// that Delete removes later.
		server.put("job_order_details", row("{job_order_details_number: 'JOD-1000-9', start_date: '2025-01-01', end_date: '2025-01-31'}"));
		server.put("attendance_job_order_details", row("{attendance_number: 'ATT-1001', job_order_details_number: 'JOD-1000-9'}"));
		server.put("time_card", row("{tcc_user_number: 'TCC-0004', job_order_details_number: 'JOD-1000-9', attendance_number: 'ATT-1001',"
				+ " in_punch_datetime: '2025-01-31 09:00:00', out_punch_datetime: '2025-01-31 18:00:00'}"));
		server.put("time_card", row("{tcc_user_number: 'TCC-0003', job_order_details_number: 'JOD-2001-1',"
				+ " attendance_number: 'ATT-2001', in_punch_datetime: '" + today + " 00:00:00'}"));
		openCard("TCC-0002", "00:00:00");
		MainActivity main = standardPunch();
		// Ben punches in in booking mode; the log then lists three rows, two of them pending
		// punch-out.
		enter(open(main, R.id.btnPunchIn, R.id.rbPunchModeBookingTime, PunchInActivity.class), R.id.btnManual, "S1000001A");
		main.findViewById(R.id.btnPunchLog).performClick();
		PunchLogActivity log = next(main, PunchLogActivity.class);
		ListView list = log.findViewById(R.id.lvPunchLog);
		assertEquals(3, list.getCount());
		assertEquals(String.format(log.getString(R.string.label_pending_punch_out_count), 2),
				text(log, R.id.tvPendingPunchOutCount));
		EditText search = log.findViewById(R.id.etSearch);
		// Searching "Ben" narrows the list to one row, which is still pending submission.
		search.setText("Ben");
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, pendingIcon(list));
		// A server reply marks card 3, Ben's new card, as submitted with id 900. After the
		// broadcast, the list refreshes and the pending icon is gone.
		log.getControllerHelper().getTimeCardController().handleServerResponseJsonString(
				"[{time_card_device_id: " + cards().get(3).getTimeCardDeviceId() + ", succeed: true, time_card_id: 900}]");
		app.sendBroadcast(new Intent("sg.com.gartetec.mtcs.TIME_CARD_SUBMITTED"));
		idle();
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, pendingIcon(list));

		search.setText("");
		// Deleting old data removes one card, leaving three in the table and two rows in the list.
		log.findViewById(R.id.btnDeleteOldData).performClick();
		assertEquals(log.getString(R.string.msg_delete_old_data), answer(BUTTON_POSITIVE));
		assertEquals(2, list.getCount());
		assertEquals(3, cards().size());
		// With no venue selected, the delete is refused with a message.
		Session.getInstance().setSelectedVenue(app, null);
		log.findViewById(R.id.btnDeleteOldData).performClick();
		answer(BUTTON_POSITIVE);
		assertEquals(log.getString(R.string.msg_unable_clear_old_data), message());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap, which a disabled button does not take. */
	private static void tap(View button) {
		// Down and up share one timestamp at point (1, 1); the idle lets the click's posted work
		// run.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The message of the dialog shown last. */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button of the dialog shown last; its message. */
	private static String answer(int button) {
		// The message is read before the click, because the click may dismiss the dialog.
		String message = message();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		return message;
	}

	private static int pendingIcon(ListView list) {
		// Builds row 0's view fresh from the adapter to read its pending-submission icon.
		return list.getAdapter().getView(0, null, list).findViewById(R.id.ivPendingSubmission).getVisibility();
	}

	/** Punched in today at Harbour Hall on another device. */
	private void openCard(String tccUserNumber, String time) {
		// A server row, as if punched in on another device, with equal punch and mobile times.
		server.put("time_card", row("{tcc_user_number: '" + tccUserNumber + "', job_order_details_number: 'JOD-1001-1',"
				+ " attendance_number: 'ATT-1001', in_punch_datetime: '" + today + " " + time + "',"
				+ " in_mobile_datetime: '" + today + " " + time + "'}"));
	}

	private List<TimeCard> cards() throws Exception {
		return Session.getInstance().getDatabaseHelper(app).getTimeCardDao().queryForAll();
	}

	/** The hub's Standard punch screen with Harbour Hall picked. */
	private MainActivity standardPunch() {
		ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
		hub.btnStandardPunch_onClick(null);
		MainActivity main = next(hub, MainActivity.class);
		// Item 1 of the venue spinner is Harbour Hall, venue 1.
		main.<Spinner>findViewById(R.id.spVenue).setSelection(1);
		idle();
		return main;
	}

	/** Punch In / Out in the mode; Harbour Hall's time-break warning is answered Continue. */
	private static <T extends Activity> T open(MainActivity main, int button, int mode, Class<T> type) {
		main.<RadioButton>findViewById(mode).setChecked(true);
		main.findViewById(button).performClick();
		// Harbour Hall gives no warning in normal mode, so only the other modes need the negative
		// answer before the screen starts.
		if (mode != R.id.rbPunchModeNormal) {
			answer(BUTTON_NEGATIVE);
		}
		return next(main, type);
	}

	/** The camera screen (a back camera) turns the picture the camera takes, saves it and hands it back. */
	private static void photo(Activity details) throws Exception {
		details.findViewById(R.id.btnTakePhoto).performClick();
		CameraActivity camera = next(details, CameraActivity.class);
		takePicture(camera);
		// The camera hands back a file name. The saved file is 336 by 448, turned upright from the
		// picture the camera took.
		String name = shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_PHOTO_FILE_NAME);
		Bitmap saved = BitmapFactory.decodeFile(camera.getFileStreamPath(name).getPath());
		assertEquals(336, saved.getWidth());
		assertEquals(448, saved.getHeight());
		returnResult(details, camera);
	}

	/** Gives the id through the input the screen reopened, else the one its button opens; its class. */
	private String enter(Activity screen, int button, String id) throws Exception {
		// If the screen has already restarted an input, as booking mode does after a wrong clock,
		// that intent is used and the button is not pressed.
		if (shadowOf(screen).peekNextStartedActivity() == null) {
			screen.findViewById(button).performClick();
		}
		Intent started = shadowOf(screen).getNextStartedActivity();
		String input = started.getComponent().getClassName();
		Activity child;
		// The class that was started decides how the id goes in: typed into ManualActivity,
		// scanned into CaptureActivity, or sent to TagScanActivity as a text tag.
		if (input.equals(ManualActivity.class.getName())) {
			child = Robolectric.buildActivity(ManualActivity.class, started).setup().get();
			child.<EditText>findViewById(R.id.etStaffId).setText(id);
			child.findViewById(R.id.btnOK).performClick();
		} else if (input.equals(CaptureActivity.class.getName())) {
			child = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
			scan((CaptureActivity) child, id);
		} else {
			enableNfc();
			child = Robolectric.buildActivity(TagScanActivity.class, started).setup().newIntent(textTag(id)).get();
		}
		// The child's result goes back to the screen, and the input class is returned so callers
		// can check which input was reopened.
		returnResult(screen, child);
		return input;
	}

	/** A fix near the harbour reaches the screen, and then its address. */
	private void locate(BaseLocationActivity screen) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.2834);
		fix.setLongitude(103.8607);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// The screen's private address field is read by reflection, and waitUntil polls until it
		// holds ADDRESS.
		Field field = screen.getClass().getDeclaredField("address");
		field.setAccessible(true);
		waitUntil(() -> {
			try {
				return ADDRESS.equals(field.get(screen));
			} catch (IllegalAccessException e) {
				// A field that cannot be read fails the test at once instead of leaving waitUntil
				// polling.
				throw new AssertionError(e);
			}
		});
	}
}
