/*
 * Home screen after login where the user picks a punch mode, each button opening its own activity.
 * On creation it reads the logged-in employee from Session. It shows the NFC tag management button
 * only for the TCC_ADMIN and CAPPS_ADMIN roles. It also shows an info dialog when any time card is
 * past its grace period. Back asks for confirmation before ending the session and closing; logout
 * ends the session and returns to LoginActivity.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Employee;

public class ChoosePunchTypeActivity extends BaseActivity {
    private Button btnLogout;
    private Button btnNFCTagMgnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_punch_type);

        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnNFCTagMgnt = (Button) findViewById(R.id.btnNFCTagMgnt);

        btnLogout.setVisibility(View.VISIBLE);

        Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(this);
        // Role ids are compared as long values; for any other role the button keeps the visibility
        // the layout gives it.
        if (loggedInEmployee.getRoleId().longValue() == Constants.Role.TCC_ADMIN.getRoleId() ||
                loggedInEmployee.getRoleId().longValue() == Constants.Role.CAPPS_ADMIN.getRoleId())
            btnNFCTagMgnt.setVisibility(View.VISIBLE);

        //NOTIFY USER ABOUT TIMECARDS OUT OF GRACE PERIOD
        if (getControllerHelper().getTimeCardController().getTimeCardOutOfGracePeriod().size() > 0)
            getDialogUtil().showInfoDialog(getString(R.string.msg_grace_period_reached));
    }

    public void btnNumberOfAttendance_onClick(View view) {
        startActivity(new Intent(ChoosePunchTypeActivity.this, NumberOfAttendanceActivity.class));
    }

    public void btnMultipleVenuePunch_onClick(View view) {
        startActivity(new Intent(ChoosePunchTypeActivity.this, MultipleVenueConfigActivity.class));
    }

    public void btnSmartPunch_onClick(View view) {
        startActivity(new Intent(ChoosePunchTypeActivity.this, SmartPunchConfigActivity.class));
    }

    public void btnStandardPunch_onClick(View view) {
        startActivity(new Intent(ChoosePunchTypeActivity.this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Yes ends the session and finishes the screen; cancel only dismisses the dialog.
        getDialogUtil().showInfoDialog(getString(R.string.msg_logout_exit), getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Session.getInstance().end(ChoosePunchTypeActivity.this);
                        ChoosePunchTypeActivity.this.finish();
                    }
                }, getString(android.R.string.cancel), null);
    }

    public void btnLogout_onClick(View v) {
        // The session is cleared before LoginActivity starts, so the login screen sees no
        // logged-in employee or selected venue.
        Session.getInstance().end(this);

        finish();

        Intent intent = new Intent(this, LoginActivity.class);
        // If a LoginActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new login screen on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void btnNFC_onClick(View v) {
        startActivity(new Intent(ChoosePunchTypeActivity.this, NFCMainActivity.class));
    }
}
