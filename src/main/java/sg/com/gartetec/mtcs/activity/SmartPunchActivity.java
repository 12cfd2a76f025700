/*
 * Declares the intent keys and integer codes shared by the punch screens, for modes, punch actions
 * and leave-screen actions, along with the password-gate and navigation methods that each screen
 * implementing it must provide.
 */
package sg.com.gartetec.mtcs.activity;

public interface SmartPunchActivity {

    public static final String KEY_MODE = "mode";
    public static final String KEY_ONE_TIME_DATE_TIME = "oneTimeDateTime";
    public static final String KEY_PUNCH_ACTION = "punchAction";

    public static final int PUNCH_ACTION_PI = 101;
    public static final int PUNCH_ACTION_PO = 102;

    public static final int MODE_DEFAULT = 1;
    public static final int MODE_OT = 2;
    public static final int MODE_ONE_TIME = 3;

    public static final int LEAVING_SCENE_BACK_PRESSED = 1;
    public static final int LEAVING_SCENE_OT_MODE = 2;
    public static final int LEAVING_SCENE_ONE_TIME_MODE = 3;

    void popPasswordDialog(int nextAct);
    void proceedToNextAct(int nextAct);
}
