/*
 * Maps one row of the job_order_staff table through ORMLite, linking a job order details number to
 * a tcc user number. Both values are plain strings rather than foreign-key objects. The same two
 * column names appear in TimeCard, so rows in the two tables can be matched on equal values.
 * Timestamps are kept as strings, so no date parsing or time zone handling happens here.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = JobOrderStaff.TABLE_NAME)
public class JobOrderStaff {

	public static final String TABLE_NAME = "job_order_staff";

	public static final String COLUMN_JOB_ORDER_STAFF_ID = "job_order_staff_id";
	
	public static final String COLUMN_JOB_ORDER_DETAILS_NUMBER = "job_order_details_number";
	
	public static final String COLUMN_TCC_USER_NUMBER = "tcc_user_number";
	
	public static final String COLUMN_CREATE_DATETIME = "create_datetime";
	
	public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

	/**
	 * ORMLite builds instances through this no-argument constructor when it reads rows, then fills
	 * the fields by reflection, so queries fail without it.
	 */
	public JobOrderStaff() {
	}

	/**
	 * id = true makes this the primary key without generating it, so the caller must set it before
	 * create; a second create with the same value collides with the existing row.
	 */
	@DatabaseField(columnName = COLUMN_JOB_ORDER_STAFF_ID, id = true)
	private Long jobOrderStaffId;
	@DatabaseField(columnName = COLUMN_JOB_ORDER_DETAILS_NUMBER)
	private String jobOrderDetailsNumber;

	@DatabaseField(columnName = COLUMN_TCC_USER_NUMBER)
	private String tccUserNumber;
	
	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;
	
	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	public Long getJobOrderStaffId() {
		return jobOrderStaffId;
	}

	public void setJobOrderStaffId(Long jobOrderStaffId) {
		this.jobOrderStaffId = jobOrderStaffId;
	}

	public String getJobOrderDetailsNumber() {
		return jobOrderDetailsNumber;
	}

	public void setJobOrderDetailsNumber(String jobOrderDetailsNumber) {
		this.jobOrderDetailsNumber = jobOrderDetailsNumber;
	}

	public String getTccUserNumber() {
		return tccUserNumber;
	}

	public void setTccUserNumber(String tccUserNumber) {
		this.tccUserNumber = tccUserNumber;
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
