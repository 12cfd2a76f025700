/*
 * Lets the operator pick which of a staff member's time cards to punch out, and returns that
 * card's device id to the calling activity. onCreate reads the staff id from the intent and loads
 * the matching time cards from the time card controller. With exactly one card it returns that
 * card's id at once. With none it shows an error and returns RESULT_CANCELED. With several it
 * lists them through TimeCardListAdapter, and the tapped row's id becomes the result.
 */
package sg.com.gartetec.mtcs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.util.DateUtil;

public class SelectPunchOutActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller must pass the staff id, read as a String; if it is
     * missing the null goes straight to the controller query.
     */
    public static final String EXTRA_STAFF_ID = "staff_id";

    /**
     * Result extra key that carries the chosen card's device id back to the caller in every
     * RESULT_OK path.
     */
    public static final String EXTRA_SELECTED_TIME_CARD_ID = "selected_time_card_id";

    /**
     * Loaded once in onCreate and read by position in the adapter, so rows, items and ids all
     * index this same list.
     */
    private List<TimeCard> timeCardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_punch_out);

        final String staffId = getIntent().getStringExtra(EXTRA_STAFF_ID);

        this.timeCardList = this.getControllerHelper().getTimeCardController()
                .getTimeCardsAllowOT(staffId);

        // If can only locate one time card, return its id
        if (this.timeCardList.size() == 1) {
            // Exactly one match needs no choice: the result is set and the activity finishes
            // inside onCreate, before the list is ever shown.
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_SELECTED_TIME_CARD_ID, this.timeCardList.get(0)
                    .getTimeCardDeviceId());

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else if (this.timeCardList.size() == 0) {
            playSoundEffect(false);

            // If cannot find any time card
            String message = String.format(this.getString(R.string.msg_cannot_find_punch_out),
                    staffId);

            // Not cancelable, so the OK button is the only way out and the caller always receives
            // RESULT_CANCELED for this case.
            AlertDialog errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();

                                    final Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_CANCELED, returnIntent);
                                    finish();
                                }
                            })
                    .create();

            errorDialog.show();
        } else {
            // If more than one time card found, ask operator to select correct
            // one
            final ListView lvTimeCard = (ListView) findViewById(R.id.lvTimeCard);

            final BaseAdapter timeCardListAdapter = new TimeCardListAdapter();
            lvTimeCard.setAdapter(timeCardListAdapter);

            lvTimeCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    final Intent data = new Intent();
                    // The id argument is the value getItemId gave for the tapped row, the card's
                    // device id, so no lookup in timeCardList is needed here.
                    data.putExtra(EXTRA_SELECTED_TIME_CARD_ID, id);

                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    /**
     * Row adapter over timeCardList; each row shows the card's punch-in and punch-out times.
     */
    private class TimeCardListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timeCardList.size();
        }

        @Override
        public Object getItem(int position) {
            return timeCardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The device id returned here is what ListView hands to onItemClick as its id
            // argument.
            return timeCardList.get(position).getTimeCardDeviceId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and a new one is inflated only when the list has none to
            // offer.
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(SelectPunchOutActivity.this);
                view = inflater.inflate(R.layout.list_item_punch_out, null);
            }

            final TextView tvPunchInDatetime = (TextView) view
                    .findViewById(R.id.tvPunchInDatetime);

            final TextView tvPunchOutDatetime = (TextView) view
                    .findViewById(R.id.tvPunchOutDatetime);

            final TimeCard timeCard = timeCardList.get(position);

            // Both times are stored as SQL datetime strings and converted by DateUtil for display.
            tvPunchInDatetime.setText(DateUtil
                    .sqlDatetimeStringToDisplayDatetimeString(timeCard.getInPunchDatetime()));

            tvPunchOutDatetime
                    .setText(DateUtil.sqlDatetimeStringToDisplayDatetimeString(timeCard
                            .getOutPunchDatetime()));

            return view;
        }
    }
}
