/*
 * Pulls supervisor data from the server into the local SQLite database and reports what the device
 * already holds. Two download paths end in handleUpdates: fetchInitialData posts the credentials
 * and applies the returned table array directly, while fetchIds first gets per-table id lists,
 * which handleIdUpdates splits into batches that fetchIdsData requests and applies. handleUpdates
 * upserts every row inside one transaction. Along the way it may log the user out, close the
 * selected venue, and pass received venue supervisor ids to the venue supervisor controller.
 * getTablesToUpdateInfo works in the other direction, reporting local id and update_datetime pairs
 * per table, scoped to the employee's supervised venues through the chain getVenueNumbers,
 * getAttendanceNumbers, getJobOrderDetailsNumbers. haveInitialData and getUpdateTables read the
 * UpdateTable rows kept per employee.
 */
package sg.com.gartetec.mtcs.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.Session;
import sg.com.gartetec.mtcs.database.DatabaseHelper;
import sg.com.gartetec.mtcs.database.model.Attendance;
import sg.com.gartetec.mtcs.database.model.AttendanceJobOrderDetails;
import sg.com.gartetec.mtcs.database.model.Employee;
import sg.com.gartetec.mtcs.database.model.UpdateTable;
import sg.com.gartetec.mtcs.database.model.Venue;
import sg.com.gartetec.mtcs.database.model.VenueSupervisor;
import sg.com.gartetec.mtcs.network.NetworkClient;
import sg.com.gartetec.mtcs.network.Response;
import sg.com.gartetec.mtcs.util.Cryptor;
import sg.com.gartetec.mtcs.util.JsonUtil;

/**
 * Declares no fields of its own. Each method builds its own payloads, network clients, cursors and
 * query builders per call, so calls share no state through this class.
 */
public class FetchDataController extends BaseController {

    public FetchDataController(final ControllerHelper controllerHelper) {
        super(controllerHelper);
    }

    /**
     * Fetch the ids of records from the server and then fetch the data for those ids
     */
    public boolean fetchIds(final String userId, final String password) {
        // Stays false unless a 200 response parses and every batch requested through
        // handleIdUpdates is applied. A null response or any other status returns false with
        // nothing written.
        boolean haveIdsToFetchData = false;
        Context context = getControllerHelper().getDatabaseHelper().getContext();
        JsonObject data = new JsonObject();
        // The user id is sent as is and the password only in Cryptor's encrypted form.
        // fetchIdsData rebuilds the same pair for every batch, so the raw password is passed on
        // rather than this encrypted copy.
        data.addProperty("supervisor_id", userId);
        data.addProperty("password", Cryptor.getInstance().encrypt(password));
        // The packaged object replaces data, so whatever packageJson adds or wraps is what goes
        // into the request body.
        data = JsonUtil.packageJson(context, data);
        NetworkClient networkClient = new NetworkClient(context);
        Response response;
        // The JSON text is sent as raw bytes in the platform default charset, which is UTF-8 on
        // Android.
        response = networkClient.post(Constants.getScriptUrl(Constants.SCRIPT_FETCH_INITIAL_IDS), null, data.toString().getBytes());

        // Only a 200 status is treated as data; a null response or any other status skips parsing.
        if (response != null && response.status == 200) {
            String json = new String(response.body);
            System.out.println(json);
            JsonParser parser = new JsonParser();
            JsonElement jsonEl = parser.parse(json);
            if (jsonEl != null) {
                // The body must be a JSON array of per-table objects, each with table_name and a
                // data object holding an ids array. If the top level is anything else, Gson's
                // getAsJsonArray throws IllegalStateException out of this method.
                JsonArray records = jsonEl.getAsJsonArray();

                // The raw password is passed along because each batch request encrypts it again
                // when it builds its own payload.
                haveIdsToFetchData = handleIdUpdates(userId,password,records);
            }
        }
        return haveIdsToFetchData;
    }

    /**
     * Fetch data for each table from the server and populate the data to local database
     */
    public boolean handleIdUpdates(final String userId, final String password, final JsonArray records) {
        // Starts true, so an empty records array, or tables whose id lists are all empty, count as
        // success without any request being made.
        boolean successful = true;
        int tableCount = records.size();
        for (int i = 0; i < tableCount; i++) {
            // Tables are handled in array order. A later table is reached only if every batch of
            // the earlier ones succeeded.
            JsonObject o = records.get(i).getAsJsonObject();
            String tableName = o.get("table_name").getAsString();
            try {

                // Here data is read as an object holding an ids array. If data is not an object or
                // ids is not an array, IllegalStateException is thrown inside the try, and the
                // empty handler skips that table without changing successful.
                JsonArray updated = o.get("data").getAsJsonObject().get("ids").getAsJsonArray();
                int totalRows = updated.size();
                // Ids are sent in groups of at most 3000. For 7000 ids, the loop sends 3000 at the
                // 3000th id and 3000 at the 6000th, and the remaining 1000 go out after the loop.
                int fetchingTotalRows = 3000;
                ArrayList<String> idsToFetchData;
                if (totalRows > 0) {
                    idsToFetchData = new ArrayList<>();
                    for(int j = 0; j < totalRows; j++){
                        String id = updated.get(j).getAsString();
                        idsToFetchData.add(id);
                        // Checked after each add, so a batch is sent as soon as it holds exactly
                        // 3000 ids, and a fresh list then collects the following ids.
                        if(idsToFetchData.size() == fetchingTotalRows){
                            successful = fetchIdsData(userId,password,tableName,idsToFetchData);
                            if(successful){
                                idsToFetchData = new ArrayList<>();
                            }
                            else{
                                // A failed full batch stops all remaining batches and tables at
                                // once. Rows from earlier successful batches stay committed,
                                // because each batch is applied in its own handleUpdates
                                // transaction.
                                return false;
                            }
                        }
                    }
                    // Sends the leftover partial batch. When the id count is an exact multiple of
                    // 3000, the list is empty here and no extra request is made.
                    if(idsToFetchData.size() > 0){
                        successful = fetchIdsData(userId,password,tableName,idsToFetchData);
                        if(!successful){
                            // Leaves the table loop with successful set to false, which the method
                            // then returns.
                            break;
                        }
                    }
                }
            } catch (IllegalStateException e) {

            }


        }
        return successful;
    }

    /**
     * Requests full rows for one table's batch of ids and applies them. Within this class it is
     * called only from handleIdUpdates, once per batch of at most 3000 ids.
     */
    public boolean fetchIdsData(final String userId, final String password,final String tableName, final ArrayList<String> ids) {
        // Defaults to false, so a null response or a non-200 status reports this batch as failed
        // and makes handleIdUpdates stop.
        boolean successful = false;
        Context context = getControllerHelper().getDatabaseHelper().getContext();
        JsonObject data = new JsonObject();
        data.addProperty("supervisor_id", userId);
        data.addProperty("password", Cryptor.getInstance().encrypt(password));
        // tableName tells the server which table the ids belong to. ids is sent as the ArrayList's
        // toString text, not as a JSON array, so ids 5 and 9 arrive as the string [5, 9].
        data.addProperty("tableName",tableName);
        data.addProperty("ids", ids.toString());
        data = JsonUtil.packageJson(context, data);

        NetworkClient networkClient = new NetworkClient(context);
        Response response;
        // Posts to the script for data by ids, which is a different URL from the one fetchIds and
        // fetchInitialData use.
        response = networkClient.post(Constants.getScriptUrl(Constants.SCRIPT_FETCH_INITIAL_DATA_WITH_IDS), null, data.toString().getBytes());

        if (response != null && response.status == 200) {
            String json = new String(response.body);
            System.out.println(json);
            JsonParser parser = new JsonParser();
            JsonElement jsonEl = parser.parse(json);
            if (jsonEl == null) {
                successful = false;
            } else {
                // The reply has the same table array shape that fetchInitialData receives, so it
                // goes straight to handleUpdates, and this batch's success is the result of that
                // transaction.
                JsonArray records = jsonEl.getAsJsonArray();
                successful = handleUpdates(records);
            }
        }

        return successful;
    }

    /**
     * Fetch data from the server and populate the data to local database
     */
    public boolean fetchInitialData(final String userId, final String password) {
        // Stays false unless the server returns 200 and every row is applied. Nothing is written
        // locally when the request fails.
        boolean successful = false;
        Context context = getControllerHelper().getDatabaseHelper().getContext();
        JsonObject data = new JsonObject();
        data.addProperty("supervisor_id", userId);
        data.addProperty("password", Cryptor.getInstance().encrypt(password));
        data = JsonUtil.packageJson(context, data);
        NetworkClient networkClient = new NetworkClient(context);
        Response response;
        // Unlike fetchIds, one request returns the rows for all tables, so the whole download is
        // applied in a single handleUpdates transaction.
        response = networkClient.post(Constants.getScriptUrl(Constants.SCRIPT_FETCH_INITIAL_DATA), null, data.toString().getBytes());

        if (response != null && response.status == 200) {
            String json = new String(response.body);
            System.out.println(json);
            JsonParser parser = new JsonParser();
            JsonElement jsonEl = parser.parse(json);
            if (jsonEl != null) {
                // Each array element must be an object with table_name and a data array of rows.
                // Each row must carry a field named after the table plus _id, which handleUpdates
                // matches on.
                JsonArray records = jsonEl.getAsJsonArray();
                successful = handleUpdates(records);
            }
        }
        return successful;
    }

    /**
     * Check if client has any data (used to check if the historical data has been fetched)
     *
     * @return boolean the result of whether the client has any local data
     */
    public boolean haveInitialData(final String userId, final String password) {
        // Works in two steps. First it finds an active, undeleted local employee matching the
        // credentials, then it checks whether any UpdateTable row exists for that employee. A miss
        // or a query failure at either step yields false.
        boolean haveData = false;
        Employee employee;
        try {
            Dao<Employee, Long> dao = getDatabaseHelper().getEmployeeDao();
            List<Long> roleIds = new ArrayList<>(2);
            // Only employees holding one of these three roles can match. The list's initial
            // capacity is only a sizing hint, and the list grows to hold all three.
            roleIds.add(Constants.Role.CLIENT_SUPERVISOR.getRoleId());
            roleIds.add(Constants.Role.CAPPS_ADMIN.getRoleId());
            roleIds.add(Constants.Role.TCC_ADMIN.getRoleId());
            // user_id is matched with LIKE, which in SQLite ignores ASCII case and treats any % or
            // _ in userId as a wildcard. The password is compared in encrypted form, so a match
            // needs Cryptor.encrypt to give the same output for the same input as when the stored
            // value was written.
            PreparedQuery<Employee> query = dao
                    .queryBuilder()
                    .where()
                    .like("user_id", userId)
                    .and()
                    .in("role_id", roleIds)
                    .and()
                    .eq("password", Cryptor.getInstance().encrypt(password))
                    .and()
                    .eq("active", 1)
                    .and()
                    .eq("deleted", 0)
                    .prepare();

            // queryForFirst returns null when no row matches. With several matches, only the first
            // row is used.
            employee = dao.queryForFirst(query);

            if (employee == null) {
                return haveData;
            }

        } catch (SQLException e) {
            // A query failure is reported as no data, the same as a failed credential match.
            return haveData;
        }

        List<UpdateTable> updates = null;

        try {
            Dao<UpdateTable, Long> dao = getDatabaseHelper().getUpdateTableDao();
            // Any UpdateTable row for this employee counts as having data. A query failure leaves
            // updates null, so the result stays false.
            updates = dao.queryForEq("employee_id", employee.getEmployeeId());
        } catch (SQLException e) {

        }
        if (updates != null && updates.size() != 0) {
            haveData = true;
        }

        return haveData;
    }

    public List<UpdateTable> getUpdateTables(long employeeId) {
        List<UpdateTable> updates = null;

        try {
            Dao<UpdateTable, Long> dao = getDatabaseHelper().getUpdateTableDao();
            updates = dao.queryForEq("employee_id", employeeId);
        } catch (SQLException ignored) {

        }
        // Never returns null. A query failure and an empty result both give a fresh empty list, so
        // callers can iterate without a check.
        if (updates == null || updates.size() == 0) {
            updates = new ArrayList<UpdateTable>();
        }

        return updates;
    }

    /**
     * Builds one object per requested table name, in the order of tablesToUpdate, shaped as
     * tableName plus an updateDatetimeList object that maps each local id, as a string key, to
     * that row's update_datetime. For example, a local venue row 12 appears under venue as the key
     * 12 with its stored update_datetime text.
     */
    public JsonArray getTablesToUpdateInfo(final Employee employee, final JsonArray tablesToUpdate) {
        JsonArray tablesToUpdateInfo = new JsonArray();

        int tablesToUpdateCount = tablesToUpdate.size();
        DatabaseHelper databaseHelper = getDatabaseHelper();
        // One writable database handle serves every query in the loop. The cursors opened below
        // are collected per table and closed once they have been read.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        for (int i = 0; i < tablesToUpdateCount; i++) {
            // A table can need several cursors when its filter values are split into chunks, so
            // they are gathered in a list and read together after the branches.
            ArrayList<Cursor> updateTableCursorList = new ArrayList<>();
            String tableName = tablesToUpdate.get(i).getAsString();
            Cursor updateTableCursor;
            String idColumnName = null;

            // Each branch sets idColumnName and opens cursors that select only that id column and
            // update_datetime. A name that matches no branch leaves idColumnName null with no
            // cursors, which yields an entry with an empty updateDatetimeList.
            if (tableName.equals("venue_supervisor")) {
                idColumnName = "venue_supervisor_id";
                // Venue supervisor rows are filtered directly by the employee's tcc user number,
                // and rows with a null id are skipped.
                updateTableCursor = db.query(tableName, new String[]{"venue_supervisor_id", "update_datetime"}, "venue_supervisor_id IS NOT NULL AND tcc_user_number=?", new String[]{employee.getTccUserNumber()}, null, null, null);
                updateTableCursorList.add(updateTableCursor);
            } else if (tableName.equals("venue")) {
                idColumnName = "venue_id";
                // Venues are scoped through the employee's supervised venue numbers from the local
                // venue_supervisor table. Each number becomes one bound argument and one ?
                // placeholder, kept in matching order.
                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                List<String> whereClauseStringBuffer = new ArrayList<>(venueNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(venueNumbers.size());
                for (String venueNumber : venueNumbers) {
                    whereClauseStringBuffer.add(venueNumber);
                    whereClausePrepareStringBuffer.add("?");
                }

                String[] whereClauseArgsBuffer = new String[venueNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);
                // With no supervised venue numbers, no query runs and the table reports an empty
                // map, so no empty IN () clause is ever built.
                if (whereClauseArgs.length > 0) {
                    // Split into queries of at most 999 parameters each
                    if (whereClauseArgs.length > 999) {
                        // count reaches 1000 only on the element that would overflow a chunk. That
                        // flushes the 999 already gathered and starts a new chunk with this
                        // element. For 2500 numbers, this sends 999, then 999, then the remaining
                        // 502 in the tail query below, so each statement stays within 999 bound
                        // parameters.
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                // Placeholders are joined into the IN list while the values travel
                                // as bound arguments, so numbers are never spliced into the SQL
                                // text.
                                updateTableCursor = db.query(tableName, new String[]{"venue_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        // Sends the last, partial chunk, which holds between 1 and 999 numbers.
                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                            updateTableCursor = db.query(tableName, new String[]{"venue_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        // Up to 999 numbers fit in a single statement, so no chunking is needed.
                        updateTableCursor = db.query(tableName, new String[]{"venue_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }

            } else if (tableName.equals("attendance")) {
                // Attendance rows are scoped by the same supervised venue numbers and chunked
                // exactly like the venue branch, but this branch selects attendance_id.
                idColumnName = "attendance_id";
                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                List<String> whereClauseStringBuffer = new ArrayList<>(venueNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(venueNumbers.size());
                for (String venueNumber : venueNumbers) {
                    whereClauseStringBuffer.add(venueNumber);
                    whereClausePrepareStringBuffer.add("?");
                }
                String[] whereClauseArgsBuffer = new String[venueNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"attendance_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"attendance_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"attendance_id", "update_datetime"}, "venue_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("attendance_job_order_details")) {
                // Uses two hops: supervised venue numbers give attendance numbers, and this table
                // is then filtered by attendance_number, chunked as above.
                idColumnName = "attendance_job_order_details_id";
                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                // If either lookup fails or finds nothing, the list is empty and the table reports
                // no ids.
                List<String> attendanceNumbers = getAttendanceNumbers(databaseHelper, venueNumbers);

                List<String> whereClauseStringBuffer = new ArrayList<>(attendanceNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(attendanceNumbers.size());
                for (String attendanceNumber : attendanceNumbers) {
                    whereClauseStringBuffer.add(attendanceNumber);
                    whereClausePrepareStringBuffer.add("?");
                }
                String[] whereClauseArgsBuffer = new String[attendanceNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"attendance_job_order_details_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"attendance_job_order_details_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"attendance_job_order_details_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("job_order_details")) {
                // Uses three hops: venue numbers give attendance numbers, which give job order
                // details numbers from attendance_job_order_details. This table is then filtered
                // by job_order_details_number.
                idColumnName = "job_order_details_id";
                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                List<String> attendanceNumbers = getAttendanceNumbers(databaseHelper, venueNumbers);
                List<String> jobOrderDetailsNumbers = getJobOrderDetailsNumbers(databaseHelper, attendanceNumbers);

                List<String> whereClauseStringBuffer = new ArrayList<>(jobOrderDetailsNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(jobOrderDetailsNumbers.size());
                for (String jobOrderDetailsNumber : jobOrderDetailsNumbers) {
                    whereClauseStringBuffer.add(jobOrderDetailsNumber);
                    whereClausePrepareStringBuffer.add("?");
                }
                String[] whereClauseArgsBuffer = new String[jobOrderDetailsNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"job_order_details_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"job_order_details_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"job_order_details_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("job_order_staff")) {
                // Uses the same three-hop job order details numbers as the job_order_details
                // branch, but selects job_order_staff_id.
                idColumnName = "job_order_staff_id";
                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                List<String> attendanceNumbers = getAttendanceNumbers(databaseHelper, venueNumbers);
                List<String> jobOrderDetailsNumbers = getJobOrderDetailsNumbers(databaseHelper, attendanceNumbers);

                List<String> whereClauseStringBuffer = new ArrayList<>(jobOrderDetailsNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(jobOrderDetailsNumbers.size());
                for (String jobOrderDetailsNumber : jobOrderDetailsNumbers) {
                    whereClauseStringBuffer.add(jobOrderDetailsNumber);
                    whereClausePrepareStringBuffer.add("?");
                }
                String[] whereClauseArgsBuffer = new String[jobOrderDetailsNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"job_order_staff_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"job_order_staff_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"job_order_staff_id", "update_datetime"}, "job_order_details_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("employee")) {
                // The employee table, like setting below, is reported in full with no scoping
                // filter.
                idColumnName = "employee_id";
                updateTableCursor = db.query(tableName, new String[]{"employee_id", "update_datetime"}, null, null, null, null, null);
                updateTableCursorList.add(updateTableCursor);
            } else if (tableName.equals("time_card")) {
                // Time cards are matched through attendance numbers, the same two hops used for
                // attendance_job_order_details.
                idColumnName = "time_card_id";

                List<String> venueNumbers = getVenueNumbers(databaseHelper, employee.getTccUserNumber());
                List<String> attendanceNumbers = getAttendanceNumbers(databaseHelper, venueNumbers);

                List<String> whereClauseStringBuffer = new ArrayList<>(attendanceNumbers.size());
                List<String> whereClausePrepareStringBuffer = new ArrayList<>(attendanceNumbers.size());
                for (String attendanceNumber : attendanceNumbers) {
                    whereClauseStringBuffer.add(attendanceNumber);
                    whereClausePrepareStringBuffer.add("?");
                }
                String[] whereClauseArgsBuffer = new String[attendanceNumbers.size()];
                String[] whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"time_card_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"time_card_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"time_card_id", "update_datetime"}, "attendance_number IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("time_break")) {
                // Time breaks are filtered by venue_id rather than by venue number. This is the
                // only branch that first resolves the supervised venue numbers to local venue ids.
                idColumnName = "time_break_id";

                List<String> whereClauseStringBuffer;
                List<String> whereClausePrepareStringBuffer;
                String[] whereClauseArgsBuffer;
                String[] whereClauseArgs;

                // getVenueIds drops venue numbers that have no local venue row, so this list can
                // be shorter than the number of supervised venues.
                List<String> venueIds = getVenueIds(databaseHelper, employee.getTccUserNumber());
                whereClauseStringBuffer = new ArrayList<>(venueIds.size());
                whereClausePrepareStringBuffer = new ArrayList<>(venueIds.size());
                for (String venueId : venueIds) {
                    whereClauseStringBuffer.add(venueId);
                    whereClausePrepareStringBuffer.add("?");
                }
                whereClauseArgsBuffer = new String[venueIds.size()];
                whereClauseArgs = whereClauseStringBuffer.toArray(whereClauseArgsBuffer);

                if (whereClauseArgs.length > 0) {
                    if (whereClauseArgs.length > 999) {
                        int count = 0;
                        List<String> subWhereClauseStringBuffer = new ArrayList<>();
                        List<String> subWhereClausePrepareStringBuffer = new ArrayList<>();
                        for (String whereClause : whereClauseArgs) {
                            count++;
                            if (count < 1000) {
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                            } else {
                                String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                                String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);

                                updateTableCursor = db.query(tableName, new String[]{"time_break_id", "update_datetime"}, "venue_id IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                                updateTableCursorList.add(updateTableCursor);

                                subWhereClauseStringBuffer = new ArrayList<>();
                                subWhereClausePrepareStringBuffer = new ArrayList<>();
                                subWhereClauseStringBuffer.add(whereClause);
                                subWhereClausePrepareStringBuffer.add("?");
                                count = 1;
                            }
                        }

                        if (subWhereClauseStringBuffer.size() > 0) {
                            String[] subWhereClauseArgsBuffer = new String[subWhereClauseStringBuffer.size()];
                            String[] subWhereClauseArgs = subWhereClauseStringBuffer.toArray(subWhereClauseArgsBuffer);
                            updateTableCursor = db.query(tableName, new String[]{"time_break_id", "update_datetime"}, "venue_id IN (" + TextUtils.join(",", subWhereClausePrepareStringBuffer) + ")", subWhereClauseArgs, null, null, null);
                            updateTableCursorList.add(updateTableCursor);
                        }
                    } else {
                        updateTableCursor = db.query(tableName, new String[]{"time_break_id", "update_datetime"}, "venue_id IN (" + TextUtils.join(",", whereClausePrepareStringBuffer) + ")", whereClauseArgs, null, null, null);
                        updateTableCursorList.add(updateTableCursor);
                    }
                }
            } else if (tableName.equals("setting")) {
                idColumnName = "setting_id";

                updateTableCursor = db.query(tableName, new String[]{"setting_id", "update_datetime"}, null, null, null, null, null);
                updateTableCursorList.add(updateTableCursor);
            }

            JsonObject tableToUpdateInfo = new JsonObject();
            tableToUpdateInfo.addProperty("tableName", tableName);

            JsonObject idUpdateDatetimeList = new JsonObject();
            String datetimeColumnName = "update_datetime";

            for (Cursor loopUpdateTableCursor : updateTableCursorList) {
                // idColumnName is null only for an unrecognised table, and then the list holds no
                // cursors. The null check also skips any null cursor.
                if (idColumnName != null && loopUpdateTableCursor != null) {
                    // moveToFirst returns false for an empty cursor. No rows are read then, but
                    // the cursor is still closed below.
                    if (loopUpdateTableCursor.moveToFirst()) {
                        int idColumnIndex = loopUpdateTableCursor.getColumnIndex(idColumnName);
                        int updateTimeIndex = loopUpdateTableCursor.getColumnIndex(datetimeColumnName);
                        do {
                            // Ids are read with getInt and stored under their decimal string form.
                            // A repeated id overwrites the earlier value under the same key.
                            int id = loopUpdateTableCursor.getInt(idColumnIndex);
                            // update_datetime is passed through as stored text. A null value
                            // becomes a JSON null through Gson's addProperty.
                            String datetime = loopUpdateTableCursor.getString(updateTimeIndex);
                            idUpdateDatetimeList.addProperty(Integer.toString(id), datetime);
                        } while (loopUpdateTableCursor.moveToNext());
                    }
                    loopUpdateTableCursor.close();
                }
            }

            // The map is attached even when it is empty, so every requested table name appears
            // exactly once in the result.
            tableToUpdateInfo.add("updateDatetimeList", idUpdateDatetimeList);
            tablesToUpdateInfo.add(tableToUpdateInfo);
        }

        return tablesToUpdateInfo;
    }

    /**
     * Returns venue ids as strings so they can be used directly as bound query arguments in the
     * time_break query.
     */
    private List<String> getVenueIds(DatabaseHelper databaseHelper, String tccUserNumber) {
        List<String> venueIds = new ArrayList<>();

        try {
            // First collects the venue_supervisor rows for this tcc user number, then resolves
            // each row's venue number to the first matching local Venue.
            Dao<VenueSupervisor, Long> venueSupervisorDao = databaseHelper.getVenueSupervisorDao();
            PreparedQuery<VenueSupervisor> venueSupervisorPreparedQuery;

            venueSupervisorPreparedQuery = venueSupervisorDao
                    .queryBuilder()
                    .where()
                    .eq("tcc_user_number", tccUserNumber)
                    .prepare();

            List<VenueSupervisor> venueSupervisors = venueSupervisorDao.query(venueSupervisorPreparedQuery);

            for (VenueSupervisor venueSupervisor : venueSupervisors) {
                // The DAO lookup and the query are rebuilt for every supervisor row, so one query
                // runs per supervised venue.
                Dao<Venue, Long> venueDao = databaseHelper.getVenueDao();
                QueryBuilder<Venue, Long> venueQueryBuilder = venueDao.queryBuilder();
                Where<Venue, Long> venueWhere = venueQueryBuilder.where();
                PreparedQuery<Venue> venuePreparedQuery = venueWhere.eq("venue_number", venueSupervisor.getVenueNumber())
                        .prepare();
                Venue venue = venueDao.queryForFirst(venuePreparedQuery);
                // A supervised venue number with no local Venue row is skipped.
                if (venue != null) {
                    venueIds.add(String.valueOf(venue.getVenueId()));
                }
            }
        } catch (SQLException e) {

        }

        // A SQLException stops the lookup and returns whatever ids were gathered before it,
        // possibly none.
        return venueIds;
    }

    /**
     * Returns each supervised venue number in the order the query yields them, duplicates
     * included. A SQLException yields an empty list, because the list is filled only after the
     * query returns.
     */
    private List<String> getVenueNumbers(DatabaseHelper databaseHelper, String tccUserNumber) {
        List<String> venueNumbers = new ArrayList<>();
        try {
            Dao<VenueSupervisor, Long> venueSupervisorDao = databaseHelper.getVenueSupervisorDao();
            PreparedQuery<VenueSupervisor> venueSupervisorPreparedQuery;

            venueSupervisorPreparedQuery = venueSupervisorDao
                    .queryBuilder()
                    .where()
                    .eq("tcc_user_number", tccUserNumber)
                    .prepare();

            List<VenueSupervisor> venueSupervisors = venueSupervisorDao.query(venueSupervisorPreparedQuery);

            for (VenueSupervisor venueSupervisor : venueSupervisors) {
                venueNumbers.add(venueSupervisor.getVenueNumber());
            }
        } catch (SQLException e) {

        }

        return venueNumbers;
    }

    /**
     * Collects the attendance number of every attendance row whose venue_number is in the given
     * list, using a single IN query. A SQLException returns an empty list, because the list is
     * filled only after the query succeeds.
     */
    private List<String> getAttendanceNumbers(DatabaseHelper databaseHelper, List<String> venueNumbers) {
        List<String> attendanceNumbers = new ArrayList<>();
        try {

            Dao<Attendance, Long> attendanceDao = databaseHelper.getAttendanceDao();
            PreparedQuery<Attendance> attendancePreparedQuery = attendanceDao.queryBuilder()
                    .where()
                    .in("venue_number", venueNumbers)
                    .prepare();
            List<Attendance> attendances = attendanceDao.query(attendancePreparedQuery);

            for (Attendance attendance : attendances) {
                attendanceNumbers.add(attendance.getAttendanceNumber());
            }
        } catch (SQLException e) {

        }

        return attendanceNumbers;
    }

    /**
     * Maps attendance numbers to job order details numbers through attendance_job_order_details
     * with one IN query. A SQLException returns an empty list.
     */
    private List<String> getJobOrderDetailsNumbers(DatabaseHelper databaseHelper, List<String> attendanceNumbers) {
        List<String> jobOrderDetailsNumbers = new ArrayList<>();
        try {
            Dao<AttendanceJobOrderDetails, Long> attendanceJobOrderDetailsDao = databaseHelper.getAttendanceJobOrderDetailsDao();
            PreparedQuery<AttendanceJobOrderDetails> attendanceJobOrderDetailsPreparedQuery = attendanceJobOrderDetailsDao.queryBuilder()
                    .where()
                    .in("attendance_number", attendanceNumbers)
                    .prepare();
            List<AttendanceJobOrderDetails> attendanceJobOrderDetails = attendanceJobOrderDetailsDao.query(attendanceJobOrderDetailsPreparedQuery);

            for (AttendanceJobOrderDetails attendanceJobOrderDetail : attendanceJobOrderDetails) {
                jobOrderDetailsNumbers.add(attendanceJobOrderDetail.getJobOrderDetailsNumber());
            }
        } catch (SQLException e) {

        }

        return jobOrderDetailsNumbers;
    }

    /**
     * Applies a server table array to the local database by upserting each row on its primary key,
     * inside one transaction. It also has session side effects for the employee and venue tables.
     * Returns false only when a SQLiteException rolls the whole call back.
     */
    public boolean handleUpdates(final JsonArray records) {
        boolean successful = true;

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int tableCount = records.size();

        // All the work below, across every table and row, is one transaction. The writes commit
        // only if setTransactionSuccessful is reached; otherwise endTransaction rolls them all
        // back.
        db.beginTransaction();
        try {
            // Collects every non-null venue_supervisor_id received in this call, for use after all
            // tables have been written.
            ArrayList<Long> venueSupervisorIdList = new ArrayList<Long>();
            // Loop through the table list
            for (int i = 0; i < tableCount; i++) {
                // Get the table name
                JsonObject o = records.get(i).getAsJsonObject();
                String tableName = o.get("table_name").getAsString();
                // Table names come from the server, so the table and its key column are quoted as
                // identifiers. The key column is always the table name plus _id, for example
                // venue_id for venue.
                String quotedTableName = quoteIdentifier(tableName);
                String primaryKeyName = quoteIdentifier(tableName + "_id");

                // Here data must be an array of row objects, unlike the data object with an ids
                // array that handleIdUpdates reads.
                JsonArray updated = o.get("data").getAsJsonArray();

                // Update the updated records

                // Loop through the records to be updated with the same table name
                int updatedRecordCount = updated.size();
                for (int j = 0; j < updatedRecordCount; j++) {
                    JsonObject data = updated.get(j).getAsJsonObject();
                    // Every row must carry its key field. The key's string form is the bound value
                    // for both the existence check and the later update.
                    String primaryKeyId = data.get(tableName + "_id").getAsString();
                    // Selects all columns so the time_card check below can read the stored
                    // in_punch_datetime.
                    Cursor checkAlreadyExistCursor = db.query(quotedTableName
                            , null
                            , primaryKeyName + "=?"
                            , new String[]{primaryKeyId}
                            , null
                            , null
                            , null);

                    boolean alreadyExist = false;

                    int count = checkAlreadyExistCursor.getCount();
                    if (count > 0) {
                        alreadyExist = true;
                    }

                    // Keep the local record when it has an in-punch time and the server's has none
                    if(tableName.equals("time_card") && alreadyExist){
                        checkAlreadyExistCursor.moveToFirst();
                        boolean inPunchDatetimeFromServerIsNull = data.get("in_punch_datetime").isJsonNull();
                        boolean inPunchDatetimeFromDatabaseIsNull = checkAlreadyExistCursor.getString(checkAlreadyExistCursor.getColumnIndex("in_punch_datetime")) == null;
                        if(inPunchDatetimeFromServerIsNull && !inPunchDatetimeFromDatabaseIsNull){
                            checkAlreadyExistCursor.close();
                            continue;
                        }
                    }

                    // Log out if the logged in user is deleted on the server
                    if (tableName.equals("employee")) {
                        // This check runs before the row is written. If the row is the logged-in
                        // employee, logout runs while this transaction is still open, and the row
                        // is still written afterwards.
                        Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(getDatabaseHelper().getContext());
                        if (loggedInEmployee != null) {
                            JsonElement employeeIdEl = data.get("employee_id");
                            if (!employeeIdEl.isJsonNull()) {
                                long employeeId = employeeIdEl.getAsLong();
                                if (loggedInEmployee.getEmployeeId() == employeeId) {
                                    // deleted must be a number. With employee 42 logged in, a row
                                    // with employee_id 42 and deleted 1 triggers logout; deleted 0
                                    // does nothing.
                                    byte isDeleted = data.get("deleted").getAsByte();
                                    if (isDeleted == 1) {
                                        getControllerHelper().getMainController().logout();
                                    }
                                }
                            }
                        }
                    }

                    // Close the selected venue if it is deleted on the server
                    if (tableName.equals("venue")) {
                        // Venues follow the same pattern: the session's selected venue is closed
                        // mid-transaction when its row arrives with deleted 1, and the row is then
                        // written.
                        Venue selectedVenue = Session.getInstance().getSelectedVenue(getDatabaseHelper().getContext());
                        if (selectedVenue != null) {
                            JsonElement venueIdEl = data.get("venue_id");
                            if (!venueIdEl.isJsonNull()) {
                                long venueId = venueIdEl.getAsLong();
                                if (selectedVenue.getVenueId() == venueId) {
                                    byte isDeleted = data.get("deleted").getAsByte();
                                    if (isDeleted == 1) {
                                        getControllerHelper().getMainController().closeVenue();
                                    }
                                }
                            }
                        }
                    }

                    // Collect the received venue supervisor ids for the venue supervisor controller
                    if (tableName.equals("venue_supervisor")) {
                        JsonElement venueSupervisorIdEl = data.get("venue_supervisor_id");
                        // Rows with a null venue_supervisor_id are still written but are left out
                        // of the list passed to the venue supervisor controller.
                        if (!venueSupervisorIdEl.isJsonNull()) {
                            long venueSupervisorId = venueSupervisorIdEl.getAsLong();
                            venueSupervisorIdList.add(venueSupervisorId);
                        }
                    }

                    // Closed here for every row that reaches this point. The existence count was
                    // already taken, so the cursor is no longer needed.
                    checkAlreadyExistCursor.close();

                    // Every field of the row object becomes a column with the same quoted name, so
                    // the server's keys must match local column names. Non-null values are stored
                    // through their string form, so 5 becomes the text 5 and SQLite's column
                    // affinity converts it. JSON null becomes SQL NULL.
                    ContentValues contentValues = new ContentValues();

                    for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                        String colName = quoteIdentifier(entry.getKey());
                        JsonElement valEl = entry.getValue();
                        if (valEl.isJsonNull()) {
                            contentValues.putNull(colName);
                        } else {
                            contentValues.put(colName, valEl.getAsString());
                        }
                    }

                    // Existing rows are updated in place by primary key, which keeps any local
                    // columns that are absent from the JSON. Rows not found are inserted.
                    if (alreadyExist) {
                        db.update(quotedTableName, contentValues, primaryKeyName + "=?", new String[]{primaryKeyId});
                    } else {
                        db.insert(quotedTableName, null, contentValues);
                    }
                }
            }

            // Runs after all rows are written, still inside the transaction. The delete receives
            // every venue supervisor id from this call and the logged-in employee's tcc user
            // number. It is skipped when no ids arrived or nobody is logged in.
            if (venueSupervisorIdList.size() > 0) {
                Employee loggedInEmployee = Session.getInstance().getLoggedInEmployee(getDatabaseHelper().getContext());

                if (loggedInEmployee != null) {
                    getControllerHelper().getVenueSupervisorController().delete(venueSupervisorIdList, loggedInEmployee.getTccUserNumber());
                }
            }

            // Reached only if nothing above threw. Without this call, endTransaction discards
            // every write from this call.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Only SQLiteException is caught here. Other runtime exceptions, such as a Gson shape
            // mismatch, still roll back in the finally block but propagate to the caller.
            successful = false;
        } finally {
            // Always ends the transaction, committing or rolling back depending on whether
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }

        return successful;
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, which is SQLite's
     * identifier escape. So venue becomes "venue", and a"b becomes "a""b".
     */
    private static String quoteIdentifier(final String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
