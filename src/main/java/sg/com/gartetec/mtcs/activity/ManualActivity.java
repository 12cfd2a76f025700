/*
 * Collects a staff id and returns it to the caller as the "staffId" extra with RESULT_OK, then
 * closes. An empty entry shows an error on the field and keeps the screen open.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;

public class ManualActivity extends BaseActivity {
	EditText etStaffId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_manual_punch);

		this.etStaffId = (EditText) findViewById(R.id.etStaffId);
		// Converts letters to upper case as they are typed, so the returned id is always upper
		// case.
		this.etStaffId.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
	}
	
	public void btnAddManual_onClick(View v) {
		String staffId = this.etStaffId.getText().toString();
		
		if (staffId.equals("")) {
			String emptyStaffIdMsg = getResources().getString(R.string.msg_staff_id_empty);
			setError(this.etStaffId, emptyStaffIdMsg);			
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("staffId", staffId);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
}
