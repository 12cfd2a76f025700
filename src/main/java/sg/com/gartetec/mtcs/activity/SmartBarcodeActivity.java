/*
 * Barcode scanning screen built on the ZXing CaptureActivity, running in default, OT or one-time
 * mode according to the launching intent. In default mode it offers buttons to switch to OT or
 * one-time mode. Leaving the screen or switching mode first asks for the logged-in employee's
 * password in popPasswordDialog, which calls proceedToNextAct only after a match. Each decoded
 * barcode is forwarded, with the mode and punch data, to SmartPunchResultActivity. Outside default
 * mode onResume schedules finishRun to close the screen after a configured number of minutes, and
 * onPause cancels it.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.IntentSource;
import com.google.zxing.client.android.Intents;

import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.util.Cryptor;

public final class SmartBarcodeActivity extends CaptureActivity implements SmartPunchActivity {
    // 1 => Default, 2 => OT, 3 => One-Time
    private Integer currentMode = null;

    /**
     * Closes the screen when the mode timer runs out; the same instance must be posted and
     * removed, so it is created once and kept.
     */
    private Runnable finishRun;

    // **Mode-related**

    private Integer punchAction = null;

    /**
     * One-time punch date and time taken from the intent and passed on with each scan result.
     */
    private String oneTimeDateTime = null;

    // Password-related
    private android.app.AlertDialog pwdVerifyDialog = null;

    private LinearLayout etPasswordView = null;

    private EditText etPassword = null;

    // Other UI Controls
    private TextView tvMode = null;

    private Button btnOT = null;

    private Button btnOneTime = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.setContentView(R.layout.activity_capture_smart);

        // A missing mode extra falls back to MODE_DEFAULT.
        this.currentMode = this.getIntent().getIntExtra(KEY_MODE, MODE_DEFAULT);
        this.tvMode = (TextView) this.findViewById(R.id.tvMode);
        this.btnOT = (Button) this.findViewById(R.id.btnOT);
        this.btnOneTime = (Button) this.findViewById(R.id.btnOneTime);

        this.finishRun = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        // OT and one-time screens hide both mode buttons, so modes can only be switched from the
        // default screen.
        if (this.currentMode != MODE_DEFAULT) {
            // If it is not default mode
            this.btnOT.setVisibility(View.GONE);
            this.btnOneTime.setVisibility(View.GONE);

            switch (this.currentMode) {
                case MODE_OT:
                    this.tvMode.setText(this.getString(R.string.label_ot_mode));
                    break;

                case MODE_ONE_TIME:
                    this.tvMode.setText(this.getString(R.string.label_one_time_mode));
                    break;

                default:
                    break;
            }

            if (this.currentMode == MODE_ONE_TIME) {
                // If it is one-time mode
                this.oneTimeDateTime = this.getIntent().getStringExtra(KEY_ONE_TIME_DATE_TIME);
                this.punchAction = this.getIntent().getIntExtra(KEY_PUNCH_ACTION, -1);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tells the system whether the key was consumed here.
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the password dialog instead of closing the screen directly.
                popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys drive the torch, and flashOn is kept in step because
                // proceedToNextAct passes it on to the next screen.
                flashOn = true;

                cameraManager.setTorch(true);
                result = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                flashOn = false;

                cameraManager.setTorch(false);
                result = true;
                break;

            // Camera and focus keys are consumed so the superclass does not act on them.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The back action also requires the password, matching onKeyDown.
        popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
    }

    @SuppressWarnings("unused")
    public void btnOT_onClick(View v) {
        popPasswordDialog(LEAVING_SCENE_OT_MODE);
    }

    @SuppressWarnings("unused")
    public void btnOneTime_onClick(View v) {
        popPasswordDialog(LEAVING_SCENE_ONE_TIME_MODE);
    }

    @Override
    public void popPasswordDialog(final int nextAct) {
        // The view and dialog are created only once; later calls skip to rebinding the OK button.
        if (this.pwdVerifyDialog == null) {
            this.etPasswordView = (LinearLayout) View.inflate(this, R.layout.pwd_verify, null);
            this.etPassword = (EditText) this.etPasswordView.findViewById(R.id.etPassword);

            this.pwdVerifyDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle("Password Required")
                    .setIcon(android.R.drawable.ic_dialog_info).setView(this.etPasswordView)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }

        // The OK button is set again on every call so its listener captures this call's nextAct
        // and not the one from when the dialog was first built.
        this.pwdVerifyDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored password is compared with the Cryptor encryption of the typed
                        // text, so the two match only when encrypting the entry gives the stored
                        // value.
                        String loginUserPwd = Session.getInstance().getLoggedInEmployee(SmartBarcodeActivity.this).getPassword();
                        String keyInPassword = etPassword.getText().toString();
                        // An empty entry shows an error and does not proceed.
                        if (keyInPassword.isEmpty()) {
                            String emptyPwdMsg = getResources().getString(R.string.msg_password_empty);
                            getDialogUtil().showErrorDialog(emptyPwdMsg);
                        } else if (!loginUserPwd.equals(Cryptor
                                .getInstance().encrypt(keyInPassword))) {
                            String invalidPwdMsg = getResources().getString(R.string.msg_invalid_pwd);
                            getDialogUtil().showErrorDialog(invalidPwdMsg);
                        } else {
                            // Only a correct password reaches this branch and carries out the
                            // requested action.
                            dialog.dismiss();
                            proceedToNextAct(nextAct);
                        }
                    }
                });

        // Cleared before each showing so a previous entry never carries over.
        this.etPassword.setText("");
        this.pwdVerifyDialog.show();
    }

    // 1 => leave, 2 => switch to OT mode, 3 => configure one-time punch mode
    @Override
    public void proceedToNextAct(int nextAct) {
        switch (nextAct) {
            case LEAVING_SCENE_BACK_PRESSED:
                this.finish();
                break;

            case LEAVING_SCENE_OT_MODE:
                // Starts a fresh instance of this class in OT mode with the current torch state;
                // this instance is not finished here.
                Intent intent = new Intent(this, getClass());
                intent.putExtra(KEY_MODE, MODE_OT);
                intent.putExtra("flashOn", this.flashOn);
                this.startActivity(intent);
                break;

            case LEAVING_SCENE_ONE_TIME_MODE:
                // One-time mode needs configuring first, so the config screen is opened and told
                // which class it came from.
                intent = new Intent(this, SmartOneTimeConfigActivity.class);
                intent.putExtra(SmartOneTimeConfigActivity.KEY_LAST_CLASS, "SmartBarcodeActivity");
                intent.putExtra("flashOn", this.flashOn);
                this.startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void handleDecodeExternally(Result rawResult, Bitmap barcode) {
        // Draws the captured barcode image over the viewfinder.
        if (barcode != null) {
            this.viewfinderView.drawResultBitmap(barcode);
        }

        // Forwarding happens only when scanning was started by a native app intent; other sources
        // do nothing here.
        if (this.source == IntentSource.NATIVE_APP_INTENT) {
            Intent intent = new Intent(this, SmartPunchResultActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intents.Scan.RESULT, rawResult.toString());
            intent.putExtra(Intents.Scan.RESULT_FORMAT, rawResult.getBarcodeFormat().toString());
            intent.putExtra(KEY_MODE, this.currentMode);

            // The punch action is sent in every mode, so it is null outside one-time mode.
            intent.putExtra(KEY_PUNCH_ACTION, this.punchAction);

            // If it is one-time mode
            if (this.currentMode == MODE_ONE_TIME) {
                intent.putExtra(KEY_ONE_TIME_DATE_TIME, this.oneTimeDateTime);
                intent.putExtra(KEY_PUNCH_ACTION, this.punchAction);
            }

            this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.currentMode != MODE_DEFAULT) {
            // If it is not default mode

            int timeInterval = 0;

            switch (this.currentMode) {
                case MODE_OT:
                    // If it is OT mode
                    final int OTModeTimeIntervalInMins = this.getControllerHelper()
                            .getSettingController().getOTModeTimeIntervalInMins();

                    // Convert it to milliseconds
                    timeInterval = OTModeTimeIntervalInMins * 60 * 1000;

                    // A setting of 5 minutes gives 5 × 60 × 1000 = 300,000 ms; a setting of 0 or
                    // less posts nothing, so the screen stays open.
                    if (timeInterval > 0) {
                        this.tvMode.postDelayed(this.finishRun, timeInterval);
                    }
                    break;

                case MODE_ONE_TIME:
                    final int oneTimePunchModeTimeIntervalInMins = this.getControllerHelper()
                            .getSettingController().getOneTimePunchModeTimeIntervalInMins();

                    // Convert it to milliseconds
                    timeInterval = oneTimePunchModeTimeIntervalInMins * 60 * 1000;

                    if (timeInterval > 0) {
                        this.tvMode.postDelayed(this.finishRun, timeInterval);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes any pending finish; onResume posts it again, so each resume restarts the full
        // interval.
        this.tvMode.removeCallbacks(this.finishRun);
    }
}
