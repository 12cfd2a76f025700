/*
 * Tests of LoginActivity against the fake server and the device database. A first login fetches
 * the supervisor's data and opens the hub. Empty fields, a wrong password or a missing network
 * keep the user on the login form with a dialog. The private submit helper builds a fresh
 * LoginActivity, fills both fields and clicks login. refusal and shownMessage then read the
 * started intent and the latest showing AlertDialog. shownMessage is package-visible so that other
 * tests can read dialogs the same way.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.LoginActivity;
import sg.com.gartetec.mtcs.database.DatabaseHelper;

public class LoginTest extends AppTest {

    @Test
    public void firstLoginFetchesTheSupervisorsDataAndOpensTheHub() {
        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);

        // The initial fetch stores the supervisor's two venues.
        assertEquals(2, hub.getControllerHelper().getMainController().getVenues().size());
    }

    @Test
    public void anInstallOnTheSchemaBeforeSleepModeGetsItsColumnsAtTheNextStart() throws Exception {
        DatabaseHelper helper = Session.getInstance().getDatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Dropping the two sleep-mode columns and setting version 4 brings the database back to
        // the older schema, so the next start must add the columns again.
        db.execSQL("ALTER TABLE venue DROP COLUMN enable_sleep_mode");
        db.execSQL("ALTER TABLE venue DROP COLUMN period_idle_enter_sleep");
        db.setVersion(4);
        helper.close();
        // Clearing the static session field through reflection keeps the login below from reusing
        // the helper closed above.
        setField(Session.class, null, "session", null);

        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);

        // Venue 1 must have enable_sleep_mode 1 after the new start and the fetch, which needs the
        // column to exist again.
        assertEquals(1, hub.getDatabaseHelper().getVenueDao().queryForId(1L).getEnableSleepMode().byteValue());
    }

    @Test
    public void emptyFieldsAreMarkedAndListed() {
        LoginActivity login = submit("", "");

        String user = login.getString(R.string.msg_username_empty);
        String password = login.getString(R.string.msg_password_empty);
        assertEquals(user, ((EditText) login.findViewById(R.id.etUsername)).getError().toString());
        assertEquals(password, ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
        // Both messages are listed in the dialog, username first, joined by a newline.
        assertEquals(user + "\n" + password, shownMessage());
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() {
        LoginActivity login = submit(SUPERVISOR, "wrong");
        String expected = login.getString(R.string.msg_initial_fetch_error);
        // The server answers asynchronously, so the test waits until the fetch-error message is
        // the one on screen.
        waitUntil(() -> expected.equals(shownMessage()));

        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login stores no venues and starts no activity.
        assertEquals(0, login.getControllerHelper().getMainController().getVenues().size());
    }

    @Test
    public void withoutNetworkOnlyALoginWithDataOnTheDeviceGetsIn() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is saved so that it can be restored for the online login below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(null);
        String noNetwork = app.getString(R.string.msg_initial_no_network);
        // With no network and nothing stored yet, even the right password is refused with the
        // no-network message.
        assertEquals(noNetwork, refusal(SUPERVISOR_PASSWORD));

        shadow.setActiveNetworkInfo(network);
        login(SUPERVISOR, SUPERVISOR_PASSWORD);
        // The online login has now stored the supervisor's data, and the network is taken away
        // again.
        shadow.setActiveNetworkInfo(null);

        // Data is there now: the password is checked against it, without the server.
        assertEquals(noNetwork, refusal("wrong"));
        next(submit(SUPERVISOR, SUPERVISOR_PASSWORD), ChoosePunchTypeActivity.class);
    }

    @Test
    public void installationCodeShownIsTheOneSentToTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Menu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        assertEquals(login.getString(R.string.label_show_installation_code), menu.getItem(0).getTitle().toString());
        // The first menu item shows the installation code in a dialog, read before any login takes
        // place.
        login.onOptionsItemSelected(menu.getItem(0));
        String shown = shownMessage();

        login(SUPERVISOR, SUPERVISOR_PASSWORD);
        // The code shown must match the one the fake server received, formatted through
        // msg_installation_code.
        assertEquals(String.format(login.getString(R.string.msg_installation_code), server.lastInstallationCode()), shown);
    }

    private LoginActivity submit(String user, String password) {
        // Each call builds a new LoginActivity, so started intents and field errors from an
        // earlier call do not carry over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The supervisor logs in with the password and stays on the login screen: the message shown. */
    private String refusal(String password) {
        // A refused login must start no activity, so a refusal that still navigates fails here
        // rather than in the caller.
        assertNull(shadowOf(submit(SUPERVISOR, password)).getNextStartedActivity());
        return shownMessage();
    }

    /** The message of the dialog on screen, or null. */
    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown or the latest one is closed; only the
        // most recent dialog is looked at.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
