package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility functions to manage preferences.
 */
public class PreferenceUtil {
    /**
     * All values live in the private preferences file "mtcs".
     */
    private SharedPreferences sharedPreferences;

    // User preferences names.
    private static final String PREFERENCE_NAME = "mtcs";
    private static final String PREFERENCE_KEY_LAST_LOGGED_IN_USER_ID = "last_logged_in_user_id";
    private static final String PREFERENCE_KEY_SELECTED_VENUE_ID = "selected_venue_id";
    private static final String PREFERENCE_KEY_LOGGED_IN_EMPLOYEE_ID = "logged_in_employee_id";
    private static final String PREFERENCE_KEY_REMEMBER_LOGIN_USER = "remember_login_user";
    private static final String PREFERENCE_KEY_IDLE_TIMEOUT = "idle_timeout";

    // Constants.
    public static final long PREFERENCE_VALUE_NOT_LOGGED_IN = -1L;
    /**
     * -1 is the sentinel for "none", so a stored venue id of -1 reads back the same as no venue.
     */
    public static final long PREFERENCE_VALUE_NO_VENUE = -1L;
    public static final boolean PREFERENCE_VALUE_DONT_REMEMBER = false;

    /**
     * Constructor.
     *
     * @param context
     *            Current app context.
     */
    public PreferenceUtil(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    /**
     * Get user id of the last logged in user which is kept encrypted for offline
     * logins.
     *
     * @return Decrypted user id.
     */
    public String getLastLoggedInUserId() {
        Cryptor cryptor = Cryptor.getInstance();
        String encrypted = sharedPreferences.getString(
                PREFERENCE_KEY_LAST_LOGGED_IN_USER_ID,
                null);
        // When nothing is stored, decrypt receives null.
        return cryptor.decrypt(encrypted);
    }

    /**
     * Set user id of the last logged in user which is kept encrypted for offline
     * logins.
     *
     * @param lastLoggedInUserId User id to store.
     */
    public void setLastLoggedInUserId(String lastLoggedInUserId) {
        Cryptor cryptor = Cryptor.getInstance();
        SharedPreferences.Editor editor = getEditor();
        editor.putString(
                PREFERENCE_KEY_LAST_LOGGED_IN_USER_ID,
                cryptor.encrypt(lastLoggedInUserId));
        // commit writes to disk synchronously before it returns. Its success flag is ignored.
        editor.commit();
    }

    /**
     * Set selected venue id for the current user which is kept between
     * restarts.
     *
     * @param selectedVenueId Venue id to store.
     */
    public void setSelectedVenueId(long selectedVenueId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(
                PREFERENCE_KEY_SELECTED_VENUE_ID,
                selectedVenueId);
        editor.commit();
    }

    /**
     * Get selected venue id for the current user which is kept between
     * restarts.
     *
     * @return Selected venue id, or PREFERENCE_VALUE_NO_VENUE if none.
     */
    public long getSelectedVenueId() {
        return sharedPreferences.getLong(
                PREFERENCE_KEY_SELECTED_VENUE_ID,
                PREFERENCE_VALUE_NO_VENUE);
    }

    /**
     * Get logged in employee id. Defaults to
     * PREFERENCE_VALUE_NOT_LOGGED_IN if no user is logged in.
     *
     * @return Logged in employee id.
     */
    public long getLoggedInEmployeeId() {
        // There is no separate clear method. Storing PREFERENCE_VALUE_NOT_LOGGED_IN (-1) is what
        // marks no user as logged in.
        return sharedPreferences.getLong(
                PREFERENCE_KEY_LOGGED_IN_EMPLOYEE_ID,
                PREFERENCE_VALUE_NOT_LOGGED_IN);
    }

    /**
     * Set logged in employee id.
     *
     * @param employeeId Employee id to store.
     */
    public void setLoggedInEmployeeId(long employeeId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(
                PREFERENCE_KEY_LOGGED_IN_EMPLOYEE_ID,
                employeeId);
        editor.commit();
    }

    /**
     * Get flag to represent whether device is set with Remember Me.
     *
     * @return True if Remember Login ticked.
     */
    public boolean isUserRemembered() {
        return sharedPreferences.getBoolean(
                PREFERENCE_KEY_REMEMBER_LOGIN_USER,
                PREFERENCE_VALUE_DONT_REMEMBER);
    }

    /**
     * Set remember login user option.
     *
     * @param remember True to remember user.
     */
    public void setUserRemembered(boolean remember) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(
                PREFERENCE_KEY_REMEMBER_LOGIN_USER,
                remember);
        editor.commit();
    }

    /**
     * Get timeout for idle time in milliseconds. Defaults to one hour.
     *
     * @return Idle timeout in milliseconds.
     */
    public long getTimeoutIdle() {
        // 3600000 ms = 60 × 60 × 1000, which is one hour.
        return sharedPreferences.getLong(
                PREFERENCE_KEY_IDLE_TIMEOUT,
                3600000L);
    }

    /**
     * Set timeout for idle time in milliseconds.
     *
     * @param time Idle timeout in milliseconds.
     */
    public void setTimeoutIdle(long time) {
        // The value is stored as given, with no range check, so zero or negative values are kept.
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(
                PREFERENCE_KEY_IDLE_TIMEOUT,
                time);
        editor.commit();
    }
}
