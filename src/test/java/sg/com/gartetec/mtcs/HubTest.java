/*
 * Robolectric tests of the screen reached after login, ChoosePunchTypeActivity. Each test logs in
 * through the inherited login helper, may seed time_card rows on the fake server with openCard,
 * then clicks buttons or presses back and checks dialogs, started intents and the session.
 * openCard sets a card's age in whole hours, so a test decides which cards fall past the grace
 * period by age alone. Rows seeded before login are in place when the hub opens and shows its
 * warning. The attendance-count test seeds after login, and its totals still include those rows
 * once Check is pressed.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.LoginActivity;
import sg.com.gartetec.mtcs.activity.NumberOfAttendanceActivity;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.TimeCard;

public class HubTest extends AppTest {

    /** A card at Harbour Hall that the supervisor punched in the given hours ago, not out. */
    private static JsonObject openCard(String tccUserNumber, int hoursAgo) {
        // The product hoursAgo * 3600000L is computed as a long: 30 hours gives 108,000,000 ms,
        // and an int product would overflow beyond about 596 hours. The time is formatted in the
        // default time zone.
        JsonObject card = new JsonObject();
        card.addProperty("tcc_user_number", tccUserNumber);
        card.addProperty("attendance_number", "ATT-1001");
        card.addProperty("job_order_details_number", "JOD-1001-1");
        card.addProperty("in_client_supervisor_number", "TCC-S01");
        card.addProperty("in_punch_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L)));
        return card;
    }

    @Test
    public void supervisorIsWarnedOfCardsPastTheGracePeriodAndHasNoNfcButton() {
        // TCC-0001 at 30 hours must be late and TCC-0002 at 1 hour must not, since exactly one
        // late card is expected, so the grace period lies between these two ages.
        server.put("time_card", openCard("TCC-0001", 30));
        server.put("time_card", openCard("TCC-0002", 1));

        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);

        assertEquals(hub.getString(R.string.msg_grace_period_reached), LoginTest.shownMessage());
        List<TimeCard> late = hub.getControllerHelper().getTimeCardController().getTimeCardOutOfGracePeriod();
        assertEquals(1, late.size());
        assertEquals("TCC-0001", late.get(0).getTccUserNumber());
        // The NFC tag button is hidden for the supervisor but visible for ADMIN1 in the next test.
        assertEquals(View.GONE, hub.findViewById(R.id.btnNFCTagMgnt).getVisibility());
    }

    @Test
    public void adminHasTheNfcButtonAndLogsOutToTheLoginScreen() {
        ChoosePunchTypeActivity hub = login("ADMIN1", "admin123");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btnNFCTagMgnt).getVisibility());
        // Nothing is seeded here, so no grace-period warning may be on screen.
        assertNull(LoginTest.shownMessage());

        hub.findViewById(R.id.btnLogout).performClick();

        assertTrue(hub.isFinishing());
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so any added flag fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertNull(Session.getInstance().getLoggedInEmployee(app));
    }

    @Test
    public void backAsksThenEndsTheSessionAndLeaves() {
        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);

        hub.onBackPressed();
        assertEquals(hub.getString(R.string.msg_logout_exit), LoginTest.shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it has to be idled before finishing
        // and the cleared session can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(hub.isFinishing());
        assertNull(Session.getInstance().getLoggedInEmployee(app));
    }

    @Test
    public void numberOfAttendanceShowsTheTotalsOfTheAttendanceRunningToday() {
        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        // Two cards from just now and one from 25 hours ago, all on ATT-1001; the expected totals
        // below are 3 in all, split 2 and 1.
        server.put("time_card", openCard("TCC-0001", 0));
        server.put("time_card", openCard("TCC-0004", 0));
        server.put("time_card", openCard("TCC-0002", 25));

        hub.findViewById(R.id.btnNumberOfAttendance).performClick();
        NumberOfAttendanceActivity screen = next(hub, NumberOfAttendanceActivity.class);
        ((Spinner) screen.findViewById(R.id.spVenue)).setSelection(1);
        // Idling lets the venue spinner's selection listener fill the attendance spinner before
        // its first item is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner attendance = screen.findViewById(R.id.spAttendanceNumber);
        assertEquals("ATT-1001", ((Attendance) attendance.getSelectedItem()).getAttendanceNumber());
        screen.findViewById(R.id.btnCheck).performClick();
        TextView total = screen.findViewById(R.id.tvTotal);
        // The totals arrive asynchronously, so the test polls until tvTotal has any text.
        waitUntil(() -> total.getText().length() > 0);

        assertEquals("3", total.getText().toString());
        assertEquals("2", ((TextView) screen.findViewById(R.id.tvPunchIn)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.tvWalkIn)).getText().toString());
        // The latest dialog must be closed once the totals are shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
