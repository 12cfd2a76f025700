package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.content.Intent;

import sg.com.gartetec.mtcs.Constants;

/**
 * Utility functions to support broadcasting special intents others and in this component.
 */
public class BroadcastUtil {

    /**
     * Broadcast a toast message intent.
     * @param context Current context.
     * @param message Message to show.
     */
    public static void broadcastToastMessage(Context context, String message) {
        // Receivers must filter on this exact action string and read the text from the
        // "toast_message" extra.
        Intent intent = new Intent(Constants.ACTION_SHOW_TOAST);
        intent.putExtra(Constants.EXTRA_KEY_TOAST_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcast a toast message intent.
     * @param context Current context.
     * @param message Message resource ID.
     */
    public static void broadcastToastMessage(Context context, int message) {
        // The resource id is resolved to text with the caller's context before the broadcast is
        // sent.
        broadcastToastMessage(context, context.getString(message));
    }

}
