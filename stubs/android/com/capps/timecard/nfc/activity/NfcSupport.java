/*
 * Part of the stand-in for the NFC library's activities (com.capps.timecard.nfc.activity): what
 * the reader and the writer screens share. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

/**
 * The NFC adapter of one screen: foreground dispatch to the screen itself, the adapter's on/off
 * broadcast, and reading the tag intents.
 */
@SuppressWarnings("deprecation")
final class NfcSupport {

    interface StateListener {
        void onStateChange(boolean enabled);
    }

    private static final String TAG = "NfcSupport";

    private final Activity activity;
    private final NfcAdapter adapter;
    private boolean dispatching;
    private BroadcastReceiver stateReceiver;

    NfcSupport(Activity activity) {
        this.activity = activity;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    NfcAdapter getAdapter() {
        return adapter;
    }

    boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Sends tags to the screen itself (onNewIntent) while it is in front. */
    void enableDispatch() {
        if (adapter == null || dispatching) {
            return;
        }
        Intent intent = new Intent(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills in the tag extras, so the intent must stay mutable from API 31 on.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        IntentFilter[] filters = {
                ndef,
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };
        try {
            adapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
            dispatching = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot enable foreground dispatch", e);
        }
    }

    void disableDispatch() {
        if (adapter == null || !dispatching) {
            return;
        }
        dispatching = false;
        try {
            adapter.disableForegroundDispatch(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot disable foreground dispatch", e);
        }
    }

    /** Tells the listener when the adapter is switched on or off. */
    void registerStateReceiver(final StateListener listener) {
        if (stateReceiver != null) {
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_ON) {
                    listener.onStateChange(true);
                } else if (state == NfcAdapter.STATE_OFF) {
                    listener.onStateChange(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(stateReceiver, filter);
        }
    }

    void unregisterStateReceiver() {
        if (stateReceiver != null) {
            try {
                activity.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            stateReceiver = null;
        }
    }

    /** Whether the intent is one of the platform's tag intents. */
    static boolean isTagIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action);
    }

    /**
     * The first NDEF message of a tag intent: from EXTRA_NDEF_MESSAGES, else the one cached in
     * the tag's Ndef technology; null when the tag has none.
     */
    static NdefMessage firstMessage(Intent intent) {
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null) {
            for (Parcelable parcelable : raw) {
                if (parcelable instanceof NdefMessage) {
                    return (NdefMessage) parcelable;
                }
            }
            return null;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            try {
                Ndef ndef = Ndef.get(tag);
                return ndef == null ? null : ndef.getCachedNdefMessage();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
