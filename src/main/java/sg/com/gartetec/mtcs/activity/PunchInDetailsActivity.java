/*
 * Records one staff member's punch-in for the current job order. onCreate loads the punch details
 * for the staff ID it is given. If they carry an error, it shows the error and closes; otherwise
 * it shows the known employee or a form for a new one, and sets a default punch-in time. The date,
 * time and pass-expiry pickers and the camera result change the shared fields punchInDate and
 * passExpiryDate and the photo held in ivEmployeePhoto's tag, while location and address arrive
 * through the base class callbacks. Each of the three punch buttons calls punchIn, which validates
 * the input, saves a TimeCard, schedules its submission and hands the chosen next action back to
 * the caller.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import sg.com.gartetec.mtcs.BaseLocationActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.BitmapUtil;
import sg.com.gartetec.mtcs.util.DateUtil;
import sg.com.gartetec.mtcs.util.EncodeUtil;

public class PunchInDetailsActivity extends BaseLocationActivity {
	public static final String EXTRA_STAFF_ID = "staffId";
	public static final String EXTRA_KEY_ENTRY_TYPE = "entryType";
	public static final String EXTRA_NEXT_ACTION = "next_action";
	/**
	 * One of these is put in the result intent under EXTRA_NEXT_ACTION, chosen by which punch
	 * button was pressed.
	 */
	public static final int NEXT_ACTION_MANUAL = 0;
	public static final int NEXT_ACTION_BARCODE = 1;
	public static final int NEXT_ACTION_NFC = 2;
	public static final int REQUEST_CODE_TAKE_PHOTO = 0;

	/**
	 * Read from EXTRA_KEY_ENTRY_TYPE, where a missing extra means manual; the entry type picks
	 * which venue photo setting applies.
	 */
	public static final int ENTRY_TYPE_BARCODE = 1;
	public static final int ENTRY_TYPE_MANUAL = 2;
	public static final int ENTRY_TYPE_NFC = 3;
	/**
	 * Loaded once in onCreate; a null employee means the staff ID is unknown and the new-employee
	 * form is used.
	 */
	PunchDetails punchInDetails;
	/**
	 * Stays null until gotLocationCoordinates fires, in which case punchIn leaves the time card's
	 * in-latitude and in-longitude unset; address behaves the same way.
	 */
	private Location location;
	private String address;
	private boolean actualTime = false;
	LinearLayout llExistingEmployee;
	TextView tvStaffId, tvName;
	LinearLayout llNewEmployee;
	EditText etStaffId, etName, etContactMobile, etContactHome;
	Button btnPassExpiryDate;
	LinearLayout llEmployeePhoto;
	ImageView ivEmployeePhoto;
	ImageButton btnTakePhoto;
	Button btnDate, btnTime;
	/**
	 * punchInDate is changed in place by the date and time pickers, and passExpiryDate stays null
	 * until a date is set in its dialog.
	 */
	private Date punchInDate, passExpiryDate;
	private int entryType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actualTime = getIntent().getBooleanExtra("actualTimeMode", false);

		String staffId = getIntent().getStringExtra(EXTRA_STAFF_ID);
		entryType = getIntent().getIntExtra(EXTRA_KEY_ENTRY_TYPE, ENTRY_TYPE_MANUAL);

		if (staffId == null) {
			finish();
		}

		// With an error message only the dialog is shown, and setContentView and the view lookups
		// are skipped entirely.
		punchInDetails = getControllerHelper().getTimeCardController().findPunchDetails(staffId, null);
		if (punchInDetails.getErrorMessage() != null) {
			getDialogUtil().showErrorDialog(punchInDetails.getErrorMessage(), getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}, null, null);
		} else {
			setContentView(R.layout.activity_punch_in_details);
			// Starts the lookup whose results arrive later in gotLocationCoordinates and
			// gotLocationAddress, so a fast punch-in may save without them.
			getLocation();
			llExistingEmployee = (LinearLayout) findViewById(R.id.llExistingEmployee);
			tvStaffId = (TextView) findViewById(R.id.tvStaffId);
			tvName = (TextView) findViewById(R.id.tvName);
			llNewEmployee = (LinearLayout) findViewById(R.id.llNewEmployee);
			etStaffId = (EditText) findViewById(R.id.etStaffId);
			etName = (EditText) findViewById(R.id.etName);
			etContactMobile = (EditText) findViewById(R.id.etContactMobile);
			etContactHome = (EditText) findViewById(R.id.etContactHome);
			btnPassExpiryDate = (Button) findViewById(R.id.btnPassExpiryDate);
			llEmployeePhoto = (LinearLayout) findViewById(R.id.llEmployeePhoto);
			ivEmployeePhoto = (ImageView) findViewById(R.id.ivEmployeePhoto);
			btnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
			btnDate = (Button) findViewById(R.id.btnDate);
			btnTime = (Button) findViewById(R.id.btnTime);

			etStaffId.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
			// For an unknown staff ID the ID is fixed in a disabled field, the new-employee form
			// is shown and focus moves to the name field.
			if (punchInDetails.getEmployee() == null) {
				etStaffId.setText(staffId);
				etStaffId.setEnabled(false);
				llNewEmployee.setVisibility(View.VISIBLE);
				llExistingEmployee.setVisibility(View.GONE);
				etName.requestFocus();
				getDialogUtil().showInfoDialog(R.string.msg_employee_not_found);
			} else {
				llExistingEmployee.setVisibility(View.VISIBLE);
				llNewEmployee.setVisibility(View.GONE);
				populateEmployeeDetails(punchInDetails);
			}

			// hide photo taking section based on settings
			if (entryType == ENTRY_TYPE_BARCODE || entryType == ENTRY_TYPE_NFC) {
				// A setting of 0 hides the photo section, which also removes the photo
				// requirement, because punchIn only checks for a photo while the section is
				// visible.
				if (punchInDetails.getVenue().getBarcodePhotoTaking() == 0) {
					llEmployeePhoto.setVisibility(View.GONE);
				}
			}
			if (entryType == ENTRY_TYPE_MANUAL) {
				if (punchInDetails.getVenue().getManualPhotoTaking() == 0) {
					llEmployeePhoto.setVisibility(View.GONE);
				}
			}

			// default in date to current date, and in time to job order time
			String currentDate = DateUtil.getCurrentDateString();
			String punchInTime = punchInDetails.getJobOrderDetail().getStartTime();
			// For example, a job order starting at 08:30 gives today's date at 08:30, which the
			// user can still change through the pickers.
			punchInDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchInTime);

			refreshButtonDateTime();
		}
	}

	/**
	 * Writes punchInDate onto the date and time buttons. It is called only from onCreate, so in
	 * actual-time mode punchInDate is the clock at screen creation, and later picker edits set the
	 * button text themselves.
	 */
	private void refreshButtonDateTime() {
		String dateString, timeString;
		// In actual-time mode punchInDate becomes the device clock, which the buttons show. The
		// saved in-punch time comes from punchInDate.
		if (!actualTime) {
			dateString = DateUtil.dateToString(punchInDate, "dd/MM/yyyy");
			timeString = DateUtil.dateToString(punchInDate, "HH:mm");
		} else {
			Date date = punchInDate = new Date();
			dateString = DateUtil.dateToString(date, "dd/MM/yyyy");
			timeString = DateUtil.dateToString(date, "HH:mm");
		}

		btnDate.setText(dateString);
		btnTime.setText(timeString);
	}

	/**
	 * For a known employee the NRIC/FIN is preferred over the work pass number, and a missing name
	 * or ID falls back to the platform's unknown-name string.
	 */
	private void populateEmployeeDetails(PunchDetails punchDetail) {
		String name = punchDetail.getEmployee().getName();
		tvName.setText(name == null ? getResources().getString(android.R.string.unknownName) : name);

		String id;
		if (punchDetail.getEmployee().getNricFin() == null) {
			id = punchDetail.getEmployee().getWorkPassNumber();
		} else {
			id = punchDetail.getEmployee().getNricFin();
		}
		tvStaffId.setText(id == null ? getResources().getString(android.R.string.unknownName) : id);
	}

	public void btnManual_onClick(final View v) {
		// Disables the pressed button for 1.5 seconds so a quick second tap cannot start another
		// punch-in before finish takes effect.
		v.setEnabled(false);
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500L);
		punchIn(NEXT_ACTION_MANUAL);
	}

	/**
	 * Same 1.5-second guard as btnManual_onClick, returning NEXT_ACTION_BARCODE.
	 */
	public void btnBarcode_onClick(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500L);
		punchIn(NEXT_ACTION_BARCODE);
	}

	/**
	 * Same guard again, returning NEXT_ACTION_NFC.
	 */
	public void btnNfc_onClick(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1500L);
		punchIn(NEXT_ACTION_NFC);
	}

	/**
	 * Returns true only when the time card was saved, and in that case it also sets RESULT_OK and
	 * finishes. Nothing is saved if the device date-time check fails or any validation error is
	 * found.
	 */
	private boolean punchIn(int nextAction) {
		boolean succeed = false;

		// check if date time settings is correctly set
		boolean hasCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
		if (!hasCorrectDateTimeSettings) {
			// The positive button only opens the system date settings; the punch-in is not retried
			// afterwards.
			getDialogUtil().showErrorDialog(getString(R.string.msg_date_time_settings), getString(R.string.label_show_settings), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				}
			}, getString(R.string.label_cancel), null);
		} else {

			boolean isNewEmployee = false;
			if (punchInDetails.getEmployee() == null) {
				isNewEmployee = true;
			}

			// validate data
			ArrayList<String> errors = new ArrayList<String>();
			// Only new employees must give a name, staff ID and mobile number. Each empty field
			// gets an inline error and a dialog message, filled fields have old errors cleared,
			// and the home contact is optional.
			if (isNewEmployee) {
				if (etName.getText().toString().equals("")) {
					String errorMsg = getString(R.string.msg_enter_name);
					setError(etName, errorMsg);
					errors.add(errorMsg);
				} else {
					etName.setError(null);
				}
				if (etStaffId.getText().toString().equals("")) {
					String errorMsg = getString(R.string.msg_enter_staff_id);
					setError(etStaffId, errorMsg);
					errors.add(errorMsg);
				} else {
					etStaffId.setError(null);
				}
				if (etContactMobile.getText().toString().equals("")) {
					String errorMsg = getString(R.string.msg_enter_contact_mobile);
					setError(etContactMobile, errorMsg);
					errors.add(errorMsg);
				} else {
					etContactMobile.setError(null);
				}
			}
			// The tag holds the bitmap set in onActivityResult, so a null tag means no photo has
			// been taken yet.
			if (llEmployeePhoto.getVisibility() == View.VISIBLE && ivEmployeePhoto.getTag() == null) {
				errors.add(getString(R.string.msg_take_photo));
			}

			if (errors.size() > 0) {
				// For example, an empty name and a missing photo give two messages on separate
				// lines of one dialog.
				getDialogUtil().showErrorDialog(TextUtils.join("\n", errors));
			} else {
				// fill up values to time card
				TimeCard timeCard = new TimeCard();
				if (isNewEmployee) {
					timeCard.setEmployeeName(etName.getText().toString());
					timeCard.setStaffId(etStaffId.getText().toString());
					timeCard.setContactMobile(etContactMobile.getText().toString());
					// An empty home contact is stored as null, not as an empty string.
					timeCard.setContactHome(etContactHome.getText().toString().equals("") ? null : etContactHome.getText().toString());
					if (passExpiryDate != null) {
						timeCard.setPassExpiryDate(DateUtil.dateToString(passExpiryDate, "yyyy-MM-dd"));
					} else {
						timeCard.setPassExpiryDate(null);
					}
				} else {
					// A known employee with a getTccUserNumber value is linked by that number
					// alone; otherwise the staff ID and contacts are copied from the employee
					// record.
					if (punchInDetails.getEmployee().getTccUserNumber() != null) {
						timeCard.setTccUserNumber(punchInDetails.getEmployee().getTccUserNumber());
					} else {
						timeCard.setStaffId(punchInDetails.getEmployee().getStaffId());
						timeCard.setContactMobile(punchInDetails.getEmployee().getContactMobile());
						timeCard.setContactHome(punchInDetails.getEmployee().getContactHome());
					}
				}
				if (ivEmployeePhoto.getTag() != null) {
					// The same bitmap that passed the photo check is stored as a Base64 string.
					timeCard.setInPhoto(EncodeUtil.encodeBitmapAsBase64String((Bitmap) ivEmployeePhoto.getTag()));
				}
				timeCard.setJobOrderDetailsNumber(punchInDetails.getJobOrderDetail().getJobOrderDetailsNumber());
				timeCard.setAttendanceNumber(punchInDetails.getAttendanceNumber());
				timeCard.setInClientSupervisorNumber(Session.getInstance().getLoggedInEmployee(this).getTccUserNumber());
				// In-punch time is the chosen punchInDate, while the in-mobile time is the device
				// clock at the moment of saving.
				timeCard.setInPunchDatetime(DateUtil.dateToString(punchInDate, "yyyy-MM-dd HH:mm:ss"));
				timeCard.setInMobileDatetime(DateUtil.getCurrentDatetimeString());
				if (location != null) {
					timeCard.setInLatitude(location.getLatitude());
					timeCard.setInLongitude(location.getLongitude());
				}
				if (address != null) {
					timeCard.setInAddress(address);
				}
				timeCard.setStatus((byte) 0);
				timeCard.setSourceSystem(Session.getInstance().getSelectedVenue(this).getSourceSystem());
				timeCard.setCreateDatetime(DateUtil.getCurrentDatetimeString());
				timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
				timeCard.setPendingSubmission((byte) 1);

				// save time card
				succeed = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
				Toast.makeText(this, succeed ? R.string.msg_punched_in : R.string.msg_failed_to_punch_in, Toast.LENGTH_SHORT).show();

				if (succeed) {
					// schedule submission of time cards
					SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

					Intent returnIntent = new Intent();
					returnIntent.putExtra(EXTRA_NEXT_ACTION, nextAction);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			}
		}

		return succeed;
	}

	public void btnDate_onClick(View v) {
		final Button btnDate = (Button) v;
		DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Date.setYear counts years from 1900, so the picker's year is converted through
				// DateUtil, and the reverse conversion seeds the dialog below; punchInDate is
				// changed in place.
				punchInDate.setYear(DateUtil.getYearToDateYear(year));
				punchInDate.setMonth(monthOfYear);
				punchInDate.setDate(dayOfMonth);
				btnDate.setText(DateUtil.dateToString(punchInDate, "dd/MM/yyyy"));
			}
		}, DateUtil.getYearFromDateYear(punchInDate.getYear()), punchInDate.getMonth(), punchInDate.getDate());
		dpDialog.show();
	}

	public void btnTime_onClick(View v) {
		final Button btnTime = (Button) v;
		TimePickerDialog tpDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the hour and minute change, so the seconds already in punchInDate carry
				// into the saved "yyyy-MM-dd HH:mm:ss" value.
				punchInDate.setHours(hourOfDay);
				punchInDate.setMinutes(minute);
				btnTime.setText(DateUtil.dateToString(punchInDate, "HH:mm"));
			}
		}, punchInDate.getHours(), punchInDate.getMinutes(), true);
		tpDialog.show();
	}

	public void btnPassExpiryDate_onClick(View v) {
		// The picker opens on today, or on the expiry already set. Only a date set in it is kept.
		final Date pickerDate = passExpiryDate == null ? new Date() : passExpiryDate;

		final Button btnPassExpiryDate = (Button) v;
		DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				pickerDate.setYear(DateUtil.getYearToDateYear(year));
				pickerDate.setMonth(monthOfYear);
				pickerDate.setDate(dayOfMonth);
				passExpiryDate = pickerDate;
				btnPassExpiryDate.setText(DateUtil.dateToString(pickerDate, "dd/MM/yyyy"));
			}
		}, DateUtil.getYearFromDateYear(pickerDate.getYear()), pickerDate.getMonth(), pickerDate.getDate());
		dpDialog.show();
	}

	/**
	 * Only the "yes" button ends the screen, with RESULT_CANCELED and nothing saved.
	 */
	public void btnCancel_onClick(View v) {
		getDialogUtil().showInfoDialog(getString(R.string.msg_cancel_punch_in), getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}, getString(android.R.string.no), null);
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same confirmation instead of closing straight away.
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
			String fileName = data.getStringExtra("photo_filename");
			// The returned name is resolved in the app's private files directory. The file is
			// decoded by BitmapUtil and then deleted, so only the in-memory bitmap remains.
			File imageFile = getFileStreamPath(fileName);
			Bitmap bitmap = BitmapUtil.decodeWithFixedResize(imageFile, 80, 60);
			imageFile.delete();
			ivEmployeePhoto.setImageBitmap(bitmap);
			// The tag is what punchIn checks and encodes, so it must be set together with the
			// image.
			ivEmployeePhoto.setTag(bitmap);
		}
	}
}
