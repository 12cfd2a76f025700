/*
 * Maps one row of the job_order_details table through ORMLite, describing a job order detail by
 * its own number, its job order number, a requested count and a date and time window. It is
 * Serializable so it can be passed between components. Accessors only store and return values;
 * nothing here checks the window.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = JobOrderDetails.TABLE_NAME)
public class JobOrderDetails implements Serializable {

	/**
	 * Fixed serialization id; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -5933847296142610942L;

	public final static String TABLE_NAME = "job_order_details";

	public final static String COLUMN_JOB_ORDER_DETAILS_ID = "job_order_details_id";
	/**
	 * Same column name as in AttendanceJobOrderDetails, which stores a value under that name as a
	 * string.
	 */
	public final static String COLUMN_JOB_ORDER_DETAILS_NUMBER = "job_order_details_number";
	public final static String COLUMN_JOB_ORDER_NUMBER = "job_order_number";
	public final static String COLUMN_REQUEST_COUNT = "request_count";
	public final static String COLUMN_START_DATE = "start_date";
	public final static String COLUMN_END_DATE = "end_date";
	public final static String COLUMN_START_TIME = "start_time";
	public final static String COLUMN_END_TIME = "end_time";
	public final static String COLUMN_CREATE_DATETIME = "create_datetime";
	public final static String COLUMN_UPDATE_DATETIME = "update_datetime";
	public final static String COLUMN_SOURCE_SYSTEM = "source_system";


	/**
	 * Caller-assigned key (id = true); ORMLite writes whatever the caller set rather than
	 * generating it.
	 */
	@DatabaseField(columnName = COLUMN_JOB_ORDER_DETAILS_ID, id = true)
	private Long jobOrderDetailsId;

	@DatabaseField(columnName = COLUMN_JOB_ORDER_DETAILS_NUMBER)
	private String jobOrderDetailsNumber;

	@DatabaseField(columnName = COLUMN_JOB_ORDER_NUMBER)
	private String jobOrderNumber;

	/**
	 * Boxed Integer, so an unset count is null rather than 0.
	 */
	@DatabaseField(columnName = COLUMN_REQUEST_COUNT)
	private Integer requestCount;

	/**
	 * Dates and times are kept in four separate strings; SQL comparisons or ORDER BY on them are
	 * textual, so they sort in time order only if every value uses one fixed-width format.
	 */
	@DatabaseField(columnName = COLUMN_START_DATE)
	private String startDate;

	@DatabaseField(columnName = COLUMN_END_DATE)
	private String endDate;

	@DatabaseField(columnName = COLUMN_START_TIME)
	private String startTime;

	@DatabaseField(columnName = COLUMN_END_TIME)
	private String endTime;

	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;

	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	/**
	 * Byte here, the same as Attendance; Employee maps its source_system column as Integer.
	 */
	@DatabaseField(columnName = COLUMN_SOURCE_SYSTEM)
	private Byte sourceSystem;

	public Long getJobOrderDetailsId() {
		return jobOrderDetailsId;
	}

	public void setJobOrderDetailsId(Long jobOrderDetailsId) {
		this.jobOrderDetailsId = jobOrderDetailsId;
	}

	public String getJobOrderDetailsNumber() {
		return jobOrderDetailsNumber;
	}

	public void setJobOrderDetailsNumber(String jobOrderDetailsNumber) {
		this.jobOrderDetailsNumber = jobOrderDetailsNumber;
	}

	public String getJobOrderNumber() {
		return jobOrderNumber;
	}

	public void setJobOrderNumber(String jobOrderNumber) {
		this.jobOrderNumber = jobOrderNumber;
	}

	/**
	 * Returns null when no count was stored.
	 */
	public Integer getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(Integer requestCount) {
		this.requestCount = requestCount;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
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
}
