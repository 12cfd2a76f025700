/*
 * Drives the sending of pending time cards end to end: logging in schedules an alarm, firing it
 * delivers a broadcast to SubmitTimeCardReceiver, which starts SubmitTimeCardIntentService, and
 * the service is run directly. The results are then checked in the local card, in the rows the
 * server stored, in the app's broadcasts and in the alarm schedule. punchIn sets the shared fields
 * cards and alarms, so each test calls it before fireAlarm.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;


import sg.com.gartetec.mtcs.controller.TimeCardController;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.service.SubmitTimeCardIntentService;

public class SubmissionTest extends AppTest {

    /**
     * Set by punchIn from the logged-in session; null until then.
     */
    private TimeCardController cards;
    private ShadowAlarmManager alarms;

    /** Logs in (the login screen schedules the submission); a pending card of the staff, with a fix. */
    private TimeCard punchIn(String staffId) throws Exception {
        cards = login(SUPERVISOR, SUPERVISOR_PASSWORD).getControllerHelper().getTimeCardController();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Venue 1 is the venue the punch is made at.
        Venue venue = Session.getInstance().getDatabaseHelper(app).getVenueDao().queryForId(1L);
        Location fix = new Location("gps");
        fix.setLatitude(1.25);
        fix.setLongitude(103.75);
        assertTrue(cards.punchIn(cards.findPunchDetails(staffId, venue), fix, null, "TCC-S01", venue, true, null));
        // Taking element 0 relies on this card being the only unsubmitted one after a fresh login.
        return cards.getUnsubmittedTimeCardList().get(0);
    }

    /** The alarm goes off: its broadcast reaches the receiver, which starts the service; it runs. */
    private void fireAlarm() {
        // The assertion below makes sure the next alarm targets the submission receiver before it
        // fires.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SubmitTimeCardReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the alarm's broadcast, so the receiver has started the
        // service before runStartedService looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        UpdateCheckTest.runStartedService(SubmitTimeCardIntentService.class);
    }

    /**
     * Scans every broadcast the app has sent so far, not only the latest one.
     */
    private boolean submittedBroadcast() {
        return shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch(Constants.ACTION_TIME_CARD_SUBMITTED::equals);
    }

    @Test
    public void pendingCardIsSentWithItsAddressAndMarkedWithTheServersId() throws Exception {
        long deviceId = punchIn("S1000001A").getTimeCardDeviceId();

        fireAlarm();

        TimeCard card = cards.getTimeCard(deviceId);
        assertEquals(0, (int) card.getPendingSubmission());
        // The stored in-address ends with the latitude and longitude of the fix set in punchIn.
        assertEquals("1 Harbour Road, Singapore 1.25 103.75", card.getInAddress());
        JsonObject stored = server.rows("time_card").get(0);
        assertEquals(card.getTimeCardId().longValue(), stored.get("time_card_id").getAsLong());
        assertEquals(card.getInAddress(), stored.get("in_address").getAsString());
        assertEquals("TCC-0001", stored.get("tcc_user_number").getAsString());
        assertTrue(submittedBroadcast());
        // With nothing left pending, no further submission alarm is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cardTheServerRefusesStaysPendingAndIsRetriedInAMinute() throws Exception {
        TimeCard refused = punchIn("S1000002B");
        // Without a user number the server refuses the card, which is how this test makes it fail.
        refused.setTccUserNumber(null);
        cards.saveTimeCard(refused);
        long before = System.currentTimeMillis();

        fireAlarm();

        assertEquals(1, (int) cards.getTimeCard(refused.getTimeCardDeviceId()).getPendingSubmission());
        assertEquals(0, server.rows("time_card").size());
        assertTrue(!submittedBroadcast());
        long retry = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The retry lies one minute after the run: if before is 1,000 ms, the trigger must be
        // between 61,000 ms and the current time plus 60,000 ms.
        assertTrue(retry >= before + 60000 && retry <= System.currentTimeMillis() + 60000);
    }
}
