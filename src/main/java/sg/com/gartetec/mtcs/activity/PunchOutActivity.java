/*
 * Runs the staff punch-out screen, where a staff ID is taken from a barcode scan, an NFC tag scan,
 * manual key-in or the text field, and is then used to close an open time card. In normal mode the
 * ID is handed to PunchOutDetailsActivity; in the other modes the activity checks date-time
 * settings and continuous-punch rules, lets the user pick an open card in SelectPunchInActivity,
 * then stamps that card in punchOut and saves it. After each result a dialog is shown, and when it
 * times out the same input screen is relaunched, so the screen works as a scanning loop. The
 * fields timeCard, punchOutDate, selectedDateTime, location, address and flashOn carry state
 * between these callbacks, and punchOut needs timeCard to have been loaded by the select-punch-in
 * result first.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.client.android.CaptureActivity;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sg.com.gartetec.mtcs.BaseLocationActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.helper.PunchLogAdapter;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.DateUtil;

public class PunchOutActivity extends BaseLocationActivity
{
	/**
	 * Dialog id for the date-time picker built in onCreateDialog; dialog ids and request codes are
	 * separate namespaces, so sharing the value 1 with the barcode request code does not clash.
	 */
	private static final int TIME_DIALOG_ID = 1;
	public static final int REQUEST_CODE_SELECT_PUNCH_IN = 3;
	/**
	 * Out time chosen in the picker dialog, used only in set-time mode.
	 */
	Date selectedDateTime;
	
	/**
	 * Each child activity gets its own request code, so at most one branch of onActivityResult
	 * matches a given result.
	 */
	private int REQUEST_CODE_SCAN_BARCODE = 1;
	private int REQUEST_CODE_PUNCH_OUT = 2;
	private int REQUEST_CODE_SCAN_NFC = 4;
	private int REQUEST_CODE_PUNCH_MANUAL = 5;

	EditText etStaffId;
	ListView lvPunchLog;
	TextView tvPendingPunchOutCount;
	/**
	 * Card chosen in the select-punch-in result; punchOut mutates and saves this instance.
	 */
	private TimeCard timeCard;
	/**
	 * Location and address arrive through the base class callbacks and may still be null at punch
	 * time, in which case the out location fields are left unset.
	 */
	private Location location;
	private String address;
	private int punchMode;
	
	PunchDetails punchInDetails;
	PunchLogAdapter punchLogAdapter;
	/**
	 * Out time for modes other than actual time and set time: today's date with the job order's
	 * end time, or the current time when that cannot be built.
	 */
	private Date punchOutDate;
	boolean actualTime = false;
	
	/**
	 * Flash state reported by the barcode scanner, passed back to every relaunched input screen.
	 */
	boolean flashOn;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The mode defaults to normal when the caller sets no extra, and it is read before the
		// layout so the picker dialog can be requested at once.
		punchMode = getIntent().getIntExtra(Constants.LABEL_PUNCH_MODE, Constants.PUNCH_MODE_NORMAL);
		if (punchMode == Constants.PUNCH_MODE_ACTUAL_TIME)
			actualTime = true;
		else if(punchMode == Constants.PUNCH_MODE_SET_TIME)
		{
			// The field is null on a fresh instance, so set-time mode opens the picker on every
			// creation.
			if(selectedDateTime == null)
				showDialog(TIME_DIALOG_ID);
		}

		setContentView(R.layout.activity_punch_out);
		
		// Get location
		getLocation();

		// Initialise components
		etStaffId = (EditText) findViewById(R.id.etStaffId);
		lvPunchLog = (ListView) findViewById(R.id.lvPunchLog);
		tvPendingPunchOutCount = (TextView) findViewById(R.id.tvPendingPunchOutCount);

		// Letters entered into the staff ID field are converted to uppercase.
		etStaffId.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		// Bind ListView to Adapter
		punchLogAdapter = new PunchLogAdapter(this, false);

		// Keeps the pending punch-out label in step with the adapter whenever the adapter reports
		// a change.
		punchLogAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				int pendingPunchOutCount = punchLogAdapter.getPendingPunchOutCount();
				String pendingPunchOutCountMsg = String.format(getString(R.string.label_pending_punch_out_count), pendingPunchOutCount);
				tvPendingPunchOutCount.setText(pendingPunchOutCountMsg);
			}
		});

		lvPunchLog.setAdapter(punchLogAdapter);
		// This first notification fires the observer, so the label is filled when the screen
		// opens.
		punchLogAdapter.notifyDataSetChanged();

		// Add listener to list view
		lvPunchLog.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row only copies a staff ID into the field, and only for a card that
				// has no out time yet.
				TimeCard timeCard = punchLogAdapter.getTimeCard(position);
				// Only punched-in task is clickable
				if (timeCard.getOutPunchDatetime() == null)
				{
					String staffId;
					String tccUserNumber = timeCard.getTccUserNumber();
					// A card with a TCC user number gets its staff ID from the matching employee;
					// if no employee is found, the field is left unchanged.
					if (tccUserNumber != null)
					{
						Employee employee = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(tccUserNumber, false);
						staffId = employee == null ? null : employee.getStaffId();
					}
					else
					{
						staffId = timeCard.getStaffId();
					}
					if (staffId != null)
						etStaffId.setText(staffId);
				}
			}
		});

		addReceiver(Constants.ACTION_TIME_CARD_SUBMITTED, timeCardSubmittedReceiver);
	}

	/**
	 * With a view (the button) this opens ManualActivity; with null, as the result handlers call
	 * it, it validates the ID already placed in the field and opens the details screen.
	 */
	public void btnAddManual_onClick(View v)
	{
		if (v != null)
		{
			startActivityForResult(new Intent(this, ManualActivity.class), REQUEST_CODE_PUNCH_MANUAL);
		}
		else
		{
			// Validate staff id
			String staffId = etStaffId.getText().toString();
			// An empty ID shows an error on the field and nothing is launched.
			if (staffId.equals(""))
			{
				String emptyStaffIdMsg = getResources().getString(R.string.msg_staff_id_empty);
				setError(etStaffId, emptyStaffIdMsg);
			}
			else if(!getControllerHelper().getTimeCardController().allowPIPO(staffId, null, null))
			{
				// allowPIPO returning false blocks the punch for this staff ID and shows the
				// continuous-punch error instead.
				getDialogUtil().showErrorDialog(staffId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously));
			}
			else
			{
				// The details screen receives the ID, entry type 1 and the actual-time flag; its
				// answer comes back as REQUEST_CODE_PUNCH_OUT.
				Intent punchOutIntent = new Intent(this, PunchOutDetailsActivity.class);
				punchOutIntent.putExtra("staffId", staffId);
				if(v == null)
					punchOutIntent.putExtra("entryType", 1);
				punchOutIntent.putExtra("actualTimeMode", actualTime);
				startActivityForResult(punchOutIntent, REQUEST_CODE_PUNCH_OUT);
			}
		}
	}

	public void btnBarcode_onClick(View v)
	{
		Intent intent = new Intent(this, CaptureActivity.class);
		// The scanner receives the mode so that it can run in it; this is also called with null
		// after the details screen finishes.
		intent.putExtra("punchMode", punchMode);
		startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
	}

	public void btnNfc_onClick(View v)
	{
		Intent intent = new Intent(this, TagScanActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN_NFC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The branches below are separate ifs rather than else-ifs; because the request codes are
		// distinct, only one of them runs for a given result.
		if (requestCode == REQUEST_CODE_SCAN_BARCODE && resultCode == RESULT_OK)
		{
			String scannedId = data.getStringExtra("SCAN_RESULT");
			etStaffId.setText(scannedId);
			// A missing flashOn extra counts as on.
			flashOn = data.getBooleanExtra("flashOn", true);

			// Prepared ahead of time so that every failure dialog below can reopen the scanner
			// after it times out.
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("punchMode", punchMode);
			intent.putExtra("flashOn", flashOn);
			
			// In normal mode the scanned ID is validated and forwarded by
			// btnAddManual_onClick(null), using the text just placed in the field.
			if(punchMode == Constants.PUNCH_MODE_NORMAL){
				btnAddManual_onClick(null);
			}else{
				// Each failed check plays the error sound, shows a dialog that leads back to the
				// scanner, and returns so that no later check runs.
				boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
				if (!hasCorrectDateTimeSettings)
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(getString(R.string.msg_date_time_settings), null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
					return;
				}
				
				
				if(!getControllerHelper().getTimeCardController().allowPIPO(scannedId, null, null))
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(scannedId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously), null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
					return;
				}
				
				List<TimeCard> timeCardList;
				// Open cards for the scanned ID; none gives the cannot-find error, and one or more
				// opens the picker with NEXT_ACTION_BARCODE so its result knows to reopen the
				// scanner.
				timeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(scannedId, null);

				if (timeCardList.size() == 0)
				{
					// No punched-in task
					playSoundEffect(false);

					AlertDialog dialog = getDialogUtil().getErrorDialog(String.format(getString(R.string.msg_cannot_find_punch_in), scannedId),
							null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
				}
				else
				{
					playSoundEffect(true);
					
					Intent selectPunchInIntent = new Intent(this, SelectPunchInActivity.class);
					selectPunchInIntent.putExtra("staff_id", scannedId);
					selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_KEY_NEXT_ACTION, SelectPunchInActivity.NEXT_ACTION_BARCODE);
					startActivityForResult(selectPunchInIntent, REQUEST_CODE_SELECT_PUNCH_IN);
				}
			}
			

			
		}

		
		// Mirrors the barcode branch with the tag-scan screen, except that the success path plays
		// no sound; flashOn is still added when the screen is relaunched.
		if (requestCode == REQUEST_CODE_SCAN_NFC && resultCode == RESULT_OK)
		{
			String scannedId = data.getStringExtra("SCAN_RESULT");
			etStaffId.setText(scannedId);

			Intent intent = new Intent(this, TagScanActivity.class);
			intent.putExtra("punchMode", punchMode);

			if(punchMode == Constants.PUNCH_MODE_NORMAL){
				btnAddManual_onClick(null);
			}else{
				boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
				if (!hasCorrectDateTimeSettings)
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(getString(R.string.msg_date_time_settings), null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
					return;
				}
				
				
				if(!getControllerHelper().getTimeCardController().allowPIPO(scannedId, null, null))
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(scannedId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously), null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
					return;
				}
				
				List<TimeCard> timeCardList;
				timeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(scannedId, null);

				if (timeCardList.size() == 0)
				{
					// No punched-in task
					playSoundEffect(false);

					AlertDialog dialog = getDialogUtil().getErrorDialog(String.format(getString(R.string.msg_cannot_find_punch_in), scannedId),
							null, null, null, null);

					showDialogAndGoToScan(dialog, intent, requestCode);
				}
				else
				{
					// Punched-in tasks found, navigate to SelectPunchInActivity for user to select.
					Intent selectPunchInIntent = new Intent(this, SelectPunchInActivity.class);
					selectPunchInIntent.putExtra("staff_id", scannedId);
					selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_KEY_NEXT_ACTION, SelectPunchInActivity.NEXT_ACTION_NFC);
					startActivityForResult(selectPunchInIntent, REQUEST_CODE_SELECT_PUNCH_IN);
				}
			}
			
			
		}

		// Same checks as the scan branches, with ManualActivity as the screen to return to and
		// NEXT_ACTION_MANUAL passed to the picker.
		if (requestCode == REQUEST_CODE_PUNCH_MANUAL && resultCode == RESULT_OK)
		{
			String keyInId = data.getStringExtra("staffId");
			etStaffId.setText(keyInId);
			

			if(punchMode == Constants.PUNCH_MODE_NORMAL){
				btnAddManual_onClick(null);
			}else{
				Intent punchIntent = new Intent(this, ManualActivity.class);
				punchIntent.putExtra("punchMode", punchMode);
				boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
				if (!hasCorrectDateTimeSettings)
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(getString(R.string.msg_date_time_settings), null, null, null, null);

					showDialogAndGoToScan(dialog, punchIntent, requestCode);
					return;
				}
				
				
				if(!getControllerHelper().getTimeCardController().allowPIPO(keyInId, null, null))
				{
					playSoundEffect(false);
					
					AlertDialog dialog = getDialogUtil().getErrorDialog(keyInId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously), null, null, null, null);

					showDialogAndGoToScan(dialog, punchIntent, requestCode);
					return;
				}
				
				List<TimeCard> timeCardList;
				timeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(keyInId, null);

				if (timeCardList.size() == 0)
				{
					// No punched-in task
					playSoundEffect(false);

					AlertDialog dialog = getDialogUtil().getErrorDialog(String.format(getString(R.string.msg_cannot_find_punch_in), keyInId),
							null, null, null, null);

					showDialogAndGoToScan(dialog, punchIntent, requestCode);
				}
				else
				{
					Intent selectPunchInIntent = new Intent(this, SelectPunchInActivity.class);
					selectPunchInIntent.putExtra("staff_id", keyInId);
					selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_KEY_NEXT_ACTION, SelectPunchInActivity.NEXT_ACTION_MANUAL);
					startActivityForResult(selectPunchInIntent, REQUEST_CODE_SELECT_PUNCH_IN);
				}
			}
			

		}
		
		if (requestCode == REQUEST_CODE_SELECT_PUNCH_IN && resultCode == RESULT_OK)
		{
			// A missing card id gives -1, and a missing next action falls back to the barcode
			// scanner.
			long timeCardId = data.getLongExtra("selected_time_card_id", -1);
			int nextAction = data.getIntExtra(SelectPunchInActivity.EXTRA_KEY_NEXT_ACTION, SelectPunchInActivity.NEXT_ACTION_BARCODE);
			
			// The loaded card becomes the shared timeCard that punchOut edits.
			timeCard = getControllerHelper().getTimeCardController().getTimeCard(timeCardId);
			
			
			String jobOrderDetailsNumber = timeCard.getJobOrderDetailsNumber();
			
			JobOrderDetails jobOrderDetails = null;
			
			
			
			// Takes the first job order detail whose number matches; an SQLException is printed
			// and leaves it null, which leads to the fallback below.
			try
			{
				jobOrderDetails = getDatabaseHelper().getJobOrderDetailsDao().queryForFirst(
						getDatabaseHelper().getJobOrderDetailsDao().queryBuilder().where().eq("job_order_details_number", jobOrderDetailsNumber).prepare());
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			
			punchOutDate = null;
			if (jobOrderDetails != null)
			{
				String currentDate = DateUtil.getCurrentDateString();
				String punchOutTime = jobOrderDetails.getEndTime();
				// The punch-out time is today's date joined by a space to the job order's end time
				// and parsed as an SQL datetime. When this lookup finds nothing, it falls back to
				// now.
				punchOutDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchOutTime);
			}
			// Also covers a string that fails to parse. For example, an end time of "18:00:00"
			// gives today's date string, a space, then "18:00:00", and that whole string is
			// parsed.
			if (punchOutDate == null)
			{
				punchOutDate = new Date();
			}
			
			// The next action decides which input screen punchOut reopens and under which request
			// code its result will arrive.
			if(nextAction == SelectPunchInActivity.NEXT_ACTION_MANUAL){
				Intent punchIntent = new Intent(this, ManualActivity.class);
				punchIntent.putExtra("punchMode", punchMode);
				punchOut(punchIntent, REQUEST_CODE_PUNCH_MANUAL);
			} else if(nextAction == SelectPunchInActivity.NEXT_ACTION_BARCODE){
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.putExtra("punchMode", punchMode);
				punchOut(intent, REQUEST_CODE_SCAN_BARCODE);
			}else {
				Intent intent = new Intent(this, TagScanActivity.class);
				intent.putExtra("punchMode", punchMode);
				punchOut(intent, REQUEST_CODE_SCAN_NFC);
			}
		}
		
		if (requestCode == REQUEST_CODE_PUNCH_OUT && resultCode == RESULT_OK)
		{
			// Reset staff ID
			punchLogAdapter.filterTimeCard("");
			etStaffId.setText("");
			
			// Without the extra, the next screen is ManualActivity; a value other than the three
			// handled here starts nothing.
			int nextAction = data.getIntExtra(PunchOutDetailsActivity.EXTRA_NEXT_ACTION, PunchOutDetailsActivity.NEXT_ACTION_MANUAL);
			if(nextAction == PunchOutDetailsActivity.NEXT_ACTION_MANUAL){
				startActivityForResult(new Intent(this, ManualActivity.class), REQUEST_CODE_PUNCH_MANUAL);		
			} else if(nextAction == PunchOutDetailsActivity.NEXT_ACTION_BARCODE){
				btnBarcode_onClick(null);
			}else if(nextAction == PunchOutDetailsActivity.NEXT_ACTION_NFC){
				btnNfc_onClick(null);
			}
		}
	}

	/**
	 * Registered in onCreate; reloads the unfiltered list when a submission broadcast arrives, so
	 * submitted cards show their new state.
	 */
	private BroadcastReceiver timeCardSubmittedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			punchLogAdapter.filterTimeCard("");
		}
	};

	@Override
	protected void gotLocationAddress(String address)
	{
		this.address = address;
	}

	@Override
	protected void gotLocationCoordinates(Location location)
	{
		this.location = location;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;

		switch (id)
		{
			case TIME_DIALOG_ID:
				// Set to now before the user confirms, so set-time mode has an out time even if
				// the dialog is closed without pressing the button.
				this.selectedDateTime = new Date();
				d = new Dialog(this);

				d.setContentView(R.layout.dialog_datetime_picker);
				d.setTitle("Set Date Time");

				final DatePicker dp = (DatePicker) d.findViewById(R.id.datePicker);
				final TimePicker tp = (TimePicker) d.findViewById(R.id.timePicker);
				Button btnSetDateTime = (Button) d.findViewById(R.id.btnSetDateTime);

				// 24-hour view with the current hour preset; the minute keeps the picker's own
				// default.
				tp.setIs24HourView(true);
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				tp.setCurrentHour(hour);

				final Dialog dialog = d;

				btnSetDateTime.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int day = dp.getDayOfMonth();
						int month = dp.getMonth();
						// The deprecated Date setters take the year minus 1900 and a zero-based
						// month, and DatePicker.getMonth is already zero-based; a picker year Y is
						// stored as Y - 1900.
						int year = dp.getYear() - 1900;
						int hour = tp.getCurrentHour();
						int minute = tp.getCurrentMinute();

						// Seconds and milliseconds are not set here, so they keep the values from
						// the moment the button is pressed.
						selectedDateTime = new Date();
						selectedDateTime.setYear(year);
						selectedDateTime.setMonth(month);
						selectedDateTime.setDate(day);
						selectedDateTime.setHours(hour);
						selectedDateTime.setMinutes(minute);

						dialog.dismiss();
					}
				});

				break;
		}
		return d;
	}

	private void punchOut(Intent intent, int requestCode)
	{
		// The logged-in employee's TCC user number is recorded as the out supervisor.
		timeCard.setOutClientSupervisorNumber(Session.getInstance().getLoggedInEmployee(this).getTccUserNumber());

		// The out time is the current time in actual-time mode, the picked time in set-time mode,
		// and otherwise punchOutDate from the select-punch-in step.
		if (actualTime)
		{
			timeCard.setOutPunchDatetime(DateUtil.getCurrentDatetimeString());
		}
		else if(punchMode == Constants.PUNCH_MODE_SET_TIME)
		{
			timeCard.setOutPunchDatetime(DateUtil.dateToString(selectedDateTime, "yyyy-MM-dd HH:mm:ss"));
		}else{			
			timeCard.setOutPunchDatetime(DateUtil.dateToString(punchOutDate, "yyyy-MM-dd HH:mm:ss"));
		}
		// The mobile timestamp is always the device's current time, whatever the mode.
		timeCard.setOutMobileDatetime(DateUtil.getCurrentDatetimeString());
		if (location != null)
		{
			timeCard.setOutLatitude(location.getLatitude());
			timeCard.setOutLongitude(location.getLongitude());
		}
		if (address != null)
		{
			timeCard.setOutAddress(address);
		}
		timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
		// Pending flag 1 marks the card for the background submission scheduled below.
		timeCard.setPendingSubmission((byte) 1);

		boolean succeed = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);

		if (succeed)
		{
			// Update list view data
			punchLogAdapter.filterTimeCard("");
			// The notification also fires the observer; the label is then set directly as well.
			punchLogAdapter.notifyDataSetChanged();

			// Update punch in count
			int pendingPunchOutCount = punchLogAdapter.getPendingPunchOutCount();
			String pendingPunchOutCountMsg = String.format(getString(R.string.label_pending_punch_out_count), pendingPunchOutCount);
			tvPendingPunchOutCount.setText(pendingPunchOutCountMsg);

			// Schedule time card to be submitted to server in background
			SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

			String employeeName;
			String employeeIdentifier;

			Employee employee = null;
			// The identifier starts as the platform's unknown-name string, and a found employee
			// replaces it with the NRIC/FIN, or failing that the work pass number.
			employeeIdentifier = getString(android.R.string.unknownName);

			if (timeCard.getTccUserNumber() != null)
			{
				employee = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
			}

			if (employee != null)
			{
				employeeName = employee.getName();
				if (employee.getNricFin() != null)
				{
					employeeIdentifier = employee.getNricFin();
				}
				else if (employee.getWorkPassNumber() != null)
				{
					employeeIdentifier = employee.getWorkPassNumber();
				}
			}
			else
			{
				// Without a matching employee, the card's own name and staff ID are used, with
				// unknown-name standing in when the name is null.
				if (timeCard.getEmployeeName() == null)
				{
					employeeName = getString(android.R.string.unknownName);
				}
				else
				{
					employeeName = timeCard.getEmployeeName();
				}
				employeeIdentifier = timeCard.getStaffId();
			}

			String date;
			String time;

			// The date and time shown are recomputed rather than read back from the saved card.
			// Actual-time mode takes a fresh current time, and the other mode repeats the job
			// order lookup, keeping the earlier punchOutDate when that lookup finds nothing.
			if (actualTime)
			{
				Date currDateTime = new Date();
				date = DateUtil.dateToString(currDateTime, "dd/MM/yyyy");
				time = DateUtil.dateToString(currDateTime, "HH:mm");
			}
			else if(punchMode == Constants.PUNCH_MODE_SET_TIME)
			{
				date = DateUtil.dateToString(selectedDateTime, "dd/MM/yyyy");
				time = DateUtil.dateToString(selectedDateTime, "HH:mm");
			}
			else
			{
				String jobOrderDetailsNumber = timeCard.getJobOrderDetailsNumber();

				JobOrderDetails jobOrderDetails = null;

				try
				{
					jobOrderDetails = getDatabaseHelper().getJobOrderDetailsDao().queryForFirst(
							getDatabaseHelper().getJobOrderDetailsDao().queryBuilder().where().eq("job_order_details_number", jobOrderDetailsNumber).prepare());
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				

				if (jobOrderDetails != null)
				{
					String currentDate = DateUtil.getCurrentDateString();
					String punchOutTime = jobOrderDetails.getEndTime();

					punchOutDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchOutTime);
				}
				
				date = DateUtil.dateToString(punchOutDate, "dd/MM/yyyy");
				time = DateUtil.dateToString(punchOutDate, "HH:mm");
			}

			// The confirmation text lists staff ID, name, date in dd/MM/yyyy and time in HH:mm.
			String msg = getString(R.string.msg_punched_out) + "\n" + "Staff ID: " + employeeIdentifier + "\n" + "Name: " + employeeName + "\n"
					+ "Date: " + date + "\n" + "Time: " + time + "\n";
			AlertDialog infoDialog = getDialogUtil().getInfoDialog(msg, null, null, null, null);

			showDialogAndGoToScan(infoDialog, intent, requestCode);
		}
		else
		{
			// On a failed save the error dialog still leads back to the same input screen, so the
			// loop continues.
			AlertDialog errorDialog = getDialogUtil().getErrorDialog(getString(R.string.msg_failed_to_punch_out), null, null, null, null);
			showDialogAndGoToScan(errorDialog, intent, requestCode);
		}
	}
	
	/**
	 * Shows the dialog, then after MILISECONDS_TO_DISPLAY_DIALOG dismisses it and relaunches the
	 * given screen under requestCode, so its result re-enters onActivityResult.
	 */
	private void showDialogAndGoToScan(final AlertDialog dialog, final Intent intent, final int requestCode)
	{
		int timeout = Constants.MILISECONDS_TO_DISPLAY_DIALOG;

		dialog.show();

		// Dismiss the dialog after the timeout and return to the scan screen
		etStaffId.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Nothing reopens once the user has left the screen.
				if (isFinishing())
					return;
				dialog.dismiss();
				// flashOn is added to every relaunch, including the tag-scan and manual screens.
				intent.putExtra("flashOn", flashOn);
				startActivityForResult(intent, requestCode);
			}
		}, timeout);
	}
}
