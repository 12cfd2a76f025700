/*
 * Calls TimeCardController directly, below the kiosk screens, for the rules the smart punch modes
 * use. These are job lookup in one-time mode versus normal mode, which open card a one-time
 * punch-in overwrites, and which closed cards OT mode may reopen. Each test puts its server rows
 * first and only then logs in as supervisor and selects venue 1 in the Session. Cards are then
 * written on the device through the same controller.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static sg.com.gartetec.mtcs.SmartPunchTest.BEN;
import static sg.com.gartetec.mtcs.SmartPunchTest.DAY;
import static sg.com.gartetec.mtcs.SmartPunchTest.ago;
import static sg.com.gartetec.mtcs.SmartPunchTest.card;
import static sg.com.gartetec.mtcs.SmartPunchTest.putOneDayJob;

import org.junit.Test;

import java.util.List;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.controller.TimeCardController;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.util.DateUtil;

/** The time-card rules that the smart punch modes rest on. */
public class SmartPunchRulesTest extends AppTest {

    /**
     * Both fields are set by loginAtHarbourHall: hub is the logged-in screen and cards is its
     * time-card controller.
     */
    private ChoosePunchTypeActivity hub;
    private TimeCardController cards;

    private void loginAtHarbourHall() throws Exception {
        hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        cards = hub.getControllerHelper().getTimeCardController();
        // Venue id 1 becomes the selected venue, and the lookups below run against it.
        Session.getInstance().setSelectedVenue(hub, hub.getDatabaseHelper().getVenueDao().queryForId(1L));
    }

    @Test
    public void oneTimeModeFindsTheJobOfTheGivenDayOutsideThePunchWindows() throws Exception {
        putOneDayJob(server);
        loginAtHarbourHall();

        // The last argument picks one-time mode (true) or normal mode (false). 10:30 falls on DAY
        // but outside JOD-DAY's 20:00 to 22:00 window, yet one-time mode still finds JOD-DAY with
        // ATT-1001.
        PunchDetails oneTime = cards.findPunchDetails(BEN, null, DAY + " 10:30:00", true);
        assertNull(oneTime.getErrorMessage());
        assertEquals("JOD-DAY", oneTime.getJobOrderDetail().getJobOrderDetailsNumber());
        assertEquals("ATT-1001", oneTime.getAttendanceNumber());

        // Normal mode keeps the punch windows: 10:30 is long before the 20:00 start.
        PunchDetails normal = cards.findPunchDetails(BEN, null, DAY + " 10:30:00", false);
        assertNull(normal.getJobOrderDetail());
        assertNotNull(normal.getErrorMessage());
    }

    @Test
    public void oneTimePunchOfAnAssignedStaffTakesHisJobRunningAtTheGivenTime() throws Exception {
        // JOD-PM runs 12:00 to 23:59:59 every day from 2024 to 2029 and lists TCC-0001 as its
        // staff, so it overlaps the all-day JOD-1001-1 in the afternoon.
        server.put("job_order_details", row("{job_order_details_number: 'JOD-PM', job_order_number: 'JO-PM',"
                + " request_count: 1, start_date: '2024-01-01', end_date: '2029-12-31',"
                + " start_time: '12:00:00', end_time: '23:59:59', source_system: 1}"));
        server.put("attendance_job_order_details", row("{attendance_number: 'ATT-1001', job_order_details_number: 'JOD-PM'}"));
        server.put("job_order_staff", row("{job_order_details_number: 'JOD-PM', tcc_user_number: 'TCC-0001'}"));
        loginAtHarbourHall();
        String today = DateUtil.getCurrentDateString();

        // Ben is also on the all-day JOD-1001-1; of two running jobs the later start wins.
        assertEquals("JOD-1001-1", cards.findPunchDetails(BEN, null, today + " 06:00:00", true)
                .getJobOrderDetail().getJobOrderDetailsNumber());
        // At 18:00 JOD-PM, which started at 12:00, is running too; at 06:00 it had not begun, so
        // only JOD-1001-1 could match.
        assertEquals("JOD-PM", cards.findPunchDetails(BEN, null, today + " 18:00:00", true)
                .getJobOrderDetail().getJobOrderDetailsNumber());
    }

    @Test
    public void oneTimePunchInOverwritesTheLatestOpenCardOfThatDayAndJob() throws Exception {
        putOneDayJob(server);
        loginAtHarbourHall();
        // TCC-0001 gets three cards on DAY: one open since 08:00, one open since 09:00, and one
        // closed at 11:00. The 09:00 card is the latest still open. A fourth card has only a staff
        // id and no TCC number.
        card(hub, "TCC-0001", null, "JOD-DAY", "ATT-1001", DAY + " 08:00:00", null);
        TimeCard latest = card(hub, "TCC-0001", null, "JOD-DAY", "ATT-1001", DAY + " 09:00:00", null);
        card(hub, "TCC-0001", null, "JOD-DAY", "ATT-1001", DAY + " 10:00:00", DAY + " 11:00:00");
        TimeCard stranger = card(hub, null, "X1234567Z", "JOD-DAY", "ATT-1001", DAY + " 09:30:00", null);

        assertEquals(latest.getTimeCardDeviceId(), cards
                .getAllowOverwritePITimeCardByOneTimePunchMode(BEN, DAY + " 12:00:00").getTimeCardDeviceId());
        // The staff-id path: an id that is not a registered user still finds its own open card.
        assertEquals(stranger.getTimeCardDeviceId(), cards
                .getAllowOverwritePITimeCardByOneTimePunchMode("X1234567Z", DAY + " 12:00:00").getTimeCardDeviceId());
        // No job order runs the day before (the seeded ones start in 2024).
        assertNull(cards.getAllowOverwritePITimeCardByOneTimePunchMode(BEN, "2023-06-14 12:00:00"));
    }

    @Test
    public void otAllowsOnlyCardsPunchedOutWithinTheAllowanceAtThisVenue() throws Exception {
        loginAtHarbourHall();
        // Of the four cards, the one at JOD-2001-1 and ATT-2001 belongs to another job, the one
        // punched out 40 minutes ago is past the allowance, and the last has no punch-out. Only
        // the card punched out 10 minutes ago remains.
        TimeCard recent = card(hub, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(120), ago(10));
        card(hub, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(120), ago(40));
        card(hub, "TCC-0001", null, "JOD-2001-1", "ATT-2001", ago(120), ago(10));
        card(hub, "TCC-0001", null, "JOD-1001-1", "ATT-1001", ago(5), null);

        List<TimeCard> allowed = cards.getTimeCardsAllowOT(BEN);
        assertEquals(1, allowed.size());
        assertEquals(recent.getTimeCardDeviceId(), allowed.get(0).getTimeCardDeviceId());
    }
}
