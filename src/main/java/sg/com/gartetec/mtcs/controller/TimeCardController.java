/*
 * Manages time-card records in the local ORMLite database for punch-in, punch-out and overtime
 * decisions, along with the job-order lookup a punch needs. findPunchDetails walks from venue to
 * attendance, then to the attendance-job-order links, then to job order details, and picks the
 * single job order detail and attendance number a staff member should punch into. punchIn turns
 * that result into a new pending TimeCard. The eligibility methods query open or closed cards by
 * TCC user number or staff ID, narrow them to a venue through the Attendance table, and compare
 * punch times against allowance and interval settings from the SettingController.
 * handleServerResponseJsonString clears a card's pending flag once the server accepts it, and most
 * methods print or log SQLException and return whatever they had gathered.
 */
package sg.com.gartetec.mtcs.controller;

import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.AttendanceJobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.JobOrderStaff;
import sg.com.gartetec.mtcs.database.model.Setting;
import sg.com.gartetec.mtcs.database.model.TimeBreak;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.model.PunchDetails;
import sg.com.gartetec.mtcs.util.DateUtil;

/**
 * Reaches every DAO through getDatabaseHelper and the sibling Employee, Setting, Venue and
 * TimeCard controllers through getControllerHelper, both inherited from BaseController.
 */
public class TimeCardController extends BaseController {

    public TimeCardController(ControllerHelper controllerHelper) {
        super(controllerHelper);
    }
    
    /**
     * Reads the grace period, in hours, from the setting row keyed by
     * Constants.SETTING_ID_GRACE_PERIOD_FOR_PUNCH_OUT. It returns -1 when the row is missing or
     * the lookup throws, and callers treat any value that is not positive as the check being off.
     * A stored value that is not an integer makes Integer.valueOf throw NumberFormatException out
     * of this method.
     */
    public int getGracePeriodInHoursForMissingPunchOut() {
        Setting setting = null;
        try {
            setting = getDatabaseHelper().getSettingDao().queryForId(Constants.SETTING_ID_GRACE_PERIOD_FOR_PUNCH_OUT);
        } catch (SQLException e) {
            // NO OP.
        }
        return setting == null ? -1 : Integer.valueOf(setting.getValue());
    }
    
    /**
     * Finds open cards punched in under the logged-in supervisor whose grace period has run out.
     * The result is empty when the grace setting is missing or not positive, when the logged-in
     * employee has no TCC user number, or when the query fails.
     */
    public List<TimeCard> getTimeCardOutOfGracePeriod() {
        List<TimeCard> timeCards = new ArrayList<TimeCard>();
        
        // Converts hours to seconds. A setting of 12 gives 12 * 60 * 60 = 43200. The -1 default
        // gives -3600, which fails the check below and skips the query.
        int gracePeriodSeconds = getGracePeriodInHoursForMissingPunchOut() * 60 * 60;
        
        if (gracePeriodSeconds > 0) {
            try {
                QueryBuilder<TimeCard, Long> queryBuilder = this.getDatabaseHelper().getTimeCardDao()
                        .queryBuilder();
                
                // The supervisor's TCC user number is the value matched against
                // in_client_supervisor_number, so without it there is nothing to filter on and the
                // list stays empty.
                if (Session.getInstance().getLoggedInEmployee(
                        this.getDatabaseHelper().getContext()).getTccUserNumber() != null) {
                    // Selects cards that have no punch-out, are owned by this supervisor, are not
                    // marked to ignore the grace period, and are not cancelled.
                    queryBuilder.where().isNull("out_punch_datetime").and()
                            .eq("in_client_supervisor_number", Session.getInstance()
                                    .getLoggedInEmployee(this.getDatabaseHelper().getContext()).getTccUserNumber())
                            .and().eq("ignore_grace_time_period", 0)
                            .and().ne("status", TimeCard.STATUS_CANCEL);
                    
                    // Copies the query result into the list built above so the loop below can
                    // remove entries through its own iterator.
                    timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(queryBuilder.prepare()));                
                    
                    if (timeCards.size() > 0) {
                        Iterator<TimeCard> timeCardIterator = timeCards.iterator();
                        
                        // Removing through the iterator keeps the iteration valid while the list
                        // shrinks. Only overdue cards remain at the end.
                        while (timeCardIterator.hasNext()) { // i.e. list of pending punch out time cards
                            TimeCard timeCard = timeCardIterator.next();
                            
                            String punchInDatetimeString = timeCard.getInPunchDatetime();
                            Date punchInDatetime = DateUtil.sqlDatetimeStringToDate(punchInDatetimeString);
                            
                            Date now = new Date();
                            
                            // A card punched in at 08:00 with a 12-hour grace is still within
                            // grace up to and including 20:00:00.000, so it is kept as overdue
                            // only after that instant.
                            boolean isWithinGracePeriod = now.getTime() > punchInDatetime.getTime()
                                    + gracePeriodSeconds * 1000 ? false : true;
                                    
                            if (isWithinGracePeriod) { // Still within grace period.
                                timeCardIterator.remove();
                            }
                        }
                    }
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return timeCards;
    }
    
    /**
     * Inserts the card, or updates it by primary key, through ORMLite createOrUpdate. Returns true
     * when a row was created or updated, and false when neither happened or the DAO threw.
     */
    public boolean saveTimeCard(TimeCard timeCard) {
        boolean succeed = false;
        
        try {
            Dao.CreateOrUpdateStatus status = 
                    this.getDatabaseHelper().getTimeCardDao().createOrUpdate(timeCard);
            
            if (status.isCreated() || status.isUpdated()) {
                succeed = true;
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return succeed;
    }
    
    /**
     * Loads one card by its device-side primary key. Returns null when no row matches or the
     * lookup throws.
     */
    public TimeCard getTimeCard(long timeCardDeviceId) {
        TimeCard card = null;
        
        try {
            card = this.getDatabaseHelper().getTimeCardDao().queryForId(timeCardDeviceId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return card;
    }
    
    /**
     * Returns the active, non-deleted breaks for the Session's selected venue. If the query throws
     * SQLException, the empty list created first is returned.
     */
    public List<TimeBreak> getTimeBreaks() {
        List<TimeBreak> timeBreaks = new ArrayList<TimeBreak>();
        
        Venue currentVenue = Session.getInstance().getSelectedVenue(
                this.getDatabaseHelper().getContext());
        
        try {
            Dao<TimeBreak, Long> timeBreakDao = this.getDatabaseHelper().getTimeBreakDao();
            
            PreparedQuery<TimeBreak> preparedQuery = timeBreakDao.queryBuilder().where().eq("venue_id",
                    currentVenue.getVenueId()).and().eq("active", 1).and().eq("deleted", 0).prepare();
            
            // Replaces the initial empty list with the DAO's result list.
            timeBreaks = timeBreakDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return timeBreaks;
    }
    
    /**
     * Returns open, non-cancelled cards for a staff member that are not exempt from the grace
     * period, optionally limited to one venue. With a local employee row the match is on TCC user
     * number or staff ID; without one it is on staff ID alone. Venue filtering uses the passed
     * venue, or else the Session's selected one; if both are null, every matched card is returned.
     */
    public List<TimeCard> getPendingPunchOutTimeCards(String staffId, Venue venue) {
        List<TimeCard> timeCards = new ArrayList<TimeCard>();
        
        Employee employee = this.getControllerHelper().getEmployeeController()
                .getEmployee(staffId, false);
        
        if (employee != null) { // Find not punch out time cards from this Client Device.
        	String tccNumber = employee.getTccUserNumber();
            
            try {
                // ORMLite's Where keeps the inner eq, isNull and ne clauses on a stack, and the
                // enclosing or/and calls pull them off. The result reads (tcc_user_number = ? OR
                // staff_id = ?) AND out_punch_datetime IS NULL AND ignore_grace_time_period = 0
                // AND status != cancel.
                Where<TimeCard, Long> where =  this.getDatabaseHelper().getTimeCardDao()
                        .queryBuilder().where();
                
                // Check for Staff ID as well because, when sync time card from server, we cannot persist 
                // TCC User (does not exists yet because in other tablet, TCC User does not sync.) So,
                // check for Staff ID also.
                if (tccNumber != null) {
                    where.and(where.or(where.eq("tcc_user_number", tccNumber),
                            where.eq("staff_id", staffId)),
                            where.isNull("out_punch_datetime"),
                            where.eq("ignore_grace_time_period", 0),
                            where.ne("status", TimeCard.STATUS_CANCEL));
                } else {
                    where.and(where.eq("staff_id", staffId),
                            where.isNull("out_punch_datetime"),
                            where.eq("ignore_grace_time_period", 0),
                            where.ne("status", TimeCard.STATUS_CANCEL));
                }
                
                PreparedQuery<TimeCard> preparedQuery = where.prepare();
                timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(preparedQuery));
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else { // Find not punch out time cards from other Client Device.
            
            // Uses the same filter as the TCC branch, but matches on staff_id alone because there
            // is no TCC user number to read.
            try {
                PreparedQuery<TimeCard> preparedQuery =  this.getDatabaseHelper().getTimeCardDao()
                        .queryBuilder().where().eq("staff_id", staffId).and()
                        .isNull("out_punch_datetime").and()
                        .eq("ignore_grace_time_period", 0).and()
                        .ne("status", TimeCard.STATUS_CANCEL).prepare();
                
                timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(preparedQuery));
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        if (venue == null) {
            venue = Session.getInstance().getSelectedVenue(this.getDatabaseHelper().getContext());
        }
        
        // A card is dropped only when its attendance row is found and names a different venue
        // number. Cards with no attendance number, or whose attendance row is not on the device,
        // stay in the list.
        if (venue != null) {
            Iterator<TimeCard> timeCardIterator = timeCards.iterator();
            Dao<Attendance, Long> attendanceDao = null;
            
            try {
                attendanceDao = this.getDatabaseHelper().getAttendanceDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
            while (timeCardIterator.hasNext()) {
                TimeCard timeCard = timeCardIterator.next();
                
                // A failed lookup for one card is printed, and that card is kept.
                if (timeCard.getAttendanceNumber() != null) { // For safety.
                    try {
                        PreparedQuery<Attendance> preparedQuery = attendanceDao
                                .queryBuilder().where().eq("attendance_number", 
                                        timeCard.getAttendanceNumber()).prepare();
                        
                        Attendance attendance = attendanceDao.queryForFirst(preparedQuery);
                        
                        if (attendance != null && !attendance.getVenueNumber().equals(venue.getVenueNumber())) {
                            timeCardIterator.remove();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            return timeCards;
        } else {
            return timeCards;
        }
    }
    
    /**
     * Returns the pending cards that may still be punched out now. A card qualifies while the
     * clock is at or before its in-punch time plus the punch-out allowance in hours. For example,
     * an in-punch at 22:00 with a 4-hour allowance stays eligible until 02:00 the next day.
     */
    public List<TimeCard> getAllowPunchOutTimeCards(String staffId, Venue venue) {
        List<TimeCard> allowTimeCards = new ArrayList<TimeCard>();
        
        // Venue narrowing, the grace flag and cancellation are all applied by
        // getPendingPunchOutTimeCards before the time check here.
        List<TimeCard> timeCards = this.getPendingPunchOutTimeCards(staffId, venue);
        Date current = new Date();
        
        int poAllowance = this.getControllerHelper().getSettingController()
                .getPunchOutAllowanceInHours();
        
        for (TimeCard timeCard : timeCards) {
            Date allowDateTime = DateUtil.sqlDatetimeStringToDate(
                    timeCard.getInPunchDatetime());
            
            // setHours mutates this card's own parsed Date, and hours past 23 carry over into the
            // following day.
            allowDateTime.setHours(allowDateTime.getHours() + poAllowance);
            
            if (current.compareTo(allowDateTime) <= 0) {
                allowTimeCards.add(timeCard);
            }
        }
        
        return allowTimeCards;
    }
    
    
    /**
     * Works like the two-argument overload, but checks a chosen punch-out time instead of the
     * clock. A card qualifies when poDateTime is strictly after the in-punch, strictly after
     * in-punch plus the punch interval in minutes, and no later than in-punch plus the allowance
     * in hours. For example, in-punch 08:00 with interval 30 and allowance 12 accepts times from
     * just after 08:30 up to 20:00 inclusive.
     */
    public List<TimeCard> getAllowPunchOutTimeCards(String staffId, Date poDateTime, Venue venue) {
        
        if (poDateTime == null) {
            // With no chosen time, the clock is used, so only the extra interval and
            // after-in-punch checks distinguish this from the other overload.
            poDateTime = new Date(); // Current date
        }
        
        List<TimeCard> allowTimeCards = new ArrayList<TimeCard>();        
        List<TimeCard> timeCards = this.getPendingPunchOutTimeCards(staffId, venue);
        
        int poAllowance = this.getControllerHelper().getSettingController()
                .getPunchOutAllowanceInHours();
        
        int punchInterval=this.getControllerHelper().getSettingController()
                .getPunchIntervalInMins();
        
        for (TimeCard timeCard : timeCards) {
            
            Date allowDateTime = DateUtil.sqlDatetimeStringToDate(
                    timeCard.getInPunchDatetime());
            
            allowDateTime.setHours(allowDateTime.getHours() + poAllowance);
            
            // Parsed separately from allowDateTime because each Date is mutated in place. Reusing
            // one object would stack the hour and minute offsets.
            Date punchIntervalDateTime = DateUtil.sqlDatetimeStringToDate(
                    timeCard.getInPunchDatetime());
            
            punchIntervalDateTime.setMinutes(punchIntervalDateTime.getMinutes() + punchInterval);
            
            /*Compare the Selected Date Time with PO Date, PO Allowance Date and Punch Interval Date*/
            if (poDateTime.compareTo(DateUtil.sqlDatetimeStringToDate(timeCard.getInPunchDatetime()))>0 &&
            		poDateTime.compareTo(allowDateTime) <= 0 && 
            		poDateTime.compareTo(punchIntervalDateTime)>0 ) {
            
            	allowTimeCards.add(timeCard);
            }
            
            
        }
        
        return allowTimeCards;
    }
    
    
    /**
     * Returns punched-out cards still inside the overtime window. The clock must be at or before
     * out-punch plus the OT allowance in minutes, so an 18:00 punch-out with a 30-minute allowance
     * qualifies until 18:30.
     */
    public List<TimeCard> getTimeCardsAllowOT(String staffId) {
        List<TimeCard> allowTimeCards = new ArrayList<TimeCard>();

        // Uses the Session's selected venue, since getPunchedOutTimeCards takes no venue argument.
        List<TimeCard> timeCards = this.getPunchedOutTimeCards(staffId);
        Date current = new Date();

        int otAllowance = this.getControllerHelper().getSettingController()
                .getOTAllowanceInMins();

        for (TimeCard timeCard : timeCards) {
            Date allowDateTime = DateUtil.sqlDatetimeStringToDate(
                    timeCard.getOutPunchDatetime());

            allowDateTime.setMinutes(allowDateTime.getMinutes() + otAllowance);

            if (current.compareTo(allowDateTime) <= 0) {
                allowTimeCards.add(timeCard);
            }
        }

        return allowTimeCards;
    }
    
    /**
     * Decides whether a staff member may punch right now. It returns false when a card still open
     * for punch-out was punched in less than the punch interval ago, or when a card still in its
     * OT window was punched out less than the interval ago. Otherwise it returns true, including
     * when neither kind of card exists.
     */
    public boolean allowPIPO(String staffId, Boolean useBooking, Venue venue) {
        boolean allowPunch = true;

        int punchIntervalInMins = this.getControllerHelper()
                .getSettingController().getPunchIntervalInMins();
        Date current = new Date();

        // A null flag is read as non-booking mode.
        if (useBooking == null) {
            useBooking = false;
        }

        // Find TimeCards allow to Punch Out (PO) and OT. If exists, then this
        // staff is not allow to
        // Punch In (PI). Otherwise, if neither of the two exists, staff is
        // allow to Punch In.
        List<TimeCard> allowPOTimeCards = this.getAllowPunchOutTimeCards(
                staffId, venue);

        for (TimeCard timeCard : allowPOTimeCards) {
            Date minInDateTime;

            // Booking mode measures from the recorded punch datetime, which punchIn may set to the
            // job start or a chosen time. Otherwise it measures from the mobile datetime, which
            // punchIn always sets to the device clock at recording.
            if (useBooking) {
                // Booking mode schedule/estimate
                minInDateTime = DateUtil.sqlDatetimeStringToDate(
                        timeCard.getInPunchDatetime());
            } else {
                minInDateTime = DateUtil.sqlDatetimeStringToDate(
                        timeCard.getInMobileDatetime());
            }

            minInDateTime.setMinutes(minInDateTime.getMinutes()
                    + punchIntervalInMins);

            // For example, a mobile in-time of 09:00 with a 15-minute interval blocks punching up
            // to and including 09:15:00.
            if (current.compareTo(minInDateTime) <= 0) {
                allowPunch = false;
                break;
            }
        }

        // OT cards are checked only when the punch-out cards did not already block, which saves
        // their queries.
        if (allowPunch) {
            List<TimeCard> allowOTTimeCards = this.getTimeCardsAllowOT(staffId);

            for (TimeCard timeCard : allowOTTimeCards) {
                Date maxOutDateTime;

                if (useBooking) {
                    // Booking mode schedule/estimate
                    maxOutDateTime = DateUtil.sqlDatetimeStringToDate(
                            timeCard.getOutPunchDatetime());
                } else {
                    maxOutDateTime = DateUtil.sqlDatetimeStringToDate(
                            timeCard.getOutMobileDatetime());
                }

                // The same interval applies after a punch-out, so an 18:00 out-time with 15
                // minutes blocks punching until 18:15.
                maxOutDateTime.setMinutes(maxOutDateTime.getMinutes()
                        + punchIntervalInMins);

                if (current.compareTo(maxOutDateTime) <= 0) {
                    allowPunch = false;
                    break;
                }
            }
        }

        return allowPunch;
    }
    
    /**
     * Checks a proposed punch time against every pending card, without the allowance window. The
     * punch is blocked when compareDateTime is at or before in-punch plus the punch interval, with
     * seconds zeroed on both sides. For example, an in-punch at 09:00:40 with a 10-minute interval
     * becomes 09:10:00, so 09:05 is blocked and 09:11 is allowed.
     */
    public boolean allowPunch(String staffId, Date compareDateTime, Venue venue) {
        boolean allowPunch = true;

        int punchIntervalInMins = this.getControllerHelper()
                .getSettingController().getPunchIntervalInMins();

        // Pending cards are used rather than allowed-punch-out cards, so a card past its punch-out
        // allowance still blocks here.
        List<TimeCard> pendingPOTimeCards = this.getPendingPunchOutTimeCards(staffId, venue);

        for (TimeCard timeCard : pendingPOTimeCards) {
            Date minDateTime = DateUtil.sqlDatetimeStringToDate(
                    timeCard.getInPunchDatetime());

            minDateTime.setSeconds(0);
            minDateTime.setMinutes(minDateTime.getMinutes()
                    + punchIntervalInMins);
            // compareDateTime must be non-null. It is the caller's object, so the caller also sees
            // its seconds cleared; repeating this on each pass has no further effect.
            compareDateTime.setSeconds(0);
            if (compareDateTime.compareTo(minDateTime) <= 0) {
                allowPunch = false;
                break;
            }
        }

        return allowPunch;
    }
    
    /**
     * In one-time punch mode, finds the newest open card that a punch at compareDateTime could
     * overwrite. It picks the job order detail and attendance through findPunchDetails with both
     * time filters off, then looks for open cards on that same job order detail and attendance
     * whose in-punch falls on compareDateTime's calendar day. Returns null when no job order
     * detail is found, nothing matches, or the query fails.
     */
    public TimeCard getAllowOverwritePITimeCardByOneTimePunchMode(final String staffId,
            final String compareDateTime) {
        TimeCard selectedTimecard=null;
    	List<TimeCard> timeCards = new ArrayList<TimeCard>();
        String tccUserNumber = null;
        Employee employee = this.getControllerHelper().getEmployeeController().getEmployee(staffId, false);
        
        if (employee != null) {
            tccUserNumber = employee.getTccUserNumber();
        }
        // Reduces the datetime to a yyyy-MM-dd day so the in-punch bounds below span 00:00:00 to
        // 23:59:59 of that day. These are string bounds in the yyyy-MM-dd HH:mm:ss form that
        // punchIn writes.
        String compareDate = DateUtil.dateToString(DateUtil.sqlDateStringToDate(compareDateTime), "yyyy-MM-dd");
        // Passes the staff ID, not the upper-cased ID, and a null venue, so the Session's selected
        // venue supplies the candidates.
        PunchDetails punchDetails = this.findPunchDetails(staffId, null, compareDateTime, true);
        if (punchDetails.getJobOrderDetail() != null) {
	        try {
	        	PreparedQuery<TimeCard> preparedQuery;
	            // With a TCC number the match is on that number instead of the staff ID, and
	            // cancelled cards are excluded.
	            if (tccUserNumber != null) {
	            	preparedQuery = this.getDatabaseHelper().getTimeCardDao().queryBuilder()
	            			.orderBy("in_punch_datetime", false).where().eq("tcc_user_number", tccUserNumber).and()
	            			.isNull("out_punch_datetime").and()
	            			.eq("job_order_details_number", punchDetails.getJobOrderDetail().getJobOrderDetailsNumber()).and()
		            		.eq("attendance_number", punchDetails.getAttendanceNumber()).and()
	            			.ge("in_punch_datetime", compareDate + " 00:00:00").and()
	            			.le("in_punch_datetime", compareDate + " 23:59:59").and()
	            			.ne("status", TimeCard.STATUS_CANCEL).prepare();
	            	
	            } else {
	                preparedQuery =  this.getDatabaseHelper().getTimeCardDao()
		                    .queryBuilder().orderBy("in_punch_datetime", false).where().eq("staff_id", staffId).and()
		                    .isNull("out_punch_datetime").and()
		                    .eq("job_order_details_number", punchDetails.getJobOrderDetail().getJobOrderDetailsNumber()).and()
	            			.eq("attendance_number", punchDetails.getAttendanceNumber()).and()
		                    .ge("in_punch_datetime", compareDate + " 00:00:00").and()
	            			.le("in_punch_datetime", compareDate + " 23:59:59").prepare();
	            		
	            }
	            timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(preparedQuery));
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	        // Results are ordered by in_punch_datetime descending, so index 0 is that day's latest
	        // punch-in.
	        if(timeCards.size()>=1){
	        	selectedTimecard = timeCards.get(0);
	        }
          
            
        }
    	return selectedTimecard;
    }
    
    /**
     * Returns closed cards (those with a punch-out) for a staff member, narrowed to the Session's
     * selected venue. Matching mirrors getPendingPunchOutTimeCards, but there is no status or
     * grace-period filter and no venue parameter.
     */
    public List<TimeCard> getPunchedOutTimeCards(String staffId) {
        List<TimeCard> timeCards = new ArrayList<TimeCard>();

        Employee employee = this.getControllerHelper().getEmployeeController()
                .getEmployee(staffId, false);

        if (employee != null) {
            // Find punch out time cards from this Client Device.
            String tccNumber = employee.getTccUserNumber();

            try {
                Where<TimeCard, Long> where = this.getDatabaseHelper().getTimeCardDao()
                        .queryBuilder().where();

                // Check for Staff ID as well because, when sync time card from
                // server, we cannot persist
                // TCC User (does not exists yet because in other tablet, TCC
                // User does not sync.) So,
                // check for Staff ID also.
                if (tccNumber != null) {
                    where.and(where.or(where.eq("tcc_user_number",
                            tccNumber), where.eq("staff_id",
                                    staffId)), where
                                    .isNotNull("out_punch_datetime"));
                } else {
                    where.and(where.eq("staff_id", staffId),
                            where.isNotNull("out_punch_datetime"));
                }

                // The nested clauses give (tcc_user_number = ? OR staff_id = ?) AND
                // out_punch_datetime IS NOT NULL.
                PreparedQuery<TimeCard> preparedQuery = where.prepare();

                timeCards.addAll(this.getDatabaseHelper().getTimeCardDao()
                        .query(preparedQuery));
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } else {
            // Find punch out time cards from other Client Device.

            try {
                PreparedQuery<TimeCard> preparedQuery = this
                        .getDatabaseHelper()
                        .getTimeCardDao()
                        .queryBuilder()
                        .where()
                        .eq("staff_id", staffId)
                        .and()
                        .isNotNull("out_punch_datetime")
                        .prepare();

                timeCards.addAll(this.getDatabaseHelper().getTimeCardDao()
                        .query(preparedQuery));

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Get those time cards belong to current venue.
        
            Venue venue = Session.getInstance().getSelectedVenue(
                    this.getDatabaseHelper().getContext());
           
            // Applies the same rule as getPendingPunchOutTimeCards: a card is dropped only when
            // its attendance row exists and names another venue. With no selected venue, every
            // matched card is returned.
            if (venue != null) {
	            Iterator<TimeCard> timeCardIterator = timeCards.iterator();
	            Dao<Attendance, Long> attendanceDao = null;
	
	            try {
	                attendanceDao = this.getDatabaseHelper().getAttendanceDao();
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	
	            while (timeCardIterator.hasNext()) {
	                TimeCard timeCard = timeCardIterator.next();
	
	                if (timeCard.getAttendanceNumber() != null) {
	                    // For safety.
	
	                    try {
	                        PreparedQuery<Attendance> preparedQuery =
	                                attendanceDao.queryBuilder().where().eq(
	                                        "attendance_number", 
	                                                timeCard.getAttendanceNumber()).prepare();
	                        Attendance attendance =
	                                attendanceDao.queryForFirst(preparedQuery);
	
	                        if (attendance != null && !attendance.getVenueNumber().equals(
	                                venue.getVenueNumber())) {
	                            timeCardIterator.remove();
	                        }
	                    } catch (SQLException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
            
            return timeCards;
        } else {
            return timeCards;
        }
    }
    
    /**
     * Searches cards at the Session's selected venue whose card name or staff ID, or whose linked
     * employee name, nric_fin or workpass_number, contains the filter text. Results are ordered by
     * update time, newest first, and capped at resultLimit rows. Returns an empty list when the
     * query throws SQLException.
     */
    public List<TimeCard> getFilteredTimeCards(String filter, int resultLimit) {
        List<TimeCard> timeCards = new ArrayList<TimeCard>();
        
        Venue currentVenue = Session.getInstance().getSelectedVenue(
                this.getDatabaseHelper().getContext());
        
        // Filter and venue number are bound as query arguments.
        String likeFilter = "%" + filter + "%";
        
        // The joins reach the attendance venue through attendance_job_order_details. Because WHERE
        // tests attendance.venue_number, cards without a matching attendance row are excluded
        // despite the LEFT JOIN. GROUP BY on the device id folds back the duplicate rows that
        // several employee or attendance matches produce. Status and limit are appended as
        // numbers, not bound.
        String query = "SELECT time_card.* FROM time_card "
                        + "LEFT JOIN employee ON time_card.tcc_user_number=employee.tcc_user_number "
                        + "LEFT JOIN attendance_job_order_details "
                        + "ON time_card.job_order_details_number=attendance_job_order_details.job_order_details_number "
                        + "LEFT JOIN attendance ON attendance_job_order_details.attendance_number=attendance.attendance_number "
                        + "WHERE (time_card.employee_name LIKE ? "
                        + " OR time_card.staff_id LIKE ? "
                        + " OR employee.name LIKE ? "
                        + " OR employee.nric_fin LIKE ? "
                        + " OR employee.workpass_number LIKE ?) "
                        + " AND attendance.venue_number=?" 
                        + " AND time_card.status!=" + TimeCard.STATUS_CANCEL
                        + " GROUP BY time_card.time_card_device_id"
                        + " ORDER BY time_card.update_datetime DESC"
                        + " LIMIT " + resultLimit;
        try {
            Dao<TimeCard, Long> timeCardDao = this.getDatabaseHelper().getTimeCardDao();
            // The five likeFilter arguments fill the five LIKE placeholders in order, and the
            // venue number fills the sixth. The raw row mapper maps each selected time_card row
            // onto a TimeCard.
            GenericRawResults<TimeCard> rawResults = 
                    this.getDatabaseHelper().getTimeCardDao().queryRaw(query, timeCardDao.getRawRowMapper(),
                            likeFilter, likeFilter, likeFilter, likeFilter, likeFilter,
                            String.valueOf(currentVenue.getVenueNumber()));
            // getResults reads every row before close releases the underlying cursor.
            timeCards = rawResults.getResults();
            rawResults.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return timeCards;
    }
    
    /**
     * Select list of time card that are not yet submitted to server
     * @return list of unsubmitted time card
     */
    public List<TimeCard> getUnsubmittedTimeCardList() {
        // Pending cards are those with pending_submission 1, which punchIn sets and a failed
        // server response restores. Cancelled cards are skipped, and a query error yields an empty
        // list.
        List<TimeCard> timeCardList;
        
        try {
            Dao<TimeCard, Long> timeCardDao = this.getDatabaseHelper().getTimeCardDao();
            QueryBuilder<TimeCard, Long> queryBuilder = timeCardDao.queryBuilder();
            queryBuilder.where().eq("pending_submission", (byte) 1)
                    .and().ne("status", TimeCard.STATUS_CANCEL);
            
            timeCardList = timeCardDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            timeCardList = new ArrayList<TimeCard>();
        }
        
        return timeCardList;
    }
    
    /**
     * Applies the server's reply to a submission batch. The reply is a JSON array of objects, each
     * with time_card_device_id and succeed, plus time_card_id when succeed is true. A success
     * clears pending_submission and stores the server id; a failure sets pending_submission to 1
     * so getUnsubmittedTimeCardList returns the card again. Invalid JSON or an empty array changes
     * nothing, and a failed update for one card does not stop later entries.
     */
    public void handleServerResponseJsonString(String json) {
        JsonArray responseArray = null;
        JsonParser parser = new JsonParser();
        
        try {
            // A syntax error leaves responseArray null, which skips all processing below.
            responseArray = (JsonArray) parser.parse(json);
        } catch (JsonSyntaxException e) {
        }
        
        if (responseArray != null) {
            int responseArraySize = responseArray.size();
            
            if (responseArraySize != 0) {
                JsonObject responseObject;
                int timeCardDeviceId;
                boolean succeed;
                Dao<TimeCard, Long> timeCardDao = null;
                
                try {
                    timeCardDao = this.getDatabaseHelper().getTimeCardDao();
                } catch (SQLException e) {
                }
                
                // For example, an entry with time_card_device_id 7, succeed true and time_card_id
                // 1203 updates local card 7 to pending_submission 0 and time_card_id 1203.
                for (int i = 0; i < responseArraySize; i++) {
                    responseObject = responseArray.get(i).getAsJsonObject();
                    
                    timeCardDeviceId = responseObject.get("time_card_device_id").getAsInt();
                    succeed = responseObject.get("succeed").getAsBoolean();
                    
                    if (succeed) {
                        int timeCardServerId = responseObject.get("time_card_id").getAsInt();
                        UpdateBuilder<TimeCard, Long> updateBuilder = timeCardDao.updateBuilder();
                        
                        try {
                            updateBuilder.updateColumnValue("pending_submission", 0);
                            updateBuilder.updateColumnValue("time_card_id", timeCardServerId);
                            // Each update targets the local row by its device id, the primary key
                            // that saveTimeCard used when inserting.
                            updateBuilder.where().eq("time_card_device_id", timeCardDeviceId);
                            timeCardDao.update(updateBuilder.prepare());
                        } catch (SQLException e) {
                        }
                    } else {
                        UpdateBuilder<TimeCard, Long> updateBuilder = timeCardDao.updateBuilder();
                        
                        try {
                            updateBuilder.updateColumnValue("pending_submission", 1);
                            updateBuilder.where().eq("time_card_device_id", timeCardDeviceId);
                            timeCardDao.update(updateBuilder.prepare());
                        } catch (SQLException e) {
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Gets punch details for the clock time in normal mode, using the Session venue when venue is
     * null.
     */
    public PunchDetails findPunchDetails(String staffId, Venue venue) {
        return findPunchDetails(staffId, venue, null, false);
    }
    
    /**
     * Resolves which job order detail, attendance number and walk-in status apply to a punch by
     * staff ID at a venue and moment. currentDateTime, when given, replaces the clock, and
     * isOneTimePunchMode turns off the constrainable and early-punch-in filters. The result always
     * carries the employee lookup and, at a dead end, one localized message: venue not found,
     * attendance not found, or job order details not found. staffId must be non-null because it is
     * upper-cased first.
     */
    public PunchDetails findPunchDetails(String staffId, Venue venue,
            String currentDateTime, boolean isOneTimePunchMode) {
        
        Date current;
        String upperStaffId = staffId.toUpperCase();
        
        if (currentDateTime == null) {
            current = new Date();
        } else {
            current = DateUtil.sqlDatetimeStringToDate(currentDateTime);
        }
        
        // Employee
        PunchDetails punchDetails = new PunchDetails();
        // Only this lookup uses the upper-cased ID. Later queries use the employee's TCC user
        // number.
        Employee employee = this.getControllerHelper().getEmployeeController().getEmployee(upperStaffId, true);
        punchDetails.setEmployee(employee);
        
        // Venue
        if (venue == null) {
            venue = Session.getInstance().getSelectedVenue(this.getDatabaseHelper().getContext());
        }
        
        // Without a venue nothing else can be resolved, so only the employee and the error message
        // are set.
        if (venue == null) {
            punchDetails.setJobOrderDetail(null);
            punchDetails.setVenue(null);
            punchDetails.setErrorMessage(
                    this.getDatabaseHelper().getContext().getResources().getString(R.string.msg_venue_not_found));
        } else {
            punchDetails.setVenue(venue);
            
            // Attendance
            List<Attendance> attendances;
            try {
                // Collects every attendance at the venue. Their numbers then select job order
                // details through the attendance_job_order_details link table.
                attendances = this.getDatabaseHelper().getAttendanceDao().queryForEq("venue_number", venue.getVenueNumber());
            } catch (SQLException e) {
                attendances = null;
                Log.e(Constants.APPLICATION_TAG, e.getMessage());
            }
            
            if (attendances == null || attendances.size() == 0) {
                punchDetails.setJobOrderDetail(null);
                punchDetails.setErrorMessage(
                        this.getDatabaseHelper().getContext().getResources().getString(R.string.msg_attendance_not_found));
            } else {
                // Collects the attendance numbers for the IN clause of the link query below.
                List<String> attendanceNumbers = new ArrayList<String>(attendances.size());
                for (Attendance attendance : attendances) {
                    attendanceNumbers.add(attendance.getAttendanceNumber());
                }
                
                // Attendance Job Order Details
                List<AttendanceJobOrderDetails> attendanceJobOrderDetails;
                try {
                    PreparedQuery<AttendanceJobOrderDetails> preparedQuery = this.getDatabaseHelper()
                            .getAttendanceJobOrderDetailsDao().queryBuilder().where()
                            .in("attendance_number", attendanceNumbers).prepare();
                    
                    attendanceJobOrderDetails = this.getDatabaseHelper().getAttendanceJobOrderDetailsDao()
                            .query(preparedQuery);
                } catch (SQLException e) {
                    // A failed link query is treated as having no links, which leads to the
                    // attendance-not-found message.
                    attendanceJobOrderDetails = new ArrayList<AttendanceJobOrderDetails>();
                    Log.e(Constants.APPLICATION_TAG, e.getMessage());
                }
                
                if (attendanceJobOrderDetails == null || attendanceJobOrderDetails.size() == 0) {
                    punchDetails.setErrorMessage(
                            this.getDatabaseHelper().getContext().getResources().getString(R.string.msg_attendance_not_found));
                } else {
                    // Collects the JOD numbers reachable from this venue's attendances. Only these
                    // JODs are candidates.
                    List<String> jobOrderDetailsNumbers = new ArrayList<String>(attendanceJobOrderDetails.size());
                    
                    for (AttendanceJobOrderDetails details : attendanceJobOrderDetails) {
                        jobOrderDetailsNumbers.add(details.getJobOrderDetailsNumber());
                    }
                    
                    // Three successive filter stages: start-time constraint, early punch-in, then
                    // the end-date check for JODs that cross midnight. Each stage reads the
                    // previous stage's list.
                    List<JobOrderDetails> filteredConstrainableJobOrderDetails = new ArrayList<JobOrderDetails>();
                    List<JobOrderDetails> filteredEarlyPunchInJobOrderDetails = new ArrayList<JobOrderDetails>();
                    List<JobOrderDetails> filteredLastDayOfCrossJobOrderDetails = new ArrayList<JobOrderDetails>();
                    
                    // Valid Job Order Details
                    try {
                        String currentDate;
                        
                        // currentDate anchors both the JOD date range and the start and end times
                        // below. It is today's date from the clock, or the given datetime's date
                        // in DateUtil.DATE_FORMAT_MYSQL.
                        if (currentDateTime == null) {
                            currentDate = DateUtil.getCurrentDateString();
                        } else {
                            currentDate = DateUtil.dateToString(current, DateUtil.DATE_FORMAT_MYSQL);
                        }
                        
                        // A JOD qualifies on any day from its start_date through its end_date
                        // inclusive, compared against currentDate.
                        PreparedQuery<JobOrderDetails> preparedQuery = this.getDatabaseHelper()
                                .getJobOrderDetailsDao().queryBuilder().where()
                                .le("start_date", currentDate).and() // Get those JOD where today is greater than 
                                // equals to JOD start date.
                                .ge("end_date", currentDate).and() // Get those JOD where today is less than 
                                // equals to JOD end date.                                
                                .in("job_order_details_number", jobOrderDetailsNumbers).prepare();
                        
                        List<JobOrderDetails> jobOrderDetails = this.getDatabaseHelper()
                                .getJobOrderDetailsDao().query(preparedQuery);
                        
                        // Job Order Constrainable: keep JOD whose Start Time plus the constrainable
                        // period has not yet passed.
                        if (!isOneTimePunchMode) {
                            // For example, a start time of 09:00 with a 30-minute constrainable
                            // period keeps the JOD up to and including 09:30:00 on currentDate,
                            // and drops it at 09:31.
                            int punchInConstrainable = this.getControllerHelper().getSettingController()
                                    .getPunchInConstrainableInMins();

                            for (JobOrderDetails jobOrderDetail : jobOrderDetails) {
                                final Date allowDateTime = DateUtil
                                        .sqlDatetimeStringToDate(currentDate + " " + jobOrderDetail.getStartTime());
                                allowDateTime.setMinutes(allowDateTime.getMinutes()
                                        + punchInConstrainable);

                                if (current.compareTo(allowDateTime) <= 0) {
                                    filteredConstrainableJobOrderDetails.add(jobOrderDetail);
                                }
                            }
                        } else {
                            // In one-time mode, every JOD in the date range passes without a
                            // start-time check.
                            filteredConstrainableJobOrderDetails = jobOrderDetails;
                        }

                        // Early Punch In: keep JOD whose Start Time minus the early punch in
                        // period has been reached.
                        if (!isOneTimePunchMode) {
                            // For example, a start of 09:00 with 60 minutes of early punch-in
                            // keeps the JOD from 08:00:00 on. Combined with the previous stage,
                            // the punch window is 08:00 to 09:30.
                            int allowEarlyPunchInPeriod = this.getControllerHelper()
                                    .getSettingController().getAllowEarlyPunchInPeriodInMins();

                            for (JobOrderDetails jobOrderDetail : filteredConstrainableJobOrderDetails) {

                                final Date allowDateTime = DateUtil
                                        .sqlDatetimeStringToDate(currentDate + " " + jobOrderDetail.getStartTime());

                                allowDateTime.setSeconds(0);
                                allowDateTime.setMinutes(allowDateTime.getMinutes()
                                        - allowEarlyPunchInPeriod);

                                if (current.compareTo(allowDateTime) >= 0) {
                                    filteredEarlyPunchInJobOrderDetails.add(jobOrderDetail);
                                }
                            }

                        } else {
                            // In one-time mode this stage also takes the full date-range list.
                            filteredEarlyPunchInJobOrderDetails = jobOrderDetails;
                        }

                        // Skip JOD crossing midnight on their end date.
                        for (JobOrderDetails jobOrderDetail : filteredEarlyPunchInJobOrderDetails) {
                            final Date startTime = DateUtil.sqlDatetimeStringToDate(currentDate + " "
                                    + jobOrderDetail.getStartTime());
                            final Date endTime = DateUtil.sqlDatetimeStringToDate(currentDate + " "
                                    + jobOrderDetail.getEndTime());

                            if (startTime.before(endTime)) {
                                filteredLastDayOfCrossJobOrderDetails.add(jobOrderDetail);
                            } else {
                                final Date jobDate = DateUtil.sqlDateStringToDate(jobOrderDetail.getEndDate());
                                // Compares only the local year, month and day of current and the
                                // end date, ignoring the time of day.
                                if (current.getYear() == jobDate.getYear()
                                        && current.getMonth() == jobDate.getMonth()
                                        && current.getDate() == jobDate.getDate()) {
                                    // NO OP
                                    System.out.println("Do nothing");
                                } else {
                                    filteredLastDayOfCrossJobOrderDetails.add(jobOrderDetail);
                                }
                            }                            
                        }
                    } catch (SQLException e) {
                        // If the JOD query fails, the filtered lists stay empty and the
                        // job-order-details-not-found message follows.
                        Log.e(Constants.APPLICATION_TAG, e.getMessage());
                    }
                    
                    // Decides what job order details the employee should be punch into
                    JobOrderDetails employeeJobOrderDetails = null;
                    
                    // First we check if the employee should be punch into a job that he/she is
                    // already assigned to. This is the assumption.                    
                    if (employee != null && employee.getTccUserNumber() != null) {
                        // Among JODs that passed every filter, only those listing this employee's
                        // TCC user number in job_order_staff compete. getBestJobOrderDetail folds
                        // them pairwise into one choice.
                        long currentTimestamp = current.getTime();
                        JobOrderDetails bestJobOrderDetail = null;
                                                
                        for (JobOrderDetails jobOrderDetail : filteredLastDayOfCrossJobOrderDetails) {
                            List<JobOrderStaff> jobOrderStaffs;
                            
                            try {
                                jobOrderStaffs = this.getDatabaseHelper()
                                        .getJobOrderStaffDao()
                                        .queryForEq("job_order_details_number",
                                                jobOrderDetail.getJobOrderDetailsNumber());
                            } catch (SQLException e) {
                                jobOrderStaffs = null;
                                Log.e(Constants.APPLICATION_TAG, e.getMessage());
                            }
                            
                            if (jobOrderStaffs != null && jobOrderStaffs.size() != 0) {
                                for (JobOrderStaff jobOrderStaff : jobOrderStaffs) {
                                    if (employee.getTccUserNumber().equals(
                                            jobOrderStaff.getTccUserNumber())) {
                                        bestJobOrderDetail = getBestJobOrderDetail(currentTimestamp, bestJobOrderDetail, jobOrderDetail);
                                    }
                                }
                            }
                        }
                        
                        // Stays null when the employee is on none of the candidates, which
                        // triggers the fallback below.
                        employeeJobOrderDetails = bestJobOrderDetail;
                    }
                    
                    // If the employee has not been assigned to any valid JOD job orders then
                    // proceed with the best job order detail we found.
                    if (employeeJobOrderDetails == null) {
                        // Every remaining candidate competes here. The timestamp is taken from the
                        // given datetime or the clock, in the same way as current.
                        long currentTimestamp;
                        
                        if (currentDateTime != null) {
                            currentTimestamp = DateUtil.sqlDatetimeStringToDate(currentDateTime).getTime();
                        } else {
                            currentTimestamp = Calendar.getInstance().getTimeInMillis(); 
                        }
                        
                        JobOrderDetails bestJobOrderDetail = null;
                        
                        for (JobOrderDetails jobOrderDetail : filteredLastDayOfCrossJobOrderDetails) {
                            bestJobOrderDetail = getBestJobOrderDetail(currentTimestamp, bestJobOrderDetail, jobOrderDetail);
                        }
                        
                        employeeJobOrderDetails = bestJobOrderDetail;
                    }
                    
                    // A null here means no candidate survived the filters, and the else branch
                    // below sets the not-found message.
                    punchDetails.setJobOrderDetail(employeeJobOrderDetails);
                    
                    if (employeeJobOrderDetails != null) {
                        // Attendance Number
                        try {
                            // queryForFirst takes the first link row for the chosen JOD. With no
                            // link row, the attendance number stays unset.
                            PreparedQuery<AttendanceJobOrderDetails> preparedQuery = this.getDatabaseHelper()
                                    .getAttendanceJobOrderDetailsDao().queryBuilder().where()
                                    .eq("job_order_details_number", 
                                        employeeJobOrderDetails.getJobOrderDetailsNumber()).prepare();
                            
                            AttendanceJobOrderDetails attendanceJobOrderDetail = this.getDatabaseHelper()
                                    .getAttendanceJobOrderDetailsDao().queryForFirst(preparedQuery);
                            
                            if (attendanceJobOrderDetail != null) {
                                punchDetails.setAttendanceNumber(attendanceJobOrderDetail.getAttendanceNumber());
                            }
                        } catch (SQLException e) {
                            Log.e(Constants.APPLICATION_TAG, e.getMessage());
                        }
                        
                        // Walk-in
                        if (employee == null) {
                            punchDetails.setIsWalkIn(true);
                        } else {
                            try {
                                PreparedQuery<JobOrderStaff> preparedJOSQuery = this.getDatabaseHelper()
                                        .getJobOrderStaffDao().queryBuilder().where()
                                        .eq("tcc_user_number", employee.getTccUserNumber()).and()
                                        .eq("job_order_details_number",
                                                employeeJobOrderDetails.getJobOrderDetailsNumber()).prepare();
                                JobOrderStaff jobOrderStaff =
                                        this.getDatabaseHelper().getJobOrderStaffDao().queryForFirst(preparedJOSQuery);
                                
                                // Compares an assignment found by TCC user number and JOD number.
                                if (jobOrderStaff == null) {
                                    punchDetails.setIsWalkIn(true);
                                } else {
                                    punchDetails.setIsWalkIn(false);
                                }
                            } catch (SQLException e) {
                                Log.e(Constants.APPLICATION_TAG, e.getMessage());
                            }
                        }
                    } else { // JOD not found.
                        punchDetails.setErrorMessage(
                                this.getDatabaseHelper().getContext().getResources().getString(R.string.msg_job_order_details_not_found));
                    }
                }
            }
        }
        
        return punchDetails;
    }
    
    /**
     * Picks the better of two candidate JODs for a timestamp, returning current when previous is
     * null. Start and end times are placed on today's date from DateUtil.getCurrentDateString. The
     * order of preference is: one running at the timestamp; the later start when both run; one not
     * yet started over one already past; the earlier start when both are still ahead; and the
     * nearer start when both are past.
     */
    private JobOrderDetails getBestJobOrderDetail(long currentTimestamp, 
            JobOrderDetails previous, JobOrderDetails current) {

        if (previous == null) {
            return current;
        } else {
            JobOrderDetails bestJobOrderDetail = previous;

            // Timestamp for previous best Job Order Detail
            String previousStartDatetime = DateUtil.getCurrentDateString() + " "
                    + previous.getStartTime();
            long previousStartTimestamp = DateUtil.sqlDatetimeStringToDate(
                    previousStartDatetime).getTime();

            String previousEndDatetime = DateUtil.getCurrentDateString() + " "
                    + previous.getEndTime();
            long previousEndTimestamp = DateUtil.sqlDatetimeStringToDate(
                    previousEndDatetime).getTime();

            // Timestamp for current Job Order Detail
            String currentStartDatetime = DateUtil.getCurrentDateString() + " "
                    + current.getStartTime();
            long currentStartTimestamp = DateUtil.sqlDatetimeStringToDate(
                    currentStartDatetime).getTime();

            String currentEndDatetime = DateUtil.getCurrentDateString() + " "
                    + current.getEndTime();
            long currentEndTimestamp = DateUtil.sqlDatetimeStringToDate(
                    currentEndDatetime).getTime();

            // For example, at 13:00, previous 08:00-17:00 and current 12:00-20:00 both run. Their
            // differences are 5 h and 1 h, so current, the more recently started, wins, and a tie
            // also goes to current. A JOD whose end time is before its start gets an end timestamp
            // before its start, so it never counts as running.
            if ((previousStartTimestamp <= currentTimestamp && currentTimestamp <= previousEndTimestamp)
                    && (currentStartTimestamp <= currentTimestamp && currentTimestamp <= currentEndTimestamp)) {
                // Conflict.

                long previousTimestampDifference = currentTimestamp - previousStartTimestamp;
                long currentTimestampDifference = currentTimestamp - currentStartTimestamp;

                if (currentTimestampDifference <= previousTimestampDifference) {
                    bestJobOrderDetail = current;
                }    
            } else if (previousStartTimestamp <= currentTimestamp
                    && currentTimestamp <= previousEndTimestamp) {
                // Only Previous has conflict with current timestamp,
                bestJobOrderDetail = previous;
            } else if (currentStartTimestamp <= currentTimestamp && currentTimestamp <= currentEndTimestamp) {
                // Only Current has conflict with current timestamp,
                bestJobOrderDetail = current;
                
            } else if (currentStartTimestamp > currentTimestamp && previousStartTimestamp > currentTimestamp) {
                // Both Previous and Current JOD starting date & time are after current timestamp
                // Must assign the one closer to current timestamp.
                
                long previousTimestampDifference = previousStartTimestamp - currentTimestamp;
                // For example, at 07:00, starts at 08:00 and 09:00 give differences of 1 h and 2
                // h, so the 08:00 JOD wins. Equal distances keep previous.
                long currentTimestampDifference = currentStartTimestamp - currentTimestamp;
                
                if (currentTimestampDifference < previousTimestampDifference) {
                    // Current JOD starting date & time is nearer. Assign current Job Order Detail to
                    // Best Job Order Detail
                    bestJobOrderDetail = current;
                }
                
            } else if (currentStartTimestamp > currentTimestamp && previousStartTimestamp < currentTimestamp) {
                // Current JOD starts after current timestamp while Previous JOD has already started.
                bestJobOrderDetail = current;
            } else if (previousStartTimestamp > currentTimestamp && currentStartTimestamp < currentTimestamp) {
                // Previous JOD starts after current timestamp while Current JOD has already started.
                bestJobOrderDetail = previous;
            } else {
                // Both Previous and Current JOD starting date & time are before current timestamp.
                // Must assign the one closer to current timestamp.
                long previousTimestampDifference = Math.abs(currentTimestamp - previousStartTimestamp);
                // Reached when neither JOD runs and neither starts after the timestamp, or when a
                // start equals the timestamp without running. For example, at 18:00, ended JODs
                // that started at 08:00 and 10:00 give 10 h and 8 h, so the 10:00 one wins. Ties
                // go to current.
                long currentTimestampDifference = Math.abs(currentTimestamp - currentStartTimestamp);
                
                if (previousTimestampDifference < currentTimestampDifference) {
                    // Previous JOD starting date & time is nearer.
                    bestJobOrderDetail = previous;
                } else { 
                    // Current JOD starting date & time is nearer. Assign current JOD start to
                    // best JOD
                    bestJobOrderDetail = current;
                }
            }

            return bestJobOrderDetail;
        }
        
    }
    
    /**
     * Creates and saves a new open time card from resolved punch details. punchInDetails must
     * carry an employee and a job order detail, and venue must be non-null, because each is
     * dereferenced. The in-punch time is the clock when actualDateTime is true, otherwise
     * selectedDateTime, otherwise today's date at the JOD start time. Returns saveTimeCard's
     * result.
     */
    public boolean punchIn(PunchDetails punchInDetails, Location location, String address,
            String inClientSupervisorNumber, Venue venue, boolean actualDateTime, final Date selectedDateTime) {
        // Adjust punch in time with JOB ORDER DETAILS start time.
        String currentDate = DateUtil.getCurrentDateString();
        // For example, a JOD start of 08:30 makes punchInDate today at 08:30. It is used only when
        // neither the clock nor selectedDateTime applies.
        String punchInTime = punchInDetails.getJobOrderDetail().getStartTime();
        Date punchInDate = DateUtil.sqlDatetimeStringToDate(currentDate + " " + punchInTime);
        
        TimeCard timeCard = new TimeCard();
        
        // An employee with a TCC user number is linked by that number alone. Otherwise the staff
        // ID and contact numbers are copied, and the pending-card queries can then match on
        // staff_id.
        if (punchInDetails.getEmployee().getTccUserNumber() != null) {
            timeCard.setTccUserNumber(punchInDetails.getEmployee().getTccUserNumber());
        } else {
            timeCard.setStaffId(punchInDetails.getEmployee().getStaffId());
            timeCard.setContactMobile(punchInDetails.getEmployee().getContactMobile());
            timeCard.setContactHome(punchInDetails.getEmployee().getContactHome());
        }

        timeCard.setJobOrderDetailsNumber(punchInDetails.getJobOrderDetail().getJobOrderDetailsNumber());
        timeCard.setAttendanceNumber(punchInDetails.getAttendanceNumber());
        timeCard.setInClientSupervisorNumber(inClientSupervisorNumber);
        
        if (actualDateTime) {
            // With actualDateTime true, selectedDateTime is ignored even when it is given.
            timeCard.setInPunchDatetime(DateUtil.getCurrentDatetimeString());
        } else {
            if (selectedDateTime != null) {
                timeCard.setInPunchDatetime(DateUtil.dateToString(selectedDateTime, 
                        "yyyy-MM-dd HH:mm:ss"));
            } else {
                timeCard.setInPunchDatetime(DateUtil.dateToString(punchInDate, 
                        "yyyy-MM-dd HH:mm:ss"));
            }
        }
        
        // The mobile datetime is always the device clock at recording, independent of the chosen
        // in-punch time. allowPIPO measures from it outside booking mode.
        timeCard.setInMobileDatetime(DateUtil.getCurrentDatetimeString());
        
        if (location != null) {
            timeCard.setInLatitude(location.getLatitude());
            timeCard.setInLongitude(location.getLongitude());
        }
        
        if (address != null) {
            timeCard.setInAddress(address);
        }
        
        timeCard.setStatus((byte) 0);
        
        // venue is used only for its source system; the venue check for the card comes from its
        // attendance number.
        timeCard.setSourceSystem(venue.getSourceSystem());
        
        timeCard.setCreateDatetime(DateUtil.getCurrentDatetimeString());
        timeCard.setUpdateDatetime(DateUtil.getCurrentDatetimeString());
        
        // A pending flag of 1 puts the card in getUnsubmittedTimeCardList until a success response
        // clears it.
        timeCard.setPendingSubmission((byte) 1);
        
        // Saves through the TimeCardController obtained from the controller helper and passes on
        // its created-or-updated result.
        boolean succeed = 
                this.getControllerHelper().getTimeCardController().saveTimeCard(timeCard);
        
        return succeed;
    }
    
    /**
     * Returns the staff ID's newest open card, but only if it may be punched out now at the venue
     * that VenueController returns for that card's attendance number; otherwise it returns null.
     * The lookup matches staff_id only. Eligibility comes from getAllowPunchOutTimeCards, so the
     * grace, cancellation, venue and allowance rules all apply to the chosen card.
     */
    public TimeCard getAllowPunchOutTimeCardByAlien(String staffId) {
        
        List<TimeCard> timeCards = new ArrayList<TimeCard>();
        TimeCard selectedTimeCard =null;
        try {
    	PreparedQuery<TimeCard> preparedQuery =  this.getDatabaseHelper().getTimeCardDao()
    			.queryBuilder().orderBy("in_punch_datetime", false).where().eq("staff_id", staffId).and()
        		.isNull("out_punch_datetime").prepare();
        // Results are ordered by in_punch_datetime descending, so index 0 is the latest open card.
        timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(preparedQuery));
        
        if(timeCards.size()>0){
        	
        	TimeCard latestTimeCard =timeCards.get(0);
        	// If this venue is null, getPendingPunchOutTimeCards falls back to the Session's
        	// selected venue.
        	Venue venue = this.getControllerHelper().getVenueController().getVenueByAttendanceNumber(latestTimeCard.getAttendanceNumber());
        	List<TimeCard> allowPoTcs = this.getAllowPunchOutTimeCards(staffId, venue);
        	
        	for (TimeCard allowPoTc : allowPoTcs) {
				// Only the newest card is accepted. An older open card that happens to be eligible
				// is not returned in its place.
				if(allowPoTc.getTimeCardDeviceId().equals(timeCards.get(0).getTimeCardDeviceId())) {
					selectedTimeCard = timeCards.get(0);
					break;
				}
			}
        	
        }
        
        } catch (SQLException e) {
        	e.printStackTrace();
        }
        
        return selectedTimeCard;
    }
    
    /**
     * Works like getAllowPunchOutTimeCardByAlien, but for a staff ID that exists as a local
     * employee, matched by the employee's TCC user number. Returns null when no employee row
     * exists, nothing matches, or the query fails.
     */
    public TimeCard getAllowPunchOutTimeCardByWalkIn(String staffId) {
        
        List<TimeCard> timeCards = new ArrayList<TimeCard>();
        TimeCard selectedTimeCard =null;

        
        Employee walkinEmp = this.getControllerHelper().getEmployeeController().getEmployee(staffId, false);
        
        if(walkinEmp!=null){
        	try {
        		PreparedQuery<TimeCard> preparedQuery =  this.getDatabaseHelper().getTimeCardDao()
        				.queryBuilder().orderBy("in_punch_datetime", false).where()
        				.eq("tcc_user_number", walkinEmp.getTccUserNumber()).and()
        				.isNull("out_punch_datetime").prepare();
        		// The newest open card for this TCC user number comes first in the result.
        		timeCards.addAll(this.getDatabaseHelper().getTimeCardDao().query(preparedQuery));
        		
        		if(timeCards.size()>0){
        			
        			TimeCard latestTimeCard =timeCards.get(0);
        			// The venue is resolved from the newest card's attendance number, so
        			// eligibility is judged at that card's own venue.
        			Venue venue = this.getControllerHelper().getVenueController().getVenueByAttendanceNumber(latestTimeCard.getAttendanceNumber());
        			List<TimeCard> allowPoTcs = this.getAllowPunchOutTimeCards(staffId, venue);
        			
        			for (TimeCard allowPoTc : allowPoTcs) {
        				if(allowPoTc.getTimeCardDeviceId().equals(timeCards.get(0).getTimeCardDeviceId())) {
        					selectedTimeCard = timeCards.get(0);
        					break;
        				}
        			}
        			
        		}
        		
        	} catch (SQLException e) {
        		e.printStackTrace();
        	}
        }     
        return selectedTimeCard;
    }
    
}
