/*
 * Stand-in for the barcode scanner app's IntentSource (the app kept a modified copy of that
 * scanner under com.google.zxing.client.android). Written for this project from its callers.
 */
package com.google.zxing.client.android;

/**
 * How the scanner screen was started. Every launch in this app is an explicit one, which counts
 * as {@link #NATIVE_APP_INTENT}.
 */
public enum IntentSource {

    /** Started by an explicit intent of this app: a decode is handed to handleDecodeExternally. */
    NATIVE_APP_INTENT,

    /** Not known (no intent): a decode only beeps. */
    NONE
}
