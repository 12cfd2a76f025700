/*
 * Shows the outcome of a staff barcode scan and records it on a time card as a punch-in, a
 * punch-out or a cleared punch-out. onCreate routes by mode. Auto mode either punches in or sends
 * the user to pick an open punch-in to close. PO mode sends the user to a picker and then erases
 * that card's punch-out. One-time mode punches in or out at a fixed date-time. Picker and camera
 * results return through onActivityResult, which continues into punchOut, erasePODetails or the
 * deferred photo save. The shared fields timeCard and punchDetails carry the card across these
 * hops and survive recreation through instance state, and most paths end by posting finishRunnable
 * to close the screen after a display delay.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import sg.com.gartetec.mtcs.BaseLocationActivity;
import sg.com.gartetec.mtcs.Constants;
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

public class SmartPunchResultActivity extends BaseLocationActivity {
    /**
     * Bundle keys that onSaveInstanceState and prepareTimeCard share; both sides must use the same
     * strings or a recreated screen loses the card waiting for its photo.
     */
    private static final String STATE_KEY_TIME_CARD = "timeCard";
    private static final String STATE_KEY_PUNCH_DETAILS = "punchDetails";

    // Request
    private final int REQUEST_CODE_SELECT_PUNCH_IN = 101;
    /**
     * Request codes for the three screens this activity waits on. onActivityResult uses them to
     * tell a chosen punch-in, a chosen punch-out and a captured photo apart.
     */
    private final int REQUEST_CODE_SELECT_PUNCH_OUT = 102;
    private final int REQUEST_CODE_CAMERA = 103;

    /**
     * The card being built or edited. It lives across startActivityForResult hops because the
     * camera path saves it only when the photo comes back.
     */
    public TimeCard timeCard;
    /**
     * Lookup result from findPunchDetails for the scanned staff, set only by punchIn; the camera
     * punch-in branch reads the employee from it again to fill the result table.
     */
    public PunchDetails punchDetails;

    /**
     * Raw scan text taken from the "SCAN_RESULT" extra and passed to every controller lookup as
     * the staff ID.
     */
    private String scannedId;
    private int punchAction;
    /**
     * Fixed punch time for one-time mode, as a "yyyy-MM-dd HH:mm:ss"-style string parsed by
     * DateUtil; it stays null in the other modes.
     */
    String oneTimeDateTime;
    private int currentMode;

    /**
     * Filled by the base-class location callbacks whenever they arrive, and copied onto the card
     * only if already set at punch time, so a fast punch may carry no address or coordinates.
     */
    private String address;
    private Location location;

    // View
    private ImageButton btnRefresh;
    private TextView tvTitle;
    private TableLayout tlPunchInfo;
    private TextView tvResultStaffId;
    private TextView tvResultName;
    private TextView tvResultDate;
    private TextView tvResultTime;
    private LinearLayout llMsg;
    private TextView tvMsg;

    /**
     * One shared Runnable that every result path posts on tvTitle with
     * Constants.MILISECONDS_TO_DISPLAY_DIALOG, so the screen closes by itself after showing its
     * message.
     */
    Runnable finishRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_punch_result);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        // The refresh button from the shared layout is hidden because this screen has nothing to
        // reload.
        btnRefresh.setVisibility(View.GONE);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tlPunchInfo = (TableLayout) findViewById(R.id.tlPunchInfo);
        tvResultStaffId = (TextView) findViewById(R.id.tvResultStaffId);
        tvResultName = (TextView) findViewById(R.id.tvResultName);
        tvResultDate = (TextView) findViewById(R.id.tvResultDate);
        tvResultTime = (TextView) findViewById(R.id.tvResultTime);
        llMsg = (LinearLayout) findViewById(R.id.llMsg);
        tvMsg = (TextView) findViewById(R.id.tvMsg);

        finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        // A missing mode extra falls back to auto mode, and a missing punch action to -1, which
        // the one-time switch ignores.
        currentMode = getIntent().getIntExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_DEFAULT);
        scannedId = getIntent().getStringExtra("SCAN_RESULT");
        punchAction = getIntent().getIntExtra(SmartPunchActivity.KEY_PUNCH_ACTION, -1);

        if (currentMode == SmartPunchActivity.MODE_ONE_TIME) {
            // OTPM (One Time Punch Mode)
            oneTimeDateTime = getIntent().getStringExtra(SmartPunchActivity.KEY_ONE_TIME_DATE_TIME);
            // When the caller passes no one-time date-time, the current device time is used, so
            // one-time mode then behaves as a punch at "now".
            if (oneTimeDateTime == null) {
                oneTimeDateTime = DateUtil.getCurrentDatetimeString();
            }
        }

        // An empty scan never reaches the controllers: it plays the failure sound, hides the
        // result table and closes after the delay.
        if (scannedId.equals("")) {
            playSoundEffect(false);
            tlPunchInfo.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.label_warning));
            tvMsg.setText(getString(R.string.msg_staff_id_empty));
            tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
        } else if (savedInstanceState == null) {
            switch (currentMode) {
                case SmartPunchActivity.MODE_DEFAULT: // Auto Mode
                    // Both null arguments leave the time-card controller to decide with its own
                    // defaults whether this staff may punch again now; a refusal shows the scanned
                    // ID with the warning.
                    boolean allowPIPO = getControllerHelper().getTimeCardController().allowPIPO(scannedId, null, null);
                    if (allowPIPO) {
                        punchAndNext(scannedId);
                    } else {
                        playSoundEffect(false);
                        tlPunchInfo.setVisibility(View.GONE);
                        tvTitle.setText(getString(R.string.label_warning));
                        tvMsg.setText(scannedId + "\n" + getString(R.string.msg_not_allow_punch_same_staff_continously));
                        tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
                    }
                    break;
                case SmartPunchActivity.MODE_OT: // PO Mode
                    // PO mode does no punch itself: the picker's chosen card comes back under
                    // REQUEST_CODE_SELECT_PUNCH_OUT and has its punch-out erased.
                    Intent intent = new Intent(this, SelectPunchOutActivity.class);
                    intent.putExtra(SelectPunchInActivity.EXTRA_STAFF_ID, scannedId);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_PUNCH_OUT);
                    break;
                case SmartPunchActivity.MODE_ONE_TIME: // One Time Punch Mode
                    // PUNCH_ACTION_PI (101) punches in directly, and PUNCH_ACTION_PO (102)
                    // first asks which open punch-in to punch out. Any other value, including the
                    // -1 default, runs no branch and posts no auto-close.
                    switch (punchAction) {
                        case SmartPunchActivity.PUNCH_ACTION_PI:
                            // A non-null result is an existing card that this one-time punch-in
                            // may overwrite, so punchIn refills that card instead of creating a
                            // new one.
                            TimeCard overwriteTimeCard = getControllerHelper().getTimeCardController().getAllowOverwritePITimeCardByOneTimePunchMode(scannedId, oneTimeDateTime);
                            if (overwriteTimeCard != null) {
                                punchIn(scannedId, overwriteTimeCard, true);
                            } else {
                                punchIn(scannedId, null, true);
                            }
                            break;
                        case SmartPunchActivity.PUNCH_ACTION_PO:
                            // The picker gets the staff ID, the mode and the punch-out time so it
                            // can list this staff's punch-ins; punchOut later stamps
                            // oneTimeDateTime on the chosen card.
                            Intent selectPunchInIntent = new Intent(this, SelectPunchInActivity.class);
                            selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_STAFF_ID, scannedId);
                            selectPunchInIntent.putExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_ONE_TIME);
                            selectPunchInIntent.putExtra(SelectPunchInActivity.EXTRA_PO_DATETIME, oneTimeDateTime);
                            startActivityForResult(selectPunchInIntent, REQUEST_CODE_SELECT_PUNCH_IN);
                            break;
                    }
                    break;
            }
        } else {
            // A recreated screen punches nothing again: the saved timeCard and punchDetails come
            // back, and onActivityResult then works on the restored card.
            prepareTimeCard(savedInstanceState);
        }
    }

    private void punchAndNext(String staffId) {
        // check if the datetime settings is correct
        boolean isCorrectDateTimeSettings = DateUtil.hasCorrectDateTimeSettings(this);
        // A device clock that DateUtil judges wrong stops the punch before any card is made, since
        // punch times come from the device clock.
        if (!isCorrectDateTimeSettings) {
            tlPunchInfo.setVisibility(View.GONE);
            tvMsg.setText(getString(R.string.msg_date_time_settings));
            tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
        } else {
            // check if there is punch-in record to punch-out first
            List<TimeCard> piTimeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(staffId, null);
            // Open punch-ins take priority: the staff must pick one to punch out, and cancelling
            // the picker closes the screen without any punch-in.
            if (piTimeCardList.size() > 0) {
                Intent intent = new Intent(this, SelectPunchInActivity.class);
                intent.putExtra(SelectPunchInActivity.EXTRA_STAFF_ID, staffId);
                startActivityForResult(intent, REQUEST_CODE_SELECT_PUNCH_IN);
            } else {
                punchIn(staffId, null, false);
            }
        }
    }

    private void punchIn(String scannedId, TimeCard overwriteTimeCard, boolean isOneTimePunchMode) {
        // create time card
        if (overwriteTimeCard == null) {
            // A new card is made unless one-time mode handed over a card to overwrite; in both
            // cases the fields below are then set on it.
            timeCard = new TimeCard();
        } else {
            timeCard = overwriteTimeCard;
        }

        // find punch detail related to the NRIC FIN / Work Pass Number (Staff ID)
        punchDetails = getControllerHelper().getTimeCardController().findPunchDetails(scannedId, null, oneTimeDateTime, isOneTimePunchMode);
        // Controller errors are checked before the employee, so an error message wins even when an
        // employee was found.
        if (punchDetails.getErrorMessage() != null) { // If there is an error
            playSoundEffect(false);
            tlPunchInfo.setVisibility(View.GONE);
            tvMsg.setText(punchDetails.getErrorMessage());
            tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
        } else {
            if (punchDetails.getEmployee() == null) {
                // Punch-in failed
                playSoundEffect(false);
                tlPunchInfo.setVisibility(View.GONE);
                tvMsg.setText(getString(R.string.msg_employee_not_found));
                tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
            } else {
                // Set detail data into time card
                if (punchDetails.getEmployee().getTccUserNumber() != null) {
                    // An employee with a TCC user number is linked by that number only; otherwise
                    // the staff ID and both contact numbers are copied so the card can stand on
                    // its own.
                    timeCard.setTccUserNumber(punchDetails.getEmployee().getTccUserNumber());
                } else {
                    timeCard.setStaffId(punchDetails.getEmployee().getStaffId());
                    timeCard.setContactMobile(punchDetails.getEmployee().getContactMobile());
                    timeCard.setContactHome(punchDetails.getEmployee().getContactHome());
                }

                // Set Job Order Number
                timeCard.setJobOrderDetailsNumber(punchDetails.getJobOrderDetail().getJobOrderDetailsNumber());

                // The logged-in employee's TCC user number is recorded as the supervisor for the
                // punch-in.
                timeCard.setAttendanceNumber(punchDetails.getAttendanceNumber());
                timeCard.setInClientSupervisorNumber(Session.getInstance().getLoggedInEmployee(this).getTccUserNumber());
                Date finalPunchDate = null;
                Venue venue = Session.getInstance().getSelectedVenue(getDatabaseHelper().getContext());

                if (currentMode == SmartPunchActivity.MODE_DEFAULT) { // Auto Mode
                    switch (venue.getAutoPunchInMode()) {
                        case Venue.AUTO_PUNCH_MODE_BOOKING_TIME:
                            String startDate = DateUtil.getCurrentDateString();
                            String punchInTime = punchDetails.getJobOrderDetail().getStartTime();
                            Date startDateTime = DateUtil.sqlDatetimeStringToDate(startDate + " " + punchInTime);
                            Date punchDate = new Date();

                            // Booking-time rounding for walk-ins: an early punch is moved up to
                            // the booked start, a late one keeps the real time. With a 09:00
                            // start, a scan at 08:50 records 09:00, and a scan at 09:05 records
                            // 09:05.
                            if (punchDetails.getIsWalkIn()) {
                                if (punchDate.compareTo(startDateTime) <= 0) {
                                    finalPunchDate = startDateTime;
                                } else {
                                    finalPunchDate = punchDate;
                                }
                            } else {
                                // Booked staff get a grace window after the start. With a 09:00
                                // start and a 15-minute buffer, a scan at 09:10 still records
                                // 09:00, while one at 09:20 records 09:20.
                                int punchInBuffer = getControllerHelper().getSettingController().getPunchInBufferInMins();
                                // This is a second parse of the same string, so adding the buffer
                                // leaves startDateTime untouched. Date normalises minute overflow,
                                // so a 09:50 start plus 15 becomes 10:05.
                                Date maxBufferDateTime = DateUtil.sqlDatetimeStringToDate(startDate + " " + punchInTime);
                                maxBufferDateTime.setMinutes(maxBufferDateTime.getMinutes() + punchInBuffer);

                                // An early scan is not a third case: a booked scan at 08:40 also
                                // falls at or before the window end and records the 09:00 start.
                                if (punchDate.compareTo(maxBufferDateTime) <= 0) {
                                    finalPunchDate = startDateTime;
                                } else {
                                    finalPunchDate = punchDate;
                                }
                            }
                            break;

                        case Venue.AUTO_PUNCH_MODE_ACTUAL_TIME:
                            finalPunchDate = new Date();
                            break;
                    }
                } else if (currentMode == SmartPunchActivity.MODE_ONE_TIME) { // One Time Punch Mode
                    finalPunchDate = DateUtil.sqlDatetimeStringToDate(oneTimeDateTime);
                }

                // The in-punch time is the derived time, while the mobile date-time keeps the real
                // device time. A booked scan at 09:10 against a 09:00 start stores 09:00:00 and
                // 09:10 here.
                timeCard.setInPunchDatetime(DateUtil.dateToString(finalPunchDate, "yyyy-MM-dd HH:mm:ss"));
                timeCard.setInMobileDatetime(DateUtil.getCurrentDatetimeString());
                if (location != null) {
                    timeCard.setInLatitude(location.getLatitude());
                    timeCard.setInLongitude(location.getLongitude());
                }

                if (address != null) {
                    timeCard.setInAddress(address);
                }

                // The card is marked pending submission before any save, so both the direct save
                // below and the deferred camera save leave it for SubmitTimeCardReceiver to send.
                timeCard.setStatus((byte) 0);
                timeCard.setSourceSystem(venue.getSourceSystem());
                timeCard.setCreateDatetime(DateUtil.getCurrentDatetimeString());
                timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
                timeCard.setPendingSubmission((byte) 1);
                // With photo taking on, the card is not saved here; it waits in timeCard for the
                // REQUEST_CODE_CAMERA result, which saves it together with the photo.
                if (venue.getBarcodePhotoTaking() == 1) { // Photo Taking On
                    Intent intent = new Intent(this, SmartCameraActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } else {
                    // Display result and close screen after 4 seconds
                    tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);

                    // The close is already posted above, so a failed save still shows its message
                    // and closes after the same delay.
                    boolean success = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
                    if (success) {
                        playSoundEffect(true);
                        // Schedule for the submission of the time card
                        SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

                        // The displayed ID prefers NRIC/FIN and falls back to the work pass
                        // number, with the punch date and time shown as dd/MM/yyyy and HH:mm.
                        String staffId = (punchDetails.getEmployee().getNricFin() == null) ? punchDetails.getEmployee().getWorkPassNumber() : punchDetails.getEmployee().getNricFin();
                        String name = punchDetails.getEmployee().getName();
                        if (name == null) {
                            name = getResources().getString(android.R.string.unknownName);
                        }
                        String resultDate = DateUtil.dateToString(finalPunchDate, "dd/MM/yyyy");
                        String resultTime = DateUtil.dateToString(finalPunchDate, "HH:mm");

                        tvTitle.setText(getString(R.string.label_punch_in));
                        tvResultStaffId.setText(staffId);
                        tvResultName.setText(name);
                        tvResultDate.setText(resultDate);
                        tvResultTime.setText(resultTime);
                        tvMsg.setText(getString(R.string.msg_punched_in));
                    } else {
                        // Punch-in failed
                        playSoundEffect(false);
                        tlPunchInfo.setVisibility(View.GONE);
                        tvMsg.setText(getString(R.string.msg_failed_to_punch_in));
                    }
                }
            }
        }
    }

    /**
     * Continues whichever flow launched a picker or the camera, using the timeCard and
     * punchDetails fields kept in memory or restored by prepareTimeCard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SELECT_PUNCH_IN) {
            if (resultCode == RESULT_OK) {
                // The chosen card is loaded fresh from the database by ID, replacing any timeCard
                // in memory, and punchOut then stamps its out fields.
                long timeCardId = data.getLongExtra(SelectPunchInActivity.EXTRA_SELECTED_TIME_CARD_ID, -1);
                timeCard = getControllerHelper().getTimeCardController().getTimeCard(timeCardId);

                punchOut();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_SELECT_PUNCH_OUT) {
            if (resultCode == RESULT_OK) {
                // The punch-out picker returns its choice under SelectPunchInActivity's ID key.
                // Only RESULT_CANCELED closes the screen here; any other non-OK code leaves it
                // open.
                long timeCardId = data.getLongExtra(SelectPunchInActivity.EXTRA_SELECTED_TIME_CARD_ID, -1);
                timeCard = getControllerHelper().getTimeCardController().getTimeCard(timeCardId);

                erasePODetails();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // Display result and close screen after 4 seconds
            tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);

            // The delayed close is posted first, so it covers both a failed save and a cancelled
            // camera, which also finishes at once without saving the card.
            if (resultCode == RESULT_OK) {
                // The camera leaves the photo as a named file in app-private storage, opened here
                // through getFileStreamPath.
                String fileName = data.getStringExtra(SmartCameraActivity.EXTRA_PHOTO_FILE_NAME);
                File fileStreamPath = getFileStreamPath(fileName);

                // Decoding must come before the delete below. The file is removed once the 80 by
                // 60 bitmap is in memory, so only the Base64 copy on the card remains.
                Bitmap bitmap = BitmapUtil.decodeWithFixedResize(fileStreamPath, 80, 60);

                // Delete the image file stored in Internal Storage
                fileStreamPath.delete();

                // Only punchOut stamps the out date-time before opening the camera, so a set out
                // time marks this photo as a punch-out photo, and a null one as a punch-in photo.
                if (timeCard.getOutPunchDatetime() != null) {  // Capture photo for punch-out
                    timeCard.setOutPhoto(EncodeUtil.encodeBitmapAsBase64String(bitmap));

                    boolean success = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
                    if (success) {
                        playSoundEffect(true);
                        SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

                        Employee e = null;
                        String unknown = getString(android.R.string.unknownName);
                        String staffId = unknown;
                        String name = unknown;

                        // The name and ID are taken from the employee record found by TCC user
                        // number. Without one, the card's own name and staff ID are used, with the
                        // unknown label for a missing name.
                        if (timeCard.getTccUserNumber() != null) {
                            e = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
                        }

                        if (e != null) {
                            name = e.getName();
                            if (e.getNricFin() != null) {
                                staffId = e.getNricFin();
                            } else if (e.getWorkPassNumber() != null) {
                                staffId = e.getWorkPassNumber();
                            }
                        } else {
                            name = (timeCard.getEmployeeName() == null) ? getString(android.R.string.unknownName) : timeCard.getEmployeeName();
                            staffId = timeCard.getStaffId();
                        }

                        Date date = DateUtil.sqlDatetimeStringToDate(timeCard.getOutPunchDatetime());
                        String resultDate = DateUtil.dateToString(date, "dd/MM/yyyy");
                        String resultTime = DateUtil.dateToString(date, "HH:mm");

                        tvTitle.setText(getString(R.string.label_punch_out));
                        tvResultStaffId.setText(staffId);
                        tvResultName.setText(name);
                        tvResultDate.setText(resultDate);
                        tvResultTime.setText(resultTime);
                        tvMsg.setText(getString(R.string.msg_punched_out));
                    } else {
                        // Punch-out failed
                        playSoundEffect(false);
                        tlPunchInfo.setVisibility(View.GONE);
                        tvMsg.setText(getString(R.string.msg_failed_to_punch_out));
                    }
                } else { // Capture photo for punch-in
                    // The punch-in photo goes on the card, and the card's first save happens here
                    // because punchIn skipped saving when photo taking was on.
                    timeCard.setInPhoto(EncodeUtil.encodeBitmapAsBase64String(bitmap));

                    boolean success = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
                    if (success) {
                        playSoundEffect(true);
                        SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

                        // punchDetails must be present here; after a recreation it comes back
                        // through prepareTimeCard, because punchIn is not run again.
                        String staffId = (punchDetails.getEmployee().getNricFin() == null) ? punchDetails.getEmployee().getWorkPassNumber() : punchDetails.getEmployee().getNricFin();
                        String name = punchDetails.getEmployee().getName();
                        if (name == null) {
                            name = getResources().getString(android.R.string.unknownName);
                        }
                        // The time shown is read back from the stored in-punch string, since the
                        // finalPunchDate local from punchIn no longer exists.
                        Date date = DateUtil.sqlDatetimeStringToDate(timeCard.getInPunchDatetime());
                        String resultDate = DateUtil.dateToString(date, "dd/MM/yyyy");
                        String resultTime = DateUtil.dateToString(date, "HH:mm");

                        tvTitle.setText(getString(R.string.label_punch_in));
                        tvResultStaffId.setText(staffId);
                        tvResultName.setText(name);
                        tvResultDate.setText(resultDate);
                        tvResultTime.setText(resultTime);
                        tvMsg.setText(getString(R.string.msg_punched_in));
                    } else {
                        // Punch-in failed
                        playSoundEffect(false);
                        tlPunchInfo.setVisibility(View.GONE);
                        tvMsg.setText(getString(R.string.msg_failed_to_punch_in));
                    }
                }
            } else {
                // A cancelled camera ends the punch: the card built in punchIn or punchOut was
                // never saved, so nothing is recorded.
                finish();
            }
        }
    }

    /**
     * Stamps the out fields on the card chosen in the picker, then either saves it and shows the
     * result, or defers the save to the camera like punchIn does.
     */
    private void punchOut() {
        String poJobOrderDetailsNumber = timeCard.getJobOrderDetailsNumber();
        JobOrderDetails jobOrderDetails = null;

        try {
            // Finds the card's job order detail by its number so booking-time mode can use the
            // booked end time. A failed query is only printed and leaves jobOrderDetails null.
            jobOrderDetails = getDatabaseHelper().getJobOrderDetailsDao()
                    .queryForFirst(getDatabaseHelper().getJobOrderDetailsDao().queryBuilder().where()
                    .eq("job_order_details_number", poJobOrderDetailsNumber).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Date finalPunchDate = null;
        Venue venue = Session.getInstance().getSelectedVenue(getDatabaseHelper().getContext());
        if (currentMode == SmartPunchActivity.MODE_DEFAULT) { // Auto Mode
            switch (venue.getAutoPunchOutMode()) {
                case Venue.AUTO_PUNCH_MODE_BOOKING_TIME:
                    // Booking-time punch-out uses today's date with the booked end time, whatever
                    // the actual time. With an 18:00 end, a scan at 17:40 or at 18:25 both record
                    // 18:00.
                    if (jobOrderDetails != null) {
                        String currentDate = DateUtil.getCurrentDateString();
                        String punchOutTime = jobOrderDetails.getEndTime();

                        finalPunchDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchOutTime);
                    }

                    // A missing job order detail or an end time that parses to null falls back to
                    // the current time, so booking mode still records a punch-out.
                    if (finalPunchDate == null) {
                        finalPunchDate = new Date();
                    }
                    break;
                case Venue.AUTO_PUNCH_MODE_ACTUAL_TIME:
                    finalPunchDate = new Date();
                    break;
            }
        } else { // One Time Punch Mode
            // Every mode other than auto reaches here only from one-time mode, because PO mode
            // never opens the punch-in picker.
            finalPunchDate = DateUtil.sqlDatetimeStringToDate(oneTimeDateTime);
        }

        timeCard.setOutPunchDatetime(DateUtil.dateToString(finalPunchDate, "yyyy-MM-dd HH:mm:ss"));
        // The logged-in employee is recorded as the out supervisor, separate from the in
        // supervisor set at punch-in.
        timeCard.setOutClientSupervisorNumber(Session.getInstance().getLoggedInEmployee(this).getTccUserNumber());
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

        // With photo taking on, the close is not posted here; the camera result posts it and saves
        // the card with its out photo.
        if (venue.getBarcodePhotoTaking() == 1) { // Open Camera
            Intent intent = new Intent(this, SmartCameraActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
            boolean success = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
            if (success) {
                playSoundEffect(true);
                SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

                Employee e = null;
                String unknown = getString(android.R.string.unknownName);
                String staffId = unknown;
                String name = unknown;

                if (timeCard.getTccUserNumber() != null) {
                    e = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
                }

                if (e != null) {
                    name = e.getName();
                    if (e.getNricFin() != null) {
                        staffId = e.getNricFin();
                    } else if (e.getWorkPassNumber() != null) {
                        staffId = e.getWorkPassNumber();
                    }
                } else {
                    name = (timeCard.getEmployeeName() == null) ? getString(android.R.string.unknownName) : timeCard.getEmployeeName();
                    staffId = timeCard.getStaffId();
                }

                // finalPunchDate is shown directly here; the camera path re-parses the stored out
                // string instead.
                String resultDate = DateUtil.dateToString(finalPunchDate, "dd/MM/yyyy");
                String resultTime = DateUtil.dateToString(finalPunchDate, "HH:mm");

                tvTitle.setText(getString(R.string.label_punch_out));
                tvResultStaffId.setText(staffId);
                tvResultName.setText(name);
                tvResultDate.setText(resultDate);
                tvResultTime.setText(resultTime);
                tvMsg.setText(getString(R.string.msg_punched_out));
            } else {
                // Punch-out failed
                playSoundEffect(false);
                tlPunchInfo.setVisibility(View.GONE);
                tvMsg.setText(getString(R.string.msg_failed_to_punch_out));
            }

            // Display result and close screen after 4 seconds
            tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
        }
    }

    /**
     * Reverses a punch-out on the card chosen in PO mode: it clears every out field, saves the
     * card and shows the time that was removed.
     */
    public void erasePODetails() {
        // The old out time is read before it is nulled below, since it is what the result table
        // shows as the cleared punch-out.
        Date finalPunchDate = DateUtil.sqlDatetimeStringToDate(timeCard.getOutPunchDatetime());
        timeCard.setOutClientSupervisorNumber(null);
        timeCard.setOutPunchDatetime(null);
        timeCard.setOutMobileDatetime(null);
        timeCard.setOutServerDatetime(null);

        // Latitude and Longitude
        timeCard.setOutLatitude(null);
        timeCard.setOutLongitude(null);
        timeCard.setOutAddress(null);

        timeCard.setOutPhoto(null);

        // Marking the card pending again lets the scheduled submission send the cleared punch-out
        // as well.
        timeCard.setPendingSubmission((byte) 1);

        boolean success = getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
        if (success) {
            playSoundEffect(true);
            SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

            Employee e = null;
            String unknown = getString(android.R.string.unknownName);
            String staffId = unknown;
            String name = unknown;

            if (timeCard.getTccUserNumber() != null) {
                e = getControllerHelper().getEmployeeController().getEmployeeByTccUserNumber(timeCard.getTccUserNumber(), false);
            }

            if (e != null) {
                name = e.getName();
                if (e.getNricFin() != null) {
                    staffId = e.getNricFin();
                } else if (e.getWorkPassNumber() != null) {
                    staffId = e.getWorkPassNumber();
                }
            } else {
                name = (timeCard.getEmployeeName() == null) ? getString(android.R.string.unknownName) : timeCard.getEmployeeName();
                staffId = timeCard.getStaffId();
            }

            String resultDate = DateUtil.dateToString(finalPunchDate, "dd/MM/yyyy");
            String resultTime = DateUtil.dateToString(finalPunchDate, "HH:mm");

            // The title shows the OT mode label rather than a punch label, since no new punch was
            // made.
            tvTitle.setText(getString(R.string.label_ot_mode));
            tvResultStaffId.setText(staffId);
            tvResultName.setText(name);
            tvResultDate.setText(resultDate);
            tvResultTime.setText(resultTime);
            tvMsg.setText(getString(R.string.msg_punch_out_cleared));
        } else {
            playSoundEffect(false);
            tlPunchInfo.setVisibility(View.GONE);
            tvMsg.setText(getString(R.string.msg_failed_to_clear_punch_out));
        }

        // The close is posted on both success and failure.
        tvTitle.postDelayed(finishRunnable, Constants.MILISECONDS_TO_DISPLAY_DIALOG);
    }

    /**
     * Back closes the screen at once instead of waiting for the delayed finishRunnable.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Location callbacks from BaseLocationActivity only store the latest value; punchIn and
     * punchOut read them when they build the card.
     */
    @Override
    protected void gotLocationAddress(String addr) {
        this.address = addr;
    }

    @Override
    protected void gotLocationCoordinates(Location loc) {
        this.location = loc;
    }

    /**
     * Lets the user close the result before the delayed finish fires; a second finish from the
     * posted Runnable adds no further effect.
     */
    public void btnOK_onClick(View v) {
        finish();
    }

    /**
     * Restores the card and lookup saved by onSaveInstanceState. A key that was never saved
     * because its field was null restores as null.
     */
    private void prepareTimeCard(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            timeCard = (TimeCard) savedInstanceState.getSerializable(STATE_KEY_TIME_CARD);
            punchDetails = (PunchDetails) savedInstanceState.getSerializable(STATE_KEY_PUNCH_DETAILS);
        }
    }

    /**
     * Only non-null fields are written, so a screen recreated before any punch restores nulls and
     * onActivityResult then reloads or builds the card itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (timeCard != null) {
            outState.putSerializable(STATE_KEY_TIME_CARD, timeCard);
        }

        if (punchDetails != null) {
            outState.putSerializable(STATE_KEY_PUNCH_DETAILS, punchDetails);
        }
    }
}
