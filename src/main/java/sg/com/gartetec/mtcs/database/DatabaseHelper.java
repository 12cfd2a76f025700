/*
 * Opens the SQLite database through ORMLite, creates eleven entity tables on first run and seeds
 * update_table, and adds venue and time_card columns when an older schema version is found.
 * Callers get per-entity DAOs through the getters, which fetch each DAO on first use and keep it
 * in a field. close() shuts the connection and clears all eleven cached DAOs, so the next getter
 * call fetches a fresh one. onCreate and onUpgrade are invoked by the underlying open helper when
 * the database is opened, not by callers.
 */
package sg.com.gartetec.mtcs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.R;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.AttendanceJobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.JobOrderDetails;
import sg.com.gartetec.mtcs.database.model.JobOrderStaff;
import sg.com.gartetec.mtcs.database.model.Setting;
import sg.com.gartetec.mtcs.database.model.TimeBreak;
import sg.com.gartetec.mtcs.database.model.TimeCard;
import sg.com.gartetec.mtcs.database.model.UpdateTable;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.database.model.VenueSupervisor;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "tcc.db";
	/**
	 * Compared with the stored schema version on open; onUpgrade's branches test oldVersion
	 * against 4 and 6, so raising this number needs a matching branch there for the new columns.
	 */
	private static final int DATABASE_VERSION = 6;


	/**
	 * Kept only so getContext can return it; the superclass receives the same Context in the
	 * constructor.
	 */
	private Context context;

	/**
	 * Each DAO field starts null and is filled by its getter on first use; close() resets it to
	 * null.
	 */
	private Dao<Employee, Long> employeeDao;
	private Dao<Venue, Long> venueDao;
	private Dao<Attendance, Long> attendanceDao;
	private Dao<AttendanceJobOrderDetails, Long> attendanceJobOrderDetailsDao;
	private Dao<JobOrderDetails, Long> jobOrderDetailsDao;
	private Dao<JobOrderStaff, Long> jobOrderStaffDao;
	private Dao<TimeCard, Long> timeCardDao;
	private Dao<TimeBreak, Long> timeBreakDao;
	private Dao<Setting, Long> settingDao;
	private Dao<UpdateTable, Long> updateTableDao;
	private Dao<VenueSupervisor, Long> venueSupervisorDao;

	public DatabaseHelper(Context context) {
		// Passes the raw resource ormlite_config, the same name DatabaseConfigUtil writes, so
		// ORMLite reads table configuration from that file instead of scanning annotations at
		// runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created in the listed order; any SQLException is logged and rethrown
		// unchecked, so opening fails rather than going on with missing tables.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Attendance.class);
			TableUtils.createTable(connectionSource, AttendanceJobOrderDetails.class);
			TableUtils.createTable(connectionSource, Employee.class);
			TableUtils.createTable(connectionSource, JobOrderDetails.class);
			TableUtils.createTable(connectionSource, JobOrderStaff.class);
			TableUtils.createTable(connectionSource, TimeBreak.class);
			TableUtils.createTable(connectionSource, TimeCard.class);
			TableUtils.createTable(connectionSource, UpdateTable.class);
			TableUtils.createTable(connectionSource, Venue.class);
			TableUtils.createTable(connectionSource, Setting.class);
			TableUtils.createTable(connectionSource, VenueSupervisor.class);

			// Seeding must follow createTable for UpdateTable, since the insert targets that
			// table.
			insertUpdateTableNames(db);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}


	/**
	 * Writes one update_table row per listed table name, using the names UpdateTable is mapped to.
	 * The return value of insert is ignored, so a failed row is skipped silently.
	 */
	private void insertUpdateTableNames(SQLiteDatabase db) {

		List<String> updateTableNames = new ArrayList<String>();
		// Only the employee table is listed, so a fresh database gets exactly one update_table
		// row.
		updateTableNames.add(Employee.TABLE_NAME);

		for (String updateTableName : updateTableNames) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(UpdateTable.COLUMN_NAME_TABLE_NAME, updateTableName);
			db.insert(UpdateTable.TABLE_NAME, null, contentValues);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		
		Log.i(DatabaseHelper.class.getName(), "onUpdate");
		Log.i(DatabaseHelper.class.getName(), "oldversion:" + oldVersion);
		Log.i(DatabaseHelper.class.getName(), "newversion:" + newVersion);
		
		// Branches are cumulative, not exclusive: from version 3 both run, first adding the two
		// sleep-mode columns and then the punch-mode and grace-time columns, while from version 5
		// only this one runs. Existing venue rows receive the DEFAULT values (sleep mode 1, idle
		// period 10).
		if(oldVersion < 6) {
			// A failing ALTER is caught and printed, which skips the remaining statements of this
			// block only; the upgrade still returns normally, so the new version is recorded.
			try {
				db.execSQL("ALTER TABLE venue ADD COLUMN enable_sleep_mode INTEGER NOT NULL DEFAULT 1 ;");
				db.execSQL("ALTER TABLE venue ADD COLUMN period_idle_enter_sleep INTEGER NOT NULL DEFAULT 10 ;");
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}			
		}
		
		if(oldVersion < 4) { 
			try {
				db.execSQL("ALTER TABLE venue ADD COLUMN auto_punch_in_mode INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE venue ADD COLUMN auto_punch_out_mode INTEGER NOT NULL DEFAULT 2;");
				// NOT NULL together with a DEFAULT is what lets SQLite add these columns to tables
				// that already hold rows.
				db.execSQL("ALTER TABLE time_card ADD COLUMN ignore_grace_time_period INTEGER NOT NULL DEFAULT 0 ");
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
	    // The superclass closes the connection first; the cached DAOs are then dropped so later
	    // getter calls fetch them again rather than reuse ones obtained before close.
	    super.close();
	    
	    Log.d(Constants.APPLICATION_TAG,"Database connection closed");

	    employeeDao = null;
	    venueDao = null;
	    attendanceDao = null;
	    attendanceJobOrderDetailsDao = null;
	    jobOrderDetailsDao = null;
	    jobOrderStaffDao = null;
	    timeCardDao = null;
	    timeBreakDao = null;
	    settingDao = null;
	    updateTableDao = null;
	    venueSupervisorDao = null;
	}
	
	public Dao<Employee, Long> getEmployeeDao() throws SQLException {
		// getDao may throw SQLException, which propagates to the caller and leaves the field null,
		// so the next call tries again.
		if (employeeDao == null) {
			employeeDao = getDao(Employee.class);
		}
		return employeeDao;
	}

	public Dao<Venue, Long> getVenueDao() throws SQLException {
		if (venueDao == null) {
			venueDao = getDao(Venue.class);
		}
		return venueDao;
	}

	public Dao<VenueSupervisor, Long> getVenueSupervisorDao() throws SQLException {
		if (venueSupervisorDao == null) {
			venueSupervisorDao = getDao(VenueSupervisor.class);
		}
		return venueSupervisorDao;
	}
	
	
	public Dao<Attendance, Long> getAttendanceDao() throws SQLException {
		if (attendanceDao == null) {
			attendanceDao = getDao(Attendance.class);
		}
		return attendanceDao;
	}

	public Dao<AttendanceJobOrderDetails, Long> getAttendanceJobOrderDetailsDao()
			throws SQLException {
		if (attendanceJobOrderDetailsDao == null) {
			attendanceJobOrderDetailsDao = getDao(AttendanceJobOrderDetails.class);
		}
		return attendanceJobOrderDetailsDao;
	}

	public Dao<JobOrderDetails, Long> getJobOrderDetailsDao() throws SQLException {
		if (jobOrderDetailsDao == null) {
			jobOrderDetailsDao = getDao(JobOrderDetails.class);
		}
		return jobOrderDetailsDao;
	}

	public Dao<JobOrderStaff, Long> getJobOrderStaffDao() throws SQLException {
		if (jobOrderStaffDao == null) {
			jobOrderStaffDao = getDao(JobOrderStaff.class);
		}
		return jobOrderStaffDao;
	}

	public Dao<TimeCard, Long> getTimeCardDao() throws SQLException {
		if (timeCardDao == null) {
			timeCardDao = getDao(TimeCard.class);
		}
		return timeCardDao;
	}

	public Dao<TimeBreak, Long> getTimeBreakDao() throws SQLException {
		if (timeBreakDao == null) {
			timeBreakDao = getDao(TimeBreak.class);
		}
		return timeBreakDao;
	}

	public Dao<Setting, Long> getSettingDao() throws SQLException {
		if (settingDao == null) {
			settingDao = getDao(Setting.class);
		}
		return settingDao;
	}
	
	public Dao<UpdateTable, Long> getUpdateTableDao() throws SQLException {
		// DAO for the table that onCreate seeds through insertUpdateTableNames; those seeded rows
		// carry only a table name.
		if (updateTableDao == null) {
			updateTableDao = getDao(UpdateTable.class);
		}
		return updateTableDao;
	}
}
