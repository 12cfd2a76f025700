/*
 * Stand-in for the NFC library's CLog (com.capps.timecard.nfc). Written for this project from
 * its callers.
 */
package com.capps.timecard.nfc;

import android.util.Log;

/**
 * One-line debug log of the NFC code.
 */
public final class CLog {

    private static final String TAG = "NfcLog";

    private CLog() {
    }

    public static void write(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
