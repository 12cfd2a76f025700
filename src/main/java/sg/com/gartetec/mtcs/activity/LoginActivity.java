/*
 * Login screen that checks the entered credentials and, when the device lacks the data needed for
 * that user, first fetches it from the server. btnLogin_onClick validates the fields and asks
 * FetchDataController whether initial data exists. It then either starts FetchInitialDataAsyncTask
 * or calls MainController.login. After a successful fetch the task calls btnLogin_onClick again,
 * so the same checks run with the new data. A successful login opens ChoosePunchTypeActivity and
 * finishes this screen; opening the screen schedules time card submission and ends any previous
 * session.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.receiver.SubmitTimeCardReceiver;
import sg.com.gartetec.mtcs.util.Installation;
import sg.com.gartetec.mtcs.util.NetworkUtil;

public class LoginActivity extends BaseActivity {
    private static final int MENU_ITEM_INSTALLATION_CODE = 1;

    EditText etUsername;
    EditText etPassword;
    CheckBox cbRememberMe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Scheduled on every creation of the login screen, before any user has logged in.
        SubmitTimeCardReceiver.scheduleSubmitTimeCard(this, 0);

        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        cbRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);

        // Typed letters are forced to capitals; the toUpperCase in btnLogin_onClick also covers
        // text that reaches the field in other ways.
        etUsername.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        // Ending the session here means reaching the login screen always logs out the previous
        // employee and clears the selected venue.
        Session.getInstance().end(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_INSTALLATION_CODE, 0, getString(R.string.label_show_installation_code))
                .setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Any other menu item returns false, leaving it to default handling.
        if (item.getItemId() == MENU_ITEM_INSTALLATION_CODE) {
            btnShowInstallationCode_onClick(null);

            handled = true;
        }

        return handled;
    }

    public void btnShowInstallationCode_onClick(View v) {
        // Inserts the code from Installation.id into the localized message format.
        String installationCodeMsg = String.format(getString(R.string.msg_installation_code), Installation.id(this));
        getDialogUtil().showInfoDialog(installationCodeMsg);
    }

    public void btnLogin_onClick(View v) {
        String username = etUsername.getText().toString().toUpperCase();
        String password = etPassword.getText().toString();
        boolean rememberUser = cbRememberMe.isChecked();

        // Both field errors are gathered so one dialog lists them, one per line, while each field
        // also shows its own error.
        ArrayList<String> errors = new ArrayList<>(2);

        if (username.equals("")) {
            String error = getString(R.string.msg_username_empty);
            errors.add(error);
            setError(etUsername, error);
        }

        if (password.equals("")) {
            String error = getString(R.string.msg_password_empty);
            errors.add(error);
            setError(etPassword, error);
        }

        if (errors.size() > 0) {
            String errorMessage = TextUtils.join("\n", errors);
            getDialogUtil().showErrorDialog(errorMessage);
        } else {
            //CHECK IF THE USER HAS FETCHED ALL THE REQUIRED DATA
            if (!getControllerHelper().getFetchDataController().haveInitialData(username, password)) {
                // A first login for this user needs the server, so without a connection the flow
                // stops here with an error.
                if (!NetworkUtil.haveInternet(this)) {
                    getDialogUtil().showErrorDialog(getString(R.string.msg_initial_no_network));
                } else {
                    //FETCH INITIAL DATA FROM THE SERVER
                    new FetchInitialDataAsyncTask(username, password).execute();
                }
            } else {
                boolean succeed = getControllerHelper().getMainController().login(username, password, rememberUser);

                if (succeed) {
                    //NAVIGATE TO PUNCH TYPE CHOOSING SCREEN
                    startActivity(new Intent(this, ChoosePunchTypeActivity.class));
                    // Finishing the login screen keeps back navigation from returning to it.
                    finish();
                } else {
                    //NOTIFY USER FOR WRONG USERNAME / PASSWORD
                    getDialogUtil().showErrorDialog(getString(R.string.msg_invalid_login));
                }
            }
        }
    }

    public void btnReset_onClick(View v) {
        etUsername.setText("");
        etPassword.setText("");
    }

    private class FetchInitialDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String username;
        private String password;

        private ProgressDialog progressDialog;

        public FetchInitialDataAsyncTask(String username, String password) {
            this.username = username;
            this.password = password;

            // Built in the constructor, which runs on the UI thread from btnLogin_onClick, so the
            // dialog is ready when onPreExecute shows it.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.msg_fetch_initial_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; a false result is reported as a fetch error in
            // onPostExecute.
            return getControllerHelper().getFetchDataController().fetchIds(username, password);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!result) {
                getDialogUtil().showErrorDialog(getString(R.string.msg_initial_fetch_error));

                return;
            }

            // Repeats the login with a null view; the fields still hold the typed values, so the
            // initial-data check runs again and the user is logged in if it now passes.
            btnLogin_onClick(null);
        }
    }
}
