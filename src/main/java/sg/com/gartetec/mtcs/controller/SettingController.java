/*
 * Reads numeric application settings from the setting table. Each getter fetches one row by a
 * fixed id constant and parses its value as an int. Every getter returns -1 when the row is
 * missing or the query throws SQLException, and the two millisecond getters return that -1 without
 * scaling it.
 */
package sg.com.gartetec.mtcs.controller;

import java.sql.SQLException;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.database.model.Setting;

public class SettingController extends BaseController {

  public SettingController (ControllerHelper controllerHelper) {
    super(controllerHelper);
  }

  /**
   * Like most getters here, this returns the stored number without unit conversion.
   */
  public int getPunchOutAllowanceInHours() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_PUNCH_OUT_ALLOWANCE);
    } catch (SQLException ignored) {

    }
    // Integer.valueOf throws NumberFormatException for a non-numeric or null value, which nothing
    // here catches, so a stored value must be a plain integer string.
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getOTAllowanceInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_OT_ALLOWANCE);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getPunchInConstrainableInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_PUNCH_IN_CONSTRAINABLE_TIME);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getPunchInBufferInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_PUNCH_IN_BUFFER_TIME);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getPunchIntervalInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_PUNCH_IN_INTERVAL);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getOneTimePunchModeTimeIntervalInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_ONE_TIME_PUNCH_MODE_TIME_INTERVAL);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getOTModeTimeIntervalInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_OT_MODE_TIME_INTERVAL);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getAllowEarlyPunchInPeriodInMins() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_ALLOW_EARLY_PUNCH_IN_PERIOD);
    } catch (SQLException ignored) {

    }
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue());
  }

  public int getAutoConfirmMessageTimeInMiliSecs() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_AUTO_CONFIRM_MESSAGE_TIME);
    } catch (SQLException ignored) {

    }
    // The stored value is in seconds; for example, 5 becomes 5 × 1000 = 5000 ms.
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue()) * 1000;
  }

  public int getIdleTimeBeforeSleepModeInMiliSecs() {
    Setting setting = null;
    try {
      setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_IDLE_TIME_BEFORE_SLEEP_MODE);
    } catch (SQLException ignored) {

    }
    // The stored value is in minutes; for example, 2 becomes 2 × 60 × 1000 = 120000 ms. The
    // product uses int arithmetic, so values above 35791 minutes overflow.
    return (setting == null) ? -1 : Integer.valueOf(setting.getValue()) * 60 * 1000;
  }

}
