/*
 * Stand-in for the NFC library's CNfcTagWriterActivity (com.capps.timecard.nfc.activity), built
 * on this app's BaseActivity. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Bundle;

import sg.com.gartetec.mtcs.BaseActivity;

/**
 * A screen that writes an NDEF message to tags. While detecting and in front, each tag intent
 * (new intent or launching intent) is written with {@code write(createNdefMessage(), intent)};
 * the outcome comes back through the writeNdef callbacks. On resume it reports the adapter's
 * state (also kept in {@link #nfcEnabled}), and while resumed any switch of the adapter.
 */
public abstract class CNfcTagWriterActivity extends BaseActivity {

    protected static final String TAG = "NfcTagWriter";

    /** Whether NFC is on (set on resume and on every switch). */
    protected boolean nfcEnabled;

    private NfcSupport nfc;
    private boolean detecting;
    private boolean resumed;
    private boolean launchIntentHandled;

    private final NfcSupport.StateListener stateListener = new NfcSupport.StateListener() {
        @Override
        public void onStateChange(boolean enabled) {
            nfcEnabled = enabled;
            onNfcStateChange(enabled);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc = new NfcSupport(this);
        nfcEnabled = nfc.isEnabled();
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
            nfcEnabled = false;
            onNfcFeatureNotFound();
        } else {
            nfcEnabled = nfc.isEnabled();
            if (nfcEnabled) {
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
        if (detecting) {
            write(createNdefMessage(), intent);
        }
    }

    /**
     * Writes the message to the tag of the intent (NfcAdapter.EXTRA_TAG) and reports the outcome
     * through the writeNdef callbacks.
     *
     * @return whether the message was written
     */
    public abstract boolean write(NdefMessage message, Intent intent);

    /** The message to write to the next tag. */
    protected abstract NdefMessage createNdefMessage();

    /** Writing threw (connect, write or format). */
    protected abstract void writeNdefFailed(Exception e);

    /** The tag is read-only. */
    protected abstract void writeNdefNotWritable();

    /** The message needs {@code size} bytes but the tag holds {@code maxSize}. */
    protected abstract void writeNdefTooSmall(int size, int maxSize);

    /** The tag supports neither Ndef nor NdefFormatable. */
    protected abstract void writeNdefCannotWriteTech();

    /** The message was written. */
    protected abstract void writeNdefSuccess();

    /** On resume, NFC is on. */
    protected abstract void onNfcStateEnabled();

    /** On resume, NFC is off. */
    protected abstract void onNfcStateDisabled();

    /** NFC was switched on or off while the screen was in front. */
    protected abstract void onNfcStateChange(boolean enabled);

    /** The device has no NFC (reported on resume). */
    protected abstract void onNfcFeatureNotFound();
}
