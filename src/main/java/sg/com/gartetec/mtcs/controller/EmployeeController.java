/*
 * Looks up employees in the local database through ORMLite query builders, and uses a raw SQL join
 * to check whether an employee's staff assignments are tied to attendance at a venue. Each lookup
 * skips rows marked deleted and can also require the active flag. It returns the first matching
 * row or null, and an SQLException becomes a log entry and a null result, so callers handle null
 * rather than exceptions.
 */
package sg.com.gartetec.mtcs.controller;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderStaff;
import sg.com.gartetec.mtcs.database.model.Venue;

public class EmployeeController extends BaseController {

  public EmployeeController (ControllerHelper controllerHelper) {
    super(controllerHelper);
  }

  public String getEmployeeName (long employeeId) {
    // Passes checkActive false, so a name comes back for inactive but undeleted employees; null
    // means no undeleted row has this id.
    Employee employee = getEmployee(employeeId, false);
    return (employee == null) ? null : employee.getName();
  }

  public Employee getEmployee(long employeeId, boolean checkActive) {
    Employee employee = null;
    try {
      QueryBuilder<Employee, Long> employeeQueryBuilder = getDatabaseHelper().getEmployeeDao().queryBuilder();
      // deleted = 0 is always part of the condition; the active = 1 clause is appended to the same
      // Where chain only when checkActive is true.
      Where<Employee, Long> where = employeeQueryBuilder.where().eq("employee_id", employeeId).and().eq("deleted", 0);
      if (checkActive) {
        where.and().eq("active", 1);
      }
      PreparedQuery<Employee> preparedQuery = employeeQueryBuilder.prepare();
      // queryForFirst yields the first matching row, or null when none match.
      employee = getDatabaseHelper().getEmployeeDao().queryForFirst(preparedQuery);
    } catch (SQLException e) {
      Log.e(Constants.APPLICATION_TAG, e.getMessage());
    }
    return employee;
  }

  public Employee getEmployeeByTccUserNumber(String tccUserNumber, boolean checkActive) {
    Employee employee = null;
    try {
      QueryBuilder<Employee, Long> employeeQueryBuilder = getDatabaseHelper().getEmployeeDao().queryBuilder();
      Where<Employee, Long> where = employeeQueryBuilder.where().eq("tcc_user_number", tccUserNumber).and().eq("deleted", 0);
      if (checkActive) {
        where.and().eq("active", 1);
      }
      PreparedQuery<Employee> preparedQuery = employeeQueryBuilder.prepare();
      employee = getDatabaseHelper().getEmployeeDao().queryForFirst(preparedQuery);
    } catch (SQLException e) {
      Log.d(Constants.APPLICATION_TAG, e.getMessage());
    }
    return employee;
  }

  public Employee getEmployee(String staffId, boolean checkActive) {
    Employee employee = null;
    try {
      QueryBuilder<Employee, Long> employeeQueryBuilder = getDatabaseHelper().getEmployeeDao().queryBuilder();
      // staffId is compared with both the nric_fin and the workpass_number columns, so one input
      // can carry either kind of identifier.
      Where<Employee, Long> where = employeeQueryBuilder.where()
              .eq("nric_fin", staffId).or().eq("workpass_number", staffId)
              .and().eq("deleted", 0);
      if (checkActive) {
        where.and().eq("active", 1);
      }
      PreparedQuery<Employee> preparedQuery = employeeQueryBuilder.prepare();
      employee = getDatabaseHelper().getEmployeeDao().queryForFirst(preparedQuery);
    } catch (SQLException e) {
      Log.d(Constants.APPLICATION_TAG, e.getMessage());
    }
    return employee;
  }

  /**
   * Returns true when at least one job_order_staff row with the employee's tcc_user_number links
   * through job_order_details and the attendance link table to an attendance at this venue. Both
   * arguments must be non-null, since their getters are called directly and only SQLException is
   * caught.
   */
  public boolean checkEmpInAttendanceWithVenue(Employee employee, Venue venue) {
    List<JobOrderStaff> jobOrderStaffList = new ArrayList<JobOrderStaff>();
    // Although the joins are LEFT JOINs, the WHERE test on attendance.venue_number drops rows with
    // no matching attendance, because NULL never equals the bound venue number.
    String sql = "SELECT job_order_staff.* " +
            " FROM job_order_staff " +
            "LEFT JOIN job_order_details " +
            "ON job_order_details.job_order_details_number=job_order_staff.job_order_details_number " +
            "LEFT JOIN attendance_job_order_details " +
            "ON attendance_job_order_details.job_order_details_number=job_order_details.job_order_details_number " +
            "LEFT JOIN attendance " +
            "ON attendance_job_order_details.attendance_number=attendance.attendance_number " +
            "WHERE job_order_staff.tcc_user_number = ? " +
            " AND attendance.venue_number = ? ";

    try {
      Dao<JobOrderStaff, Long> jobOrderStaffDao = getDatabaseHelper().getJobOrderStaffDao();
      GenericRawResults<JobOrderStaff> rawResults = getDatabaseHelper().getJobOrderStaffDao().queryRaw(sql, jobOrderStaffDao.getRawRowMapper(),
              String.valueOf(employee.getTccUserNumber()), String.valueOf(venue.getVenueNumber()));

      jobOrderStaffList = rawResults.getResults();

      rawResults.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    // On SQLException the list is still the empty one created above, so a failure reads as not in
    // attendance.
    return (jobOrderStaffList.size() > 0) ? true : false;
  }

}
