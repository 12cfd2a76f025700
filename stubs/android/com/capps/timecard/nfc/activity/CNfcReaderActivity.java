/*
 * Stand-in for the NFC library's CNfcReaderActivity (com.capps.timecard.nfc.activity), built on
 * this app's BaseActivity. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

/**
 * A screen that reads NDEF tags: each tag ends in {@link #readNdefMessage} or, for a tag without
 * data or whose only record is empty, {@link #readEmptyNdefMessage}.
 */
public abstract class CNfcReaderActivity extends NfcActivity {

    @Override
    void handleTag(Intent intent) {
        NdefMessage message = firstMessage(intent);
        NdefRecord[] records = message == null ? null : message.getRecords();
        if (records == null || records.length == 0
                || (records.length == 1 && records[0].getTnf() == NdefRecord.TNF_EMPTY)) {
            readEmptyNdefMessage();
        } else {
            readNdefMessage(message);
        }
    }

    /**
     * The first NDEF message of a tag intent: from EXTRA_NDEF_MESSAGES, else the one cached in
     * the tag's Ndef technology; null when the tag has none.
     */
    private static NdefMessage firstMessage(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            return messages.length == 0 ? null : (NdefMessage) messages[0];
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Ndef ndef = tag == null ? null : Ndef.get(tag);
        return ndef == null ? null : ndef.getCachedNdefMessage();
    }

    /** A tag with data. */
    protected abstract void readNdefMessage(NdefMessage message);

    /** A tag without data, or whose only record is TNF_EMPTY (an erased tag). */
    protected abstract void readEmptyNdefMessage();
}
