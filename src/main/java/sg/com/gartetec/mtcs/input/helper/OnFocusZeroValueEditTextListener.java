/*
 * Clears an EditText whose text parses as zero when it gains focus, and puts "0" back when it
 * loses focus with text that does not parse as a number.
 */
package sg.com.gartetec.mtcs.input.helper;

import android.view.View;
import android.widget.EditText;

public class OnFocusZeroValueEditTextListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText) {
			EditText editText = (EditText) v;
			String text = editText.getText().toString();
			if (hasFocus) {
				try {
					Double value = Double.parseDouble(text);
					if (value == 0) {
						editText.setText("");
					}
				} catch (NumberFormatException e) {}
			} else {
				// Empty text also fails to parse, so a field left blank reads "0".
				try {
					Double.parseDouble(text);
				} catch (NumberFormatException e) {
					editText.setText("0");
				}
			}
		}
	}
}
