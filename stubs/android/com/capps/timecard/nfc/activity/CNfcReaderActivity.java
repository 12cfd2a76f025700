/*
 * Stand-in for the NFC library's CNfcReaderActivity (com.capps.timecard.nfc.activity), built on
 * this app's BaseActivity. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;

import sg.com.gartetec.mtcs.BaseActivity;

/**
 * A screen that reads NDEF tags. While detecting and in front, tags are dispatched to it; each
 * tag intent (ACTION_NDEF_DISCOVERED, _TAG_ or _TECH_, as new intent or as the launching intent)
 * ends in {@link #readNdefMessage} or, for a tag without data or with one empty record,
 * {@link #readEmptyNdefMessage}. On resume it reports the adapter's state, and while resumed any
 * switch of the adapter.
 */
public abstract class CNfcReaderActivity extends BaseActivity {

    private NfcSupport nfc;
    private boolean detecting;
    private boolean resumed;
    private boolean launchIntentHandled;

    private final NfcSupport.StateListener stateListener = new NfcSupport.StateListener() {
        @Override
        public void onStateChange(boolean enabled) {
            onNfcStateChange(enabled);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc = new NfcSupport(this);
        // A tag that launched the screen is read once, on the first resume.
        launchIntentHandled = savedInstanceState != null;
    }

    /** Starts or stops taking tags. */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        if (resumed) {
            if (detecting) {
                nfc.enableDispatch();
            } else {
                nfc.disableDispatch();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (nfc.getAdapter() == null) {
            onNfcFeatureNotFound();
        } else {
            if (nfc.isEnabled()) {
                onNfcStateEnabled();
            } else {
                onNfcStateDisabled();
            }
            nfc.registerStateReceiver(stateListener);
            if (detecting) {
                nfc.enableDispatch();
            }
        }

        if (!launchIntentHandled) {
            launchIntentHandled = true;
            if (NfcSupport.isTagIntent(getIntent())) {
                handleTagIntent(getIntent());
            }
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Foreground dispatch must be switched off while the screen is still resumed.
        nfc.disableDispatch();
        nfc.unregisterStateReceiver();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcSupport.isTagIntent(intent)) {
            handleTagIntent(intent);
        }
    }

    private void handleTagIntent(Intent intent) {
        if (!detecting) {
            return;
        }
        NdefMessage message = NfcSupport.firstMessage(intent);
        if (isEmpty(message)) {
            readEmptyNdefMessage();
        } else {
            readNdefMessage(message);
        }
    }

    private static boolean isEmpty(NdefMessage message) {
        if (message == null) {
            return true;
        }
        NdefRecord[] records = message.getRecords();
        return records == null || records.length == 0
                || (records.length == 1 && records[0].getTnf() == NdefRecord.TNF_EMPTY);
    }

    /** A tag with data: the message has at least one record that is not TNF_EMPTY. */
    protected abstract void readNdefMessage(NdefMessage message);

    /** A tag without data, or whose only record is TNF_EMPTY (an erased tag). */
    protected abstract void readEmptyNdefMessage();

    /** On resume, NFC is on. */
    protected abstract void onNfcStateEnabled();

    /** On resume, NFC is off. */
    protected abstract void onNfcStateDisabled();

    /** NFC was switched on or off while the screen was in front. */
    protected abstract void onNfcStateChange(boolean enabled);

    /** The device has no NFC (reported on resume). */
    protected abstract void onNfcFeatureNotFound();
}
