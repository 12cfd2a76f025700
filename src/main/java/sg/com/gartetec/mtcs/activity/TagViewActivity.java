/*
 * Displays the text of the first record on a scanned NFC tag, or a message when the tag is empty
 * or its record cannot be parsed as that text record. Unlike TagScanActivity it neither returns a
 * result nor finishes after a read. When NFC is off it asks the user to open the NFC settings.
 */
package sg.com.gartetec.mtcs.activity;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.capps.timecard.nfc.CTextRecord;
import com.capps.timecard.nfc.activity.CNfcReaderActivity;

import sg.com.gartetec.mtcs.R;

public class TagViewActivity extends CNfcReaderActivity {

	private TextView tvModeDescription;

	private ImageButton btnRefresh;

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
		// Only the first record is shown; the rest are ignored.
		NdefRecord record = message.getRecords()[0];

		CTextRecord cappsTextRecord = CTextRecord.parseNdefRecord(record);
		
		if(cappsTextRecord != null) {
			tvModeDescription.setText(cappsTextRecord.getText());
		} else {
			tvModeDescription.setText(getString(R.string.improper_tag_format));
		}

		
	}

	@Override
	protected void readEmptyNdefMessage() {
		tvModeDescription.setText(getString(R.string.empty_tag_data));
	}

	@Override
	protected void onNfcStateEnabled() {
	}

	@Override
	protected void onNfcStateDisabled() {		
		getDialogUtil().showOpenNfcSettingsDialog(true);
	}

	@Override
	protected void onNfcStateChange(boolean enabled) {
		if(!enabled){
			getDialogUtil().showOpenNfcSettingsDialog(true);
		}
	}

	@Override
	protected void onNfcFeatureNotFound() {
	}
}
