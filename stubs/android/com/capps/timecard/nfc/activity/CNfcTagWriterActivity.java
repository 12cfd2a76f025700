/*
 * Stand-in for the NFC library's CNfcTagWriterActivity (com.capps.timecard.nfc.activity), built
 * on this app's BaseActivity. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.content.Intent;
import android.nfc.NdefMessage;

/**
 * A screen that writes an NDEF message to tags: each tag is written with
 * {@code write(createNdefMessage(), intent)}, and the outcome comes back through the writeNdef
 * callbacks.
 */
public abstract class CNfcTagWriterActivity extends NfcActivity {

    protected static final String TAG = "NfcTagWriter";

    @Override
    void handleTag(Intent intent) {
        write(createNdefMessage(), intent);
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
}
