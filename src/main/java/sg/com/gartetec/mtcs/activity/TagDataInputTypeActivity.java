/*
 * Collects a staff ID, typed into a field or filled from a barcode scan, and hands it to
 * TagWriteActivity to be written to an NFC tag. After a successful write the field is cleared.
 * Depending on the next-action value echoed back, focus then returns to the field or the scanner
 * opens again, so barcode entry runs as a scan-then-write loop. The scanner's flash setting is
 * passed out and read back on each round.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.zxing.client.android.CaptureActivity;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;

public class TagDataInputTypeActivity extends BaseActivity {

	private ImageButton btnRefresh;

	private static final int REQUEST_CODE_SCAN_BARCODE = 1;

	private static final int REQUEST_CODE_WRITE_TAG = 2;

	EditText etStaffId;
	/**
	 * Sent to the scanner and replaced by the value it returns, so the flash choice carries over
	 * between scans; true before the first scan.
	 */
	private boolean flashOn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_data_input_type);

		etStaffId = (EditText) findViewById(R.id.etStaffId);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
	}

	public void btnAddManual_onClick(View v) {

		String staffId = etStaffId.getText().toString();
		// An empty field only shows an error on the field; no write screen is opened.
		if (staffId.equals("")) {
			String emptyStaffIdMsg = getResources().getString(
					R.string.msg_staff_id_empty);
			setError(etStaffId, emptyStaffIdMsg);
		} else {
			// show popup to write tag
			Intent writeTagIntent = new Intent(this, TagWriteActivity.class);
			writeTagIntent.putExtra(TagWriteActivity.EXTRA_DATA_TO_WRITE,
					staffId);
			writeTagIntent.putExtra(TagWriteActivity.EXTRA_KEY_MODE,
					TagWriteActivity.MODE_WRITE_TAG);

			// A null view means the call came from the scan result rather than a button click, so
			// the write screen is told to report the barcode path back; for example a scanned ID
			// yields ENTRY_TYPE_BARCODE and the scanner reopens after the write.
			if (v == null) {
				writeTagIntent.putExtra(TagWriteActivity.EXTRA_NEXT_ACTION,
						TagWriteActivity.ENTRY_TYPE_BARCODE);
			} else {
				writeTagIntent.putExtra(TagWriteActivity.EXTRA_NEXT_ACTION,
						TagWriteActivity.ENTRY_TYPE_MANUAL);
			}

			startActivityForResult(writeTagIntent, REQUEST_CODE_WRITE_TAG);
		}
	}

	public void btnBarcode_onClick(View v) {
		Intent intent = new Intent(TagDataInputTypeActivity.this,
				CaptureActivity.class);
		intent.putExtra("flashOn", flashOn);
		startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// check for the barcode scan request
		if (requestCode == REQUEST_CODE_SCAN_BARCODE
				&& resultCode == RESULT_OK) {
			// get returned data
			String scannedId = data.getStringExtra("SCAN_RESULT");
			etStaffId.setText(scannedId);
			// Defaults to true when the scanner returns no flash value.
			flashOn = data.getBooleanExtra("flashOn", true);
			btnAddManual_onClick(null);
		}

		// check for the nfc tag write request
		if (requestCode == REQUEST_CODE_WRITE_TAG && resultCode == RESULT_OK) {
			// get returned data
			etStaffId.setText("");
			// Falls back to manual when the extra is absent, which only refocuses the field.
			int nextAction = data.getIntExtra(
					TagWriteActivity.EXTRA_NEXT_ACTION,
					TagWriteActivity.ENTRY_TYPE_MANUAL);
			if (nextAction == TagWriteActivity.ENTRY_TYPE_MANUAL) {
				etStaffId.requestFocus();
			} else if (nextAction == TagWriteActivity.ENTRY_TYPE_BARCODE) {
				btnBarcode_onClick(null);
			}
		}
	}

	public void btnNFC_onClick(View v) {
		Intent intent = new Intent(this, NFCMainActivity.class);
		startActivity(intent);
	}

}
