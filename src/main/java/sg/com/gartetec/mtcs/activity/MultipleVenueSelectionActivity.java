/*
 * Turns a scanned staff ID into a punch in or punch out at one of the logged-in supervisor's
 * venues, building a TimeCard and saving it after a timed confirmation. onCreate keeps the venues
 * where the employee can punch and, when exactly one fits, goes straight to decideNextStep;
 * otherwise it shows a venue picker. decideNextStep picks punch out, a SelectPunchInActivity
 * choice, or punch in. Both punch paths fill the shared timeCard field, may detour through
 * SmartCameraActivity for a photo, and show a confirmation panel whose countdown either saves
 * through btnOK_onClick or closes the screen after an error. Location and address arrive through
 * base-class callbacks and are copied in only if already known.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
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
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.BitmapUtil;
import sg.com.gartetec.mtcs.util.DateUtil;
import sg.com.gartetec.mtcs.util.EncodeUtil;

/**
 * Flow state is held in fields shared across dialog, timer and activity-result callbacks, so the
 * order in which those callbacks set them matters.
 */
public class MultipleVenueSelectionActivity extends BaseLocationActivity {
	private TextView tvTitle;
	private TableLayout tlPunchInfo;
	private TextView tvResultStaffId;
	private TextView tvResultName;
	private TextView tvResultDate;
	private TextView tvResultTime;
	private LinearLayout llMsg;
	private TextView tvMsg;
	private Button btnCancelPunch;
	private LinearLayout llConfirmation;

	/**
	 * New-employee form; its values are read only when the employee record is absent.
	 */
	LinearLayout llNewEmployee;
	EditText etStaffId;
	EditText etName;
	EditText etContactMobile;
	EditText etContactHome;
	Button btnPassExpiryDate;

	/**
	 * Holds only the latest confirmation timer, so cancel, back and OK can stop it before it fires
	 * and saves or closes on its own.
	 */
	private CountDownTimer countdownTimer;

	/**
	 * Set asynchronously by gotLocationCoordinates and gotLocationAddress; either may still be
	 * null when a punch is built, and then the card's location fields are left unset.
	 */
	private Location location;
	private String address;
	/**
	 * Scanned value; showPunchOutInfo may replace it with the employee's NRIC/FIN or work pass
	 * number for display.
	 */
	private String staffId;
	/**
	 * The card being built; null means there is nothing to save, and btnOK_onClick then just
	 * finishes.
	 */
	public TimeCard timeCard;
	/**
	 * Overwritten for each venue in onCreate's loop and set again in punchIn, so only the punchIn
	 * value applies to the card.
	 */
	public PunchDetails punchDetails;

	/**
	 * Set only by the date picker; null leaves the card's pass expiry empty.
	 */
	private Date passExpiryDate;
	private int autoConfirmMiliSecs;

	/**
	 * onActivityResult branches on these; any other request code finishes the screen.
	 */
	private final int REQUEST_CODE_SELECT_PUNCH_IN = 101;
	private final int REQUEST_CODE_SELECT_PUNCH_OUT = 102;
	private final int REQUEST_CODE_CAMERA = 103;

	private List<Venue> venues;
	private Venue selectedVenue;

	/**
	 * Built lazily on first use and reused on later calls.
	 */
	private AlertDialog venueSelectionDialog = null;
	private LinearLayout venueSelectionView = null;
	private RadioGroup rgAttendanceSelection = null;

	private ImageButton btnRefresh;

	/**
	 * Limits the screen to one sound effect even when several error or success paths run in turn.
	 */
	private boolean playedSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_venue_selection);

		// The setting is in milliseconds. It goes straight to
		// CountDownTimer as millisInFuture, so 5000 gives a five-second window.
		autoConfirmMiliSecs = getControllerHelper().getSettingController()
				.getAutoConfirmMessageTimeInMiliSecs();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tlPunchInfo = (TableLayout) findViewById(R.id.tlPunchInfo);
		tvResultStaffId = (TextView) findViewById(R.id.tvResultStaffId);
		tvResultName = (TextView) findViewById(R.id.tvResultName);
		tvResultDate = (TextView) findViewById(R.id.tvResultDate);
		tvResultTime = (TextView) findViewById(R.id.tvResultTime);
		llMsg = (LinearLayout) findViewById(R.id.llMsg);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		btnCancelPunch = (Button) findViewById(R.id.btnCancelPunch);

		llConfirmation = (LinearLayout) findViewById(R.id.llConfirmation);

		llNewEmployee = (LinearLayout) findViewById(R.id.llNewEmployee);
		etStaffId = (EditText) findViewById(R.id.etStaffId);
		etName = (EditText) findViewById(R.id.etName);
		etContactMobile = (EditText) findViewById(R.id.etContactMobile);
		etContactHome = (EditText) findViewById(R.id.etContactHome);
		btnPassExpiryDate = (Button) findViewById(R.id.btnPassExpiryDate);

		// With no venues, the error dialog's OK closes the screen and no scan is processed.
		venues = getControllerHelper().getMainController().getVenues();
		if (venues.size() == 0) {
			getDialogUtil().showErrorDialog(
					"No venue handled by this supervisor.", "OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}, null, null);
		} else {

			// The scanned ID comes from the SCAN_RESULT extra; without one the screen closes at
			// once.
			staffId = getIntent().getStringExtra("SCAN_RESULT");

			if (staffId == null) {
				finish();
				return;
			}

			// A null employee means an unknown staff ID, which leads to the picker with
			// insertStaffDetails true so punchIn shows the new-employee form.
			Employee employee = getControllerHelper().getEmployeeController()
					.getEmployee(staffId, true);

			if (employee != null) {

				List<Venue> venuesWhereHasEmpInvolved = new ArrayList<Venue>();

				// A venue qualifies when the employee is in its attendance and it either has a
				// card open for punch out or findPunchDetails reports no error. Example: venue A
				// has an open card and venue B returns an error, so only A qualifies and no picker
				// is shown.
				for (Venue venue : venues) {
					boolean empInvolvedInThisVenue = getControllerHelper()
							.getEmployeeController().checkEmpInAttendanceWithVenue(employee, venue);
					
					if (empInvolvedInThisVenue) {
						List<TimeCard> piTimeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(staffId, venue);
						if (piTimeCardList.size() == 0) {
							punchDetails = getControllerHelper()
								.getTimeCardController().findPunchDetails(
										staffId, venue);
							if (punchDetails.getErrorMessage() == null) {
								venuesWhereHasEmpInvolved.add(venue);
							}
						} else {
							venuesWhereHasEmpInvolved.add(venue);
						}
					}
				}
				// Exactly one match skips the picker; zero or several show it with the full venue
				// list, not only the matches.
				if (venuesWhereHasEmpInvolved.size() == 1) {
					selectedVenue = venuesWhereHasEmpInvolved.get(0);
					decideNextStep(false);
				} else if (venuesWhereHasEmpInvolved.size() > 1) {
					// select venue first
					popVenueSelectionDialog(venues, false);
				} else {
					popVenueSelectionDialog(venues, false);
				}
			} else {
				// New employee ==> show new employee form
				popVenueSelectionDialog(venues, true);
			}
		}
	}

	/**
	 * Open cards at the selected venue decide the path: one card is punched out directly, two or
	 * more go to SelectPunchInActivity whose pick returns through onActivityResult, and none leads
	 * to punch in. insertStaffDetails matters only for punch in.
	 */
	private void decideNextStep(boolean insertStaffDetails) {
		List<TimeCard> piTimeCardList = getControllerHelper()
				.getTimeCardController().getAllowPunchOutTimeCards(staffId,
						selectedVenue);
		if (piTimeCardList.size() > 0) {
			if (piTimeCardList.size() == 1) {
				timeCard = piTimeCardList.get(0);
				punchOut(selectedVenue);
			} else {
				Intent selectPunchInIntent = new Intent(this,
						SelectPunchInActivity.class);
				selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_STAFF_ID, staffId);
				selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_VENUE_ID,
						selectedVenue.getVenueId());
				startActivityForResult(selectPunchInIntent,
						REQUEST_CODE_SELECT_PUNCH_IN);
			}
		} else {
			punchIn(selectedVenue, insertStaffDetails);
		}
	}

	/**
	 * The staff ID field is locked to the scanned value; the form is submitted through
	 * btnInfoOK_onClick, which re-enters decideNextStep with false.
	 */
	private void showEmpInfoForm() {
		llNewEmployee.setVisibility(View.VISIBLE);
		llConfirmation.setVisibility(View.GONE);

		etStaffId.setText(staffId);
		etStaffId.setEnabled(false);
		etName.requestFocus();
	}

	private void punchIn(final Venue venue, final boolean insertStaffDetails) {
		
		// Every venue is checked for cards still awaiting punch out, not only the target one. On
		// the first hit the method returns and waits for the user: OK cancels and saves those
		// cards, then calls punchIn again, which rechecks the remaining venues; Cancel closes the
		// screen.
		for(final Venue aVenue : venues){
			final List<TimeCard> pendingTimeCards = getControllerHelper()
					.getTimeCardController().getPendingPunchOutTimeCards(
							staffId, aVenue);
			
			if(pendingTimeCards.size()>0){
				getDialogUtil().getInfoDialog(
						"There is time card(s) with no punch out for this venue: " + aVenue.getName()
								+ ". Proceeding will cancel the punch in for the previous venue and punch in to the current venue. Ok to proceed?",
						"OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								for (TimeCard timeCard : pendingTimeCards) {
									timeCard.setStatus(TimeCard.STATUS_CANCEL);
									getControllerHelper()
											.getTimeCardController()
											.saveTimeCard(timeCard);
								}
								dialog.dismiss();
								punchIn(venue, insertStaffDetails);
							}
						}, "Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
				return;
			}
		}

		punchDetails = getControllerHelper().getTimeCardController()
				.findPunchDetails(staffId, venue);

		// Both refusals show a message with no cancel button and start an error countdown that
		// closes the screen.
		if (punchDetails.getErrorMessage() != null) {
			if (!playedSound) {
				playSoundEffect(false);
				playedSound = true;
			}

			tlPunchInfo.setVisibility(View.GONE);
			llConfirmation.setVisibility(View.VISIBLE);
			llNewEmployee.setVisibility(View.GONE);
			tvMsg.setText(punchDetails.getErrorMessage());
			btnCancelPunch.setVisibility(View.GONE);

			countdownConfirm(true);
		} else if (!getControllerHelper().getTimeCardController().allowPIPO(
				staffId, null, venue)) {
			if (!playedSound) {
				playSoundEffect(false);
				playedSound = true;
			}

			tlPunchInfo.setVisibility(View.GONE);
			llConfirmation.setVisibility(View.VISIBLE);
			llNewEmployee.setVisibility(View.GONE);
			tvMsg.setText(staffId + "\n"
					+ getString(R.string.msg_not_allow_punch_same_staff_continously));
			btnCancelPunch.setVisibility(View.GONE);

			countdownConfirm(true);
		} else {
			// With insertStaffDetails the form is only shown and no card is built yet; the card is
			// built on the later call from btnInfoOK_onClick.
			if (insertStaffDetails) {
				showEmpInfoForm();
			} else {
				timeCard = new TimeCard();
				btnCancelPunch.setVisibility(View.VISIBLE);

				// No employee record, so identity and contacts come from the form; an empty home
				// contact is stored as null.
				if (punchDetails.getEmployee() == null) {
					timeCard.setEmployeeName(etName.getText().toString());
					timeCard.setStaffId(etStaffId.getText().toString());
					timeCard.setContactMobile(etContactMobile.getText()
							.toString());
					timeCard.setContactHome(etContactHome.getText().toString()
							.equals("") ? null : etContactHome.getText()
							.toString());

					if (passExpiryDate != null) {
						timeCard.setPassExpiryDate(DateUtil.dateToString(
								passExpiryDate, "yyyy-MM-dd"));
					} else {
						timeCard.setPassExpiryDate(null);
					}
				} else {
					// TCC user
					if (punchDetails.getEmployee().getTccUserNumber() != null) {
						timeCard.setTccUserNumber(punchDetails.getEmployee()
								.getTccUserNumber());
					} else {
						timeCard.setStaffId(punchDetails.getEmployee()
								.getStaffId());
						timeCard.setContactMobile(punchDetails.getEmployee()
								.getContactMobile());
						timeCard.setContactHome(punchDetails.getEmployee()
								.getContactHome());
					}
				}

				timeCard.setJobOrderDetailsNumber(punchDetails
						.getJobOrderDetail().getJobOrderDetailsNumber());
				timeCard.setAttendanceNumber(punchDetails
						.getAttendanceNumber());
				// The punch-in supervisor is whoever is logged in on this device.
				timeCard.setInClientSupervisorNumber(Session.getInstance()
						.getLoggedInEmployee(this).getTccUserNumber());

				Date punchInDateTime = null;
				switch (venue.getAutoPunchInMode()) {
				// Booking mode snaps early punches to the booking start. Walk-in: start 08:00, now
				// 07:50 gives 08:00, now 08:05 gives 08:05. Otherwise the snap window extends by
				// the buffer: with 15 minutes, now 08:10 gives 08:00, now 08:20 gives 08:20.
				case Venue.AUTO_PUNCH_MODE_BOOKING_TIME:
					String currentDate = DateUtil.getCurrentDateString();
					String inBookingTime = punchDetails.getJobOrderDetail()
							.getStartTime();

					Date inBookingDateTime = DateUtil
							.sqlDatetimeStringToDate(currentDate + " "
									+ inBookingTime);

					Date current = new Date();
					if (punchDetails.getIsWalkIn()) {
						if (current.compareTo(inBookingDateTime) <= 0) {
							punchInDateTime = inBookingDateTime;
						} else {
							punchInDateTime = current;
						}
					} else {
						int punchInBufferInMins = getControllerHelper()
								.getSettingController()
								.getPunchInBufferInMins();

						// Parsed a second time so adding the buffer leaves inBookingDateTime at
						// the booking start.
						Date maxBufferBookingDateTime = DateUtil
								.sqlDatetimeStringToDate(currentDate + " "
										+ inBookingTime);

						// Date.setMinutes accepts values past 59 and rolls them into the hour, so
						// 08:50 plus 15 becomes 09:05.
						maxBufferBookingDateTime
								.setMinutes(maxBufferBookingDateTime
										.getMinutes() + punchInBufferInMins);

						if (current.compareTo(maxBufferBookingDateTime) <= 0) {
							punchInDateTime = inBookingDateTime;
						} else {
							punchInDateTime = current;
						}
					}
					break;

				case Venue.AUTO_PUNCH_MODE_ACTUAL_TIME:
					punchInDateTime = new Date();
					break;
				}
				
				// The card keeps both the chosen punch time and the device's own current time.
				timeCard.setInPunchDatetime(DateUtil.dateToString(
						punchInDateTime, "yyyy-MM-dd HH:mm:ss"));
				timeCard.setInMobileDatetime(DateUtil
						.getCurrentDatetimeString());

				if (location != null) {
					timeCard.setInLatitude(location.getLatitude());
					timeCard.setInLongitude(location.getLongitude());
				}
				if (address != null) {
					timeCard.setInAddress(address);
				}

				timeCard.setStatus((byte) 0);
				timeCard.setSourceSystem(venue.getSourceSystem());

				timeCard.setCreateDatetime(DateUtil.getCurrentDatetimeString());
				timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
				// Flags the card for the scheduled submission started in btnOK_onClick.
				timeCard.setPendingSubmission((byte) 1);

				// With photo taking on, the info panel is shown only after the camera returns,
				// from onActivityResult.
				if (venue.getBarcodePhotoTaking().byteValue() == 1) {
					Intent intent = new Intent(this, SmartCameraActivity.class);
					startActivityForResult(intent, REQUEST_CODE_CAMERA);
				} else {
					showPunchInInfo(punchInDateTime);
				}
			}
		}
	}

	/**
	 * Expects timeCard to be set already, either by decideNextStep or by the SelectPunchInActivity
	 * result.
	 */
	private void punchOut(final Venue venue) {

		if (!getControllerHelper().getTimeCardController().allowPIPO(staffId,
				null, venue)) {
			if (!playedSound) {
				playSoundEffect(false);
				playedSound = true;
			}

			tlPunchInfo.setVisibility(View.GONE);
			llConfirmation.setVisibility(View.VISIBLE);
			llNewEmployee.setVisibility(View.GONE);
			tvMsg.setText(staffId + "\n"
					+ getString(R.string.msg_not_allow_punch_same_staff_continously));
			btnCancelPunch.setVisibility(View.GONE);

			countdownConfirm(true);
		} else {
			String jobOrderDetailsNumber = timeCard.getJobOrderDetailsNumber();
			JobOrderDetails jobOrderDetails = null;
			try {
				// Looks up the job order detail by the card's number; a SQLException is only
				// printed and leaves it null.
				jobOrderDetails = getDatabaseHelper()
						.getJobOrderDetailsDao()
						.queryForFirst(
								getDatabaseHelper()
										.getJobOrderDetailsDao()
										.queryBuilder()
										.where()
										.eq("job_order_details_number",
												jobOrderDetailsNumber)
										.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}

			Date punchOutDateTime = null;

			switch (venue.getAutoPunchOutMode()) {
			// Booking mode uses today's date with the job's end time, falling back to the current
			// time when the job detail is missing or its time does not parse.
			case Venue.AUTO_PUNCH_MODE_BOOKING_TIME:
				if (jobOrderDetails != null) {
					String currentDate = DateUtil.getCurrentDateString();
					String punchOutTime = jobOrderDetails.getEndTime();
					punchOutDateTime = DateUtil
							.sqlDatetimeStringToDate(currentDate + " "
									+ punchOutTime);
				}

				if (punchOutDateTime == null) {
					punchOutDateTime = new Date();
				}
				break;
			case Venue.AUTO_PUNCH_MODE_ACTUAL_TIME:
				punchOutDateTime = new Date();
				break;
			}

			timeCard.setOutPunchDatetime(DateUtil.dateToString(
					punchOutDateTime, "yyyy-MM-dd HH:mm:ss"));
			// The punch-out supervisor may differ from the one who punched in.
			timeCard.setOutClientSupervisorNumber(Session.getInstance()
					.getLoggedInEmployee(this).getTccUserNumber());
			timeCard.setOutMobileDatetime(DateUtil.getCurrentDatetimeString());

			if (location != null) {
				timeCard.setOutLatitude(location.getLatitude());
				timeCard.setOutLongitude(location.getLongitude());
			}
			if (address != null) {
				timeCard.setOutAddress(address);
			}

			timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
			timeCard.setPendingSubmission((byte) 1);

			// Reaching the camera with the out time already set is how onActivityResult tells
			// punch out from punch in.
			if (venue.getBarcodePhotoTaking().byteValue() == 1) {
				Intent intent = new Intent(this, SmartCameraActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA);
			} else {
				showPunchOutInfo(punchOutDateTime);
			}
		}
	}

	/**
	 * The name comes from the employee record, falling back to the platform's unknown-name string,
	 * or from the form value copied into the card for a new employee. Starts the confirming
	 * countdown, which saves through btnOK_onClick unless cancelled.
	 */
	private void showPunchInInfo(Date punchDateTime) {
		llNewEmployee.setVisibility(View.GONE);
		llConfirmation.setVisibility(View.VISIBLE);

		String employeeName = null;

		if (punchDetails.getEmployee() != null) {
			employeeName = punchDetails.getEmployee().getName();

			if (employeeName == null) {
				employeeName = getResources().getString(
						android.R.string.unknownName);
			}
		} else {
			employeeName = timeCard.getEmployeeName();
		}

		String dateString = DateUtil.dateToString(punchDateTime, "dd/MM/yyyy");
		String timeString = DateUtil.dateToString(punchDateTime, "HH:mm");

		tvResultStaffId.setText(staffId);
		tvResultName.setText(employeeName);
		tvResultDate.setText(dateString);
		tvResultTime.setText(timeString);

		tvTitle.setText(getString(R.string.label_punch_in));
		llMsg.setVisibility(View.GONE);

		countdownConfirm(false);
	}

	/**
	 * For a TCC card the employee is looked up by user number, and the shown ID becomes the
	 * NRIC/FIN or else the work pass number; otherwise the scanned ID and the card's stored name
	 * are shown.
	 */
	private void showPunchOutInfo(Date punchDateTime) {
		llNewEmployee.setVisibility(View.GONE);
		llConfirmation.setVisibility(View.VISIBLE);

		Employee employee = null;
		String unknown = getString(android.R.string.unknownName);

		if (timeCard.getTccUserNumber() != null) {
			employee = getControllerHelper().getEmployeeController()
					.getEmployeeByTccUserNumber(timeCard.getTccUserNumber(),
							false);
		}

		String employeeName = null;
		if (employee != null) {
			employeeName = employee.getName();
			if (employee.getNricFin() != null) {
				staffId = employee.getNricFin();
			} else if (employee.getWorkPassNumber() != null) {
				staffId = employee.getWorkPassNumber();
			}
		} else {
			employeeName = timeCard.getEmployeeName();
		}

		String dateString = DateUtil.dateToString(punchDateTime, "dd/MM/yyyy");
		String timeString = DateUtil.dateToString(punchDateTime, "HH:mm");

		tvTitle.setText(getString(R.string.label_punch_out));

		tvResultStaffId.setText(staffId);
		tvResultName.setText(employeeName);
		tvResultDate.setText(dateString);
		tvResultTime.setText(timeString);
		llMsg.setVisibility(View.GONE);

		countdownConfirm(false);
	}

	@Override
	protected void gotLocationAddress(String address) {
		// Only stored; read when the next punch is built.
		this.address = address;
	}

	@Override
	protected void gotLocationCoordinates(Location location) {
		this.location = location;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CODE_CAMERA) {
			// The photo file named by the camera is decoded with BitmapUtil's 80 and 60 arguments,
			// deleted, and stored in the card as a Base64 string.
			if (resultCode == Activity.RESULT_OK) {
				final String fileName = data
						.getStringExtra(SmartCameraActivity.EXTRA_PHOTO_FILE_NAME);
				final File imageFile = getFileStreamPath(fileName);
				
				Bitmap bitmap = BitmapUtil.decodeWithFixedResize(imageFile, 80, 60);
				imageFile.delete();

				// punchOut sets the out time before opening the camera and punchIn does not, so a
				// set out time marks this as a punch out.
				if (timeCard.getOutPunchDatetime() != null) {
					timeCard.setOutPhoto(EncodeUtil
							.encodeBitmapAsBase64String(bitmap));
					
					Date poDateTime = DateUtil
							.sqlDatetimeStringToDate(timeCard
									.getOutPunchDatetime());
					showPunchOutInfo(poDateTime);
				} else {
					timeCard.setInPhoto(EncodeUtil
							.encodeBitmapAsBase64String(bitmap));
					
					String employeeName = null;
					if (punchDetails.getEmployee() != null) {
						employeeName = punchDetails.getEmployee().getName();
						if (employeeName == null) {
							employeeName = getResources().getString(
									android.R.string.unknownName);
						}
					} else {
						employeeName = timeCard.getEmployeeName();
					}

					Date piDateTime = DateUtil
							.sqlDatetimeStringToDate(timeCard
									.getInPunchDatetime());
					// The in time is parsed back from the stored string to fill the panel.
					showPunchInInfo(piDateTime);
				}
			} else {
				// failed to take photo
				finish();
			}
		} else if (requestCode == REQUEST_CODE_SELECT_PUNCH_IN) {
			// A missing extra gives -1 as the time card ID.
			if (resultCode == Activity.RESULT_OK) {
				long timeCardId = data.getLongExtra(SelectPunchInActivity.EXTRA_SELECTED_TIME_CARD_ID, -1);
				timeCard = getControllerHelper().getTimeCardController()
						.getTimeCard(timeCardId);
				punchOut(selectedVenue);
			} else {
				finish();
			}
		} else {
			// An unknown request code closes the screen.
			finish();
		}
	}

	/**
	 * The dialog is built once and reused. The positive button is set again on each call so it
	 * captures the current insertStaffDetails. A fresh timer closes the activity if no choice is
	 * made in time.
	 */
	private void popVenueSelectionDialog(List<Venue> venues, final boolean insertStaffDetails) {
		// Each radio button's ID is its venue ID cast to int, and the first venue is checked at
		// the start, so OK always has a selection.
		if (venueSelectionDialog == null) {
			venueSelectionView = (LinearLayout) View.inflate(this,
					R.layout.venue_selection_partial, null);

			rgAttendanceSelection = (RadioGroup) venueSelectionView
					.findViewById(R.id.rgAttendanceSelection);

			int i = 0;
			for (Venue venue : venues) {
				i++;

				RadioButton radioButton = new RadioButton(this);
				radioButton.setText((venue.getName()));
				radioButton.setTextColor(Color.WHITE);
				radioButton.setId(venue.getVenueId().intValue());

				rgAttendanceSelection.addView(radioButton);

				if (i == 1) {
					rgAttendanceSelection.check(venue.getVenueId().intValue());
				}
			}

			venueSelectionDialog = new AlertDialog.Builder(this)
					.setTitle("Venue Selection")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(venueSelectionView)

					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
		}

		// Each call gets its own timer; if it runs out before OK or Cancel, the dialog is
		// dismissed and the screen closed.
		final CountDownTimer dialogCountDown = new CountDownTimer(
				autoConfirmMiliSecs, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				venueSelectionDialog.dismiss();
				finish();
			}
		};

		venueSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The checked button's ID is the venue ID, used to reload the venue.
						Integer selectedVenueId = rgAttendanceSelection
								.getCheckedRadioButtonId();
						selectedVenue = getControllerHelper()
								.getVenueController().getVenue(selectedVenueId.intValue());
						
						decideNextStep(insertStaffDetails);

						dialog.dismiss();
						// Cancelling the timer stops it from closing the screen that
						// decideNextStep has just moved on.
						dialogCountDown.cancel();
					}
				});

		venueSelectionDialog.show();
		dialogCountDown.start();
	}

	/**
	 * Name, staff ID and mobile are required, while home contact and pass expiry are optional. All
	 * failures are joined with newlines into one dialog; on success decideNextStep runs with false
	 * so punchIn builds the card from the form.
	 */
	public void btnInfoOK_onClick(View v) {
		ArrayList<String> errors = new ArrayList<String>();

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

		if (errors.size() > 0) {
			getDialogUtil()
					.showErrorDialog(TextUtils.join("\n", errors));
		} else {
			decideNextStep(false);
		}
	}

	/**
	 * Clearing the card and stopping the timer ensures a pending countdown can neither save nor
	 * confirm after the user backs out.
	 */
	public void btnCancel_onClick(View v) {
		timeCard = null;

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		timeCard = null;

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		finish();
	}

	/**
	 * Called by the OK button and by the confirming countdown with a null view. Wrong device
	 * date/time settings clear the card, so the next check closes the screen without saving.
	 */
	public void btnOK_onClick(View v) {
		boolean hasCorrectDateTimeSettings = DateUtil
				.hasCorrectDateTimeSettings(this);

		if (!hasCorrectDateTimeSettings) {
			tlPunchInfo.setVisibility(View.GONE);
			tvMsg.setText(getString(R.string.msg_date_time_settings));
			timeCard = null;
			Toast.makeText(getBaseContext(),
					getString(R.string.msg_date_time_settings),
					Toast.LENGTH_LONG).show();
		}

		if (this.timeCard == null) {
			finish();
			return;
		}

		boolean succeed = getControllerHelper().getTimeCardController()
				.saveTimeCard(timeCard);

		// On success the card is saved with pending submission and submission is scheduled with 0.
		if (succeed) {
			if (!playedSound) {
				playSoundEffect(true);
				playedSound = true;
			}
			SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);
		} else {
			if (!playedSound) {
				playSoundEffect(false);
				playedSound = true;
			}
			tlPunchInfo.setVisibility(View.GONE);
			tvMsg.setText(getString(R.string.msg_failed_to_punch_in));
		}

		// Stopped here so an earlier countdown cannot call this method a second time.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		// A failed save keeps its message up until the error countdown closes the screen.
		if (succeed) {
			finish();
		} else {
			countdownConfirm(true);
		}
	}

	public void btnPassExpiryDate_onClick(View v) {
		// The picker opens at the current expiry date or today; years are converted between the
		// picker's form and Date's through DateUtil.
		final Date pickerDate = passExpiryDate == null ? new Date() : passExpiryDate;

		final Button btnDate = (Button) v;
		DatePickerDialog dpDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						pickerDate.setYear(DateUtil
								.getYearToDateYear(year));
						pickerDate.setMonth(monthOfYear);
						pickerDate.setDate(dayOfMonth);

						// The same Date is mutated and kept, and the button shows the chosen date
						// as dd/MM/yyyy.
						passExpiryDate = pickerDate;
						btnDate.setText(DateUtil.dateToString(pickerDate,
								"dd/MM/yyyy"));
					}
				}, DateUtil.getYearFromDateYear(pickerDate.getYear()),
				pickerDate.getMonth(), pickerDate.getDate());

		dpDialog.show();
	}

	/**
	 * Nothing runs per tick; at the end an error countdown closes the screen, and a confirming one
	 * saves through btnOK_onClick. Each call replaces countdownTimer with a new timer.
	 */
	private void countdownConfirm(final boolean isError) {
		countdownTimer = new CountDownTimer(autoConfirmMiliSecs, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (isError) {
					MultipleVenueSelectionActivity.this.finish();
				} else {
					MultipleVenueSelectionActivity.this.btnOK_onClick(null);
				}
			}

		};
		countdownTimer.start();
	}
}
