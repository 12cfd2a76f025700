/*
 * Reads NFC tags and forwards what they hold to the venue-selection screen. The first record of
 * each tag is decoded as text and shown in the mode-description view. That view's text doubles as
 * state: returnResult reads it back to decide whether to start MultipleVenueSelectionActivity, and
 * onResume reads it to decide between clearing it and playing the fail sound. An idle countdown is
 * started in onResume and cancelled in onPause, and opens the screen saver when it runs out. Back
 * press does not leave directly; it goes through a password dialog, and proceedToNextAct acts only
 * once the password matches.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.capps.timecard.nfc.CTextRecord;
import com.capps.timecard.nfc.activity.CNfcReaderActivity;

import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.util.Cryptor;

public class MultipleVenueNfcActivity extends CNfcReaderActivity implements SmartPunchActivity {

    private TextView tvModeDescription;
    private ImageButton btnRefresh;

    /**
     * A new timer is created on every onResume and cancelled in onPause, so idle time is counted
     * only while this screen is in front.
     */
    private CountDownTimer countDownTimer;

    /**
     * Built lazily on the first password prompt and reused after that, together with its inflated
     * view and input field.
     */
    private AlertDialog pwdVerifyDialog = null;
    private LinearLayout etPasswordView = null;
    private EditText etPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_erase_tag);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.GONE);

        tvModeDescription = (TextView) findViewById(R.id.tvModeDescription);

        setDetecting(true);


    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println(getControllerHelper().getSettingController().getIdleTimeBeforeSleepModeInMiliSecs());

        // start the screen saver after the configured idle time
        countDownTimer = new CountDownTimer(getControllerHelper().getSettingController().getIdleTimeBeforeSleepModeInMiliSecs(), 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Intent screenSaverIntent = new Intent(MultipleVenueNfcActivity.this, ScreenSaverActivity.class);
                startActivity(screenSaverIntent);
            }
        };
        countDownTimer.start();

        // Any earlier scan text is wiped, except the improper-format message, which is kept on
        // screen.
        if(!tvModeDescription.getText().toString().equals(getString(R.string.improper_tag_format))){
            tvModeDescription.setText("");
        }else {
            //play fail sound effect for improper tag format
            playSoundEffect(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void popPasswordDialog(final int nextAct) {
        // Only the first call inflates the layout and builds the dialog; later calls reuse both.
        if(pwdVerifyDialog == null){
            etPasswordView = (LinearLayout) LinearLayout.inflate(this, R.layout.pwd_verify, null);
            etPassword = (EditText) etPasswordView.findViewById(R.id.etPassword);

            pwdVerifyDialog = new AlertDialog.Builder(this)
                    .setTitle("Password Required")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(etPasswordView)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }

        // The positive button is bound again on every call, so its listener captures the nextAct
        // of this call rather than that of the first one.
        pwdVerifyDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //check password
                String loginUserPwd = Session.getInstance()
                        .getLoggedInEmployee(MultipleVenueNfcActivity.this)
                        .getPassword();

                String keyInPassword = etPassword.getText().toString();

                if (keyInPassword.isEmpty()) {
                    String emptyPwdMsg = MultipleVenueNfcActivity.this
                            .getResources()
                            .getString(R.string.msg_password_empty);
                    MultipleVenueNfcActivity.this.getDialogUtil().showErrorDialog(emptyPwdMsg);
                } else if (!loginUserPwd.equals(Cryptor.getInstance().encrypt(keyInPassword))) {
                    String invalidPwdMsg = MultipleVenueNfcActivity.this
                            .getResources()
                            .getString(R.string.msg_invalid_pwd);
                    MultipleVenueNfcActivity.this.getDialogUtil().showErrorDialog(invalidPwdMsg);
                } else {
                    dialog.dismiss();

                    proceedToNextAct(nextAct);
                }
            }
        });

        // Cleared before each show so that text typed at an earlier prompt does not remain in the
        // field.
        etPassword.setText("");
        pwdVerifyDialog.show();
    }

    @Override
    public void proceedToNextAct(int nextAct) {
        // Only the back-press case has an action; any other value does nothing.
        switch (nextAct){
            case LEAVING_SCENE_BACK_PRESSED:
                this.finish();
                break;
        }
    }

    @Override
    protected void readNdefMessage(NdefMessage message) {
        // Only the first record is read. A record that CTextRecord cannot parse (null) is reported
        // as an improper tag format.
        NdefRecord record = message.getRecords()[0];
        CTextRecord cappsTextRecord = CTextRecord.parseNdefRecord(record);
        if (cappsTextRecord != null) {
            tvModeDescription.setText(cappsTextRecord.getText());
        } else {
            tvModeDescription.setText(getString(R.string.improper_tag_format));
        }
        // returnResult reads back the text just set, so it must run after the view is updated.
        this.returnResult();
    }

    @Override
    protected void readEmptyNdefMessage() {
        // The empty-tag message is not the improper-format text, so returnResult forwards it as
        // the scan result.
        tvModeDescription.setText(getString(R.string.empty_tag_data));
        this.returnResult();
    }

    @Override
    protected void onNfcStateEnabled() {
    }

    @Override
    protected void onNfcStateDisabled() {
        // Both the disabled state and a change to disabled lead to the same prompt to open the NFC
        // settings.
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
        //call back pwd verify dialog
        popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
    }

    /**
     * Forwards the displayed text under the key SCAN_RESULT. For example, a tag with text "Hall A"
     * starts the selection screen with SCAN_RESULT = "Hall A". When the text is the
     * improper-format message, nothing is started. This activity is not finished, so it stays on
     * the back stack.
     */
    private void returnResult(){
        String result = "";
        // A null text leaves the result empty, and an empty result is still forwarded.
        if(tvModeDescription.getText() != null){
            result = tvModeDescription.getText().toString();
        }

        //if result is not the error message
        if(!result.equals(getString(R.string.improper_tag_format))){
            //change activity to Multiple Venue selection activity
            Intent intent = new Intent(this, MultipleVenueSelectionActivity.class);

            //add the scanned result for the next activity
            intent.putExtra("SCAN_RESULT", result);

            //start activity
            startActivity(intent);
        }
    }
}
