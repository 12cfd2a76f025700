/*
 * Collects punch-out details for one staff member's open time card and saves them for later
 * submission. onCreate starts SelectPunchInActivity with the staff id, builds the photo area and
 * break checkboxes, and then hides the whole content view. onActivityResult loads the chosen time
 * card, sets the default punch-out time and reveals the content. The manual, barcode and NFC
 * buttons all run punchOut, which checks the input, fills the out fields, saves the card,
 * schedules submission and hands the chosen next action back to the caller. Location and address
 * arrive through the base-class callbacks and are stored only if they have arrived by punch-out
 * time.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.gartetec.mtcs.BaseLocationActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.TimeBreak;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.BitmapUtil;
import sg.com.gartetec.mtcs.util.DateUtil;
import sg.com.gartetec.mtcs.util.EncodeUtil;

public class PunchOutDetailsActivity extends BaseLocationActivity {

	public static final String EXTRA_KEY_ENTRY_TYPE = "entryType";
	public static final String EXTRA_STAFF_ID = "staffId";

	public static final int REQUEST_CODE_TAKE_PHOTO = 0;
	public static final int REQUEST_CODE_SELECT_PUNCH_IN = 1;

	public static final int ENTRY_TYPE_BARCODE = 1;
	public static final int ENTRY_TYPE_MANUAL = 2;
	public static final int ENTRY_TYPE_NFC = 3;

	public static final int NEXT_ACTION_MANUAL = 0;
	public static final int NEXT_ACTION_BARCODE = 1;
	public static final int NEXT_ACTION_NFC = 2;

	public static final String EXTRA_NEXT_ACTION = "next_action";

	LinearLayout llExistingEmployee;
	TextView tvName;
	TextView tvStaffId;
	TextView tvPunchInDateTime;
	LinearLayout llEmployeePhoto;
	ImageView ivEmployeePhoto;
	ImageButton btnTakePhoto;
	Button btnDate;
	Button btnTime;
	LinearLayout llTimeBreakContainer;
	LinearLayout llTimeBreak;

	private TimeCard timeCard;
	private Date punchOutDate; // the date that the user punches out
	private Location location;
	private String address;
	private int entryType; // 1-barcode/ 2-manual/ 3-NFC
	/**
	 * When true, refreshButtonDateTime replaces punchOutDate with the device clock instead of the
	 * job-order end time.
	 */
	private boolean actualTime = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actualTime = getIntent().getBooleanExtra("actualTimeMode", false);
		String staffId = getIntent().getStringExtra(EXTRA_STAFF_ID);
		entryType = getIntent().getIntExtra(EXTRA_KEY_ENTRY_TYPE, ENTRY_TYPE_MANUAL);
		// Without a staff id there is no time card to select, so the activity closes before any
		// layout is set.
		if (staffId == null) {
			this.finish();
			return;
		}
		// The selection screen starts before the layout is built, and timeCard and punchOutDate
		// stay null until its result reaches onActivityResult. The content view is kept hidden
		// until then, so the buttons that read them cannot be used.
		Intent intent = new Intent(this, SelectPunchInActivity.class);
		intent.putExtra(SelectPunchInActivity.EXTRA_STAFF_ID, staffId);
		startActivityForResult(intent, REQUEST_CODE_SELECT_PUNCH_IN);

		setContentView(R.layout.activity_punch_out_details);
		getLocation();

		llExistingEmployee = (LinearLayout) findViewById(R.id.llExistingEmployee);
		tvStaffId = (TextView) findViewById(R.id.tvStaffId);
		tvName = (TextView) findViewById(R.id.tvName);
		tvPunchInDateTime = (TextView) findViewById(R.id.tvPunchInDateTime);
		llEmployeePhoto = (LinearLayout) findViewById(R.id.llEmployeePhoto);
		ivEmployeePhoto = (ImageView) findViewById(R.id.ivEmployeePhoto);
		btnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
		btnDate = (Button) findViewById(R.id.btnDate);
		btnTime = (Button) findViewById(R.id.btnTime);
		llTimeBreak = (LinearLayout) findViewById(R.id.llTimeBreak);
		llTimeBreakContainer = (LinearLayout) findViewById(R.id.llTimeBreakContainer);

		// The photo section is hidden when the venue setting for this entry type is 0, and
		// punchOut only requires a photo while the section is visible. A missing entry type counts
		// as manual.
		if (entryType == ENTRY_TYPE_BARCODE || entryType == ENTRY_TYPE_NFC) {
			if (Session.getInstance().getSelectedVenue(this).getBarcodePhotoTaking() == 0) {
				llEmployeePhoto.setVisibility(View.GONE);
			}
		}
		if (entryType == ENTRY_TYPE_MANUAL) {
			if (Session.getInstance().getSelectedVenue(this).getManualPhotoTaking() == 0) {
				llEmployeePhoto.setVisibility(View.GONE);
			}
		}

		List<TimeBreak> timeBreaks = getControllerHelper().getTimeCardController().getTimeBreaks();
		// With no configured breaks, llTimeBreak gets no children, so punchOut records no breaks.
		if (timeBreaks.size() == 0) {
			llTimeBreakContainer.setVisibility(View.GONE);
		} else {

			// One listener is shared by every checkbox and recounts the checked boxes after each
			// change. At three it undoes the change: with two boxes checked, checking a third
			// gives selected 3 and unchecks it. The listener then fires again with a count of 2,
			// which changes nothing. At most two breaks stay selected, matching the two break
			// slots in punchOut.
			CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int selected = 0;
					int c = llTimeBreak.getChildCount();
					for (int i = 0; i < c; i++) {
						CheckBox cb = (CheckBox) llTimeBreak.getChildAt(i);
						if (cb.isChecked()) {
							selected++;
						}
					}
					if (selected == 3) {
						buttonView.setChecked(!isChecked);
						getDialogUtil().showInfoDialog(getString(R.string.msg_break_time_limit));
					}
				}
			};

			LayoutInflater inflater = LayoutInflater.from(this);
			for (TimeBreak timeBreak : timeBreaks) {
				CheckBox cb = (CheckBox) inflater.inflate(R.layout.check_box_time_break, llTimeBreak, false);
				cb.setText(timeBreak.getName());
				cb.setTag(timeBreak);
				cb.setOnCheckedChangeListener(occl);
				cb.setChecked(false);
				llTimeBreak.addView(cb);
			}

		}

		// hide the content view for now
		findViewById(android.R.id.content).setVisibility(View.GONE);

	}

	/**
	 * In actual-time mode punchOutDate becomes the current clock, which the buttons then show.
	 */
	private void refreshButtonDateTime() {
		String date = "";
		String time = "";
		if (!actualTime) {
			date = DateUtil.dateToString(punchOutDate, "dd/MM/yyyy");
			time = DateUtil.dateToString(punchOutDate, "HH:mm");
		} else {
			// The chained assignment stores the clock in the field, so punchOut saves the same
			// time that the buttons show.
			Date date1 = punchOutDate = new Date();
			date = DateUtil.dateToString(date1, "dd/MM/yyyy");
			time = DateUtil.dateToString(date1, "HH:mm");
		}
		btnDate.setText(date);
		btnTime.setText(time);
	}

	/**
	 * A matching employee record wins: its name, plus its NRIC/FIN, or failing that its work pass
	 * number, or else the unknown-name placeholder. Without a TCC user number or a matching
	 * record, the name and staff id stored on the time card are shown.
	 */
	private void populateEmployeeDetails(TimeCard timeCard) {
		Employee employee = null;
		String employeeName = getString(android.R.string.unknownName);
		String employeeIdentifier = getString(android.R.string.unknownName);
		if (timeCard.getTccUserNumber() != null) {
			employee = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
		}

		if (employee != null) {
			employeeName = employee.getName();
			if (employee.getNricFin() != null) {
				employeeIdentifier = employee.getNricFin();
			} else if (employee.getWorkPassNumber() != null) {
				employeeIdentifier = employee.getWorkPassNumber();
			}
		} else {
			employeeName = timeCard.getEmployeeName();
			employeeIdentifier = timeCard.getStaffId();
		}
		tvName.setText(employeeName);
		tvStaffId.setText(employeeIdentifier);
	}

	public void btnManual_onClick(final View v) {
		// The button is disabled for 1500 ms and re-enabled by the posted runnable, so a quick
		// double tap cannot run punchOut twice.
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500);

		punchOut(NEXT_ACTION_MANUAL);
	}

	public void btnBarcode_onClick(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500);
		punchOut(NEXT_ACTION_BARCODE);
	}

	public void btnNfc_onClick(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500);
		punchOut(NEXT_ACTION_NFC);
	}

	/**
	 * Returns false without saving when the device date/time settings fail DateUtil's check (the
	 * dialog offers to open the system date settings) or when a required photo is missing.
	 */
	private boolean punchOut(int nextAction) {
		boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
		if (!hasCorrectDateTimeSettings) {
			getDialogUtil().showErrorDialog(
					getString(R.string.msg_date_time_settings),
					getString(R.string.label_show_settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
						}
					}, getString(R.string.label_cancel), null);
			return false;
		}
		ArrayList<String> errors = new ArrayList<String>();

		// check photo
		if (llEmployeePhoto.getVisibility() == View.VISIBLE) {
			// The photo counts as taken only once onActivityResult has stored the decoded Bitmap
			// in the image view's tag.
			if (ivEmployeePhoto.getTag() == null) {
				errors.add(getString(R.string.msg_take_photo));
			}
		}

		if (errors.size() > 0) {
			getDialogUtil().showErrorDialog(TextUtils.join("\n", errors));
			return false;
		}

		// The out supervisor number is taken from the logged-in employee, not from the employee
		// being punched out.
		timeCard.setOutClientSupervisorNumber(Session.getInstance().getLoggedInEmployee(this).getTccUserNumber());
		// The punch-out time is the possibly user-edited punchOutDate, while the mobile datetime
		// records the device clock at save time, so the two can differ.
		timeCard.setOutPunchDatetime(DateUtil.dateToString(punchOutDate, "yyyy-MM-dd HH:mm:ss"));
		timeCard.setOutMobileDatetime(DateUtil.getCurrentDatetimeString());

		if (ivEmployeePhoto.getTag() != null) {
			timeCard.setOutPhoto(EncodeUtil.encodeBitmapAsBase64String((Bitmap) ivEmployeePhoto.getTag()));
		}
		if (location != null) {
			timeCard.setOutLatitude(location.getLatitude());
			timeCard.setOutLongitude(location.getLongitude());
		}
		if (address != null) {
			timeCard.setOutAddress(address);
		}

		// Checked breaks are taken in display order. One fills slot 1 if both its start and
		// interval are null, otherwise it goes to slot 2. With A and B checked on an empty card, A
		// goes to slot 1 and B to slot 2. If slot 1 is already filled, every checked break writes
		// slot 2 and the last one wins.
		int c = llTimeBreak.getChildCount();
		for (int i = 0; i < c; i++) {
			CheckBox cb = (CheckBox) llTimeBreak.getChildAt(i);
			if (cb.isChecked()) {
				TimeBreak timeBreak = (TimeBreak) cb.getTag();
				if (timeCard.getBreakStart1() == null && timeCard.getBreakInterval1() == null) {
					timeCard.setBreakStart1(timeBreak.getBreakStart());
					timeCard.setBreakInterval1(timeBreak.getBreakInterval());
				} else {
					timeCard.setBreakStart2(timeBreak.getBreakStart());
					timeCard.setBreakInterval2(timeBreak.getBreakInterval());
				}
			}
		}

		timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
		// The card is flagged pending and, once the save succeeds, scheduleSubmitTimeCard is
		// called with 0.
		timeCard.setPendingSubmission((byte) 1);

		boolean punchedOut = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
		Toast.makeText(this, (punchedOut ? R.string.msg_punched_out : R.string.msg_failed_to_punch_out), Toast.LENGTH_SHORT).show();
		// On a failed save the activity stays open after the failure toast, so the user can try
		// again.
		if (punchedOut) {
			SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_NEXT_ACTION, nextAction);
			setResult(RESULT_OK, intent);
			finish();
		}

		return punchedOut;

	}

	public void btnDate_onClick(View v) {
		final Button btnDate = (Button) v;

		DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Date's deprecated setters change punchOutDate in place. The year goes through
				// DateUtil helpers in each direction because Date.getYear/setYear count years from
				// 1900.
				punchOutDate.setYear(DateUtil.getYearToDateYear(year));
				punchOutDate.setMonth(monthOfYear);
				punchOutDate.setDate(dayOfMonth);
				btnDate.setText(DateUtil.dateToString(punchOutDate, "dd/MM/yyyy"));
			}
		}, DateUtil.getYearFromDateYear(punchOutDate.getYear()), punchOutDate.getMonth(), punchOutDate.getDate());
		dpDialog.show();
	}

	public void btnTime_onClick(View v) {
		final Button btnTime = (Button) v;

		TimePickerDialog tpDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The picker runs in 24-hour mode; only hours and minutes change, and seconds keep
				// their value.
				punchOutDate.setHours(hourOfDay);
				punchOutDate.setMinutes(minute);
				btnTime.setText(DateUtil.dateToString(punchOutDate, "HH:mm"));
			}
		}, punchOutDate.getHours(), punchOutDate.getMinutes(), true);
		tpDialog.show();
	}

	public void btnCancel_onClick(View v) {
		getDialogUtil().showInfoDialog(getString(R.string.msg_cancel_punch_out), getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel is confirmed first; only the yes button returns RESULT_CANCELED and
				// closes the screen.
				setResult(RESULT_CANCELED);
				finish();
			}
		}, getString(android.R.string.no), null);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation; the view argument is not used, so null is
		// passed.
		btnCancel_onClick(null);
	}

	public void btnTakePhoto_onClick(View v) {
		Intent intent = new Intent(this, CameraActivity.class);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}

	@Override
	protected void gotLocationAddress(String address) {
		this.address = address;
	}

	@Override
	protected void gotLocationCoordinates(Location location) {
		this.location = location;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
			// CameraActivity supplies the file name of a temporary photo under the
			// "photo_filename" extra.
			String filename = data.getStringExtra("photo_filename");
			File tempFile = getFileStreamPath(filename);
			// The file is decoded by BitmapUtil with arguments 80 and 60 and deleted afterwards.
			// The Bitmap is kept in the view's tag, where punchOut reads it and encodes it as
			// Base64.
			Bitmap bitmap = BitmapUtil.decodeWithFixedResize(tempFile, 80, 60);
			tempFile.delete();
			ivEmployeePhoto.setImageBitmap(bitmap);
			ivEmployeePhoto.setTag(bitmap);
		}
		if (requestCode == REQUEST_CODE_SELECT_PUNCH_IN) {
			if (resultCode == RESULT_OK) {
				// The card is loaded by the device id returned by SelectPunchInActivity, with -1
				// as the default.
				long timeCardId = data.getLongExtra(SelectPunchInActivity.EXTRA_SELECTED_TIME_CARD_ID, -1L);
				timeCard = getControllerHelper().getTimeCardController().getTimeCard(timeCardId);
				String jobOrderDetailsNumber = timeCard.getJobOrderDetailsNumber();
				JobOrderDetails jobOrderDetails = null;
				try {
					// A SQLException is only logged, leaving jobOrderDetails null, so the current
					// time is used instead.
					jobOrderDetails = getDatabaseHelper().getJobOrderDetailsDao().queryForFirst(getDatabaseHelper().getJobOrderDetailsDao().queryBuilder().where().eq("job_order_details_number", jobOrderDetailsNumber).prepare());
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (jobOrderDetails != null) {
					String currentDate = DateUtil.getCurrentDateString();
					String punchOutTime = jobOrderDetails.getEndTime();
					// The default punch-out time is today's date joined by a space to the job
					// order's end time and parsed as an SQL datetime. If there is no job order or
					// the parse gives null, the current time is used.
					punchOutDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchOutTime);
				}

				if (punchOutDate == null) {
					punchOutDate = new Date();
				}
				refreshButtonDateTime();

				populateEmployeeDetails(timeCard);

				tvPunchInDateTime.setText(DateUtil.sqlDatetimeStringToDisplayDatetimeString(timeCard.getInPunchDatetime()));

				// show all views
				findViewById(android.R.id.content).setVisibility(View.VISIBLE);

			} else {
				// The selection was cancelled, including the case where no punch-in was found, so
				// this screen closes with no result set.
				finish();
			}
		}
	}

}
