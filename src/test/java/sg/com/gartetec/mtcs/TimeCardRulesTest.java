package sg.com.gartetec.mtcs;

import static org.junit.Assert.*;


import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.gartetec.mtcs.controller.TimeCardController;
import sg.com.gartetec.mtcs.database.DatabaseHelper;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.util.DateUtil;

/** The rules of TimeCardController that punching in and out rest on. */
public class TimeCardRulesTest extends AppTest {
	/**
	 * Both fields are set by loggedIn, which every test calls first.
	 */
	private TimeCardController cards;
	private DatabaseHelper db;

	@Test
	public void punchesWaitTheIntervalFromMobileOrBookedTimesAndPunchOutsKeepToTheAllowanceAndVenue() {
		// Setting 2 at 30 is the interval the punch checks below are traced with.
		loggedIn("setting", "{setting_id: 2, value: '30'}");
		TimeCard in = card("TCC-0001", 120);
		in.setInMobileDatetime(ago(0));
		keep(in);
		TimeCard out = card("TCC-0002", 240);
		out.setOutPunchDatetime(ago(10));
		out.setOutMobileDatetime(ago(120));
		keep(out);
		// The in card's mobile time is 0 minutes old, under the 30-minute interval, so with null
		// it is refused; with true the in-punch time, 120 minutes old, decides and the punch is
		// allowed.
		assertFalse(cards.allowPIPO("S1000001A", null, null));
		assertTrue(cards.allowPIPO("S1000001A", true, null));
		// For the out card it is the other way round: its mobile time is 120 minutes old and
		// passes with false, while with true its punch time of 10 minutes is under 30 and blocks.
		assertTrue(cards.allowPIPO("S1000002B", false, null));
		assertFalse(cards.allowPIPO("S1000002B", true, null));

		TimeCard open = card("TCC-0004", 60);
		keep(open);
		TimeCard elsewhere = card("TCC-0004", 60);
		elsewhere.setAttendanceNumber("ATT-2001");
		keep(elsewhere);
		// A card 24 hours and 1 minute old, used to show that cards past the allowance are not
		// offered for punch out.
		keep(card("TCC-0003", 24 * 60 + 1));
		List<Long> only = List.of(open.getTimeCardDeviceId());
		// Of the two TCC-0004 cards, only the one at ATT-1001 is offered; the copy at ATT-2001 is
		// left out.
		assertEquals(only, ids(cards.getAllowPunchOutTimeCards("S1000004D", null)));
		assertEquals(List.of(), ids(cards.getAllowPunchOutTimeCards("G2000003C", null)));
		long at = DateUtil.sqlDatetimeStringToDate(open.getInPunchDatetime()).getTime();
		// Measured from the in-punch time: 1 minute before it, 20 minutes after it (inside the
		// 30-minute interval) and 24 hours and 1 minute after it all give no card, while 40
		// minutes after it gives the open card.
		for (int minutes : new int[] {-1, 20, 24 * 60 + 1}) {
			assertEquals(List.of(), ids(cards.getAllowPunchOutTimeCards("S1000004D", new Date(at + minutes * 60000L), null)));
		}
		assertEquals(only, ids(cards.getAllowPunchOutTimeCards("S1000004D", new Date(at + 40 * 60000L), null)));
	}

	@Test
	public void cardsAtAnAttendanceNotOnTheDeviceStayInThePunchChecks() {
		// ATT-9999 has no attendance row on the device, yet both cards below must still count.
		loggedIn("setting", "{setting_id: 2, value: '30'}");
		TimeCard open = card("TCC-0001", 60);
		open.setAttendanceNumber("ATT-9999");
		keep(open);
		TimeCard out = card("TCC-0002", 60);
		out.setAttendanceNumber("ATT-9999");
		out.setOutPunchDatetime(ago(10));
		out.setOutMobileDatetime(ago(10));
		keep(out);

		// The open card at ATT-9999 is still offered for punch out, and the card punched out 10
		// minutes ago still blocks a new punch, being under the 30-minute interval.
		assertEquals(List.of(open.getTimeCardDeviceId()), ids(cards.getAllowPunchOutTimeCards("S1000001A", null)));
		assertFalse(cards.allowPIPO("S1000002B", null, null));
	}

	@Test
	public void findPunchDetailsTellsWhatIsMissingAndWhoWalksIn() throws Exception {
		// Job order details row 2 is given an end date in the past before login, so that details
		// record counts as not found for the venue-2 lookup below.
		loggedIn("job_order_details", "{job_order_details_id: 2, end_date: '2025-01-31'}");
		Attendance lone = new Attendance();
		lone.setAttendanceId(99L);
		lone.setAttendanceNumber("ATT-9001");
		lone.setVenueNumber("V-009");
		// An attendance at V-009 that is stored alone on the device; the lookup at that venue
		// still reports the attendance as not found.
		db.getAttendanceDao().create(lone);
		String notFound = app.getString(R.string.msg_attendance_not_found);

		assertEquals(notFound, cards.findPunchDetails("S1000001A", venue("V-404")).getErrorMessage());
		assertEquals(notFound, cards.findPunchDetails("S1000001A", venue("V-009")).getErrorMessage());
		assertEquals(app.getString(R.string.msg_job_order_details_not_found),
				cards.findPunchDetails("G2000003C", db.getVenueDao().queryForId(2L)).getErrorMessage());
		// A null venue falls back to the venue selected in loggedIn.
		PunchDetails walkIn = cards.findPunchDetails("S1000004D", null);
		assertNull(walkIn.getErrorMessage());
		assertEquals("JOD-1001-1", walkIn.getJobOrderDetail().getJobOrderDetailsNumber());
		assertEquals("ATT-1001", walkIn.getAttendanceNumber());
		assertTrue(walkIn.getIsWalkIn());
		// The staff id in lower case is still matched to its roster and is not a walk-in, while an
		// unknown id is.
		assertFalse(cards.findPunchDetails("s1000001a", null).getIsWalkIn());
		assertTrue(cards.findPunchDetails("X1234567Z", null).getIsWalkIn());
		// With no venue passed and none selected, the lookup stops at the venue check.
		Session.getInstance().setSelectedVenue(app, null);
		assertEquals(app.getString(R.string.msg_venue_not_found), cards.findPunchDetails("S1000001A", null).getErrorMessage());
	}

	@Test
	public void openCardsOfThisSupervisorPastTheGracePeriodAreReported() throws Exception {
		// Setting 1 at 24 is the grace period the ages below are compared with: 24 hours and 1
		// minute is past it, 23 hours is not.
		loggedIn("setting", "{setting_id: 1, value: '24'}");
		long late = keep(card("TCC-0001", 24 * 60 + 1));
		keep(card("TCC-0002", 23 * 60));
		TimeCard ignored = card("TCC-0003", 24 * 60 + 1);
		ignored.setIgnoreGraceTimePeriod((byte) 1);
		keep(ignored);
		TimeCard cancelled = card("TCC-0004", 24 * 60 + 1);
		cancelled.setStatus(TimeCard.STATUS_CANCEL);
		keep(cancelled);
		TimeCard others = card("TCC-0004", 24 * 60 + 1);
		others.setInClientSupervisorNumber("TCC-A01");
		keep(others);
		TimeCard out = card("TCC-0004", 24 * 60 + 1);
		out.setOutPunchDatetime(ago(60));
		keep(out);

		// Only the late open card of supervisor TCC-S01 is reported; the ignore flag, the cancel
		// status, another in-supervisor and a punch-out each keep a card out.
		assertEquals(List.of(late), ids(cards.getTimeCardOutOfGracePeriod()));
		// A grace value of 0 turns the report off even for the late card.
		db.getSettingDao().updateRaw("UPDATE setting SET value = ? WHERE setting_id = ?", "0", "1");
		assertEquals(List.of(), ids(cards.getTimeCardOutOfGracePeriod()));
	}

	/** SUPER1 logged in, Harbour Hall selected, after the server's row changed. */
	private void loggedIn(String table, String row) {
		// The row goes to the server before login, so the login sync stores it on the device.
		server.put(table, row(row));
		cards = login(SUPERVISOR, SUPERVISOR_PASSWORD).getControllerHelper().getTimeCardController();
		db = Session.getInstance().getDatabaseHelper(app);
		Session.getInstance().setSelectedVenue(app, venue("V-001"));
	}

	/**
	 * Builds an unsaved venue whose id is taken from the number after its first two characters:
	 * "V-404" gives id 404.
	 */
	private static Venue venue(String number) {
		Venue venue = new Venue();
		venue.setVenueId(Long.valueOf(number.substring(2)));
		venue.setVenueNumber(number);
		return venue;
	}

	/**
	 * Formats the local time that many minutes back as an SQL datetime string, the form the cards
	 * store.
	 */
	private static String ago(int minutes) {
		return DateUtil.dateToString(new Date(System.currentTimeMillis() - minutes * 60000L), "yyyy-MM-dd HH:mm:ss");
	}

	/** An open card at Harbour Hall, punched in by SUPER1 that many minutes ago. */
	private static TimeCard card(String tccUserNumber, int minutesAgo) {
		// In-punch and in-mobile times are the same, so the interval checks give the same answer
		// whichever of the two they read.
		TimeCard card = new TimeCard();
		card.setTccUserNumber(tccUserNumber);
		card.setJobOrderDetailsNumber("JOD-1001-1");
		card.setAttendanceNumber("ATT-1001");
		card.setInClientSupervisorNumber("TCC-S01");
		card.setInPunchDatetime(ago(minutesAgo));
		card.setInMobileDatetime(ago(minutesAgo));
		card.setStatus((byte) 0);
		return card;
	}

	/**
	 * The device id read after saveTimeCard is the key the assertions compare by.
	 */
	private long keep(TimeCard card) {
		assertTrue(cards.saveTimeCard(card));
		return card.getTimeCardDeviceId();
	}

	/**
	 * Keeps the list's order, so comparing with List.of also checks the order of the cards.
	 */
	private static List<Long> ids(List<TimeCard> list) {
		List<Long> ids = new ArrayList<>();
		for (TimeCard card : list) {
			ids.add(card.getTimeCardDeviceId());
		}
		return ids;
	}
}
