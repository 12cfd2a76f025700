/*
 * Holds one attendance time card that is both an ORMLite row of the time_card table and a Gson
 * JSON object, each field carrying a column name and an explicit JSON key. A card pairs an in
 * punch with an out punch, each with a supervisor number, three timestamp strings, latitude and
 * longitude, an address and a photo string, and it holds up to two breaks given as start and
 * interval. A locally generated key and a pending submission flag sit beside the card's own time
 * card id. Every field except pendingSubmission is marked for JSON, and implementing Serializable
 * lets a whole card pass through Java serialization.
 */
package sg.com.gartetec.mtcs.database.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@SuppressWarnings("serial")
@DatabaseTable(tableName = TimeCard.TABLE_NAME)
public class TimeCard implements Serializable {

	/**
	 * A fixed serialVersionUID keeps cards written by Java serialization readable after field
	 * changes; changing this value makes previously serialized cards fail to deserialize.
	 */
	private static final long serialVersionUID = -5717809595373568930L;

	/**
	 * The status byte value named as the cancel state; it is boxed, so compare it with equals
	 * against getStatus(), which can itself return null.
	 */
	public static final Byte STATUS_CANCEL = (byte) 3;
	public static final String TABLE_NAME = "time_card";

	public static final String COLUMN_TIME_CARD_DEVICE_ID = "time_card_device_id";
	public static final String COLUMN_TIME_CARD_ID = "time_card_id";
	public static final String COLUMN_TCC_USER_NUMBER = "tcc_user_number";
	public static final String COLUMN_EMPLOYEE_NAME = "employee_name";
	public static final String COLUMN_STAFF_ID = "staff_id";
	public static final String COLUMN_CONTACT_HOME = "contact_home";
	public static final String COLUMN_CONTACT_MOBILE = "contact_mobile";
	/**
	 * Both the column and the JSON key are expiry_date rather than a name built from the field, so
	 * queries must use this constant.
	 */
	public static final String COLUMN_PASS_EXPIRY_DATE = "expiry_date";
	public static final String COLUMN_JOB_ORDER_DETAILS_NUMBER = "job_order_details_number";
	public static final String COLUMN_ATTENDANCE_NUMBER = "attendance_number";
	public static final String COLUMN_IN_CLIENT_SUPERVISOR_NUMBER = "in_client_supervisor_number";
	public static final String COLUMN_IN_PUNCH_DATETIME = "in_punch_datetime";
	public static final String COLUMN_IN_MOBILE_DATETIME = "in_mobile_datetime";
	public static final String COLUMN_IN_SERVER_DATETIME = "in_server_datetime";
	public static final String COLUMN_IN_LATITUDE = "in_latitude";
	public static final String COLUMN_IN_LONGITUDE = "in_longitude";
	public static final String COLUMN_IN_ADDRESS = "in_address";
	public static final String COLUMN_IN_PHOTO = "in_photo";
	public static final String COLUMN_OUT_CLIENT_SUPERVISOR_NUMBER = "out_client_supervisor_number";
	public static final String COLUMN_OUT_PUNCH_DATETIME = "out_punch_datetime";
	public static final String COLUMN_OUT_MOBILE_DATETIME = "out_mobile_datetime";
	public static final String COLUMN_OUT_SERVER_DATETIME = "out_server_datetime";
	public static final String COLUMN_OUT_LATITUDE = "out_latitude";
	public static final String COLUMN_OUT_LONGITUDE = "out_longitude";
	public static final String COLUMN_OUT_ADDRESS = "out_address";
	public static final String COLUMN_OUT_PHOTO = "out_photo";
	public static final String COLUMN_REASON = "reason";
	public static final String COLUMN_BREAK_START1 = "break_start1";
	public static final String COLUMN_BREAK_INTERVAL1 = "break_interval1";
	public static final String COLUMN_BREAK_START2 = "break_start2";
	public static final String COLUMN_BREAK_INTERVAL2 = "break_interval2";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_SOURCE_SYSTEM = "source_system";
	public static final String COLUMN_IGNORE_GRACE_TIME_PERIOD = "ignore_grace_time_period";
	public static final String COLUMN_CREATE_DATETIME = "create_datetime";
	public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
	public static final String COLUMN_PENDING_SUBMISSION = "pending_submission";

	/**
	 * ORMLite needs this no-argument constructor to build cards when it reads rows; Gson also
	 * calls it, so field initializers such as the 0 on ignoreGraceTimePeriod stay in place when a
	 * JSON key is absent.
	 */
	public TimeCard() {
	}

	/**
	 * generatedId lets the database assign this key on create, and ORMLite writes it back into the
	 * field; the field is still exposed, so the locally assigned value goes out in JSON under
	 * time_card_device_id.
	 */
	@Expose
	@SerializedName("time_card_device_id")
	@DatabaseField(columnName = COLUMN_TIME_CARD_DEVICE_ID, generatedId = true)
	private Long timeCardDeviceId;
	/**
	 * A separate plain column with no key role in ORMLite, so it stays null until set, and finding
	 * a card by it needs a query on COLUMN_TIME_CARD_ID.
	 */
	@Expose
	@SerializedName("time_card_id")
	@DatabaseField(columnName = COLUMN_TIME_CARD_ID)
	private Long timeCardId;
	@Expose
	@SerializedName("tcc_user_number")
	@DatabaseField(columnName = COLUMN_TCC_USER_NUMBER)
	private String tccUserNumber;
	@Expose
	@SerializedName("employee_name")
	@DatabaseField(columnName = COLUMN_EMPLOYEE_NAME)
	private String employeeName;
	@Expose
	@SerializedName("staff_id")
	@DatabaseField(columnName = COLUMN_STAFF_ID)
	private String staffId;
	@Expose
	@SerializedName("contact_home")
	@DatabaseField(columnName = COLUMN_CONTACT_HOME)
	private String contactHome;
	@Expose
	@SerializedName("contact_mobile")
	@DatabaseField(columnName = COLUMN_CONTACT_MOBILE)
	private String contactMobile;
	@Expose
	@SerializedName("expiry_date")
	@DatabaseField(columnName = COLUMN_PASS_EXPIRY_DATE)
	private String passExpiryDate;
	@Expose
	@SerializedName("job_order_details_number")
	@DatabaseField(columnName = COLUMN_JOB_ORDER_DETAILS_NUMBER)
	private String jobOrderDetailsNumber;
	@Expose
	@SerializedName("attendance_number")
	@DatabaseField(columnName = COLUMN_ATTENDANCE_NUMBER)
	private String attendanceNumber;
	@Expose
	@SerializedName("in_client_supervisor_number")
	@DatabaseField(columnName = COLUMN_IN_CLIENT_SUPERVISOR_NUMBER)
	private String inClientSupervisorNumber;
	/**
	 * The in side keeps three separate timestamps as strings (punch, mobile and server); nothing
	 * here parses them, so their format is whatever the writer stored.
	 */
	@Expose
	@SerializedName("in_punch_datetime")
	@DatabaseField(columnName = COLUMN_IN_PUNCH_DATETIME)
	private String inPunchDatetime;
	@Expose
	@SerializedName("in_mobile_datetime")
	@DatabaseField(columnName = COLUMN_IN_MOBILE_DATETIME)
	private String inMobileDatetime;
	@Expose
	@SerializedName("in_server_datetime")
	@DatabaseField(columnName = COLUMN_IN_SERVER_DATETIME)
	private String inServerDatetime;
	/**
	 * Coordinates are boxed Doubles, so a punch stored without a location reads back as null, not
	 * 0.0.
	 */
	@Expose
	@SerializedName("in_latitude")
	@DatabaseField(columnName = COLUMN_IN_LATITUDE)
	private Double inLatitude;
	@Expose
	@SerializedName("in_longitude")
	@DatabaseField(columnName = COLUMN_IN_LONGITUDE)
	private Double inLongitude;
	@Expose
	@SerializedName("in_address")
	@DatabaseField(columnName = COLUMN_IN_ADDRESS)
	private String inAddress;
	/**
	 * The photo is held as a string in both the row and the JSON, and this class does not
	 * interpret its contents.
	 */
	@Expose
	@SerializedName("in_photo")
	@DatabaseField(columnName = COLUMN_IN_PHOTO)
	private String inPhoto;
	/**
	 * The out fields mirror the in fields one for one in name pattern and type.
	 */
	@Expose
	@SerializedName("out_client_supervisor_number")
	@DatabaseField(columnName = COLUMN_OUT_CLIENT_SUPERVISOR_NUMBER)
	private String outClientSupervisorNumber;
	@Expose
	@SerializedName("out_punch_datetime")
	@DatabaseField(columnName = COLUMN_OUT_PUNCH_DATETIME)
	private String outPunchDatetime;
	@Expose
	@SerializedName("out_mobile_datetime")
	@DatabaseField(columnName = COLUMN_OUT_MOBILE_DATETIME)
	private String outMobileDatetime;
	@Expose
	@SerializedName("out_server_datetime")
	@DatabaseField(columnName = COLUMN_OUT_SERVER_DATETIME)
	private String outServerDatetime;
	@Expose
	@SerializedName("out_latitude")
	@DatabaseField(columnName = COLUMN_OUT_LATITUDE)
	private Double outLatitude;
	@Expose
	@SerializedName("out_longitude")
	@DatabaseField(columnName = COLUMN_OUT_LONGITUDE)
	private Double outLongitude;
	@Expose
	@SerializedName("out_address")
	@DatabaseField(columnName = COLUMN_OUT_ADDRESS)
	private String outAddress;
	@Expose
	@SerializedName("out_photo")
	@DatabaseField(columnName = COLUMN_OUT_PHOTO)
	private String outPhoto;
	@Expose
	@SerializedName("reason")
	@DatabaseField(columnName = COLUMN_REASON)
	private String reason;
	/**
	 * Two fixed break slots, each a start string plus an Integer interval, the same types as
	 * breakStart and breakInterval on TimeBreak; a third break has no column to go in.
	 */
	@Expose
	@SerializedName("break_start1")
	@DatabaseField(columnName = COLUMN_BREAK_START1)
	private String breakStart1;
	@Expose
	@SerializedName("break_interval1")
	@DatabaseField(columnName = COLUMN_BREAK_INTERVAL1)
	private Integer breakInterval1;
	@Expose
	@SerializedName("break_start2")
	@DatabaseField(columnName = COLUMN_BREAK_START2)
	private String breakStart2;
	@Expose
	@SerializedName("break_interval2")
	@DatabaseField(columnName = COLUMN_BREAK_INTERVAL2)
	private Integer breakInterval2;
	/**
	 * Stored as a boxed Byte; STATUS_CANCEL is the only value named in this class, and a card read
	 * from a row with a NULL status yields null.
	 */
	@Expose
	@SerializedName("status")
	@DatabaseField(columnName = COLUMN_STATUS)
	private Byte status;
	@Expose
	@SerializedName("source_system")
	@DatabaseField(columnName = COLUMN_SOURCE_SYSTEM)
	private Byte sourceSystem;
	/**
	 * Starts at 0, so a newly built card writes 0 rather than NULL on create and sends 0 in JSON;
	 * the other Byte fields in this class start as null.
	 */
	@Expose
	@SerializedName("ignore_grace_time_period")
	@DatabaseField(columnName = COLUMN_IGNORE_GRACE_TIME_PERIOD)
	private Byte ignoreGraceTimePeriod = 0;
	@Expose
	@SerializedName("create_datetime")
	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;
	@Expose
	@SerializedName("update_datetime")
	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;
	/**
	 * defaultValue gives the column a default of 0 in the table ORMLite creates, but the Java
	 * field itself starts as null, so a new card reports null until a value is set or the row is
	 * read back.
	 */
	@DatabaseField(columnName = COLUMN_PENDING_SUBMISSION, defaultValue="0")
	private Byte pendingSubmission;

	/**
	 * Null until ORMLite creates the row, after which it holds the generated key.
	 */
	public Long getTimeCardDeviceId() {
		return timeCardDeviceId;
	}

	public void setTimeCardDeviceId(Long timeCardDeviceId) {
		this.timeCardDeviceId = timeCardDeviceId;
	}

	public Long getTimeCardId() {
		return timeCardId;
	}

	public void setTimeCardId(Long timeCardId) {
		this.timeCardId = timeCardId;
	}

	public String getTccUserNumber() {
		return tccUserNumber;
	}

	public void setTccUserNumber(String tccUserNumber) {
		this.tccUserNumber = tccUserNumber;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getContactHome() {
		return contactHome;
	}

	public void setContactHome(String contactHome) {
		this.contactHome = contactHome;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getPassExpiryDate() {
		return passExpiryDate;
	}

	public void setPassExpiryDate(String passExpiryDate) {
		this.passExpiryDate = passExpiryDate;
	}

	public String getJobOrderDetailsNumber() {
		return jobOrderDetailsNumber;
	}

	public void setJobOrderDetailsNumber(String jobOrderDetailsNumber) {
		this.jobOrderDetailsNumber = jobOrderDetailsNumber;
	}

	public String getAttendanceNumber() {
		return attendanceNumber;
	}

	public void setAttendanceNumber(String attendanceNumber) {
		this.attendanceNumber = attendanceNumber;
	}

	public String getInClientSupervisorNumber() {
		return inClientSupervisorNumber;
	}

	public void setInClientSupervisorNumber(String inClientSupervisorNumber) {
		this.inClientSupervisorNumber = inClientSupervisorNumber;
	}

	public String getInPunchDatetime() {
		return inPunchDatetime;
	}

	public void setInPunchDatetime(String inPunchDatetime) {
		this.inPunchDatetime = inPunchDatetime;
	}

	public String getInMobileDatetime() {
		return inMobileDatetime;
	}

	public void setInMobileDatetime(String inMobileDatetime) {
		this.inMobileDatetime = inMobileDatetime;
	}

	public String getInServerDatetime() {
		return inServerDatetime;
	}

	public void setInServerDatetime(String inServerDatetime) {
		this.inServerDatetime = inServerDatetime;
	}

	public Double getInLatitude() {
		return inLatitude;
	}

	public void setInLatitude(Double inLatitude) {
		this.inLatitude = inLatitude;
	}

	public Double getInLongitude() {
		return inLongitude;
	}

	public void setInLongitude(Double inLongitude) {
		this.inLongitude = inLongitude;
	}

	public String getInAddress() {
		return inAddress;
	}

	public void setInAddress(String inAddress) {
		this.inAddress = inAddress;
	}

	public String getInPhoto() {
		return inPhoto;
	}

	public void setInPhoto(String inPhoto) {
		this.inPhoto = inPhoto;
	}

	public String getOutClientSupervisorNumber() {
		return outClientSupervisorNumber;
	}

	public void setOutClientSupervisorNumber(String outClientSupervisorNumber) {
		this.outClientSupervisorNumber = outClientSupervisorNumber;
	}

	public String getOutPunchDatetime() {
		return outPunchDatetime;
	}

	public void setOutPunchDatetime(String outPunchDatetime) {
		this.outPunchDatetime = outPunchDatetime;
	}

	public String getOutMobileDatetime() {
		return outMobileDatetime;
	}

	public void setOutMobileDatetime(String outMobileDatetime) {
		this.outMobileDatetime = outMobileDatetime;
	}

	public String getOutServerDatetime() {
		return outServerDatetime;
	}

	public void setOutServerDatetime(String outServerDatetime) {
		this.outServerDatetime = outServerDatetime;
	}

	public Double getOutLatitude() {
		return outLatitude;
	}

	public void setOutLatitude(Double outLatitude) {
		this.outLatitude = outLatitude;
	}

	public Double getOutLongitude() {
		return outLongitude;
	}

	public void setOutLongitude(Double outLongitude) {
		this.outLongitude = outLongitude;
	}

	public String getOutAddress() {
		return outAddress;
	}

	public void setOutAddress(String outAddress) {
		this.outAddress = outAddress;
	}

	public String getOutPhoto() {
		return outPhoto;
	}

	public void setOutPhoto(String outPhoto) {
		this.outPhoto = outPhoto;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBreakStart1() {
		return breakStart1;
	}

	public void setBreakStart1(String breakStart1) {
		this.breakStart1 = breakStart1;
	}

	public Integer getBreakInterval1() {
		return breakInterval1;
	}

	public void setBreakInterval1(Integer breakInterval1) {
		this.breakInterval1 = breakInterval1;
	}

	public String getBreakStart2() {
		return breakStart2;
	}

	public void setBreakStart2(String breakStart2) {
		this.breakStart2 = breakStart2;
	}

	public Integer getBreakInterval2() {
		return breakInterval2;
	}

	public void setBreakInterval2(Integer breakInterval2) {
		this.breakInterval2 = breakInterval2;
	}

	public Byte getStatus() {
		return status;
	}

	public void setStatus(Byte status) {
		this.status = status;
	}

	public Byte getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(Byte sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	/**
	 * Returns 0 from the field initializer unless a setter or a read has replaced it;
	 * setIgnoreGraceTimePeriod(null) makes this return null.
	 */
	public Byte getIgnoreGraceTimePeriod() {
		return ignoreGraceTimePeriod;
	}

	public void setIgnoreGraceTimePeriod(Byte ignoreGraceTimePeriod) {
		this.ignoreGraceTimePeriod = ignoreGraceTimePeriod;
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

	/**
	 * Returns the raw boxed flag; unboxing it while it is null throws NullPointerException.
	 */
	public Byte getPendingSubmission() {
		return pendingSubmission;
	}

	public void setPendingSubmission(Byte pendingSubmission) {
		this.pendingSubmission = pendingSubmission;
	}
}
