/*
 * Lists time cards through PunchLogAdapter, with a search box and a pending punch-out count.
 * Typing in the search box, a time-card-submitted broadcast and clearing old data each rerun
 * filterTimeCard with the current search text. Every adapter change refreshes the count label
 * through a data-set observer.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.helper.PunchLogAdapter;

public class PunchLogActivity extends BaseActivity {
	ListView lvPunchLog;
	TextView etSearch;
	TextView tvPendingPunchOutCount;
	ImageButton btnDeleteOldData;
	private PunchLogAdapter punchLogAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_punch_log);
		lvPunchLog = (ListView) findViewById(R.id.lvPunchLog);
		etSearch = (TextView) findViewById(R.id.etSearch);		
		tvPendingPunchOutCount = (TextView) findViewById(R.id.tvPendingPunchOutCount);		
		btnDeleteOldData = (ImageButton) findViewById(R.id.btnDeleteOldData);
		btnDeleteOldData.setVisibility(View.VISIBLE);
		
		punchLogAdapter = new PunchLogAdapter(this, true);
		lvPunchLog.setAdapter(punchLogAdapter);
		// Registered before the notifyDataSetChanged call below, so that call fills in the count
		// label at start.
		punchLogAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				int pendingPunchOutCount = punchLogAdapter.getPendingPunchOutCount();				
				String pendingPunchOutCountMsg = String.format(getString(R.string.label_pending_punch_out_count), pendingPunchOutCount);				
				tvPendingPunchOutCount.setText(pendingPunchOutCountMsg);
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit refilters using the whole current text, not just the changed part.
				punchLogAdapter.filterTimeCard(etSearch.getText().toString());
			}
		});
		
		punchLogAdapter.notifyDataSetChanged();
		
		addReceiver(Constants.ACTION_TIME_CARD_SUBMITTED, timeCardSubmittedReceiver);
	}
	
	/**
	 * Created with the activity, so it already exists when onCreate registers it. It keeps the
	 * current search while reloading the list after a submission.
	 */
	private BroadcastReceiver timeCardSubmittedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			punchLogAdapter.filterTimeCard(etSearch.getText().toString());
		}
	};
	
	/**
	 * Invoked when the title bar's btnDeleteOldData is clicked. clearOldData does nothing without a
	 * selected venue, so that case is told instead.
	 */
	public void btnDeleteOldData_onClick(View v) {
		getDialogUtil().showInfoDialog(getString(R.string.msg_delete_old_data), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The venue is checked when the user confirms, not when the dialog opens.
				if (Session.getInstance().getSelectedVenue(PunchLogActivity.this) == null) {
					getDialogUtil().showErrorDialog(getString(R.string.msg_unable_clear_old_data));
				} else {
					getControllerHelper().getMainController().clearOldData();
					// Refiltering after the clear drops the removed cards from the list and
					// updates the count through the observer.
					punchLogAdapter.filterTimeCard(etSearch.getText().toString());
				}
			}
		}, getString(android.R.string.no), null);
	}
}
