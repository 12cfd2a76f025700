/*
 * Maps the attendance_job_order_details table, where each row pairs an attendance number with a
 * job order details number, both held as strings under column names also used in Attendance and
 * JobOrderDetails.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table name is written as a literal rather than TABLE_NAME, so the two strings must be kept
 * identical or queries built from TABLE_NAME will name a different table than ORMLite maps.
 */
@DatabaseTable(tableName = "attendance_job_order_details")
public class AttendanceJobOrderDetails {
	
	public final static String TABLE_NAME = "attendance_job_order_details";
	
	public final static String COLUMN_ATTENDANCE_JOB_ORDER_DETAILS_ID = "attendance_job_order_details_id";
	public final static String COLUMN_ATTENDANCE_NUMBER = "attendance_number";
	public final static String COLUMN_JOB_ORDER_DETAILS_NUMBER = "job_order_details_number";
	/**
	 * Timestamps are plain strings, so ORMLite stores exactly what the caller set, with no date
	 * parsing or formatting.
	 */
	public final static String COLUMN_CREATE_DATETIME = "create_datetime";
	public final static String COLUMN_UPDATE_DATETIME = "update_datetime";

	/**
	 * Caller-assigned key: id = true makes ORMLite write the given value instead of generating
	 * one.
	 */
	@DatabaseField(columnName = COLUMN_ATTENDANCE_JOB_ORDER_DETAILS_ID, id = true)
	private Long attendanceJobOrderDetailsId;

	@DatabaseField(columnName = COLUMN_ATTENDANCE_NUMBER)
	private String attendanceNumber;

	@DatabaseField(columnName = COLUMN_JOB_ORDER_DETAILS_NUMBER)
	private String jobOrderDetailsNumber;

	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;

	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	public Long getAttendanceJobOrderDetailsId() {
		return attendanceJobOrderDetailsId;
	}

	public void setAttendanceJobOrderDetailsId(Long attendanceJobOrderDetailsId) {
		this.attendanceJobOrderDetailsId = attendanceJobOrderDetailsId;
	}

	public String getAttendanceNumber() {
		return attendanceNumber;
	}

	public void setAttendanceNumber(String attendanceNumber) {
		this.attendanceNumber = attendanceNumber;
	}

	public String getJobOrderDetailsNumber() {
		return jobOrderDetailsNumber;
	}

	public void setJobOrderDetailsNumber(String jobOrderDetailsNumber) {
		this.jobOrderDetailsNumber = jobOrderDetailsNumber;
	}

	public String getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}

	public String getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(String updateDatetime) {
		this.updateDatetime = updateDatetime;
	}
}
