/*
 * Shows the logged-in employee's punch screen: a venue dropdown rebuilt from the main controller
 * on every start, plus punch in, punch out and punch log buttons that stay disabled until a real
 * venue is chosen. Each button first saves the spinner's venue into the Session through setVenue
 * and then opens its activity. For punch in and punch out, a non-normal punch mode is checked
 * first against the device date/time settings, then against the venue's photo flag and the
 * time-break list, each of which can raise a dialog offering to switch to normal mode or continue.
 * Backing out clears the Session venue.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.TimeBreak;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.input.helper.KeyValueAdapter;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.service.CheckUpdateIntentService;
import sg.com.gartetec.mtcs.util.DateUtil;

public class MainActivity extends BaseActivity {
	
	/**
	 * The venue spinner's selected item id is read as a venue id, with
	 * Constants.SPINNER_VALUE_NO_SELECTION marking the placeholder row.
	 */
	Spinner spVenue;
	Button btnPunchIn, btnPunchOut, btnPunchLog;
	TextView tvLoggedInAs, tvName;
	RadioGroup rgPunchMode;
	/**
	 * Filled during a punch click and read later by the dialog listeners and checkVenueTimeBreak,
	 * so it holds the list from the most recent fetch.
	 */
	List<TimeBreak> timeBreaks;	
	
	/**
	 * Schedules time card submission first, then binds the views and fills the welcome labels from
	 * the Session's logged-in employee. The venue list is filled in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// schedule submission of time cards
		SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		this.spVenue = (Spinner) this.findViewById(R.id.spVenue);
		this.btnPunchIn = (Button) this.findViewById(R.id.btnPunchIn);
		this.btnPunchOut = (Button) this.findViewById(R.id.btnPunchOut);
		this.btnPunchLog = (Button) this.findViewById(R.id.btnPunchLog);
		this.tvLoggedInAs = (TextView) this.findViewById(R.id.tvLoggedInAs);
		this.tvName = (TextView) this.findViewById(R.id.tvName);
		this.rgPunchMode = (RadioGroup) this.findViewById(R.id.rgPunchMode);
		
		// The Session must hold a logged-in employee here, because getUserId is called on the
		// result with no null check.
		Employee employee = Session.getInstance().getLoggedInEmployee(this);
		String userId = employee.getUserId();
		
		// welcome message based on employee
		// fall back to a placeholder when the user id is unknown
		if (userId == null) {
			userId = getString(android.R.string.unknownName);
		}
		
		// The label resource is a format pattern, and its placeholder takes the user id or the
		// unknown-name fallback.
		String loggedInDescription = String.format(getString(R.string.label_logged_in_as), userId);
		tvLoggedInAs.setText(loggedInDescription);
		tvName.setText(employee.getName());
		
		// Re-evaluates the buttons on every selection change, including changes made when
		// refreshVenueDropdown swaps the adapter or restores the saved venue.
		this.spVenue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// show punch buttons only when venue selected
				togglePunchButtons();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { 
			
			}
		});
	}
	
	/**
	 * Rebuilds the dropdown each time the activity becomes visible, so venues changed while away
	 * are picked up.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		refreshVenueDropdown();
	}
	
	protected void refreshVenueDropdown() {
		// refresh dropdown every onStart() incase venue got updated
		List<Venue> venues = getControllerHelper().getMainController().getVenues();
		// Insertion order fixes the spinner positions. The placeholder is added first at position
		// 0, and each venue sits one position after its index in the venues list.
		LinkedHashMap<Long, String> venuesMap = new LinkedHashMap<Long, String>();		

		// default select text
		venuesMap.put(Constants.SPINNER_VALUE_NO_SELECTION, getString(R.string.label_select_venue));

		// Stays -1 when no venue is saved in the Session or the saved one is missing from the
		// fresh list. In that case the spinner keeps its default selection.
		int selectedVenueIndex = -1;
		Venue selectedVenue = Session.getInstance().getSelectedVenue(this);
		int index = 0;
		
		for (Venue venue : venues) {
			// Compares the unboxed values because == on two Long objects would compare references,
			// not ids.
			if (selectedVenue != null && selectedVenue.getVenueId().longValue() == venue.getVenueId().longValue()) {
				selectedVenueIndex = index;
			}			
			
			venuesMap.put(venue.getVenueId(), venue.getName());			
			index++;
		}
		
		// togglePunchButtons and setVenue both treat the spinner's selected item id as the venue
		// id key from this map.
		KeyValueAdapter adapter = new KeyValueAdapter(this, venuesMap);
		this.spVenue.setAdapter(adapter);
		
		// default selection venue index + 1 when it exists
		if (selectedVenueIndex != -1) {
			// Adds one to skip the placeholder row. For example, a saved venue third in the list
			// has index 2 and is selected at spinner position 3.
			spVenue.setSelection(selectedVenueIndex + 1);
		}
	}
	
	/**
	 * Only show punch buttons when venue specified
	 */
	public void togglePunchButtons() {
		// index 0 is default
		if (spVenue.getSelectedItemId() != Constants.SPINNER_VALUE_NO_SELECTION) {
			// A real venue is selected, so the three buttons and every radio button in the mode
			// group are enabled.
			this.btnPunchIn.setEnabled(true);
			this.btnPunchOut.setEnabled(true);
			this.btnPunchLog.setEnabled(true);

			// Each child of the group is cast to RadioButton, so the group may hold only radio
			// buttons.
			for (int i = 0; i < rgPunchMode.getChildCount(); i++) {
				((RadioButton) rgPunchMode.getChildAt(i)).setEnabled(true);
			}
		} else {
			// With the placeholder selected, every punch action and every mode choice is disabled.
			this.btnPunchIn.setEnabled(false);
			this.btnPunchOut.setEnabled(false);
			this.btnPunchLog.setEnabled(false);
			this.rgPunchMode.setEnabled(false);
			
			for (int i = 0; i < rgPunchMode.getChildCount(); i++) {
				((RadioButton) rgPunchMode.getChildAt(i)).setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Copies the spinner's venue into the Session so later screens and the punch checks can read
	 * it. When the placeholder is selected, the Session is left unchanged. If the query throws,
	 * the trace is printed and null is stored.
	 */
	private void setVenue() {
		// update selected venue
		long venueId = this.spVenue.getSelectedItemId();
		
		if (venueId != Constants.SPINNER_VALUE_NO_SELECTION) {
			Venue venue = null;
			
			try {
				venue = getDatabaseHelper().getVenueDao().queryForId(venueId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			Session.getInstance().setSelectedVenue(this, venue);
		}
	}
	
	/**
	 * Maps the checked radio button to a punch mode constant. When nothing is checked, or any
	 * other id is returned, the result is normal mode.
	 */
	private int getPunchMode() {
		// get punch mode
		int punchMode;
		
		switch (rgPunchMode.getCheckedRadioButtonId()) {
			case R.id.rbPunchModeBookingTime:
				punchMode = Constants.PUNCH_MODE_BOOKING_TIME;
				break;
			case R.id.rbPunchModeActualTime:
				punchMode = Constants.PUNCH_MODE_ACTUAL_TIME;
				break;
			case R.id.rbPunchModeSetTime:
				punchMode = Constants.PUNCH_MODE_SET_TIME;
				break;
			default:
				// normal mode
				punchMode = Constants.PUNCH_MODE_NORMAL;
				break;
		}
		
		return punchMode;
	}
	
	/**
	 * Invoked when btnPunchIn on click
	 * @param v
	 */
	public void btnPunchIn_onClick(View v) {
		// schedule service to check for update if there's any
		Intent checkUpdateIntent = new Intent(this, CheckUpdateIntentService.class);
		// Starts CheckUpdateIntentService through the wakeful library, which keeps the device
		// awake while the work is handed to the service.
		WakefulIntentService.sendWakefulWork(this, checkUpdateIntent);
		getDialogUtil().showToast(this.getString(R.string.msg_update_data));
		
		// Must run before the Session venue is read further down, so the checks use the venue
		// shown in the spinner.
		setVenue();
		
		final int punchMode = getPunchMode();
		final Intent intent = new Intent(this, PunchInActivity.class);
        intent.putExtra(Constants.LABEL_PUNCH_MODE, punchMode);
        
        // Normal mode skips the date, photo and time-break checks and opens the punch screen at
        // once.
        if (punchMode != Constants.PUNCH_MODE_NORMAL) {
        	boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
        	
        	if (!hasCorrectDateTimeSettings) {
        		// With wrong device time settings, the dialog only offers the system date settings
        		// or cancel, and the punch screen is not opened.
        		getDialogUtil().showErrorDialog(getString(R.string.msg_date_time_settings), 
        			getString(R.string.label_show_settings),
        			new DialogInterface.OnClickListener() {								
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        				}
        			}, getString(R.string.label_cancel), null);
        	} else {// check venue time break
        		// Kept in a field because the dialog listeners and checkVenueTimeBreak read it
        		// after this method returns.
        		timeBreaks = getControllerHelper().getTimeCardController().getTimeBreaks();
        		Venue venue = Session.getInstance().getSelectedVenue(this);
        		// A photo flag of 1 asks the user first. For example, with the flag at 1 and two
        		// time breaks, Continue leads on to the time-break dialog, while Switch at either
        		// dialog opens the screen in normal mode.
        		if (venue.getBarcodePhotoTaking().byteValue() == 1) {
        			String firstButton = "Switch";
        			DialogInterface.OnClickListener firstButtonListener = new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        					// Overwrites the mode extra on the same intent, so the punch screen
        					// opens in normal mode.
        					intent.putExtra(Constants.LABEL_PUNCH_MODE, Constants.PUNCH_MODE_NORMAL);
        					startActivity(intent);
        				}
        			};
        			String secondButton = "Continue";
        			DialogInterface.OnClickListener secondButtonListener = new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        					// Reads the timeBreaks field at click time, not when the dialog was
        					// built.
        					if (timeBreaks.size() > 0) {
        						checkVenueTimeBreak(intent);
        					} else {
        						startActivity(intent);
        					}
        				}
        			};
        			String msg = String.format(getString(R.string.msg_venue_picture_only_available_in_normal_mode),
        					getString(R.string.label_punch_mode_normal));
        			getDialogUtil().showErrorDialog(msg + getString(R.string.msg_continue_selected_mode_or_change_to_normal_mode), 
        					firstButton, firstButtonListener, secondButton, secondButtonListener);
        		} else if (timeBreaks.size() > 0) {
        			checkVenueTimeBreak(intent);
        		} else {
        			startActivity(intent);
        		}
        	}
        } else {
        	startActivity(intent);
        }
	}
	
	/**
	 * Invoked when punchOutBtn on click
	 * @param v
	 */
	public void btnPunchOut_onClick(View v) {
		// Follows the same flow as btnPunchIn_onClick but opens PunchOutActivity, with no update
		// check and no toast.
		setVenue();
		
		final int punchMode = getPunchMode();
		final Intent intent = new Intent(this, PunchOutActivity.class);
	    intent.putExtra(Constants.LABEL_PUNCH_MODE, punchMode);
	    
	    if (punchMode != Constants.PUNCH_MODE_NORMAL) {
        	boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
        	
        	if (!hasCorrectDateTimeSettings) {
        		getDialogUtil().showErrorDialog(getString(R.string.msg_date_time_settings), 
        			getString(R.string.label_show_settings),
        			new DialogInterface.OnClickListener() {								
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        				}
        			}, getString(R.string.label_cancel), null);
        	} else {// check venue time break
        		timeBreaks = getControllerHelper().getTimeCardController().getTimeBreaks();
        		Venue venue = Session.getInstance().getSelectedVenue(this);
        		if (venue.getBarcodePhotoTaking().byteValue() == 1) {
        			String firstButton = "Switch";
        			DialogInterface.OnClickListener firstButtonListener = new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        					intent.putExtra(Constants.LABEL_PUNCH_MODE, Constants.PUNCH_MODE_NORMAL);
        					startActivity(intent);
        				}
        			};
        			String secondButton = "Continue";
        			DialogInterface.OnClickListener secondButtonListener = new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        					if (timeBreaks.size() > 0) {
        						checkVenueTimeBreak(intent);
        					} else {
        						startActivity(intent);
        					}
        				}
        			};
        			String msg = String.format(getString(R.string.msg_venue_picture_only_available_in_normal_mode), 
        					getString(R.string.label_punch_mode_normal));
        			getDialogUtil().showErrorDialog(msg + getString(R.string.msg_continue_selected_mode_or_change_to_normal_mode), 
        					firstButton, firstButtonListener, secondButton, secondButtonListener);
        		} else if (timeBreaks.size() > 0) {
        			checkVenueTimeBreak(intent);
        		} else {
        			startActivity(intent);
        		}
        	}
	    } else {
	    	startActivity(intent);
	    }
	}
	
	/**
	 * Invoked when punchLogBtn on click
	 * @param v
	 */
	public void btnPunchLog_onClick(View v) {
		// The log opens in any punch mode, after the spinner's venue has been saved.
		setVenue();		
		Intent intent = new Intent(this, PunchLogActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Offers a switch to normal mode when time breaks exist. Both buttons start the given intent,
	 * and Switch first rewrites its mode extra. With an empty list, the intent starts directly.
	 */
	private void checkVenueTimeBreak(final Intent intent) {
		if (timeBreaks.size() > 0) {
			String firstButton = "Switch";
			DialogInterface.OnClickListener firstButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					intent.putExtra(Constants.LABEL_PUNCH_MODE, Constants.PUNCH_MODE_NORMAL);
					startActivity(intent);
				}
			};
			String secondButton = "Continue";
			DialogInterface.OnClickListener secondButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startActivity(intent);
				}
			};
			String msg = String.format(getString(R.string.msg_venue_time_break_only_available_in_normal_mode), 
					getString(R.string.label_punch_mode_normal));
			getDialogUtil().showErrorDialog(msg + getString(R.string.msg_continue_selected_mode_or_change_to_normal_mode), 
					firstButton, firstButtonListener, secondButton, secondButtonListener);
		} else {
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Clearing the venue means the next onStart restores no selection, so the buttons start
		// disabled.
		Session.getInstance().setSelectedVenue(this, null);
		finish();
	}
}
