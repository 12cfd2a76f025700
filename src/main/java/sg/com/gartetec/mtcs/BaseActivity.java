/*
 * Gives every screen shared lifecycle wiring: onCreate makes the per-screen DialogUtil and sound
 * pool and registers receivers through addReceiver, onResume and onPause pair the toast receiver,
 * and onDestroy unregisters everything addReceiver collected and frees the sounds. Controllers and
 * the database come from the Session singleton on each call, so all screens share one set.
 * Subclasses must call through to each super lifecycle method, or a receiver stays registered or
 * is unregistered twice.
 */
package sg.com.gartetec.mtcs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import sg.com.gartetec.mtcs.activity.LoginActivity;
import sg.com.gartetec.mtcs.controller.ControllerHelper;
import sg.com.gartetec.mtcs.database.DatabaseHelper;
import sg.com.gartetec.mtcs.util.DialogUtil;

/**
 * Base of the app's screens: the session's controllers, one DialogUtil per screen, sound effects,
 * and receivers that live as long as the screen. Every screen closes on logout, and the login
 * screen shows; a screen opened while a venue was selected closes when that venue is deleted.
 */
public class BaseActivity extends Activity {
    /**
     * Built in onCreate, so getDialogUtil returns null if it is called before that.
     */
    private DialogUtil dialogUtil;
    private SoundPool soundPool;
    private int beepSoundId;
    private int beepFailSoundId;
    /**
     * Filled by addReceiver; onDestroy unregisters each entry and then empties the list.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    /**
     * Registered only between onResume and onPause, so when several screens are open only the one
     * in front shows a broadcast toast, and it shows once.
     */
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(BaseActivity.this,
                    intent.getStringExtra(Constants.EXTRA_KEY_TOAST_MESSAGE), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogUtil = new DialogUtil(this);

        // At most one stream plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load works in the background: the ids are known at once, but a play before loading ends
        // makes no sound.
        beepSoundId = soundPool.load(this, R.raw.beep, 1);
        beepFailSoundId = soundPool.load(this, R.raw.beep_fail, 1);

        addReceiver(Constants.ACTION_LOGOUT, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The bottom screen of the task opens the login screen, so it shows once.
                if (isTaskRoot()) {
                    startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                }
                finish();
            }
        });

        // Checked once, at creation: a screen made while no venue is selected keeps running when a
        // venue is later deleted.
        if (Session.getInstance().getSelectedVenue(this) != null) {
            addReceiver(Constants.ACTION_VENUE_DELETED, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(toastReceiver, new IntentFilter(Constants.ACTION_SHOW_TOAST));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(toastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (BroadcastReceiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
        receivers.clear();
        // Frees the loaded sounds, so playSoundEffect must not run after this.
        soundPool.release();
        super.onDestroy();
    }

    public ControllerHelper getControllerHelper() {
        return Session.getInstance().getControllerHelper(this);
    }

    public DatabaseHelper getDatabaseHelper() {
        return Session.getInstance().getDatabaseHelper(this);
    }

    public DialogUtil getDialogUtil() {
        return dialogUtil;
    }

    /**
     * Marks the field in error with the message, and moves the focus to it.
     */
    protected void setError(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
    }

    protected void playSoundEffect(boolean success) {
        // Full volume on both channels, priority 1, no loop, normal speed.
        soundPool.play(success ? beepSoundId : beepFailSoundId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * Registers the receiver for the broadcast action until this screen is destroyed.
     */
    protected void addReceiver(String action, BroadcastReceiver receiver) {
        registerReceiver(receiver, new IntentFilter(action));
        receivers.add(receiver);
    }
}
