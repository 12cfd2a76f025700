package sg.com.gartetec.mtcs.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import sg.com.gartetec.mtcs.R;

/**
 * A class to assist with common dialogs and messages. Errors should be more
 * severe while Infos are for higher level messages.
 *
 */
public class DialogUtil {
    private Activity activity;
    /**
     * Each instance tracks at most one error dialog and one info dialog. Creating a new one
     * dismisses the previous one of the same kind if it is still showing.
     */
    private AlertDialog errorDialog;
    private AlertDialog infoDialog;

    public DialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null dialogs and dialogs that are not showing are ignored.
     */
    private void cleanUpDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Show an Info dialog with the OK option.
     *
     * @param message
     *            Message to show.
     */
    public void showInfoDialog(String message) {
        cleanUpDialog(infoDialog);
        showInfoDialog(message, null, null, null, null);
    }

    /**
     * Show an Info dialog with the OK option.
     *
     * @param message
     *            Message resource id.
     */
    public void showInfoDialog(int message) {
        showInfoDialog(activity.getResources().getString(message));
    }

    /**
     * Show an Info dialog to the user with customised options.
     *
     * @param message
     *            Message to show.
     * @param positiveText
     *            Positive button label.
     * @param positiveOnClick
     *            Positive button OnClick listener.
     * @param negativeText
     *            Negative button label.
     * @param negativeOnClick
     *            Negative button OnClick listener.
     */
    public void showInfoDialog(String message, String positiveText, DialogInterface.OnClickListener positiveOnClick,
                               String negativeText, DialogInterface.OnClickListener negativeOnClick) {
        cleanUpDialog(infoDialog);

        // The default OK button has no listener and just dismisses the dialog. A non-null positive
        // label replaces it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null);

        // positiveOnClick is used only together with a non-null label. A listener passed with a
        // null label is dropped.
        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveOnClick);
        }

        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, negativeOnClick);
        }

        infoDialog = alertDialogBuilder.create();
        infoDialog.show();
    }

    /**
     * Unlike showInfoDialog, this adds no default OK button, is not cancelable, and is not shown;
     * the caller must call show(). With both labels null the dialog has no buttons.
     */
    public AlertDialog getInfoDialog(String message, String positiveText, DialogInterface.OnClickListener positiveOnClick,
                                     String negativeText, DialogInterface.OnClickListener negativeOnClick) {
        cleanUpDialog(infoDialog);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false);

        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveOnClick);
        }

        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, negativeOnClick);
        }


        infoDialog = alertDialogBuilder.create();
        return infoDialog;
    }
    /**
     * Show an Error dialog with the OK option.
     *
     * @param message
     *            Message to show.
     */
    public void showErrorDialog(String message) {
        // This passes the system OK label with a null listener, which gives the same button as the
        // builder's default.
        showErrorDialog(message, activity.getString(android.R.string.ok), null, null, null);
    }

    /**
     * Show an Error dialog to the user with customised options.
     *
     * @param message
     *            Message to show.
     * @param positiveText
     *            Positive button label.
     * @param positiveOnClick
     *            Positive button OnClick listener.
     * @param negativeText
     *            Negative button label.
     * @param negativeOnClick
     *            Negative button OnClick listener.
     */
    public void showErrorDialog(String message, String positiveText,
                                DialogInterface.OnClickListener positiveOnClick, String negativeText,
                                DialogInterface.OnClickListener negativeOnClick) {
        cleanUpDialog(errorDialog);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null);

        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveOnClick);
        }

        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, negativeOnClick);
        }

        errorDialog = alertDialogBuilder.create();
        errorDialog.show();
    }

    /**
     * Like getInfoDialog, this builds a dialog that is not cancelable and not shown. It also
     * replaces errorDialog, so a later error call dismisses it.
     */
    public AlertDialog getErrorDialog(String message, String positiveText,
                                DialogInterface.OnClickListener positiveOnClick, String negativeText,
                                DialogInterface.OnClickListener negativeOnClick) {
        cleanUpDialog(errorDialog);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false);

        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveOnClick);
        }

        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, negativeOnClick);
        }

        errorDialog = alertDialogBuilder.create();

        return errorDialog;
    }

    /**
     * Show an Error dialog with the OK option.
     *
     * @param message
     *            Message resource id.
     */
    public void showErrorDialog(int message) {
        showErrorDialog(activity.getResources().getString(message));
    }

    public void showToast(String message){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();       
    }

    /**
     * This dialog is not stored in a field, so the other calls never dismiss it. When
     * finishActivity is true, either button finishes the activity.
     */
    public void showOpenNfcSettingsDialog(final boolean finishActivity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.open_nfc_settings_msg)
                .setCancelable(false)
                .setPositiveButton("Show Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_NFC_SETTINGS exists from API 16. Earlier versions open the
                        // wireless settings screen instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        }else{
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                        if (finishActivity){
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finishActivity){
                            activity.finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
