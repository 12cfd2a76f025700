/*
 * Menu screen with a hidden refresh button that starts the tag view, tag write and tag erase
 * screens from its button handlers.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import sg.com.gartetec.mtcs.BaseActivity;
import sg.com.gartetec.mtcs.R;

public class NFCMainActivity extends BaseActivity {

	private ImageButton btnRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_main);

		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
	}

	public void btnView_onClick(View v) {
		startActivity(new Intent(this, TagViewActivity.class));
	}

	public void btnWrite_onClick(View v) {
		startActivity(new Intent(this, TagDataInputTypeActivity.class));
	}

	/**
	 * Erasing reuses TagWriteActivity and selects erase mode through the mode extra instead of a
	 * separate screen.
	 */
	public void btnErase_onClick(View v) {
		Intent intent = new Intent(this, TagWriteActivity.class);
		intent.putExtra(TagWriteActivity.EXTRA_KEY_MODE, TagWriteActivity.MODE_ERASE_TAG);
		startActivity(intent);
	}

}
