/*
 * Checks what the app does when the background update check brings changes from the server: rows
 * are stored, screens on a deleted venue close and a deleted user is logged out. punchIn walks
 * through the hub, the main screen and the punch-in screen, and it keeps the first two in fields
 * so tests can see which screens finish. runStartedService runs whichever intent service was
 * started last, the way the platform would, and SubmissionTest uses it as well. The two other
 * tests cover toast broadcasts and the merging of update batches by
 * FetchDataController.handleUpdates.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.LoginActivity;
import sg.com.gartetec.mtcs.activity.MainActivity;
import sg.com.gartetec.mtcs.activity.PunchInActivity;
import sg.com.gartetec.mtcs.database.DatabaseHelper;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.VenueSupervisor;
import sg.com.gartetec.mtcs.service.CheckUpdateIntentService;
import sg.com.gartetec.mtcs.util.BroadcastUtil;

public class UpdateCheckTest extends AppTest {
    /**
     * Hub and main are set by punchIn or by login, and the tests check whether they finish.
     */
    private ChoosePunchTypeActivity hub;
    private MainActivity main;

    /** Log in, Standard punch, Harbour Hall, Punch In: the screen that opens; the task root is the hub. */
    private PunchInActivity punchIn() {
        hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        hub.btnStandardPunch_onClick(null);
        main = next(hub, MainActivity.class);
        shadowOf(main).setIsTaskRoot(false);
        ((Spinner) main.findViewById(R.id.spVenue)).setSelection(1);
        // Idling delivers the spinner's selection to its listener before Punch In is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnPunchIn).performClick();
        PunchInActivity punchIn = next(main, PunchInActivity.class);
        shadowOf(punchIn).setIsTaskRoot(false);
        return punchIn;
    }

    /** Runs the service that was started last, as the platform runs an intent service. */
    static <T extends IntentService> void runStartedService(Class<T> type) {
        // Takes the next started service from the queue and fails if it is of another type.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create, handleIntent and destroy run in the order the platform uses for an intent
        // service.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        // Idling afterwards delivers the broadcasts and toasts the service posted, so the
        // assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonElement json(String text) {
        // Turns every single quote into a double quote so test JSON can be written without
        // escapes, which means a value can't hold an apostrophe.
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    @Test
    public void punchInStoresChangedRowsAndADeletedSelectedVenueClosesTheScreensOnIt() throws Exception {
        // Venue 2's new name is put on the server before login, so the check below has a changed
        // row to store.
        server.put("venue", row("{venue_id: 2, name: 'Garden Terrace'}"));
        PunchInActivity punchIn = punchIn();
        // Venue 1, the one selected in punchIn, is deleted on the server only after the punch-in
        // screen is open.
        server.put("venue", row("{venue_id: 1, deleted: 1}"));

        runStartedService(CheckUpdateIntentService.class);

        assertEquals("Garden Terrace", main.getDatabaseHelper().getVenueDao().queryForId(2L).getName());
        assertTrue(punchIn.isFinishing());
        // Only the screen on the deleted venue closes; the hub and the main screen stay open.
        assertFalse(hub.isFinishing() || main.isFinishing());
        assertNull(Session.getInstance().getSelectedVenue(app));
    }

    @Test
    public void aSupervisedVenueNotOnTheDeviceLeavesTheUpdateCheckWorking() throws Exception {
        // The supervised venue V-009 has no row on the device, and the check must still store the
        // break row put after it.
        server.put("venue_supervisor", row("{venue_number: 'V-009', tcc_user_number: 'TCC-S01'}"));
        punchIn();
        server.put("time_break", row("{venue_id: 1, name: 'Dinner', break_start: '18:00:00', break_interval: 30}"));

        runStartedService(CheckUpdateIntentService.class);

        assertEquals(1, main.getDatabaseHelper().getTimeBreakDao().queryForEq("name", "Dinner").size());
    }

    @Test
    public void userDeletedOnTheServerIsLoggedOutAndSeesTheLoginScreen() {
        PunchInActivity punchIn = punchIn();
        server.put("employee", row("{employee_id: 1, deleted: 1}"));

        runStartedService(CheckUpdateIntentService.class);

        // All three screens close, and the hub then starts the login screen, exactly once.
        assertTrue(hub.isFinishing() && main.isFinishing() && punchIn.isFinishing());
        next(hub, LoginActivity.class);
        assertNull("the login screen opens once", shadowOf(main).getNextStartedActivity());
        assertNull(Session.getInstance().getLoggedInEmployee(app));
    }

    @Test
    public void toastBroadcastShowsOnTheResumedScreenOnly() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        BroadcastUtil.broadcastToastMessage(app, "Data updated");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Data updated", ShadowToast.getTextOfLatestToast());

        // After pause the broadcast toast is not shown, so the count of toasts stays at 1.
        login.pause();
        BroadcastUtil.broadcastToastMessage(app, "Not shown");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void handleUpdatesUpsertsByIdKeepsALocalInPunchAndDropsMissingSupervisorRows() throws Exception {
        hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);
        DatabaseHelper db = hub.getDatabaseHelper();
        String first = "[{'table_name': 'time_card', 'data': [{'time_card_id': 7, 'in_punch_datetime': '2026-01-10 08:00:00'}]},"
                + "{'table_name': 'venue_supervisor', 'data': [{'venue_supervisor_id': 3, 'tcc_user_number': 'TCC-A01'}]}]";
        // In the second batch row 7's in-punch datetime is null and it adds a reason, setting 1
        // changes and setting 99 is new.
        String second = "[{'table_name': 'time_card', 'data': [{'time_card_id': 7, 'in_punch_datetime': null, 'reason': 'late'}]},"
                + "{'table_name': 'setting', 'data': [{'setting_id': 1, 'value': '12'}, {'setting_id': 99, 'value': 'new'}]},"
                + "{'table_name': 'venue_supervisor', 'data': [{'venue_supervisor_id': 1, 'tcc_user_number': 'TCC-S01'}]}]";
        for (String batch : new String[] {first, second}) {
            assertTrue(hub.getControllerHelper().getFetchDataController()
                    .handleUpdates(json(batch).getAsJsonArray()));
        }

        List<TimeCard> cards = db.getTimeCardDao().queryForEq("time_card_id", 7L);
        // Row 7 stays a single row, keeps its in-punch datetime from the first batch and has no
        // reason.
        assertEquals(1, cards.size());
        assertEquals("2026-01-10 08:00:00", cards.get(0).getInPunchDatetime());
        assertNull(cards.get(0).getReason());
        assertEquals("12", db.getSettingDao().queryForId(1L).getValue());
        assertEquals("new", db.getSettingDao().queryForId(99L).getValue());
        // Supervisor rows 3 and 1, one from each batch, are the only ones left after both batches.
        assertEquals(Set.of(1L, 3L), db.getVenueSupervisorDao().queryForAll().stream()
                .map(VenueSupervisor::getVenueSupervisorId).collect(Collectors.toSet()));
    }
}
