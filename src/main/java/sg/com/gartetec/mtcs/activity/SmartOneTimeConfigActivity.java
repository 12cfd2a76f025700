/*
 * Lets the user set up one-time punch mode, then reopens the scan screen named by the lastClass
 * extra in that mode. The spinner's item id selects actual or manual time, and manual time reveals
 * date and time pickers that write into punchDateTime. The two listeners together enable OK only
 * after both a spinner option and a punch in/out choice are set, in either order. btnOK_onClick
 * builds the intent with the mode, the punch action and, for manual time only, the formatted
 * date/time, then finishes.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Date;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.helper.OneTimeModeOptionsAdapter;
import sg.com.gartetec.mtcs.util.DateUtil;

public class SmartOneTimeConfigActivity extends BaseActivity {

    private Spinner spOneTimeOptions;
    private LinearLayout llOneTimeConfig;
    private RadioGroup rgPunchInOut;
    private Button btnDate;
    private Button btnTime;
    private Button btnOK;
    private OneTimeModeOptionsAdapter oneTimeModeOptionsAdapter;
    /**
     * Date the pickers open at; after the first pick it refers to the same object as
     * punchDateTime, so later pickers reopen at the chosen value.
     */
    private Date displayDateTime = new Date();
    /**
     * Starts at the current time; the pickers change its date and time fields in place.
     */
    private Date punchDateTime = new Date();

    public static final String KEY_LAST_CLASS = "lastClass";
    /**
     * Name of the calling scan activity; it decides which screen OK returns to.
     */
    private String lastClass;
    private boolean flashOn;

    /**
     * Compared against spinner item ids, not positions.
     */
    private static final long PUNCH_MODE_ACTUAL_TIME = 1;
    private static final long PUNCH_MODE_MANUAL_TIME = 2;

    private ImageButton btnRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_time_config);

        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.GONE);

        lastClass = getIntent().getStringExtra(KEY_LAST_CLASS);
        // Only passed on when returning to SmartBarcodeActivity; true when the extra is absent.
        flashOn = getIntent().getBooleanExtra("flashOn", true);

        spOneTimeOptions = (Spinner) findViewById(R.id.spOneTimeOptions);
        oneTimeModeOptionsAdapter = new OneTimeModeOptionsAdapter(this);
        spOneTimeOptions.setAdapter(oneTimeModeOptionsAdapter);

        llOneTimeConfig = (LinearLayout) findViewById(R.id.llOneTimeConfig);
        rgPunchInOut = (RadioGroup) findViewById(R.id.rgPunchInOut);

        Date date = new Date();
        String dateString = DateUtil.dateToString(date, "dd/MM/yyyy");
        String timeString = DateUtil.dateToString(date, "HH:mm");

        btnDate = (Button) findViewById(R.id.btnDate);
        btnTime = (Button) findViewById(R.id.btnTime);
        btnDate.setText(dateString);
        btnTime.setText(timeString);

        btnOK = (Button) findViewById(R.id.btnOK);

        spOneTimeOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Item id 2 (manual time) shows the date/time controls; any other id hides them.
                if (l == PUNCH_MODE_MANUAL_TIME) {
                    llOneTimeConfig.setVisibility(View.VISIBLE);
                } else {
                    llOneTimeConfig.setVisibility(View.GONE);
                }

                // OK is turned off for the no-selection id, and turned on for a real option only
                // if a punch in/out button is already checked.
                if (l == Constants.SPINNER_VALUE_NO_SELECTION) {
                    btnOK.setEnabled(false);
                } else {
                    if (rgPunchInOut.getCheckedRadioButtonId() != -1) {
                        btnOK.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                llOneTimeConfig.setVisibility(View.GONE);
            }
        });

        rgPunchInOut.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (spOneTimeOptions.getSelectedItemId() != Constants.SPINNER_VALUE_NO_SELECTION) {
                    btnOK.setEnabled(true);
                }
            }
        });
    }

    public void btnDate_onClick(View view) {
        DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Date.setYear counts years from 1900, so the picker's year goes through DateUtil
                // before it is stored; the picker's month is 0-based, like Date's.
                punchDateTime.setYear(DateUtil.getYearToDateYear(year));
                punchDateTime.setMonth(month);
                punchDateTime.setDate(day);
                btnDate.setText(DateUtil.dateToString(punchDateTime, "dd/MM/yyyy"));
                displayDateTime = punchDateTime;
            }
        }, DateUtil.getYearFromDateYear(displayDateTime.getYear()), displayDateTime.getMonth(), displayDateTime.getDate());

        dpDialog.show();
    }

    public void btnTime_onClick(View view) {
        TimePickerDialog tpDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Only hour and minute change; the seconds keep the value from when the Date was
                // created.
                punchDateTime.setHours(hour);
                punchDateTime.setMinutes(minute);
                btnTime.setText(DateUtil.dateToString(punchDateTime, "HH:mm"));
                displayDateTime = punchDateTime;
            }
        }, displayDateTime.getHours(), displayDateTime.getMinutes(), true);

        tpDialog.show();
    }

    public void btnOK_onClick(View view) {
        long selectedOption = spOneTimeOptions.getSelectedItemId();
        Intent intent;

        // A caller name that matches neither screen just closes this one without starting
        // anything.
        if (lastClass.equals("SmartBarcodeActivity")) {
            intent = new Intent(this, SmartBarcodeActivity.class);
            intent.putExtra("flashOn", flashOn);
        } else if (lastClass.equals("SmartNfcActivity")) {
            intent = new Intent(this, SmartNfcActivity.class);
        } else {
            finish();
            return;
        }

        intent.putExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_ONE_TIME);
        // Maps the checked radio button to PUNCH_ACTION_PI or PUNCH_ACTION_PO; if neither is
        // checked, no punch action is sent and the NFC screen reads -1.
        switch (rgPunchInOut.getCheckedRadioButtonId()) {
            case R.id.rbPunchIn:
                intent.putExtra(SmartPunchActivity.KEY_PUNCH_ACTION, SmartPunchActivity.PUNCH_ACTION_PI);
                break;
            case R.id.rbPunchOut:
                intent.putExtra(SmartPunchActivity.KEY_PUNCH_ACTION, SmartPunchActivity.PUNCH_ACTION_PO);
                break;
        }

        // Actual-time punching sends no date/time, so the scan screen's value stays null; manual
        // time sends punchDateTime formatted as yyyy-MM-dd HH:mm:ss.
        if (selectedOption == PUNCH_MODE_MANUAL_TIME) {
            String punchDateTimeStr = DateUtil.dateToString(punchDateTime, "yyyy-MM-dd HH:mm:ss");
            intent.putExtra(SmartPunchActivity.KEY_ONE_TIME_DATE_TIME, punchDateTimeStr);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the scan screen
        // does not return here.
        finish();
    }
}
