/*
 * Part of the stand-in for the NFC library's activities (com.capps.timecard.nfc.activity): what
 * the reader and the writer screens share. Written for this project from its callers.
 */
package com.capps.timecard.nfc.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;

import sg.com.gartetec.mtcs.BaseActivity;

/**
 * A screen that takes NFC tags. While detecting and in front, the platform dispatches every tag
 * to it; each tag intent (as new intent, or the launching intent once) goes to handleTag. On
 * resume it reports the adapter's state, and while resumed any switch of the adapter.
 */
abstract class NfcActivity extends BaseActivity {

    /** Whether NFC is on (set on resume and on every switch). */
    protected boolean nfcEnabled;

    private NfcAdapter adapter;
    private boolean detecting;
    private boolean resumed;
    private boolean launchIntentHandled;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                nfcEnabled = state == NfcAdapter.STATE_ON;
                onNfcStateChange(nfcEnabled);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = NfcAdapter.getDefaultAdapter(this);
        // A tag that launched the screen is taken once, on the first resume.
        launchIntentHandled = savedInstanceState != null;
    }

    /** Starts or stops taking tags. */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        if (resumed && adapter != null) {
            if (detecting) {
                enableDispatch();
            } else {
                adapter.disableForegroundDispatch(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (adapter == null) {
            onNfcFeatureNotFound();
        } else {
            nfcEnabled = adapter.isEnabled();
            if (nfcEnabled) {
                onNfcStateEnabled();
            } else {
                onNfcStateDisabled();
            }
            registerReceiver(stateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
            if (detecting) {
                enableDispatch();
            }
        }

        if (!launchIntentHandled) {
            launchIntentHandled = true;
            takeTag(getIntent());
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (adapter != null) {
            // Foreground dispatch must be switched off while the screen is still resumed.
            adapter.disableForegroundDispatch(this);
            unregisterReceiver(stateReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeTag(intent);
    }

    /** Sends every tag to this screen while it is in front (no filters: all tags). */
    private void enableDispatch() {
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills in the tag extras, so the intent must stay mutable from API 31 on.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, flags), null, null);
    }

    private void takeTag(Intent intent) {
        String action = intent.getAction();
        if (detecting && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))) {
            handleTag(intent);
        }
    }

    /** A tag came (NfcAdapter.EXTRA_TAG, and EXTRA_NDEF_MESSAGES when it holds any). */
    abstract void handleTag(Intent intent);

    /** On resume, NFC is on. */
    protected abstract void onNfcStateEnabled();

    /** On resume, NFC is off. */
    protected abstract void onNfcStateDisabled();

    /** NFC was switched on or off while the screen was in front. */
    protected abstract void onNfcStateChange(boolean enabled);

    /** The device has no NFC (reported on resume). */
    protected abstract void onNfcFeatureNotFound();
}
