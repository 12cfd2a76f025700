/*
 * Handles the supervisor session: login against the local employee table, the venues the logged-in
 * user supervises, closing the venue, logout and purging old job order data. Session state lives
 * in the Session singleton, accessed with the DatabaseHelper's context. closeVenue and logout
 * clear that state and then announce it with a broadcast Intent. getVenues needs a logged-in
 * employee and clearOldData needs a selected venue, and each returns without querying when that is
 * absent.
 */
package sg.com.gartetec.mtcs.controller;

import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.AttendanceJobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.JobOrderStaff;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.database.model.VenueSupervisor;
import sg.com.gartetec.mtcs.util.Cryptor;
import sg.com.gartetec.mtcs.util.DateUtil;

public class MainController extends BaseController {
  public MainController(ControllerHelper controllerHelper) {
    super(controllerHelper);
  }

  /**
   * Gathers the venue numbers from venue_supervisor rows with the user's tcc_user_number, then
   * loads the venues with those numbers that are not flagged deleted. A failure in either query,
   * or a user with no supervisor rows, yields an empty list.
   */
  public List<Venue> getVenues() {
    List<Venue> venueList = new ArrayList<Venue>();

    Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(getDatabaseHelper().getContext());
    if (loggedInEmployee == null)
      return venueList;

    String tccUserNumber = loggedInEmployee.getTccUserNumber();

    List<VenueSupervisor> venueSupervisorList = new ArrayList<VenueSupervisor>();
    try {
      venueSupervisorList = getDatabaseHelper().getVenueSupervisorDao().queryForEq("tcc_user_number", tccUserNumber);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    // Skips the venue query when the user supervises nothing, so the IN clause is never built from
    // an empty list.
    if (venueSupervisorList.size() > 0) {
      List<String> venueNumbers = new ArrayList<String>(venueSupervisorList.size());
      for (VenueSupervisor venueSupervisor : venueSupervisorList) {
        venueNumbers.add(venueSupervisor.getVenueNumber());
      }

      try {
        Dao<Venue, Long> venueDao = getDatabaseHelper().getVenueDao();
        PreparedQuery<Venue> preparedQueryVenue = venueDao.queryBuilder().where().in("venue_number", venueNumbers)
                .and().ne("deleted", 1).prepare();
        venueList = venueDao.query(preparedQueryVenue);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return venueList;
  }

  /**
   * Succeeds only for an active, undeleted employee whose user_id matches, whose role_id is one of
   * the three roles listed and whose stored password equals the encrypted form of the given
   * password. Because the match is made on encrypted text, Cryptor.encrypt must give the same
   * output for the same input. On success the employee is stored in the Session according to
   * rememberUserKey; an SQLException leaves the result false.
   */
  public boolean login(String userId, String password, boolean rememberUserKey) {
    boolean result = false;

    List<Long> roleIdList = new ArrayList<Long>(2);
    roleIdList.add(Long.valueOf(Constants.Role.CLIENT_SUPERVISOR.getRoleId()));
    roleIdList.add(Long.valueOf(Constants.Role.CAPPS_ADMIN.getRoleId()));
    roleIdList.add(Long.valueOf(Constants.Role.TCC_ADMIN.getRoleId()));

    try {
      Dao<Employee, Long> employeeDao = getDatabaseHelper().getEmployeeDao();
      PreparedQuery<Employee> employeePreparedQuery = employeeDao.queryBuilder().where()
              .eq("user_id", userId).and().in("role_id", roleIdList).and().eq("password", Cryptor.getInstance().encrypt(password))
              .and().eq("active", 1).and().eq("deleted", 0)
              .prepare();

      Employee employee = employeeDao.queryForFirst(employeePreparedQuery);

      if (employee != null) {
        Session.getInstance().setLoggedInEmployee(getDatabaseHelper().getContext(), employee, rememberUserKey);
        result = true;
      }
    } catch (SQLException e) {
    }
    return result;
  }

  public void closeVenue() {
    Session.getInstance().setSelectedVenue(getDatabaseHelper().getContext(), null);

    // The venue is cleared before the broadcast, so receivers that read the Session already see no
    // selected venue.
    Intent intent = new Intent(Constants.ACTION_VENUE_DELETED);
    getDatabaseHelper().getContext().sendBroadcast(intent);
  }

  public void logout() {
    Session.getInstance().setLoggedInEmployee(getDatabaseHelper().getContext(), null, false);
    Session.getInstance().setSelectedVenue(getDatabaseHelper().getContext(), null);

    // The employee (with remembering off) and the venue are both cleared first, so ACTION_LOGOUT
    // receivers find an empty session.
    Intent intent = new Intent(Constants.ACTION_LOGOUT);
    getDatabaseHelper().getContext().sendBroadcast(intent);
  }

  public boolean isLoggedIn() {
    return Session.getInstance().getLoggedInEmployee(getDatabaseHelper().getContext()) != null;
  }

  public void clearOldData() {
    Venue venue = Session.getInstance().getSelectedVenue(getDatabaseHelper().getContext());
    if (venue == null)
      return;

    try {
      // All deletions run in one transaction, so an exception inside call() rolls back every
      // delete made in it.
      TransactionManager.callInTransaction(getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
        @Override public Void call() throws Exception {
          // three days in milliseconds
          Date threeDaysAgoDate = new Date(new Date().getTime() - 259200000L);

          // The cutoff is 3 × 86400000 = 259200000 ms before now. It is formatted once as a date
          // for end_date and once as a date-time for out_punch_datetime, and both formats are
          // zero-padded and year-first, so they order as strings the same way as the times they
          // encode.
          String threeDaysAgoDateString = DateUtil.dateToString(threeDaysAgoDate, "yyyy-MM-dd");
          String threeDaysAgoDateTimeString = DateUtil.dateToString(threeDaysAgoDate, "yyyy-MM-dd HH:mm:ss");

          PreparedQuery<JobOrderDetails> preparedQueryJobOrderDetails = getDatabaseHelper().getJobOrderDetailsDao().queryBuilder().where()
                  .lt("end_date", threeDaysAgoDateString).prepare();
          List<JobOrderDetails> jobOrderDetailsList = getDatabaseHelper().getJobOrderDetailsDao().query(preparedQueryJobOrderDetails);
          // For each job order that ended before the cutoff day, its staff rows and attendance
          // links are deleted.
          for (JobOrderDetails jobOrderDetails : jobOrderDetailsList) {

            DeleteBuilder<JobOrderStaff, Long> deleteBuilderJobOrderStaff = getDatabaseHelper().getJobOrderStaffDao().deleteBuilder();
            deleteBuilderJobOrderStaff.where().eq("job_order_details_number", jobOrderDetails.getJobOrderDetailsNumber());
            deleteBuilderJobOrderStaff.delete();

            DeleteBuilder<AttendanceJobOrderDetails, Long> deleteBuilderAttendanceJobOrderDetails = getDatabaseHelper().getAttendanceJobOrderDetailsDao().deleteBuilder();
            deleteBuilderAttendanceJobOrderDetails.where().eq("job_order_details_number", jobOrderDetails.getJobOrderDetailsNumber());
            deleteBuilderAttendanceJobOrderDetails.delete();

            DeleteBuilder<TimeCard, Long> deleteBuilderTimeCard = getDatabaseHelper().getTimeCardDao().deleteBuilder();
            // Only closed time cards are removed: a card with no out punch yet, or one punched out
            // after the cutoff, is kept even if its job order has ended.
            deleteBuilderTimeCard.where().eq("job_order_details_number", jobOrderDetails.getJobOrderDetailsNumber())
                    .and().isNotNull("out_punch_datetime").and().lt("out_punch_datetime", threeDaysAgoDateTimeString);

            deleteBuilderTimeCard.delete();
          }
          return null;
        }
      });
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
}
