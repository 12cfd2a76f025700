/*
 * Resolves venues and lists the attendances at a venue that have a job order running now, each
 * labelled with those job orders' time slots. The listing walks from attendance to its
 * attendance_job_order_details links to each linked job_order_details row. It keeps an attendance
 * only if some linked job order covers the current moment. The single-venue lookups return null
 * when nothing matches or the database throws SQLException.
 */
package sg.com.gartetec.mtcs.controller;

import android.util.Log;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.AttendanceJobOrderDetails;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.util.DateUtil;

public class VenueController extends BaseController {
  public VenueController (ControllerHelper controllerHelper) {
    super(controllerHelper);
  }

  /**
   * Only undeleted venues match; the result is null when none matches or the query fails.
   */
  public Venue getVenue(long venueId) {
    Venue venue = null;
    try {
      QueryBuilder<Venue, Long> venueQueryBuilder = getDatabaseHelper().getVenueDao().queryBuilder();
      venueQueryBuilder.where().eq("venue_id", venueId)
      .and().eq("deleted", 0);
      PreparedQuery<Venue> preparedQuery = venueQueryBuilder.prepare();
      venue = getDatabaseHelper().getVenueDao().queryForFirst(preparedQuery);
    } catch (SQLException e) {
      Log.e(Constants.APPLICATION_TAG, e.getMessage());
    }
    return venue;
  }

  /**
   * venue must be non-null. The returned attendances are the loaded rows themselves with details
   * set; rows without a current job order are removed from the list.
   */
  public List<Attendance> getCurrentAttendanceNumbersByVenue(Venue venue) {
    List<Attendance> attendanceList = new ArrayList<Attendance>();
    try {
      attendanceList = getDatabaseHelper().getAttendanceDao().queryForEq("venue_number", venue.getVenueNumber());
      Iterator<Attendance> attendanceIterator = attendanceList.iterator();
      while (attendanceIterator.hasNext()) {
        Attendance attendance = attendanceIterator.next();
        List<AttendanceJobOrderDetails> attendanceJobOrderDetailsList = getDatabaseHelper().getAttendanceJobOrderDetailsDao()
                .queryForEq("attendance_number", attendance.getAttendanceNumber());
        StringBuilder attendanceDetails = new StringBuilder();
        for(AttendanceJobOrderDetails attendanceJobOrderDetails : attendanceJobOrderDetailsList) {
          List<JobOrderDetails> jobOrderDetailsList = getDatabaseHelper().getJobOrderDetailsDao()
                  .queryForEq("job_order_details_number", attendanceJobOrderDetails.getJobOrderDetailsNumber());
          if (jobOrderDetailsList != null && jobOrderDetailsList.size() > 0) {
            // When several job_order_details rows share the number, only the first is used; a link
            // with no matching row adds nothing.
            JobOrderDetails jobOrderDetails = jobOrderDetailsList.get(0);
            Date jobOrderStartDate = DateUtil.sqlDateStringToDate(jobOrderDetails.getStartDate());
            // The end date is widened to 23:59:59 of that day, so a job order ending today still
            // counts until the last second of today.
            Date jobOrderEndDate = DateUtil.sqlDatetimeStringToDate(String.format("%s 23:59:59", jobOrderDetails.getEndDate()));

            Date currentDate = new Date();
            if (!jobOrderStartDate.after(currentDate) && !jobOrderEndDate.before(currentDate)) {
              // Each current job order adds one line of the form start ~ end (request count); for
              // example, two current job orders with request counts 3 and 5 give two lines ending
              // in (3) and (5).
              attendanceDetails.append(DateUtil.sqlTimeStringToDisplayTimeString(jobOrderDetails.getStartTime()))
                      .append(" ~ ")
                      .append(DateUtil.sqlTimeStringToDisplayTimeString(jobOrderDetails.getEndTime()))
                      .append(" (").append(jobOrderDetails.getRequestCount()).append(")")
                      .append("\n");
            }
          }
        }

        if (attendanceDetails.length() > 0)
          attendance.setDetails(attendanceDetails.toString());
        else
          attendanceIterator.remove();

      }

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return attendanceList;
  }

  /**
   * Finds the attendance by number, then the venue with that attendance's venue_number; unlike
   * getVenue, deleted venues are not filtered out. Returns null when either lookup finds nothing
   * or a query fails.
   */
  public Venue getVenueByAttendanceNumber(String attendanceNumber) {
    Venue venue = null;
    try {
      QueryBuilder<Attendance, Long> attendanceQueryBuilder = getDatabaseHelper().getAttendanceDao().queryBuilder();
      attendanceQueryBuilder.where().eq("attendance_number", attendanceNumber);
      PreparedQuery<Attendance> preparedQuery = attendanceQueryBuilder.prepare();
      Attendance attendance = getDatabaseHelper().getAttendanceDao().queryForFirst(preparedQuery);
      if(attendance != null){
        QueryBuilder<Venue, Long> venueQueryBuilder = getDatabaseHelper().getVenueDao().queryBuilder();
        venueQueryBuilder.where().eq("venue_number", attendance.getVenueNumber());
        PreparedQuery<Venue> venuePreparedQuery = venueQueryBuilder.prepare();
        venue = getDatabaseHelper().getVenueDao().queryForFirst(venuePreparedQuery);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return venue;
  }
}
