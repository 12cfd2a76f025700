/*
 * Lets the logged-in employee choose how staff IDs are captured for multiple venues, then opens
 * the barcode or NFC screen for that choice. The Start button is enabled only while the spinner's
 * selected item id differs from the no-selection constant. Backing out clears the Session venue.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.helper.SmartCaptureIDMethodAdapter;

/**
 * Acts as its own spinner listener, so the selection callbacks below keep btnStart in step with
 * the spinner.
 */
public class MultipleVenueConfigActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private SmartCaptureIDMethodAdapter smartCaptureIDMethodAdapter;
	/**
	 * Compared with the spinner's selected item id in btnStart_onClick. Any other id starts
	 * nothing.
	 */
	private final int ID_CAPTURE_BARCODE = 1;
	private final int ID_CAPTURE_NFC = 2;
	
	//UI components
	
	private ImageButton btnRefresh;
	private TextView tvLoggedInAs;
	private TextView tvName;
	
	private Spinner spCaptureIDMethod;
	private Button btnStart;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_venue_config);		
		
		this.btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		// The refresh button is hidden because this screen has no list to reload.
		btnRefresh.setVisibility(View.GONE);
		this.tvLoggedInAs = (TextView) findViewById(R.id.tvLoggedInAs);
		this.tvName = (TextView) findViewById(R.id.tvName);

		
		// The Session must hold a logged-in employee, because getUserId is called without a null
		// check.
		Employee employee = Session.getInstance().getLoggedInEmployee(this);
		String userId = employee.getUserId();
		
		// welcome message based on employee
		// fall back to a placeholder when the user id is unknown
		if (userId == null) {
			userId = getString(android.R.string.unknownName);
		}
		
		String loggedInDescription = String.format(getString(R.string.label_logged_in_as), userId);
		tvLoggedInAs.setText(loggedInDescription);
		tvName.setText(employee.getName());

		
		this.spCaptureIDMethod = (Spinner) findViewById(R.id.spCaptureIDMethod);
		
		smartCaptureIDMethodAdapter = new SmartCaptureIDMethodAdapter(this);
		spCaptureIDMethod.setAdapter(smartCaptureIDMethodAdapter);
		spCaptureIDMethod.setOnItemSelectedListener(this);
		
		this.btnStart = (Button) findViewById(R.id.btnStart);
	}
	
	public void btnStart_onClick(View view) {
		long captureMode = spCaptureIDMethod.getSelectedItemId();
		
		// No selected method means nothing starts.
		if (captureMode != Constants.SPINNER_VALUE_NO_SELECTION) {
			// The item id is cast to int for the switch, and ids that match neither constant fall
			// through without starting anything.
			switch ((int) captureMode) {
			case ID_CAPTURE_BARCODE:
				Intent barcodeIntent = new Intent(this, MultipleVenueBarcodeActivity.class);
				// Passes the default mode to the barcode screen.
				barcodeIntent.putExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_DEFAULT);
				startActivity(barcodeIntent);
				break;

			case ID_CAPTURE_NFC:
				Intent nfcIntent = new Intent(this, MultipleVenueNfcActivity.class);
				startActivity(nfcIntent);
				break;
				
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Reads the spinner's current item id, not the callback argument, so the no-selection
		// placeholder keeps Start disabled.
		if (spCaptureIDMethod.getSelectedItemId() != Constants.SPINNER_VALUE_NO_SELECTION) {
			btnStart.setEnabled(true);
		} else {
			btnStart.setEnabled(false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		btnStart.setEnabled(false);
	}
	
	@Override
	public void onBackPressed() {
		// Clears the Session venue before closing, as the main screen does on back.
		Session.getInstance().setSelectedVenue(this, null);
		finish();
	}
}
