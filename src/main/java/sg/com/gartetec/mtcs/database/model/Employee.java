/*
 * Maps one row of the employee table through ORMLite and can be passed between components as a
 * Serializable object. Every persisted field has its column name exposed as a constant, and
 * DatabaseHelper uses TABLE_NAME to seed the update_table row for this table. Besides plain
 * accessors, getStaffId derives a single identifier from nricFin and workPassNumber.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Employee.TABLE_NAME)
public class Employee implements Serializable {
	/**
	 * Fixed so serialized Employee objects stay readable after compatible changes to the class;
	 * changing it makes older serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 5832174334897513267L;

	/**
	 * Also written into update_table by DatabaseHelper when the database is first created, so
	 * renaming it changes that seeded row too.
	 */
	public final static String TABLE_NAME = "employee";

	public final static String COLUMN_EMPLOYEE_ID = "employee_id";
	public final static String COLUMN_TCC_USER_NUMBER = "tcc_user_number";
	public final static String COLUMN_NRIC_FIN = "nric_fin";
	public final static String COLUMN_WORKPASS_NUMBER = "workpass_number";
	public final static String COLUMN_USER_ID = "user_id";
	public final static String COLUMN_PASSWORD = "password";
	public final static String COLUMN_NAME = "name";
	public final static String COLUMN_GENDER = "gender";
	public final static String COLUMN_STAFF_GRADE = "staff_grade";
	public final static String COLUMN_EXPIRY_DATE = "expiry_date";
	public final static String COLUMN_CONTACT_HOME = "contact_home";
	public final static String COLUMN_CONTACT_MOBILE = "contact_mobile";
	public final static String COLUMN_ROLE_ID = "role_id";
	public final static String COLUMN_SOURCE_SYSTEM = "source_system";
	public final static String COLUMN_STATUS = "status";
	public final static String COLUMN_ACTIVE = "active";
	public final static String COLUMN_DELETED = "deleted";
	public final static String COLUMN_CREATE_DATETIME = "create_datetime";
	public final static String COLUMN_UPDATE_DATETIME = "update_datetime";

	/**
	 * Caller-assigned key (id = true, not generated); create, update and lookups by id all use
	 * this value.
	 */
	@DatabaseField(columnName = COLUMN_EMPLOYEE_ID, id = true)
	private Long employeeId;

	@DatabaseField(columnName = COLUMN_TCC_USER_NUMBER)
	private String tccUserNumber;

	@DatabaseField(columnName = COLUMN_NRIC_FIN)
	private String nricFin;

	/**
	 * Field name differs in case from the column constant; ORMLite uses columnName, so the column
	 * stays workpass_number.
	 */
	@DatabaseField(columnName = COLUMN_WORKPASS_NUMBER)
	private String workPassNumber;

	@DatabaseField(columnName = COLUMN_USER_ID)
	private String userId;

	@DatabaseField(columnName = COLUMN_PASSWORD)
	private String password;

	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@DatabaseField(columnName = COLUMN_GENDER)
	private String gender;

	@DatabaseField(columnName = COLUMN_STAFF_GRADE)
	private String staffGrade;

	@DatabaseField(columnName = COLUMN_EXPIRY_DATE)
	private String expiryDate;

	@DatabaseField(columnName = COLUMN_CONTACT_HOME)
	private String contactHome;

	@DatabaseField(columnName = COLUMN_CONTACT_MOBILE)
	private String contactMobile;

	/**
	 * A Long like the key, but only a stored value; no relation to another table is declared here.
	 */
	@DatabaseField(columnName = COLUMN_ROLE_ID)
	private Long roleId;

	/**
	 * Integer here, while Attendance and JobOrderDetails map their source_system columns as Byte.
	 */
	@DatabaseField(columnName = COLUMN_SOURCE_SYSTEM)
	private Integer sourceSystem;

	/**
	 * These flag-like columns are held as boxed Byte, so each can be null, and unboxing a null in
	 * a caller throws NullPointerException.
	 */
	@DatabaseField(columnName = COLUMN_STATUS)
	private Byte status;

	@DatabaseField(columnName = COLUMN_ACTIVE)
	private Byte active;

	@DatabaseField(columnName = COLUMN_DELETED)
	private Byte deleted;

	/**
	 * Datetime and expiry values are strings, written and read back unchanged, with no parsing
	 * here.
	 */
	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;

	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	public Long getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(Long employeeId) {
		this.employeeId = employeeId;
	}

	public String getTccUserNumber() {
		return tccUserNumber;
	}

	public void setTccUserNumber(String tccUserNumber) {
		this.tccUserNumber = tccUserNumber;
	}

	public String getNricFin() {
		return nricFin;
	}

	public void setNricFin(String nricFin) {
		this.nricFin = nricFin;
	}

	public String getWorkPassNumber() {
		return workPassNumber;
	}

	public void setWorkPassNumber(String workPassNumber) {
		this.workPassNumber = workPassNumber;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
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

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public Integer getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(Integer sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public Byte getStatus() {
		return status;
	}

	public void setStatus(Byte status) {
		this.status = status;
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

	public String getStaffId() {
		// Prefers nricFin, then workPassNumber, else null; only null counts as absent. Example:
		// nricFin null and workPassNumber "W123" gives "W123"; if both are set, nricFin wins and
		// workPassNumber is ignored.
		if(nricFin != null) {
			return nricFin;
		} else if(workPassNumber != null) {
			return workPassNumber;
		} else {
			return null;
		}
	}
	
	public String getStaffGrade() {
		return staffGrade;
	}

	public void setStaffGrade(String staffGrade) {
		this.staffGrade = staffGrade;
	}
}
