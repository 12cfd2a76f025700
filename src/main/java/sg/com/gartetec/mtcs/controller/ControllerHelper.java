/*
 * Acts as a registry that hands out the app's controllers, all sharing the one DatabaseHelper
 * passed in at construction. Each controller getter builds its controller on the first call,
 * passing this object, and returns that same instance on later calls, so every caller shares one
 * controller of each kind.
 */
package sg.com.gartetec.mtcs.controller;

import sg.com.gartetec.mtcs.database.DatabaseHelper;

public class ControllerHelper {
  private MainController mainController;
  private EmployeeController employeeController;
  private FetchDataController fetchDataController;
  private TimeCardController timeCardController;
  private SettingController settingController;
  private VenueController venueController;
  private VenueSupervisorController venueSupervisorController;

  /**
   * Set only by the constructor; getDatabaseHelper returns it as is, and no method here replaces
   * it.
   */
  private DatabaseHelper databaseHelper;

  public ControllerHelper(DatabaseHelper databaseHelper) {
    this.databaseHelper = databaseHelper;
  }

  public DatabaseHelper getDatabaseHelper() {
    return databaseHelper;
  }

  public EmployeeController getEmployeeController() {
    // The null check makes creation lazy: the first call builds the controller around this helper
    // and later calls reuse it. Every getter below follows the same pattern.
    if (employeeController == null)
      employeeController = new EmployeeController(this);
    return employeeController;
  }

  public MainController getMainController() {
    if (mainController == null)
      mainController = new MainController(this);
    return mainController;
  }

  public FetchDataController getFetchDataController() {
    if (fetchDataController == null)
      fetchDataController = new FetchDataController(this);
    return fetchDataController;
  }

  public TimeCardController getTimeCardController() {
    if (timeCardController == null)
      timeCardController = new TimeCardController(this);
    return timeCardController;
  }

  public SettingController getSettingController() {
    if (settingController == null)
      settingController = new SettingController(this);
    return settingController;
  }

  public VenueController getVenueController() {
    if (venueController == null)
      venueController = new VenueController(this);
    return venueController;
  }

  public VenueSupervisorController getVenueSupervisorController() {
    if (venueSupervisorController == null)
      venueSupervisorController = new VenueSupervisorController(this);
    return venueSupervisorController;
  }
}
