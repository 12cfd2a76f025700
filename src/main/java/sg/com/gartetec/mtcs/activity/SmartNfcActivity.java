/*
 * Runs an NFC scan screen for punching. It reads the first record of each tag and writes its text,
 * or an error message, into tvModeDescription. returnResult then reads that view back and forwards
 * the text to SmartPunchResultActivity along with the mode. The mode comes from the launching
 * intent: OT and one-time modes hide the mode buttons and close the screen after a configured
 * number of minutes, and one-time mode also passes its date/time and punch action on to the
 * result. onResume starts an idle timer that opens ScreenSaverActivity when the venue enables
 * sleep mode, and onPause cancels both timers.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.capps.timecard.nfc.CTextRecord;
import com.capps.timecard.nfc.activity.CNfcReaderActivity;

import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.util.Cryptor;

public class SmartNfcActivity extends CNfcReaderActivity implements SmartPunchActivity {

    /**
     * Read from the intent in onCreate; falls back to MODE_DEFAULT when the extra is absent, and
     * is forwarded with every scan result.
     */
    private Integer currentMode = null;
    /**
     * Posted on tvMode in onResume and removed in onPause, so the auto-finish countdown restarts
     * from its full length each time the screen comes back to the foreground.
     */
    private Runnable finishRun;
    /**
     * Only set in one-time mode; stays null when the configuration screen sent no date/time, which
     * is the case for actual-time punching.
     */
    private String oneTimeDateTime = null;
    /**
     * Only set in one-time mode; -1 when the intent carries no punch action.
     */
    private Integer punchAction = null;

    private TextView tvModeDescription;
    /**
     * Built on first use and reused afterwards, together with the password view and field below.
     */
    private AlertDialog pwdVerifyDialog = null;
    private LinearLayout etPasswordView = null;
    private EditText etPassword = null;

    private TextView tvMode = null;
    private ImageButton btnRefresh;
    private Button btnOT = null;
    private Button btnOneTime = null;

    private Venue venue;
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_nfc);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.GONE);

        currentMode = getIntent().getIntExtra(KEY_MODE, MODE_DEFAULT);

        finishRun = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        tvModeDescription = (TextView) findViewById(R.id.tvModeDescription);

        setDetecting(true);

        tvMode = (TextView) findViewById(R.id.tvMode);
        btnOT = (Button) findViewById(R.id.btnOT);
        btnOneTime = (Button) findViewById(R.id.btnOneTime);

        if (currentMode != MODE_DEFAULT) {
            tvMode.setVisibility(View.VISIBLE);
            //hide mode options
            LinearLayout llModeOptions = (LinearLayout) btnOT.getParent();
            llModeOptions.setVisibility(View.GONE);

            switch (currentMode) {
                case MODE_OT:
                    tvMode.setText(getString(R.string.label_ot_mode));
                    break;
                case MODE_ONE_TIME:
                    tvMode.setText(getString(R.string.label_one_time_mode));
                    break;
            }

            //get datetime & punch action from selection
            if (currentMode == MODE_ONE_TIME) {
                oneTimeDateTime = getIntent().getStringExtra(KEY_ONE_TIME_DATE_TIME);
                punchAction = getIntent().getIntExtra(KEY_PUNCH_ACTION, -1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        venue = Session.getInstance().getSelectedVenue(getDatabaseHelper().getContext());
        if (venue.getEnableSleepMode().byteValue() == 1) {

            // Timeout is the venue's idle period in minutes converted to milliseconds, e.g. 5
            // gives 5 × 1000 × 60 = 300000 ms; with no period set it falls back to 10000 ms.
            // onTick is empty, so only expiry matters.
            countDownTimer = new CountDownTimer(
                    venue.getPeriodIdleEnterSleep() != null ? venue.getPeriodIdleEnterSleep() * 1000 * 60 : 10 * 1000,
                    1000) {

                public void onTick(long millisUntilFinished) {
                }

                // Opening the screen saver pauses this activity, which cancels this timer; a new
                // timer is created on the next onResume.
                public void onFinish() {
                    Intent screenSaverIntent = new Intent(SmartNfcActivity.this, ScreenSaverActivity.class);
                    startActivity(screenSaverIntent);
                }
            };

            countDownTimer.start();
        }

        if (currentMode != MODE_DEFAULT) {
            int timeInterval = 0;

            switch (currentMode) {
                case MODE_OT:
                    int OTModeTimeIntervalInMins = getControllerHelper().getSettingController().getOTModeTimeIntervalInMins();
                    // Minutes to milliseconds, e.g. a setting of 30 gives 1800000 ms.
                    timeInterval = OTModeTimeIntervalInMins * 60 * 1000;
                    break;
                case MODE_ONE_TIME:
                    int oneTimePunchModeTimeIntervalInMins = getControllerHelper().getSettingController().getOneTimePunchModeTimeIntervalInMins();
                    timeInterval = oneTimePunchModeTimeIntervalInMins * 60 * 1000;
                    break;
            }

            // A setting of zero or below turns off auto-finish for that mode.
            if (timeInterval > 0) {
                tvMode.postDelayed(finishRun, timeInterval);
            }
        }

        //retain message if invalid tag is parsed
        if (!tvModeDescription.getText().toString().equals(getString(R.string.improper_tag_format))) {
            // Clears the previous scan's text so a returning user starts with a blank description.
            tvModeDescription.setText("");
        } else {
            // The kept improper-tag message gets the sound effect, with false, again on every
            // resume.
            playSoundEffect(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same sleep-mode check as onResume, so cancel is only attempted when sleep mode
        // is on.
        if (venue.getEnableSleepMode().byteValue() == 1 && countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Stops a pending auto-finish; onResume posts it again with the full interval.
        tvMode.removeCallbacks(finishRun);
    }

    @Override
    public void popPasswordDialog(int nextAct) {
        // The dialog and its password field are created once; later calls only clear the field and
        // show the dialog again.
        if (pwdVerifyDialog == null) {
            etPasswordView = (LinearLayout) LinearLayout.inflate(this, R.layout.pwd_verify, null);
            etPassword = (EditText) etPasswordView.findViewById(R.id.etPassword);

            pwdVerifyDialog = new AlertDialog.Builder(this)
                    .setTitle("Password Required")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(etPasswordView)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }

        // The OK listener is replaced on every call so it captures this call's nextAct, letting
        // one dialog serve the back, OT and one-time requests.
        pwdVerifyDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String loginUserPwd = Session.getInstance().getLoggedInEmployee(SmartNfcActivity.this).getPassword();
                String keyInPassword = etPassword.getText().toString();

                if (keyInPassword.isEmpty()) {
                    String emptyPwdMsg = getResources().getString(R.string.msg_password_empty);
                    getDialogUtil().showErrorDialog(emptyPwdMsg);
                } else if (!loginUserPwd.equals(Cryptor.getInstance().encrypt(keyInPassword))) {
                    String invalidPwdMsg = getResources().getString(R.string.msg_invalid_pwd);
                    getDialogUtil().showErrorDialog(invalidPwdMsg);
                } else {
                    // Only a matching password dismisses the dialog and carries out the requested
                    // action.
                    dialog.dismiss();
                    proceedToNextAct(nextAct);
                }
            }
        });

        // Clears text left from an earlier attempt before the dialog is shown.
        etPassword.setText("");
        pwdVerifyDialog.show();
    }

    @Override
    public void proceedToNextAct(int nextAct) {
        Intent intent;

        // Any value other than the three leaving-scene codes does nothing.
        switch (nextAct) {
            case LEAVING_SCENE_BACK_PRESSED:
                finish();
                break;
            case LEAVING_SCENE_OT_MODE:
                // Starts a new instance of this activity in OT mode; the current instance is not
                // finished and stays beneath it.
                intent = new Intent(this, getClass());
                intent.putExtra(KEY_MODE, MODE_OT);
                startActivity(intent);
                break;
            case LEAVING_SCENE_ONE_TIME_MODE:
                intent = new Intent(this, SmartOneTimeConfigActivity.class);
                // SmartOneTimeConfigActivity matches this exact string to decide that OK returns
                // to the NFC screen.
                intent.putExtra(SmartOneTimeConfigActivity.KEY_LAST_CLASS, "SmartNfcActivity");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void readNdefMessage(NdefMessage ndefMessage) {
        // Only the first record of the message is read.
        NdefRecord ndefRecord = ndefMessage.getRecords()[0];

        // A null parse result means the record was not accepted as a text record, and the
        // improper-tag message is shown instead.
        CTextRecord cappsTextRecord = CTextRecord.parseNdefRecord(ndefRecord);
        if (cappsTextRecord != null) {
            tvModeDescription.setText(cappsTextRecord.getText());
        } else {
            tvModeDescription.setText(getString(R.string.improper_tag_format));
        }

        // returnResult reads the text back from tvModeDescription, so the view must be set first.
        returnResult();
    }

    @Override
    protected void readEmptyNdefMessage() {
        // This message differs from the improper-tag one, so returnResult forwards it as the scan
        // result.
        tvModeDescription.setText(getString(R.string.empty_tag_data));

        returnResult();
    }

    @Override
    protected void onNfcStateEnabled() {
    }

    @Override
    protected void onNfcStateDisabled() {
        // The same settings dialog, with true, also appears when NFC is switched off while the
        // screen is running.
        getDialogUtil().showOpenNfcSettingsDialog(true);
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {
        if (!enabled) {
            getDialogUtil().showOpenNfcSettingsDialog(true);
        }
    }

    @Override
    protected void onNfcFeatureNotFound() {
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the screen finishes only after the password is confirmed.
        popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
    }

    public void btnOT_onClick(View view) {
        popPasswordDialog(LEAVING_SCENE_OT_MODE);
    }

    public void btnOneTime_onClick(View view) {
        popPasswordDialog(LEAVING_SCENE_ONE_TIME_MODE);
    }

    /**
     * Forwards the displayed text to SmartPunchResultActivity unless it is the improper-tag
     * message, in which case the screen stays and keeps showing that message.
     */
    private void returnResult() {
        String result = "";
        if (tvModeDescription.getText() != null) {
            result = tvModeDescription.getText().toString();
        }

        if (!result.equals(getString(R.string.improper_tag_format))) {
            Intent intent = new Intent(this, SmartPunchResultActivity.class);
            intent.putExtra("SCAN_RESULT", result);
            intent.putExtra(KEY_MODE, currentMode);

            // Both extras are added only in one-time mode; oneTimeDateTime may be null here,
            // meaning no manual date/time was chosen.
            if (currentMode == MODE_ONE_TIME) {
                intent.putExtra(KEY_ONE_TIME_DATE_TIME, oneTimeDateTime);
                intent.putExtra(KEY_PUNCH_ACTION, punchAction);
            }

            startActivity(intent);
        }
    }
}
