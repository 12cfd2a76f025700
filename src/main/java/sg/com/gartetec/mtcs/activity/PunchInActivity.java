/*
 * Records staff punch-ins from a typed, barcode-scanned, NFC-scanned or manually keyed staff ID,
 * and keeps a punch log list and a pending punch-out count in step. Each scanner or entry screen
 * returns its ID through onActivityResult. In the normal punch mode the ID goes through
 * btnAddManual_onClick(null) to PunchInDetailsActivity; other modes punch in at once through
 * punchAndReadyToScan. Every outcome is shown by showDialogAndGoToScan, which relaunches the same
 * input screen after a fixed delay, so entry loops until a screen is cancelled. Location, address,
 * punch mode and selectedDateTime are kept in fields that punchIn reads later.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.client.android.CaptureActivity;

import java.util.Calendar;
import java.util.Date;

import sg.com.gartetec.mtcs.BaseLocationActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.helper.PunchLogAdapter;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.DateUtil;

public class PunchInActivity extends BaseLocationActivity {
	EditText etStaffId;
	ListView lvPunchLog;
	PunchLogAdapter punchLogAdapter;
	PunchDetails punchInDetails;
	
	private String address;
	private Location location;
	
	TextView tvPendingPunchOutCount;
	
	private static final int TIME_DIALOG_ID = 1;
	Date selectedDateTime;
	
	private int punchMode;
	private int REQUEST_CODE_SCAN_BARCODE = 1;
	private int REQUEST_CODE_PUNCH_IN = 2;
	private int REQUEST_CODE_SCAN_NFC = 3;
	private int REQUEST_CODE_PUNCH_MANUAL = 4;
	
	boolean actualTime = false;
	boolean flashOn;
	
	/**
	 * Registered in onCreate through addReceiver; each time-card-submitted broadcast re-applies
	 * the log filter with an empty string.
	 */
	private BroadcastReceiver timeCardSubmittedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			punchLogAdapter.filterTimeCard("");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      
		// punch_mode: 1 - open the punch details screen after each entry, other modes punch in directly
		punchMode = getIntent().getIntExtra(Constants.LABEL_PUNCH_MODE, Constants.PUNCH_MODE_NORMAL);
		// Only the actual-time mode sets actualTime; every other mode leaves it false, and both
		// punchIn and the success dialog read it.
		if (punchMode == Constants.PUNCH_MODE_ACTUAL_TIME) {
			// mode 3 punches in with the actual time
			actualTime = true;		
		} else if (punchMode == Constants.PUNCH_MODE_SET_TIME) {
			// mode 4 asks for the punch date and time
			if (selectedDateTime == null) {
				// selectedDateTime is always null on a fresh create, so the set-time mode asks for
				// a date and time each time the screen starts.
				showDialog(TIME_DIALOG_ID);
			}
		}
		
	    setContentView(R.layout.activity_punch_in);

	    getLocation();
	    
        etStaffId = (EditText) findViewById(R.id.etStaffId);
    	lvPunchLog = (ListView) findViewById(R.id.lvPunchLog);    
    	tvPendingPunchOutCount = (TextView) findViewById(R.id.tvPendingPunchOutCount);
    	
    	// Set filter in Edit Text to convert lower case to Upper Case
        etStaffId.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		// Show punch log list view
		punchLogAdapter = new PunchLogAdapter(this, false);
		// Keeps the pending punch-out label in step with every notifyDataSetChanged; it is
		// registered before the call below so the label is filled on first display.
		punchLogAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// update punch-in count
				int pendingPunchOutCount = punchLogAdapter.getPendingPunchOutCount();
				String pendingPunchOutCountMsg = 
						String.format(getString(R.string.label_punch_in_count), pendingPunchOutCount);
				tvPendingPunchOutCount.setText(pendingPunchOutCountMsg);			
			}
		});
		lvPunchLog.setAdapter(punchLogAdapter);
		punchLogAdapter.notifyDataSetChanged();
		
		addReceiver(Constants.ACTION_TIME_CARD_SUBMITTED, timeCardSubmittedReceiver);
	}
	
	/**
	 * Has two roles: a real click (non-null v) opens ManualActivity to key in an ID, while a null
	 * v is an internal call made after an ID is already in etStaffId, which validates it and opens
	 * the details screen.
	 */
	public void btnAddManual_onClick(View v) {
		if (v != null) {
			Intent intent = new Intent(this, ManualActivity.class);
			startActivityForResult(intent, REQUEST_CODE_PUNCH_MANUAL);			
		} else {
			String staffId = etStaffId.getText().toString();

			// An empty field gets an inline error and no screen is opened.
			if (staffId.equals("")) {
				String emptyStaffIdMsg = getResources().getString(R.string.msg_staff_id_empty);
				setError(etStaffId, emptyStaffIdMsg);
			} else {		
				// check if allow punch in for same staff continuously
				if (!getControllerHelper().getTimeCardController().allowPIPO(staffId, null, null)) {
					// allowPIPO decides whether this staff may punch again now; a refusal shows an
					// error dialog instead of the details screen.
					getDialogUtil().showErrorDialog(
							staffId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously));								
				} else {
					Intent intent = new Intent(this, PunchInDetailsActivity.class);
					// pass the staff Id and launch punch in details dialog
					intent.putExtra("staffId", staffId);
					if (v == null) {
						intent.putExtra("entryType", 1);
					}
					intent.putExtra("actualTimeMode", actualTime);	
					startActivityForResult(intent, REQUEST_CODE_PUNCH_IN);
				}
			}
		}
	}
	
	public void btnBarcode_onClick(View v) {
		// open barcode scanner camera app
		Intent intent = new Intent(this, CaptureActivity.class);
		// v is not read, so onActivityResult can call this with null.
		intent.putExtra("punchMode", punchMode);
		startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
	}
	
	public void btnNfc_onClick(View v) {
		// open NFC app to scan NFC tag
		Intent intent = new Intent(this, TagScanActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN_NFC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // Each of the four branches acts only on RESULT_OK; a cancelled screen relaunches nothing
	    // and ends the scan loop.
	    if (requestCode == REQUEST_CODE_SCAN_BARCODE && resultCode == RESULT_OK) {
	        String scannedId = data.getStringExtra("SCAN_RESULT");
	        
            etStaffId.setText(scannedId);
            
			// open back barcode scanner for auto scanning
            Intent intent = new Intent(this, CaptureActivity.class);
			// Remembers the flash state reported by the scanner, defaulting to true when the extra
			// is absent, so the next scanner launch starts the same way.
			flashOn = data.getBooleanExtra("flashOn", true);
			intent.putExtra("flashOn", flashOn);
		    intent.putExtra("punchMode", punchMode);
		    
		    // In normal mode the prepared scanner intent is unused; the next input is chosen later
		    // from the details screen's result.
		    if (punchMode == Constants.PUNCH_MODE_NORMAL) {
		    	// go to manual entry screen
			    // open the punch detail screen
		    	btnAddManual_onClick(null);
		    } else {
		    	punchAndReadyToScan(scannedId, intent, REQUEST_CODE_SCAN_BARCODE);
		    }
	    }
	    
	    if (requestCode == REQUEST_CODE_SCAN_NFC && resultCode == RESULT_OK) {
	        String scannedId = data.getStringExtra("SCAN_RESULT");
	        
            etStaffId.setText(scannedId);
            
			// open NFC scanner again for auto scanning
            Intent intent = new Intent(this, TagScanActivity.class);
            
		    if (punchMode == Constants.PUNCH_MODE_NORMAL) {
		    	// go to manual entry screen
			    // open the punch detail screen
		    	btnAddManual_onClick(null);
		    } else {
			    // punch in with the new staff ID for continuous punch in mode
		    	punchAndReadyToScan(scannedId, intent, REQUEST_CODE_SCAN_NFC);		    	
		    }
	    }
	    
	    if (requestCode == REQUEST_CODE_PUNCH_MANUAL && resultCode == RESULT_OK) {
	        String keyInId = data.getStringExtra("staffId");
	        
            etStaffId.setText(keyInId);
            
			// open manual entry for continued manual Entry
            Intent intent = new Intent(this, ManualActivity.class);
            
		    if (punchMode == Constants.PUNCH_MODE_NORMAL) {
		    	// go to manual entry screen
			    // open the punch detail screen
		    	btnAddManual_onClick(null);
		    } else {
			    // punch in with the new staff ID for continued data entry mode
		    	punchAndReadyToScan(keyInId, intent, REQUEST_CODE_PUNCH_MANUAL);
		    }
	    }
	    
	    // After the details screen finishes, the field is cleared and the next input screen is
	    // picked from EXTRA_NEXT_ACTION, defaulting to manual key-in when the extra is missing; an
	    // unrecognised value opens nothing.
	    if (requestCode == REQUEST_CODE_PUNCH_IN && resultCode == RESULT_OK) {
	        // clear the edit text
	        punchLogAdapter.filterTimeCard("");
            etStaffId.setText("");
            
            int nextAction = data.getIntExtra(PunchInDetailsActivity.EXTRA_NEXT_ACTION, PunchInDetailsActivity.NEXT_ACTION_MANUAL);
            
            if (nextAction == PunchInDetailsActivity.NEXT_ACTION_MANUAL) {
	        	// if user ask for key in screen, then show manual screen 
            	Intent intent = new Intent(this, ManualActivity.class);
        		startActivityForResult(intent, REQUEST_CODE_PUNCH_MANUAL);	        	
            } else if (nextAction == PunchInDetailsActivity.NEXT_ACTION_BARCODE) {
            	// if user ask for barcode scanner, then show barcode scan screen
            	btnBarcode_onClick(null);
            } else if (nextAction == PunchInDetailsActivity.NEXT_ACTION_NFC) {
            	// if user ask for NFC screen, then show NFC screen
            	btnNfc_onClick(null);
            }
	    }
	}
	
	@Override
	protected void gotLocationAddress(String address) {
		// Stored for the next punchIn call; each new address replaces the last.
		this.address = address;
	}

	@Override
	protected void gotLocationCoordinates(Location location) {
		// Stays null until the first fix arrives, and punchIn receives whatever value is held at
		// that moment.
		this.location = location;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    
	    switch (id) {
	    case TIME_DIALOG_ID:
	    	// Preset to the current time, so selectedDateTime is not null even if the dialog is
	    	// closed without pressing the button.
	    	selectedDateTime = new Date();
	    	// custom dialog
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_datetime_picker);
			dialog.setTitle("Set Date Time");
			
			final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker);
			final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);
			Button btnSetDateTime = (Button) dialog.findViewById(R.id.btnSetDateTime);
			
			tp.setIs24HourView(true);
			// Only the hour is preset; the minute keeps the picker's own starting value.
			final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			tp.setCurrentHour(hour);
			
			final Dialog tempDialog = dialog;
			btnSetDateTime.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int day = dp.getDayOfMonth();
					int month = dp.getMonth();
					// Date.setYear counts years from 1900, so a picked year Y is stored as Y -
					// 1900; the picker's month is zero-based like Date.setMonth, so it passes
					// straight through. Seconds and milliseconds keep the values from the new
					// Date() below.
					int year = dp.getYear() - 1900;
					int hour = tp.getCurrentHour();
					int minute = tp.getCurrentMinute();
					selectedDateTime = new Date();
					selectedDateTime.setYear(year);
					selectedDateTime.setMonth(month);
					selectedDateTime.setDate(day);
					selectedDateTime.setHours(hour);
					selectedDateTime.setMinutes(minute);
					
					tempDialog.dismiss();
				}
			});
			
	      break;
	    }
	    
	    return dialog;
	}
	
	/**
	 * Checks run in a fixed order: device date-time settings, lookup error, missing employee, then
	 * the repeat-punch rule. Each failure plays the failure sound and still relaunches the input
	 * screen, and punchIn is reached only when all four pass.
	 */
	private void punchAndReadyToScan(String scannedId, final Intent intent, final int requestCode) {
		// punch in with the new staff ID for continuous punch in mode
		final boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(PunchInActivity.this);
		
		if (!hasCorrectDateTimeSettings) {
			playSoundEffect(false);

			AlertDialog dialog = getDialogUtil().getErrorDialog(
					getString(R.string.msg_date_time_settings), null, null, null, null);
			showDialogAndGoToScan(dialog, intent, requestCode);
			// Without this return the method would go on to look up and punch the staff, showing a
			// second dialog and scheduling a second relaunch.
			return;
		}
		
    	// check if staff exist in database and if employee has already punch in
		punchInDetails = getControllerHelper().getTimeCardController().findPunchDetails(scannedId, null);

		if (punchInDetails.getErrorMessage() != null) {
			playSoundEffect(false);
			
			AlertDialog dialog = getDialogUtil().getErrorDialog(
					punchInDetails.getErrorMessage(), null, null, null, null);
			showDialogAndGoToScan(dialog, intent, requestCode);
		} else if (punchInDetails.getEmployee() == null) {
			playSoundEffect(false);

			AlertDialog dialog = getDialogUtil().getErrorDialog(
					getString(R.string.msg_employee_not_found), null, null, null, null);
			showDialogAndGoToScan(dialog, intent, requestCode);
		} else if (!getControllerHelper().getTimeCardController().allowPIPO(scannedId, null, null)) {
			playSoundEffect(false);
			// check if allow punch in for same staff continuously
			AlertDialog dialog = getDialogUtil().getErrorDialog(
					scannedId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously), 
					null, null, null, null);
			showDialogAndGoToScan(dialog, intent, requestCode);
		} else {
			// start punch in process after the get locations
			final boolean succeed = getControllerHelper().getTimeCardController().punchIn(
					punchInDetails, location, address,
					Session.getInstance().getLoggedInEmployee(PunchInActivity.this).getTccUserNumber(),
					Session.getInstance().getSelectedVenue(PunchInActivity.this), actualTime, 
					selectedDateTime);
			
			// The success or failure sound is played only for barcode scans; NFC and manual
			// punches rely on the dialog alone.
			if (requestCode == REQUEST_CODE_SCAN_BARCODE) {
				playSoundEffect(succeed);
			}

			// The label is also set directly here, besides the update the observer makes on
			// notifyDataSetChanged.
			punchLogAdapter.filterTimeCard("");
			punchLogAdapter.notifyDataSetChanged();
			
			// update punch-in count			
			int pendingPunchOutCount = punchLogAdapter.getPendingPunchOutCount();
			String pendingPunchOutCountMsg = String.format(getString(R.string.label_punch_in_count), pendingPunchOutCount);
			tvPendingPunchOutCount.setText(pendingPunchOutCountMsg);
			
			if (succeed) {
				// schedule for submit time card alarm 
				SubmitTimeCardReceiver.scheduleSubmitTimeCard(PunchInActivity.this, 0);
				
				String staffId;

				// The NRIC/FIN is shown when present, otherwise the work pass number.
				if (punchInDetails.getEmployee().getNricFin() == null) {
					staffId = punchInDetails.getEmployee().getWorkPassNumber();
				} else {
					staffId = punchInDetails.getEmployee().getNricFin();
				}

				String employeeName = punchInDetails.getEmployee().getName();

				if (employeeName == null) {
					employeeName = getResources().getString(android.R.string.unknownName);
				}

				String dateString; 
				String timeString;
				
				// The shown time follows the same mode as the punch: the current time for
				// actual-time mode, the picked value for set-time mode, and otherwise today's date
				// joined with the job order's start time.
				if (actualTime) {
					Date date = new Date();
					dateString = DateUtil.dateToString(date, "dd/MM/yyyy");
					timeString = DateUtil.dateToString(date, "HH:mm");
				} else if (punchMode == Constants.PUNCH_MODE_SET_TIME) {
					dateString = DateUtil.dateToString(selectedDateTime, "dd/MM/yyyy");
					timeString = DateUtil.dateToString(selectedDateTime, "HH:mm");
				} else {
					String currentDate = DateUtil.getCurrentDateString();
					String punchInTime = punchInDetails.getJobOrderDetail().getStartTime();
					Date punchInDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchInTime);
					dateString = DateUtil.dateToString(punchInDate, "dd/MM/yyyy");
					timeString = DateUtil.dateToString(punchInDate, "HH:mm");
				}

				String info = getString(R.string.msg_punched_in) + "\n" + 
						"Staff ID: " + staffId + "\n" + 
						"Name: " + employeeName + "\n" + 
						"Date: " + dateString + "\n" + 
						"Time: " + timeString + "\n";
			
				AlertDialog infoDialog = getDialogUtil().getInfoDialog(
						info, null, null, null, null);
				showDialogAndGoToScan(infoDialog, intent, requestCode);
			} else {
				// if the punch in failed
				AlertDialog dialog = getDialogUtil().getErrorDialog(
						getString(R.string.msg_failed_to_punch_in), null, null, null, null);
				showDialogAndGoToScan(dialog, intent, requestCode);
			}
		}		
	}
	
	/**
	 * Shows the dialog, then after MILISECONDS_TO_DISPLAY_DIALOG milliseconds closes it and
	 * relaunches the given intent with the same request code, so its result comes back to the same
	 * branch of onActivityResult and scanning continues.
	 */
	private void showDialogAndGoToScan(final AlertDialog dialog, 
			final Intent intent, final int requestCode) {
		dialog.show();

		etStaffId.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing reopens once the user has left the screen.
				if (isFinishing()) {
					return;
				}
				dialog.dismiss();
				// Every relaunch, including NFC and manual entry, carries the last flash state the
				// barcode scanner reported.
				intent.putExtra("flashOn", flashOn);
				startActivityForResult(intent, requestCode);
			}
		}, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
	}
}
