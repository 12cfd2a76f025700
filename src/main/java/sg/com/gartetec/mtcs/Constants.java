/*
 * Holds the app's shared fixed values: setting ids, timing lengths in milliseconds, server script
 * paths, action strings with their extra key, punch modes and roles. Script paths become full
 * addresses only through getScriptUrl, which joins them to SERVER_URL.
 */
package sg.com.gartetec.mtcs;

public class Constants {
	public static final String APPLICATION_TAG = "TCC";

	/**
	 * Sentinel for a spinner with nothing chosen; selected ids are compared against -1 rather than
	 * checked for null.
	 */
	public static final long SPINNER_VALUE_NO_SELECTION = -1;

	/**
	 * The setting ids skip values, so they cannot serve as array indexes or loop bounds.
	 */
	public static final long SETTING_ID_GRACE_PERIOD_FOR_PUNCH_OUT = 1;
	public static final long SETTING_ID_PUNCH_IN_INTERVAL = 2;
	public static final long SETTING_ID_PUNCH_IN_CONSTRAINABLE_TIME = 4;
	public static final long SETTING_ID_PUNCH_IN_BUFFER_TIME = 5;
	public static final long SETTING_ID_OT_MODE_TIME_INTERVAL = 6;
	public static final long SETTING_ID_PUNCH_OUT_ALLOWANCE = 7;
	public static final long SETTING_ID_ONE_TIME_PUNCH_MODE_TIME_INTERVAL = 8;
	public static final long SETTING_ID_OT_ALLOWANCE = 9;
	public static final long SETTING_ID_ALLOW_EARLY_PUNCH_IN_PERIOD = 12;
	public static final long SETTING_ID_AUTO_CONFIRM_MESSAGE_TIME = 13;
	public static final long SETTING_ID_IDLE_TIME_BEFORE_SLEEP_MODE = 14;

	public static final int MILISECONDS_TO_UPDATE_DATA = 15 * 60 * 1000; // 15
																			// minutes
	public static final int MILISECONDS_TO_DISPLAY_DIALOG = 4000; // 4 seconds
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour; it is computed in int, which it fits, and then
	 * widened to long.
	 */
	public static final long AUTO_LOGOUT_IDLE_LENGTH = 60 * 60 * 1000;

	/**
	 * Relative script paths; pass them to getScriptUrl rather than using them alone.
	 */
	public static final String SCRIPT_TIME_CARD_SUBMIT = "/timeCard/submit";
	public static final String SCRIPT_CHECK_SHOULD_UPDATE = "/fetchUpdate/checkShouldUpdate";
	public static final String SCRIPT_DO_UPDATE = "/fetchUpdate/doUpdate";
	public static final String SCRIPT_FETCH_INITIAL_DATA = "/initial";
	public static final String SCRIPT_FETCH_INITIAL_IDS = "/initial/getIds";
	public static final String SCRIPT_FETCH_INITIAL_DATA_WITH_IDS = "/initial/getDataWithIds";

	public static final String ACTION_LOGOUT = "sg.com.gartetec.mtcs.ACTION_LOGOUT";
	public static final String ACTION_TIME_CARD_SUBMITTED = "sg.com.gartetec.mtcs.TIME_CARD_SUBMITTED";
	public static final String ACTION_SHOW_TOAST = "sg.com.gartetec.mtcs.ACTION_SHOW_TOAST";
	public static final String ACTION_VENUE_DELETED = "sg.com.gartetec.mtcs.ACTION_VENUE_DELETED";

	public static final String EXTRA_KEY_TOAST_MESSAGE = "toast_message";
	public static final String LABEL_PUNCH_MODE = "punch_mode";

	// Normal, Booking Time, Actual Time, Set Time
	public static final int PUNCH_MODE_NORMAL = 1;
	public static final int PUNCH_MODE_BOOKING_TIME = 2;
	public static final int PUNCH_MODE_ACTUAL_TIME = 3;
	public static final int PUNCH_MODE_SET_TIME = 4;

	public static enum PunchType {
		PUNCH_IN, PUNCH_OUT
	};

	public static enum Role {
		/**
		 * Each role carries a fixed id starting at 1, while ordinals start at 0, so use getRoleId
		 * and never ordinal() when matching ids.
		 */
		CAPPS_ADMIN(1), TCC_ADMIN(2), TCC_STAFF(3), CLIENT_SUPERVISOR(4);

		private long roleId;

		private Role(long roleId) {
			this.roleId = roleId;
		}

		public long getRoleId() {
			return roleId;
		}

	};

	public static final String SERVER_URL = "http://www.timecard.example/mtcs/web/mobile/";

	/**
	 * Plain concatenation with no separator handling, e.g. getScriptUrl(SCRIPT_DO_UPDATE) returns
	 * SERVER_URL followed directly by "/fetchUpdate/doUpdate".
	 */
	public static final String getScriptUrl(String script) {
		return SERVER_URL + script;
	}
}
