/*
 * Stand-in for the NFC library's CTextRecord (com.capps.timecard.nfc). Written for this project
 * from its callers and the NFC Forum Text record layout.
 */
package com.capps.timecard.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NFC Forum well-known Text record (type "T"). Payload: one status byte (bit 7 set for UTF-16,
 * clear for UTF-8; bits 5..0 the length of the language code), the language code in US-ASCII,
 * then the text. Records made here are UTF-8, language "en".
 */
public class CTextRecord {

    private static final String LANGUAGE = "en";
    private static final int UTF16_FLAG = 0x80;
    private static final int LANGUAGE_LENGTH_MASK = 0x3F;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset UTF_16 = Charset.forName("UTF-16");
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private final String text;

    public CTextRecord(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    /** This text as a well-known Text record (UTF-8, language "en", no id). */
    public NdefRecord getAsNdefRecord() {
        byte[] language = LANGUAGE.getBytes(US_ASCII);
        byte[] body = text.getBytes(UTF_8);
        byte[] payload = new byte[1 + language.length + body.length];
        payload[0] = (byte) (language.length & LANGUAGE_LENGTH_MASK);
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(body, 0, payload, 1 + language.length, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /**
     * The text of a well-known Text record, or null when the record is something else or its
     * payload is malformed.
     */
    public static CTextRecord parseNdefRecord(NdefRecord record) {
        if (record == null || record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return null;
        }
        int status = payload[0] & 0xFF;
        int languageLength = status & LANGUAGE_LENGTH_MASK;
        int start = 1 + languageLength;
        if (start > payload.length) {
            return null;
        }
        Charset charset = (status & UTF16_FLAG) != 0 ? UTF_16 : UTF_8;
        return new CTextRecord(new String(payload, start, payload.length - start, charset));
    }
}
