/*
 * ORMLite maps this class through its annotations to the setting table, whose column names are the
 * constants, which queries can use too. settingId is a plain id column, so the value the server
 * sent is stored as the key rather than generated. Code reads the value through getValue, while
 * ORMLite fills the other fields by reflection.
 */
package sg.com.gartetec.mtcs.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row in the setting table. Rows come from the server, so the key is set by the caller.
 */
@DatabaseTable(tableName = Setting.TABLE_NAME)
public class Setting {

	public final static String TABLE_NAME = "setting";

	public final static String COLUMN_SETTING_ID = "setting_id";
	public final static String COLUMN_VALUE = "value";
	public final static String COLUMN_CREATE_DATETIME = "create_datetime";
	public final static String COLUMN_UPDATE_DATETIME = "update_datetime";

	@DatabaseField(columnName = COLUMN_SETTING_ID, id = true)
	private Long settingId;

	@DatabaseField(columnName = COLUMN_VALUE)
	private String value;

	@DatabaseField(columnName = COLUMN_CREATE_DATETIME)
	private String createDatetime;

	@DatabaseField(columnName = COLUMN_UPDATE_DATETIME)
	private String updateDatetime;

	public String getValue() {
		return value;
	}
}
