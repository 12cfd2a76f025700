/*
 * Checks that the activity started by the inherited launch helper is LoginActivity, with username
 * and password fields, a remember-me box and a visible login button.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import sg.com.gartetec.mtcs.activity.LoginActivity;

public class LoginScreenTest extends AppTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = launch().get();

        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.etUsername) instanceof EditText);
        assertTrue(activity.findViewById(R.id.etPassword) instanceof EditText);
        assertTrue(activity.findViewById(R.id.cbRememberMe) instanceof CheckBox);
        Button login = activity.findViewById(R.id.btnLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        // The label is compared with the string resource, so the check follows the app's own text
        // rather than a fixed word.
        assertEquals(activity.getString(R.string.label_login), login.getText().toString());
    }
}
