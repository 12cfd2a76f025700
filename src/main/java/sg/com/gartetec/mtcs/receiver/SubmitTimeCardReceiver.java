/*
 * Starts the time-card submission service under a wake lock when the alarm fires and the device
 * has internet, and schedules that alarm. Without internet the broadcast is dropped and nothing
 * here schedules another one.
 */
package sg.com.gartetec.mtcs.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import sg.com.gartetec.mtcs.service.SubmitTimeCardIntentService;
import sg.com.gartetec.mtcs.util.NetworkUtil;

public class SubmitTimeCardReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(NetworkUtil.haveInternet(context)) {
			Intent submitTimeCardIntent = new Intent(context, SubmitTimeCardIntentService.class);
			WakefulIntentService.sendWakefulWork(context, submitTimeCardIntent);
		}
	}
	
	public static void scheduleSubmitTimeCard(Context context, int seconds) {
		Intent i = new Intent(context, SubmitTimeCardReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same intent and request code 0 yield the same PendingIntent, so this cancel replaces
		// any pending alarm; for example, seconds = 60 sets one alarm 60000 ms from now.
		am.cancel(pendingIntent);
	    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(seconds*1000), pendingIntent);
	}
}
