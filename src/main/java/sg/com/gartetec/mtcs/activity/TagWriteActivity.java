/*
 * Writes a staff ID as a single text record to an NFC tag, or in erase mode overwrites the tag
 * with one empty record; the mode extra chooses, defaulting to erase. write() takes the tag from
 * the intent. An unformatted tag is formatted with the message in one step, while a formatted one
 * is checked for writability and capacity before writing. The permanent checkbox makes the tag
 * read-only after writing. After a successful write in write mode the caller gets back its
 * next-action value and the lock choice and this screen closes; erase mode shows a toast and stays
 * open.
 */
package sg.com.gartetec.mtcs.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import com.capps.timecard.nfc.CLog;
import com.capps.timecard.nfc.CTextRecord;
import com.capps.timecard.nfc.activity.CNfcTagWriterActivity;

import sg.com.gartetec.mtcs.R;

public class TagWriteActivity extends CNfcTagWriterActivity {

	public final static String EXTRA_KEY_MODE = "mode";
	public final static String EXTRA_DATA_TO_WRITE = "dataToWrite";
	public final static String EXTRA_NEXT_ACTION = "nextAction";
	public final static String EXTRA_WRITE_PERMANENT = "writePermanent";
	public final static int MODE_WRITE_TAG = 1;
	public final static int MODE_ERASE_TAG = 2;

	public final static int ENTRY_TYPE_BARCODE = 101;
	public final static int ENTRY_TYPE_MANUAL = 102;

	private ImageButton btnRefresh;

	private TextView tvModeDescription;
	private CheckBox cbWritePermanent;
	private int mode;
	private int nextAction;
	private String dataToWrite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_erase_tag_permanent);

		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
		
		dataToWrite = this.getIntent().getStringExtra(EXTRA_DATA_TO_WRITE);

		nextAction = this.getIntent().getIntExtra(EXTRA_NEXT_ACTION,
				TagWriteActivity.ENTRY_TYPE_MANUAL);
		tvModeDescription = (TextView) findViewById(R.id.tvModeDescription);
		cbWritePermanent = (CheckBox) findViewById(R.id.cbWritePermanent);
		// A missing mode extra means erase, not write.
		mode = getIntent().getExtras().getInt(
				TagWriteActivity.EXTRA_KEY_MODE, MODE_ERASE_TAG);
		if (mode == MODE_WRITE_TAG) {

			dataToWrite = this.getIntent().getExtras()
					.getString(TagWriteActivity.EXTRA_DATA_TO_WRITE);
			tvModeDescription.setText(getString(R.string.mode_write_tag,
					dataToWrite));
		}

		else {
			dataToWrite = "";
			tvModeDescription.setText(getString(R.string.mode_erase_tag));
			// Hidden and unchecked in erase mode, so erasing never locks a tag.
			cbWritePermanent.setVisibility(View.GONE);
			cbWritePermanent.setChecked(false);
		}

		setDetecting(true);
	}

	@Override
	protected NdefMessage createNdefMessage() {
		if (mode == MODE_WRITE_TAG) {
			NdefRecord saveRecord = new CTextRecord(dataToWrite)
					.getAsNdefRecord();

			return new NdefMessage(new NdefRecord[] { saveRecord });
		}

		else {
			// An erase is a message of one TNF_EMPTY record whose type, id and payload are all
			// zero-length.
			NdefRecord saveRecord = new NdefRecord(NdefRecord.TNF_EMPTY,
					new byte[0], new byte[0], new byte[0]);
			return new NdefMessage(new NdefRecord[] { saveRecord });
		}

	}

	@Override
	protected void writeNdefFailed(Exception e) {
		Toast.makeText(this, "Writing failed!", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void writeNdefNotWritable() {
		if (mode == MODE_WRITE_TAG) {
			Toast.makeText(this, "Tag is not writable!", Toast.LENGTH_LONG)
					.show();
		} else if (mode == MODE_ERASE_TAG) {
			Toast.makeText(this, "Tag is not erasable!", Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void writeNdefTooSmall(int size, int maxSize) {
		Toast.makeText(this,
				"Failed to write tag, tag capacity is not enough!",
				Toast.LENGTH_LONG).show();

	}

	@Override
	protected void writeNdefCannotWriteTech() {
		Toast.makeText(this, "Cannot write this type of tag!",
				Toast.LENGTH_LONG).show();

	}

	@Override
	protected void writeNdefSuccess() {
		if (mode == MODE_WRITE_TAG) {
			Toast.makeText(this, "Tag Successfully Written!", Toast.LENGTH_LONG)
					.show();
			Intent returnIntent = new Intent();
			// nextAction is echoed unchanged from the launching intent, so the caller decides what
			// follows the write.
			returnIntent.putExtra(TagWriteActivity.EXTRA_NEXT_ACTION,
					nextAction);
			returnIntent.putExtra(TagWriteActivity.EXTRA_WRITE_PERMANENT,
					cbWritePermanent.isChecked());
			setResult(RESULT_OK, returnIntent);

			finish();
		} else {
			Toast.makeText(this, "Tag Successfully Deleted!", Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void onNfcStateEnabled() {
		if (!nfcEnabled)
			finish();
	}

	@Override
	protected void onNfcStateDisabled() {
		getDialogUtil().showOpenNfcSettingsDialog(true);
	}

	@Override
	protected void onNfcStateChange(boolean enabled) {

	}

	@Override
	protected void onNfcFeatureNotFound() {

	}

	@Override
	public boolean write(NdefMessage rawMessage, Intent intent) {
		boolean result = false;

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// A non-null NdefFormatable means the tag has no NDEF format yet; formatting writes the
		// message in the same operation.
		NdefFormatable format = NdefFormatable.get(tag);

		if (format != null) {
			CLog.write("Write unformatted tag");

			try {
				format.connect();

				// lock as well
				if (cbWritePermanent.isChecked()) {
					// formatReadOnly formats, writes and locks together, so the lock cannot be
					// undone.
					format.formatReadOnly(rawMessage);
				} else {
					format.format(rawMessage);
				}

				writeNdefSuccess();

				result = true;
			} catch (Exception e) {
				writeNdefFailed(e);
				Log.d(TAG, "Cannot write unformatted tag");
			} finally {
				close(format);
			}
		} else {
			Ndef ndef = Ndef.get(tag);

			if (ndef != null) {
				try {
					Log.d(TAG, "Write formatted tag");

					ndef.connect();

					// Both early returns below still run the finally block, so the connection is
					// closed.
					if (!ndef.isWritable()) {
						Log.d(TAG, "Tag is not writeable");

						writeNdefNotWritable();

						return false;
					}
					// work out how much space we need for the data
					int size = rawMessage.toByteArray().length;

					if (ndef.getMaxSize() < size) {
						Log.d(TAG, "Tag size is too small, have "
								+ ndef.getMaxSize() + ", need " + size);
						writeNdefTooSmall(rawMessage.toByteArray().length,
								ndef.getMaxSize());
						return false;
					}

					// The message is written before any lock attempt; if locking fails only a
					// toast is shown and the write still counts as a success.
					ndef.writeNdefMessage(rawMessage);

					// lock as well
					if (cbWritePermanent.isChecked()) {
						if (ndef.canMakeReadOnly()) {
							if (!ndef.makeReadOnly()) {
								Toast.makeText(getBaseContext(),
										"Cannot make read only.",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getBaseContext(),
									"Cannot make read only.",
									Toast.LENGTH_LONG).show();
						}

					}

					writeNdefSuccess();
					return true;

				} catch (Exception e) {
					writeNdefFailed(e);
				} finally {
					close(ndef);
				}

			} else {
				writeNdefCannotWriteTech();
			}
			// Reached after a caught exception or when the tag supports neither technology; the
			// method then returns false.
			Log.d(TAG, "Cannot write formatted tag");
		}

		// Still false unless the unformatted-tag path completed.
		return result;
	}

	private static void close(TagTechnology technology) {
		try {
			// Close errors are only logged, so closing never throws out of the finally blocks in
			// write.
			technology.close();
		} catch (IOException e) {
			Log.d(TAG, "Cannot close tag");
		}
	}

}
