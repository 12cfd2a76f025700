/*
 * Maps one row of the attendance table to an object through ORMLite, with column names exposed as
 * constants for building queries. Getters and setters only hold values, and only the annotated
 * fields are persisted.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Attendance.TABLE_NAME)
public class Attendance {

	public final static String TABLE_NAME = "attendance";

	public final static String COLUMN_ATTENDANCE_ID = "attendance_id";
	public final static String COLUMN_ATTENDANCE_NUMBER = "attendance_number";
	public final static String COLUMN_VENUE_NUMBER = "venue_number";
	public final static String COLUMN_CREATE_DATETIME = "create_datetime";
	public final static String COLUMN_UPDATE_DATETIME = "update_datetime";
	public final static String COLUMN_SOURCE_SYSTEM = "source_system";

	/**
	 * id = true means ORMLite does not generate this key; the value the caller sets is written as
	 * the key and also drives update and delete by id.
	 */
	@DatabaseField(columnName = COLUMN_ATTENDANCE_ID, id = true)
	private Long attendanceId;

	@DatabaseField(columnName = COLUMN_ATTENDANCE_NUMBER)
	private String attendanceNumber;

	@DatabaseField(columnName = COLUMN_VENUE_NUMBER)
	private String venueNumber;

	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;

	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	/**
	 * Boxed Byte, so an absent value stays null; Employee maps the same column name as Integer.
	 */
	@DatabaseField(columnName = COLUMN_SOURCE_SYSTEM)
	private Byte sourceSystem;
	
	private String details;

	public Long getAttendanceId() {
		return attendanceId;
	}

	public void setAttendanceId(Long attendanceId) {
		this.attendanceId = attendanceId;
	}

	public String getAttendanceNumber() {
		return attendanceNumber;
	}

	public void setAttendanceNumber(String attendanceNumber) {
		this.attendanceNumber = attendanceNumber;
	}

	public String getVenueNumber() {
		return venueNumber;
	}

	public void setVenueNumber(String venueNumber) {
		this.venueNumber = venueNumber;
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

	public Byte getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(Byte sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
