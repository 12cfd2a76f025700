/*
 * Lets a logged-in employee pick a venue and an ID capture method before opening a punch screen.
 * onCreate fills both spinners, with the venue spinner starting on a no-selection placeholder,
 * then creates or restores a SmartPunchObj that holds the current choices. Each selection change
 * in either spinner rereads both spinners, updates that object and leaves the start button enabled
 * only when both hold real values. The start handler copies the chosen venue into the session and
 * opens the barcode or NFC activity, while going back clears the session venue instead.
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

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.helper.SmartCaptureIDMethodAdapter;
import sg.com.gartetec.mtcs.helper.SmartPunchObj;
import sg.com.gartetec.mtcs.input.helper.KeyValueAdapter;

public class SmartPunchConfigActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {
	private TextView tvLoggedInAs;
	private TextView tvName;
	private ImageButton btnRefresh;
	private Button btnStart;
	private Spinner spVenue;
	private Spinner spCaptureIDMethod;
	private SmartCaptureIDMethodAdapter smartCaptureIDMethodAdapter;
	private SmartPunchObj smartPunchObj;
	/**
	 * Item ids from the capture-method adapter, compared with the spinner's selected item id in
	 * btnStart_onClick to choose the next activity.
	 */
	private final int ID_CAPTURE_BARCODE = 1;

	private final int ID_CAPTURE_NFC = 2;
	/**
	 * Bundle key under which onSaveInstanceState stores smartPunchObj and prepareSmartPunchState
	 * reads it back.
	 */
	private static final String STATE_KEY_SMART_PUNCH_STATE = "smartPunchState";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_punch);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
		tvLoggedInAs = (TextView) findViewById(R.id.tvLoggedInAs);
		tvName = (TextView) findViewById(R.id.tvName);
		Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(
				this);
		String userId = loggedInEmployee.getUserId();
		if (userId == null) {
			userId = getString(android.R.string.unknownName);
		}
		String loggedInDescription = String.format(
				getString(R.string.label_logged_in_as), userId);
		tvLoggedInAs.setText(loggedInDescription);
		tvName.setText(loggedInEmployee.getName());
		spVenue = (Spinner) findViewById(R.id.spVenue);
		List<Venue> venues = getControllerHelper().getMainController()
				.getVenues();
		LinkedHashMap<Long, String> venuesMap = new LinkedHashMap<Long, String>();
		// The placeholder keyed by SPINNER_VALUE_NO_SELECTION takes adapter position 0, so each
		// real venue sits one position after its index in venues.
		venuesMap.put(Constants.SPINNER_VALUE_NO_SELECTION, getString(R.string.label_select_venue));
		// Stays -1 when there is no session venue or it is not in the list, and then the spinner
		// selection is left unchanged.
		int selectedVenueIndex = -1;
		Venue selectedVenue = Session.getInstance().getSelectedVenue(this);
		int index = 0;
		for (Venue venue : venues) {
			if (selectedVenue != null) {
				if ((selectedVenue.getVenueId()).longValue() == venue
						.getVenueId().longValue()) {
					selectedVenueIndex = index;
				}
			}
			venuesMap.put(venue.getVenueId(), venue.getName());
			++index;
		}
		KeyValueAdapter adapter = new KeyValueAdapter(this, venuesMap);
		spVenue.setAdapter(adapter);
		if (selectedVenueIndex != -1) {
			// Shifted by one for the placeholder, so a session venue at index 2 of venues is shown
			// at spinner position 3.
			spVenue.setSelection(selectedVenueIndex + 1);
		}
		spCaptureIDMethod = (Spinner) findViewById(R.id.spCaptureIDMethod);
		smartCaptureIDMethodAdapter = new SmartCaptureIDMethodAdapter(this);
		spCaptureIDMethod.setAdapter(smartCaptureIDMethodAdapter);
		spVenue.setOnItemSelectedListener(this);
		spCaptureIDMethod.setOnItemSelectedListener(this);
		btnStart = (Button) findViewById(R.id.btnStart);
		// Runs after both adapters are set because restoring looks up positions through them, and
		// it is also what creates smartPunchObj, which onItemSelected dereferences.
		prepareSmartPunchState(savedInstanceState);
	}

	public void btnStart_onClick(View view) {
		long captureMode = spCaptureIDMethod.getSelectedItemId();
		long venueId = spVenue.getSelectedItemId();
		// Both spinners must be off the no-selection value, otherwise the click does nothing.
		if (venueId != Constants.SPINNER_VALUE_NO_SELECTION && captureMode != Constants.SPINNER_VALUE_NO_SELECTION) {
			// The venue comes from smartPunchObj, as resolved by the last onItemSelected, not from
			// the spinner itself.
			Session.getInstance().setSelectedVenue(this,
					smartPunchObj.getVenue());
			// Only mode ids 1 and 2 start an activity, and any other id still stores the venue but
			// opens nothing.
			switch ((int) captureMode) {
			case ID_CAPTURE_BARCODE:
				Intent intent = new Intent(this, SmartBarcodeActivity.class);
				intent.putExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_DEFAULT);
				startActivity(intent);
				break;
			case ID_CAPTURE_NFC:
				intent = new Intent(this, SmartNfcActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Both spinners are read whatever the parent is, so one handler serves both and the stored
		// state always reflects the pair.
		long captureMode = spCaptureIDMethod.getSelectedItemId();
		long venueId = spVenue.getSelectedItemId();
		if (venueId != Constants.SPINNER_VALUE_NO_SELECTION) {
			// Enabled tentatively here and disabled again below if the capture mode is unset; for
			// example, picking a venue while the capture mode is unselected leaves the button
			// disabled.
			btnStart.setEnabled(true);
			Venue venue = null;
			try {
				// On SQLException the stack trace is printed and venue stays null, which is then
				// stored as the selection.
				venue = getDatabaseHelper().getVenueDao().queryForId(venueId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			smartPunchObj.setVenue(venue);
		} else {
			smartPunchObj.setVenue(null);
		}
		if (captureMode != Constants.SPINNER_VALUE_NO_SELECTION) {
			smartPunchObj.setCaptureIdMode(captureMode);
		} else {
			smartPunchObj.setCaptureIdMode(null);
		}
		if (venueId == Constants.SPINNER_VALUE_NO_SELECTION || captureMode == Constants.SPINNER_VALUE_NO_SELECTION) {
			btnStart.setEnabled(false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		btnStart.setEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the last selections so a recreated activity can reselect them in
		// prepareSmartPunchState.
		savedInstanceState.putSerializable(STATE_KEY_SMART_PUNCH_STATE,
				smartPunchObj);
	}

	private void prepareSmartPunchState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			smartPunchObj = (SmartPunchObj) savedInstanceState
					.getSerializable(STATE_KEY_SMART_PUNCH_STATE);
			int i;
			// The saved venue id is matched against adapter item ids from position 1 to skip the
			// placeholder, and if none matches, position 0 is selected.
			if (smartPunchObj.getVenue() != null) {
				// Restore Venue Spinner State
				Long selectedVenueId = smartPunchObj.getVenue().getVenueId();
				int selectedVenuePosition = 0;
				int venueCount = spVenue.getCount();
				if (selectedVenueId != null) {
					for (i = 1; i < venueCount; i++) {
						Long venueId = spVenue.getAdapter().getItemId(i);
						if (venueId != null && venueId.equals(selectedVenueId)) {
							selectedVenuePosition = i;
							break;
						}
					}
					spVenue.setSelection(selectedVenuePosition);
				}
			}
			if (smartPunchObj.getCaptureIdMode() != null) {
				// Restore Capture ID spinner state
				Long selectedCaptureIdMode = smartPunchObj.getCaptureIdMode();
				if (selectedCaptureIdMode != null) {
					int selectedCaptureIdModePosition = 0;
					int captureIdModeCount = spCaptureIDMethod.getCount();
					if (selectedCaptureIdMode != null) {
						// Same search as for venues: it starts from position 1 and falls back to
						// position 0 when the saved mode is not found.
						for (i = 1; i < captureIdModeCount; i++) {
							Long captureIdMode = spCaptureIDMethod
									.getAdapter().getItemId(i);
							if (captureIdMode != null
									&& captureIdMode
											.equals(selectedCaptureIdMode)) {
								selectedCaptureIdModePosition = i;
								break;
							}
						}
						spCaptureIDMethod
								.setSelection(selectedCaptureIdModePosition);
					}
				}
			}
		} else {
			smartPunchObj = new SmartPunchObj();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by back clears the session venue, while the start path sets it.
		Session.getInstance().setSelectedVenue(this, null);
		finish();
	}
}
