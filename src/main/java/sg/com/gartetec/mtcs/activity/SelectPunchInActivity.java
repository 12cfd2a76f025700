/*
 * Resolves which open punch-in time card a staff member should punch out of and returns that
 * card's device id to the caller. Staff id, optional venue id, mode, next action and, in one-time
 * mode, a punch-out datetime are read from the intent. These select which TimeCardController query
 * runs. The number of cards found decides whether the result returns at once, an error dialog
 * appears, or a list is shown for the user to pick from. The next action passes through unchanged,
 * and PunchOutDetailsActivity supplies only the staff id, so it gets the defaults.
 */
package sg.com.gartetec.mtcs.activity;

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
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.util.DateUtil;

/**
 * 
 * NOTES 
 * 
 * 1) If only one record of time card found, show information directly back to caller;
 * 2) For multiple, show interim page of representative of time card;
 * 3) Return Information to caller with data:
 *  a) time card id - long
 *  b) nextAction - int
 *  4) if no corresponding time card found, prompt with the message "Cannot find punch in for i/c <ic-staff-id>".
 */
public class SelectPunchInActivity extends BaseActivity {
	public static final String EXTRA_STAFF_ID = "staff_id";
	public static final String EXTRA_PO_DATETIME = "poDateTime";
	public static final String EXTRA_VENUE_ID = "venue_id";


	public static final String EXTRA_SELECTED_TIME_CARD_ID = "selected_time_card_id";

	public static final int NEXT_ACTION_MANUAL = 0;
	public static final int NEXT_ACTION_BARCODE = 1;
	public static final int NEXT_ACTION_NFC = 2;
	public static final String EXTRA_KEY_NEXT_ACTION = "nextAction";

	private int nextAction;
	private int punchMode;
	private String punchOutDateTime;
	private List<TimeCard> timeCardList;
	private Venue venue=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_punch_in);

		nextAction = getIntent().getIntExtra(EXTRA_KEY_NEXT_ACTION, NEXT_ACTION_BARCODE);
		punchMode = getIntent().getIntExtra(SmartPunchActivity.KEY_MODE, SmartPunchActivity.MODE_DEFAULT);
		punchOutDateTime = getIntent().getStringExtra(EXTRA_PO_DATETIME);
		String staffId = getIntent().getStringExtra(EXTRA_STAFF_ID);
		// -1 means no venue was given; venue then stays null and is passed to the query as null.
		Long venueId = getIntent().getLongExtra(EXTRA_VENUE_ID, -1);
		if(venueId != -1) {
			venue = getControllerHelper().getVenueController().getVenue(venueId);
		}
		// mode 3 searches by the given punch out date time
		if (punchMode == SmartPunchActivity.MODE_ONE_TIME) {
			timeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(staffId, DateUtil.sqlDatetimeStringToDate(punchOutDateTime), venue);
		}
		else {
			timeCardList = getControllerHelper().getTimeCardController().getAllowPunchOutTimeCards(staffId, venue);
		}
		// With a single match the result returns at once and the list is never shown.
		if(timeCardList.size() == 1) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(EXTRA_SELECTED_TIME_CARD_ID, timeCardList.get(0).getTimeCardDeviceId());
			returnIntent.putExtra(EXTRA_KEY_NEXT_ACTION, nextAction);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else if(timeCardList.size() == 0) {
			// setResult is never called on this path, so the caller receives RESULT_CANCELED after
			// the dialog closes.
			playSoundEffect(false);
			String message = String.format(getString(R.string.msg_cannot_find_punch_in), staffId);

			AlertDialog errorDialog = new AlertDialog.Builder(SelectPunchInActivity.this)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.create();
			errorDialog.show();
		} else {
			ListView lvTimeCard = (ListView) findViewById(R.id.lvTimeCard);
			lvTimeCard.setAdapter(new TimeCardListAdapter());
			lvTimeCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent data = new Intent();
					// Here id is the card's device id supplied by getItemId, not the list
					// position.
					data.putExtra(EXTRA_SELECTED_TIME_CARD_ID, id);
					data.putExtra(EXTRA_KEY_NEXT_ACTION, nextAction);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}

	}

	/**
	 * Reads timeCardList directly; the list is set once in onCreate and not changed afterwards.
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
			return timeCardList.get(position).getTimeCardDeviceId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// A recycled row only has its punch-in text replaced, which covers everything the row
			// shows.
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(SelectPunchInActivity.this).inflate(R.layout.list_item_punch_in, null);
			}

			TextView tvPunchInDatetime = (TextView) view.findViewById(R.id.tvPunchInDatetime);
			TimeCard timeCard = timeCardList.get(position);

			tvPunchInDatetime.setText(DateUtil.sqlDatetimeStringToDisplayDatetimeString(timeCard.getInPunchDatetime()));

			return view;
		}

	}

}
