/*
 * Waits for an NFC tag and puts the text of its first record, or a message for an unparsable or
 * empty tag, in the description view. It then returns that shown text to the caller as SCAN_RESULT
 * with RESULT_OK and finishes. While the screen is in front and the selected venue has sleep mode
 * on, a countdown runs that opens ScreenSaverActivity when it expires. onPause cancels the
 * countdown and onResume builds a fresh one, so each return to the screen restarts the full
 * period.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.capps.timecard.nfc.CTextRecord;
import com.capps.timecard.nfc.activity.CNfcReaderActivity;

import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Venue;

public class TagScanActivity extends CNfcReaderActivity  {

	private TextView tvModeDescription;

	private Venue venue;

    private ImageButton btnRefresh;
    
    private CountDownTimer countDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_erase_tag);

		tvModeDescription = (TextView) findViewById(R.id.tvModeDescription);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.GONE);

		setDetecting(true);
	}

	@Override
	protected void readNdefMessage(NdefMessage message) {
		// Only the first record is read; any further records are ignored.
		NdefRecord record = message.getRecords()[0];

		CTextRecord cappsTextRecord = CTextRecord.parseNdefRecord(record);

		if (cappsTextRecord != null) {
			tvModeDescription.setText(cappsTextRecord.getText());
		} else {
			tvModeDescription.setText(getString(R.string.improper_tag_format));
		}
		tvModeDescription.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources()
						.getDrawable(R.drawable.ic_menu_write_tag_large), null,
				null);

		// The result is taken from the view, so an improper-format or empty-tag message is
		// returned as the scan result just like real tag text.
		returnResult();
	}

	@Override
	protected void readEmptyNdefMessage() {
		tvModeDescription.setText(getString(R.string.empty_tag_data));
		tvModeDescription.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources()
						.getDrawable(R.drawable.ic_menu_write_tag_large), null,
				null);
		returnResult();
	}

	@Override
	protected void onNfcStateEnabled() {
	}

	@Override
	protected void onNfcStateDisabled() {
		// With NFC off the user is prompted to open the NFC settings, both here and when the state
		// changes to disabled.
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

	private void returnResult() {
		// get staff id
		Intent returnIntent = new Intent();

		String result = "";
		if (tvModeDescription.getText() != null) {
			result = tvModeDescription.getText().toString();
		}

		returnIntent.putExtra("SCAN_RESULT", result);
		setResult(RESULT_OK, returnIntent);

		finish();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		venue =  Session.getInstance().getSelectedVenue(
                getDatabaseHelper().getContext());

	    // Sleep mode counts as on only when the stored byte is exactly 1.
	    if (venue != null && venue.getEnableSleepMode().byteValue() == 1){
	    	// Default of 10 seconds when the venue gives no period; a stored period is in minutes,
	    	// so 5 becomes 5 * 1000 * 60 = 300000 ms.
	    	int periodIdleEnterSleep = 10 * 1000;
	
	    	if(venue.getPeriodIdleEnterSleep() != null){
	    		periodIdleEnterSleep = venue.getPeriodIdleEnterSleep().intValue() *1000*60;
	    	}
	    	// Ticks every second, but only onFinish does anything.
	    	countDownTimer = new CountDownTimer(periodIdleEnterSleep, 1000) {
	
	            @Override
	            public void onTick(long millisUntilFinished) {
	            	// countdowntimer is required to be implemented
	            	// but do nothing
	            }
	
	            @Override
	            public void onFinish() {
	
	                //take user to idle page
	                Intent screenSaverIntent = new Intent(TagScanActivity.this, ScreenSaverActivity.class);
	                // The screensaver is started on top of this screen, which is not finished.
	                startActivity(screenSaverIntent);
	            }
	        };
	
	        countDownTimer.start();
	    }
	}
	
	@Override
	protected void onPause() {
		
	    super.onPause();
	    
	    if (venue != null &&
	    		venue.getEnableSleepMode().byteValue() == 1 && countDownTimer != null){
	    	countDownTimer.cancel();
	    }
	}
}
