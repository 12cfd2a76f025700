/*
 * Stand-in for the barcode scanner app's Intents constants (the app kept a modified copy of that
 * scanner under com.google.zxing.client.android). Written for this project from its callers.
 */
package com.google.zxing.client.android;

/**
 * Names of the extras the scanner screen returns.
 */
public final class Intents {

    private Intents() {
    }

    public static final class Scan {

        /** The decoded text. */
        public static final String RESULT = "SCAN_RESULT";

        /** The name of the barcode format, e.g. "QR_CODE" or "CODE_128". */
        public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

        private Scan() {
        }
    }
}
