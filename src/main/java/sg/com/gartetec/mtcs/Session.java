/*
 * Holds the app-wide login state in one shared instance, created lazily by getInstance. The
 * logged-in employee and the selected venue are each cached in a volatile field and mirrored as an
 * id in preferences, where -1 means none. After a process restart, the getters rebuild them from
 * that stored id on first call. The database and controller helpers are built once and reused, the
 * controller helper on the same database helper. end clears both the employee and the venue, in
 * memory and in preferences.
 */
package sg.com.gartetec.mtcs;

import android.content.Context;

import java.sql.SQLException;
import java.util.Timer;

import sg.com.gartetec.mtcs.controller.ControllerHelper;
import sg.com.gartetec.mtcs.database.DatabaseHelper;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.util.PreferenceUtil;

public class Session {

    private volatile Employee loggedInEmployee;
    private static Timer sessionTimer;
    private static Session session;
    private volatile Venue selectedVenue;

    private ControllerHelper controllerHelper;
    private DatabaseHelper databaseHelper;

    private Session() {
    }

    public static Session getInstance() {
        if (session == null) {
            session = new Session();
        }

        return session;
    }

    public static Timer getSessionTimer() {
        if (sessionTimer == null) {
            // Created as a daemon timer, so its thread does not keep the process alive; a timer
            // given to setSessionTimer is returned from then on.
            sessionTimer = new Timer(true);
        }

        return sessionTimer;
    }

    public static Timer setSessionTimer(Timer timer) {
        sessionTimer = timer;

        return sessionTimer;
    }

    public DatabaseHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            // The application context is kept rather than the caller's, so the cached helper does
            // not hold on to an activity that has finished.
            databaseHelper = new DatabaseHelper(context.getApplicationContext());
        }

        return databaseHelper;
    }

    public ControllerHelper getControllerHelper(Context context) {
        if (controllerHelper == null) {
            // Built on the shared database helper, so both helpers work with one DatabaseHelper
            // instance.
            controllerHelper = new ControllerHelper(getDatabaseHelper(context.getApplicationContext()));
        }

        return controllerHelper;
    }

    public void end(Context context) {
        setLoggedInEmployee(context, null, false);
        setSelectedVenue(context, null);
    }

    public Employee getLoggedInEmployee(Context context) {
        if (loggedInEmployee == null) {
            PreferenceUtil preferenceUtil = new PreferenceUtil(context);
            long employeeId = preferenceUtil.getLoggedInEmployeeId();

            // -1 is the value written by setLoggedInEmployee(null); any other id is looked up
            // through the employee controller and cached.
            if (employeeId != -1L) {
                loggedInEmployee = getControllerHelper(context)
                        .getEmployeeController()
                        .getEmployee(employeeId, false);
            }
        }

        return loggedInEmployee;
    }

    public void setLoggedInEmployee(Context context, Employee employee,
                                    boolean rememberLogin) {
        context = context.getApplicationContext();
        PreferenceUtil preferenceUtil = new PreferenceUtil(context);

        if (employee != null) {
            preferenceUtil.setLoggedInEmployeeId(employee.getEmployeeId());
            preferenceUtil.setUserRemembered(rememberLogin);
        } else {
            // Clearing the login writes -1 but leaves the remembered-user flag as it was.
            preferenceUtil.setLoggedInEmployeeId(-1L);
        }

        loggedInEmployee = employee;
    }

    public Venue getSelectedVenue(Context context) {
        if (selectedVenue == null) {
            context = context.getApplicationContext();
            PreferenceUtil preferenceUtil = new PreferenceUtil(context);
            long venueId = preferenceUtil.getSelectedVenueId();

            // Same -1 convention as the employee id; a stored id is loaded by primary key from the
            // venue DAO and cached.
            if (venueId != -1L) {
                try {
                    DatabaseHelper dbHelper = getDatabaseHelper(context);
                    selectedVenue = dbHelper.getVenueDao().queryForId(venueId);
                } catch (SQLException e) {
                }
            }
        }

        return selectedVenue;
    }

    public void setSelectedVenue(Context context, Venue venue) {
        PreferenceUtil preferenceUtil = new PreferenceUtil(context);

        if (venue != null) {
            preferenceUtil.setSelectedVenueId(venue.getVenueId());
        } else {
            preferenceUtil.setSelectedVenueId(-1L);
        }

        selectedVenue = venue;
    }
}
