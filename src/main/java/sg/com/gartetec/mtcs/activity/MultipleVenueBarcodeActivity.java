package sg.com.gartetec.mtcs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.IntentSource;

import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.util.Cryptor;

/**
 * Barcode scan screen. Leaving it needs the logged-in user's password, and when idle it opens the
 * screen saver.
 */
public final class MultipleVenueBarcodeActivity extends CaptureActivity implements SmartPunchActivity {
	private CountDownTimer countDownTimer;
	
	// password verify
	private AlertDialog pwdVerifyDialog = null;
	private LinearLayout etPasswordView = null;
	private EditText etPassword = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
			handled=true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			handled=true;
			// Keep flashOn in step with the torch state set here.
			flashOn = false;
			cameraManager.setTorch(false);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			handled=true;
			flashOn = true;
			cameraManager.setTorch(true);
			break;
		case KeyEvent.KEYCODE_BACK:
			// close this activity once the password is verified
			popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// prompt for password before closing the activity
		popPasswordDialog(LEAVING_SCENE_BACK_PRESSED);
	}
	
	/**
	 * Pops up a dialog to let user key in the logged in user's password
	 * @param nextAct - indicates which action to take once the password is validated
	 */
	@Override
	public void popPasswordDialog(final int nextAct) {
		// The view and dialog are built once and reused on later calls.
		if (pwdVerifyDialog == null) {
			// parent view of the dialog
			etPasswordView = (android.widget.LinearLayout) View.inflate(this, R.layout.pwd_verify, null);			
			
			// password input field
			etPassword = (EditText) etPasswordView.findViewById(R.id.etPassword);

			// dialog box that contains the password field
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
		
		// Set again on every call so the listener captures the current nextAct.
		pwdVerifyDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Session session = Session.getInstance();
				
				// check pwd
				String loginUserPwd = session.getLoggedInEmployee(MultipleVenueBarcodeActivity.this).getPassword();
				String keyInPassword = etPassword.getText().toString();
				
				if(keyInPassword.equals("")) {
					String emptyPwdMsg = MultipleVenueBarcodeActivity.this.getResources().getString(R.string.msg_password_empty);
					MultipleVenueBarcodeActivity.this.getDialogUtil().showErrorDialog(emptyPwdMsg);
				} else if (!loginUserPwd.equals(Cryptor.getInstance().encrypt(keyInPassword))) {
					String invalidPwdMsg = MultipleVenueBarcodeActivity.this.getResources().getString(R.string.msg_invalid_pwd);
					MultipleVenueBarcodeActivity.this.getDialogUtil().showErrorDialog(invalidPwdMsg);
				} else {
					// A positive-button click closes the AlertDialog anyway. After an empty or
					// wrong password the user has to press back again.
					dialog.dismiss();
					proceedToNextAct(nextAct);
				}
			}
		});
		
		//reset password
		etPassword.setText("");
		
		pwdVerifyDialog.show();
	}
	
	/**
	 * Called by popPasswordDialog when password is validated
	 * @param nextAct
	 */
	@Override
	public void proceedToNextAct(int nextAct) {
		// Only LEAVING_SCENE_BACK_PRESSED closes the screen. Other values do nothing.
		switch (nextAct) {
			case LEAVING_SCENE_BACK_PRESSED:	
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void handleDecodeExternally(Result rawResult, Bitmap barcode) {
		
		if (barcode != null) {
			viewfinderView.drawResultBitmap(barcode);
		}

		// forward the scan result to venue selection
		if (source == IntentSource.NATIVE_APP_INTENT) {
			Intent intent = new Intent(this, MultipleVenueSelectionActivity.class);
			// Clears the selection screen from the task if the task is reset from the launcher.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("SCAN_RESULT", rawResult.toString());
			intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
			
			startActivity(intent);
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// (Re)start the idle timer that opens the screen saver once it expires
		countDownTimer = new CountDownTimer(getControllerHelper().getSettingController().getIdleTimeBeforeSleepModeInMiliSecs(), 1000) {
		     public void onTick(long millisUntilFinished) {
		     	
		     }

		     public void onFinish() {
		         //Go to screen saver here
				 Intent screenSaverIntent = new Intent(MultipleVenueBarcodeActivity.this, ScreenSaverActivity.class);
			     MultipleVenueBarcodeActivity.this.startActivity(screenSaverIntent);
		     }
		};
		countDownTimer.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (countDownTimer != null) {
			// Stops the screen saver from opening while this screen is not in front.
			countDownTimer.cancel();
		}
	}
}
