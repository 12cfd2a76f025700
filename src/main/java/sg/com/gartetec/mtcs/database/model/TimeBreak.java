/*
 * Maps one row of the time_break table through ORMLite: a named break tied to a venue id, with its
 * start kept as a string and its length kept as an integer. The active and deleted flags are boxed
 * bytes, so a row whose column is NULL reads back as null rather than 0. The start and interval
 * types are the same as those of the two break slots on TimeCard. There are no Gson annotations on
 * this class.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeBreak.TABLE_NAME)
public class TimeBreak {

	public static final String TABLE_NAME = "time_break";

	/**
	 * The annotations below take their column names from these constants, and so can any query
	 * that names a column; changing a value renames the column, and an existing stored table would
	 * no longer match.
	 */
	public static final String COLUMN_TIME_BREAK_ID = "time_break_id";
	public static final String COLUMN_VENUE_ID = "venue_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_BREAK_START = "break_start";
	public static final String COLUMN_BREAK_INTERVAL = "break_interval";
	public static final String COLUMN_ACTIVE = "active";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_CREATE_DATETIME = "create_datetime";
	public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

	public TimeBreak() {
	}

	/**
	 * Primary key supplied by the caller and not generated, so it must be set before the row is
	 * created.
	 */
	@DatabaseField(columnName = COLUMN_TIME_BREAK_ID, id = true)
	private Long timeBreakId;
	@DatabaseField(columnName = COLUMN_VENUE_ID)
	private Integer venueId;
	@DatabaseField(columnName = COLUMN_NAME)
	private String name;
	@DatabaseField(columnName = COLUMN_BREAK_START)
	private String breakStart;
	@DatabaseField(columnName = COLUMN_BREAK_INTERVAL)
	private Integer breakInterval;
	/**
	 * Boxed Byte rather than boolean, so the getter can return null; check for null or compare
	 * with equals before unboxing.
	 */
	@DatabaseField(columnName = COLUMN_ACTIVE)
	private Byte active;
	@DatabaseField(columnName = COLUMN_DELETED)
	private Byte deleted;
	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;
	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	public Long getTimeBreakId() {
		return timeBreakId;
	}

	public void setTimeBreakId(Long timeBreakId) {
		this.timeBreakId = timeBreakId;
	}

	public Integer getVenueId() {
		return venueId;
	}

	public void setVenueId(Integer venueId) {
		this.venueId = venueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBreakStart() {
		return breakStart;
	}

	public void setBreakStart(String breakStart) {
		this.breakStart = breakStart;
	}

	public Integer getBreakInterval() {
		return breakInterval;
	}

	public void setBreakInterval(Integer breakInterval) {
		this.breakInterval = breakInterval;
	}

	public Byte getActive() {
		return active;
	}

	public void setActive(Byte active) {
		this.active = active;
	}

	public Byte getDeleted() {
		return deleted;
	}

	public void setDeleted(Byte deleted) {
		this.deleted = deleted;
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
