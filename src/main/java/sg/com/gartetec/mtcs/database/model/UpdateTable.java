/*
 * Maps one row of the update_table table through ORMLite and, for three of its four fields, a Gson
 * JSON object, recording an employee id, a table name and an update time string. No field is
 * marked id or generatedId, so ORMLite sees no id column, and id-based DAO calls such as
 * queryForId or update(T) cannot be used with this class.
 */
package sg.com.gartetec.mtcs.database.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UpdateTable.TABLE_NAME)
public class UpdateTable {

	public static final String TABLE_NAME = "update_table";

	public static final String COLUMN_NAME_UPDATE_TABLE_ID = "update_table_id";
	public static final String COLUMN_EMPLOYEE_ID = "employee_id";
	public static final String COLUMN_NAME_TABLE_NAME = "table_name";
	public static final String COLUMN_NAME_UPDATE_DATETIME = "update_datetime";

	@DatabaseField(columnName = COLUMN_NAME_UPDATE_TABLE_ID)
	private Long updateTableId;
	@Expose
	@SerializedName("employee_id")
	@DatabaseField(columnName = COLUMN_EMPLOYEE_ID)
	private Long employeeId;
	@Expose
	@SerializedName("table_name")
	@DatabaseField(columnName = COLUMN_NAME_TABLE_NAME)
	private String tableName;
	@Expose
	@SerializedName("update_datetime")
	@DatabaseField(columnName = COLUMN_NAME_UPDATE_DATETIME)
	private String updateDatetime;

	public Long getUpdateTableId() {
		return updateTableId;
	}

	public void setUpdateTableId(Long updateTableId) {
		this.updateTableId = updateTableId;
	}

	public Long getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(Long employeeId) {
		this.employeeId = employeeId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(String updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

}
