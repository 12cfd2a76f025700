/*
 * STAND-IN. This class stands in for two servers that the app talks to and that can't be had
 * here: the time-card server under /mtcs/web/mobile/ (initial data, update checks, time card
 * submission, crash reports) and the attendance SOAP service
 * (/ServiceHost/Operation/MobileService/NumbersOfAttendanceService.svc). It is not the real thing:
 * it keeps its tables in memory, seeded from seed.json beside it, and works out every reply from
 * what it holds and what the app sends. Plain Java (JDK 17 and Gson), no Android classes.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in time-card server and attendance SOAP service in one small HTTP server.
 *
 * <p>Tables are the app's own (columns of its {@code database/model} classes, primary key
 * {@code <table>_id}) plus {@code crash_report}, which holds the posted crash reports. Rows are
 * kept in memory; {@link #rows(String)} shows them, {@link #put(String, JsonObject)} changes them
 * as the server's admins would.
 *
 * <p>Paths are matched with runs of slashes taken as one, so {@code /mtcs/web/mobile//initial}
 * and {@code /mtcs/web/mobile/initial} are the same.
 */
public final class TimeCardServer {

    /** Base path of the time-card server. */
    public static final String BASE_PATH = "/mtcs/web/mobile";
    /** Crash report path, as the app's {@code Constants.getScriptUrl("/crashReport")} makes it. */
    public static final String CRASH_REPORT_PATH = BASE_PATH + "//crashReport";
    /** Path of the attendance SOAP service. */
    public static final String SOAP_PATH =
            "/ServiceHost/Operation/MobileService/NumbersOfAttendanceService.svc";
    /** The table that holds crash reports (not one of the app's). */
    public static final String CRASH_REPORT = "crash_report";

    private static final String UPDATE_TABLE = "update_table";
    private static final String TIME_CARD = "time_card";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Set<Long> LOGIN_ROLES = Set.of(1L, 2L, 4L);

    /**
     * The app's tables and their columns, in the order the server hands tables out:
     * update_table comes last, so an app whose first fetch breaks off has no update_table rows
     * and fetches again. The app also has time_card_device_id (its own key) and
     * pending_submission on time_card; the server never sends those.
     */
    private static final Map<String, List<String>> COLUMNS = new LinkedHashMap<>();

    static {
        COLUMNS.put("employee", List.of("employee_id", "tcc_user_number", "nric_fin",
                "workpass_number", "user_id", "password", "name", "gender", "staff_grade",
                "expiry_date", "contact_home", "contact_mobile", "role_id", "source_system",
                "status", "active", "deleted", "create_datetime", "update_datetime"));
        COLUMNS.put("setting", List.of("setting_id", "value", "create_datetime",
                "update_datetime"));
        COLUMNS.put("venue_supervisor", List.of("venue_supervisor_id", "venue_number",
                "tcc_user_number", "create_datetime", "update_datetime"));
        COLUMNS.put("venue", List.of("venue_id", "venue_number", "customer_number", "name",
                "barcode_photo_taking", "manual_photo_taking", "auto_punch_in_mode",
                "auto_punch_out_mode", "enable_sleep_mode", "period_idle_enter_sleep",
                "source_system", "create_datetime", "update_datetime", "deleted"));
        COLUMNS.put("attendance", List.of("attendance_id", "attendance_number", "venue_number",
                "create_datetime", "update_datetime", "source_system"));
        COLUMNS.put("attendance_job_order_details", List.of("attendance_job_order_details_id",
                "attendance_number", "job_order_details_number", "create_datetime",
                "update_datetime"));
        COLUMNS.put("job_order_details", List.of("job_order_details_id",
                "job_order_details_number", "job_order_number", "request_count", "start_date",
                "end_date", "start_time", "end_time", "create_datetime", "update_datetime",
                "source_system"));
        COLUMNS.put("job_order_staff", List.of("job_order_staff_id", "job_order_details_number",
                "tcc_user_number", "create_datetime", "update_datetime"));
        COLUMNS.put("time_break", List.of("time_break_id", "venue_id", "name", "break_start",
                "break_interval", "active", "deleted", "create_datetime", "update_datetime"));
        COLUMNS.put(TIME_CARD, List.of("time_card_id", "tcc_user_number", "employee_name",
                "staff_id", "contact_home", "contact_mobile", "expiry_date",
                "job_order_details_number", "attendance_number", "in_client_supervisor_number",
                "in_punch_datetime", "in_mobile_datetime", "in_server_datetime", "in_latitude",
                "in_longitude", "in_address", "in_photo", "out_client_supervisor_number",
                "out_punch_datetime", "out_mobile_datetime", "out_server_datetime",
                "out_latitude", "out_longitude", "out_address", "out_photo", "reason",
                "break_start1", "break_interval1", "break_start2", "break_interval2", "status",
                "source_system", "ignore_grace_time_period", "create_datetime",
                "update_datetime"));
        COLUMNS.put(UPDATE_TABLE, List.of("update_table_id", "employee_id", "table_name",
                "update_datetime"));
    }

    /** Flags the app unboxes without a null check; a row put without them gets these. */
    private static final Map<String, Map<String, Integer>> DEFAULTS = Map.of(
            "employee", Map.of("active", 1, "deleted", 0, "status", 1),
            "venue", Map.of("barcode_photo_taking", 0, "manual_photo_taking", 0,
                    "auto_punch_in_mode", 1, "auto_punch_out_mode", 2, "enable_sleep_mode", 1,
                    "period_idle_enter_sleep", 10, "deleted", 0),
            "time_break", Map.of("active", 1, "deleted", 0),
            TIME_CARD, Map.of("status", 0, "ignore_grace_time_period", 0));

    private static TimeCardServer running;

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, TreeMap<Long, JsonObject>> tables = new LinkedHashMap<>();
    /** Time card id by "installation_code#time_card_device_id", so a card sent again is kept once. */
    private final Map<String, Long> cardsByDevice = new HashMap<>();
    /** Installation that last sent each time card: doUpdate does not echo a device's own cards. */
    private final Map<Long, String> cardWriters = new HashMap<>();
    private volatile boolean verbose;
    private volatile String lastInstallationCode;

    private TimeCardServer(int port) throws IOException {
        loadSeed();
        http = HttpServer.create(new InetSocketAddress(listenAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "time-card-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /**
     * The address that the app's server name points at on this machine (the test JVM's hosts
     * file), or the loopback address where the name is unknown.
     */
    private static InetAddress listenAddress() {
        try {
            return InetAddress.getByName("www.timecard.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Starts the server on the loopback address, or returns the one this JVM already runs (on
     * whatever port that one has).
     *
     * @param port the port, e.g. 80
     * @return the running server
     * @throws UncheckedIOException when the port can't be had
     */
    public static synchronized TimeCardServer start(int port) {
        if (running == null) {
            try {
                running = new TimeCardServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in server: cannot listen on port " + port, e);
            }
        }
        return running;
    }

    /**
     * Runs the server on its own, on port 80 or args[0], printing the requests it gets and what it
     * stores.
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        TimeCardServer server = start(port);
        server.verbose = true;
        System.out.println("Stand-in time-card server on http://127.0.0.1:" + server.port()
                + BASE_PATH + "/ and " + SOAP_PATH);
        synchronized (server) {
            for (Map.Entry<String, TreeMap<Long, JsonObject>> table : server.tables.entrySet()) {
                System.out.println("  " + table.getKey() + ": " + table.getValue().size() + " rows");
            }
            for (JsonObject employee : server.tables.get("employee").values()) {
                if (LOGIN_ROLES.contains(longOrNull(employee, "role_id"))) {
                    System.out.println("  login " + str(employee, "user_id") + " (role "
                            + str(employee, "role_id") + ")");
                }
            }
        }
    }

    /** The installation_code of the last request to the time-card server. */
    public String lastInstallationCode() {
        return lastInstallationCode;
    }

    /** The port it listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Copies of the rows a table holds, by id.
     *
     * @param table one of the app's tables, or {@link #CRASH_REPORT}
     */
    public synchronized List<JsonObject> rows(String table) {
        TreeMap<Long, JsonObject> rows = tables.get(table);
        if (rows == null) {
            throw new IllegalArgumentException("no table " + table);
        }
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : rows.values()) {
            copies.add(row.deepCopy());
        }
        return copies;
    }

    /**
     * Adds a row or changes one, as the server's admins would. A row whose {@code <table>_id}
     * exists is merged into the stored one (only the given columns change); one without an id, or
     * with a new one, is added. Its update_datetime becomes now (always later than before), and
     * the update_table rows of every user who sees the row, or whose view of any table it changes,
     * are touched, so that checkShouldUpdate and doUpdate report it. Columns must be the app's.
     *
     * @return a copy of the stored row
     */
    public synchronized JsonObject put(String table, JsonObject row) {
        List<String> columns = columnsOf(table);
        for (String column : row.keySet()) {
            if (!columns.contains(column)) {
                throw new IllegalArgumentException(table + " has no column " + column);
            }
        }
        String key = table + "_id";
        Map<Long, Map<String, Set<Long>>> before = views();
        Long id = longOrNull(row, key);
        JsonObject old = id == null ? null : tables.get(table).get(id);
        JsonObject stored = old == null ? blankRow(table) : old.deepCopy();
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            stored.add(entry.getKey(), entry.getValue().deepCopy());
        }
        if (id == null) {
            id = nextId(table);
        }
        stored.addProperty(key, id);
        if (UPDATE_TABLE.equals(table)) {
            if (str(stored, "update_datetime") == null) {
                stored.addProperty("update_datetime", now());
            }
        } else {
            stored.addProperty("update_datetime", later(old == null ? null : str(old, "update_datetime")));
            if (str(stored, "create_datetime") == null) {
                stored.addProperty("create_datetime", now());
            }
        }
        tables.get(table).put(id, stored);
        if (TIME_CARD.equals(table)) {
            cardWriters.remove(id);
        }
        if ("employee".equals(table)) {
            ensureUpdateRows(stored);
        }
        touchChanged(before, table, Set.of(id));
        log("put " + table + " " + brief(stored));
        return stored.deepCopy();
    }

    /**
     * Back to the seed: drops every change, time card and crash report since the start. An app
     * that synced before keeps its own copy, so clear its data as well.
     */
    public synchronized void reset() {
        loadSeed();
        cardsByDevice.clear();
        cardWriters.clear();
        log("reset to the seed");
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    /** A reply other than 200, with its reason. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = requestPath(exchange).replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int status = 200;
        String reply;
        String contentType = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new HttpError(405, "POST only");
            }
            if (path.equalsIgnoreCase(SOAP_PATH)) {
                contentType = "text/xml; charset=utf-8";
                reply = numbersOfAttendance(body);
            } else if (path.startsWith(BASE_PATH + "/")) {
                reply = gson.toJson(route(path.substring(BASE_PATH.length()), envelope(body)));
            } else {
                throw new HttpError(404, "no such path");
            }
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            status = 400;
            reply = error("bad request: " + e);
        } catch (RuntimeException e) {
            status = 500;
            reply = error(e.toString());
            e.printStackTrace();
        }
        if (status != 200) {
            contentType = "application/json; charset=utf-8";
        }
        log(exchange.getRequestMethod() + " " + requestPath(exchange) + " -> " + status
                + (status == 200 ? "" : " " + reply));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The path as the request line has it. URI.getPath() is not used: it reads a path that starts
     * with "//" (e.g. "//ServiceHost/...") as a host name.
     */
    private static String requestPath(HttpExchange exchange) {
        String target = exchange.getRequestURI().toString();
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = exchange.getRequestURI().getRawPath();
        }
        int end = target.length();
        for (char mark : new char[] {'?', '#'}) {
            int at = target.indexOf(mark);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return target.substring(0, end);
    }

    private String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return gson.toJson(error);
    }

    /** The request envelope that JsonUtil.packageJson makes: installation_code, version, model, data. */
    private static JsonObject envelope(String body) {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("data")) {
            throw new HttpError(400, "expected {\"installation_code\", \"version\", \"model\", \"data\"}");
        }
        return parsed.getAsJsonObject();
    }

    private synchronized JsonElement route(String route, JsonObject envelope) {
        JsonElement data = envelope.get("data");
        lastInstallationCode = str(envelope, "installation_code");
        switch (route) {
            case "/initial/getIds":
                return getIds(authenticate(data));
            case "/initial/getDataWithIds":
                return getDataWithIds(authenticate(data), data.getAsJsonObject());
            case "/initial":
                return initial(authenticate(data));
            case "/fetchUpdate/checkShouldUpdate":
                return checkShouldUpdate(data.getAsJsonArray());
            case "/fetchUpdate/doUpdate":
                return doUpdate(data.getAsJsonObject(), str(envelope, "installation_code"));
            case "/timeCard/submit":
                return submit(data.getAsJsonArray(), str(envelope, "installation_code"));
            case "/crashReport":
                return crashReport(envelope);
            default:
                throw new HttpError(404, "no such path");
        }
    }

    // ---------------------------------------------------------------------------------------
    // The time-card server's endpoints

    /**
     * The user of {"supervisor_id", "password"}: user_id and the password in the app's Cryptor
     * form, role 1, 2 or 4, active and not deleted. Anything else is a 401.
     */
    private JsonObject authenticate(JsonElement data) {
        if (data == null || !data.isJsonObject()) {
            throw new HttpError(400, "expected {\"supervisor_id\", \"password\"}");
        }
        String userId = str(data.getAsJsonObject(), "supervisor_id");
        String password = str(data.getAsJsonObject(), "password");
        for (JsonObject employee : tables.get("employee").values()) {
            if (userId != null && userId.equals(str(employee, "user_id"))
                    && password != null && password.equals(str(employee, "password"))
                    && LOGIN_ROLES.contains(longOrNull(employee, "role_id"))
                    && Objects.equals(1L, longOrNull(employee, "active"))
                    && Objects.equals(0L, longOrNull(employee, "deleted"))) {
                return employee;
            }
        }
        throw new HttpError(401, "wrong user id or password");
    }

    /** [{"table_name": t, "data": {"ids": [id, ...]}}] for every table the user sees. */
    private JsonArray getIds(JsonObject employee) {
        JsonArray reply = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> table : visibleRows(employee).entrySet()) {
            JsonArray ids = new JsonArray();
            for (JsonObject row : table.getValue()) {
                ids.add(longOrNull(row, table.getKey() + "_id"));
            }
            JsonObject idsObject = new JsonObject();
            idsObject.add("ids", ids);
            reply.add(tableEntry(table.getKey(), idsObject));
        }
        return reply;
    }

    /** [{"table_name": t, "data": [row, ...]}] for the asked ids ("[5, 9, 12]") the user sees. */
    private JsonArray getDataWithIds(JsonObject employee, JsonObject data) {
        String tableName = str(data, "tableName");
        if (tableName == null || !COLUMNS.containsKey(tableName)) {
            throw new HttpError(400, "no table " + tableName);
        }
        Set<Long> ids = parseIds(data.get("ids"));
        JsonArray rows = new JsonArray();
        for (JsonObject row : visibleRows(employee).get(tableName)) {
            if (ids.contains(longOrNull(row, tableName + "_id"))) {
                rows.add(outgoing(tableName, row));
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(tableEntry(tableName, rows));
        return reply;
    }

    /** Every table the user sees, whole, in the getDataWithIds shape. */
    private JsonArray initial(JsonObject employee) {
        JsonArray reply = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> table : visibleRows(employee).entrySet()) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : table.getValue()) {
                rows.add(outgoing(table.getKey(), row));
            }
            reply.add(tableEntry(table.getKey(), rows));
        }
        return reply;
    }

    /**
     * The app's update_table rows [{"employee_id", "table_name", "update_datetime"}] in; the
     * names of the tables whose update_table row here is later (or that the app lacks) out.
     */
    private JsonArray checkShouldUpdate(JsonArray appRows) {
        Set<String> names = new LinkedHashSet<>();
        Set<Long> employeeIds = new LinkedHashSet<>();
        Map<String, String> appTimes = new HashMap<>();
        for (JsonElement element : appRows) {
            JsonObject appRow = element.getAsJsonObject();
            Long employeeId = longOrNull(appRow, "employee_id");
            String tableName = str(appRow, "table_name");
            if (employeeId == null || tableName == null) {
                continue;
            }
            employeeIds.add(employeeId);
            appTimes.put(employeeId + "#" + tableName, str(appRow, "update_datetime"));
        }
        for (JsonObject row : tables.get(UPDATE_TABLE).values()) {
            Long employeeId = longOrNull(row, "employee_id");
            if (!employeeIds.contains(employeeId)) {
                continue;
            }
            String tableName = str(row, "table_name");
            String key = employeeId + "#" + tableName;
            String appTime = appTimes.get(key);
            if (!appTimes.containsKey(key) || appTime == null
                    || compare(str(row, "update_datetime"), appTime) > 0) {
                names.add(tableName);
            }
        }
        JsonArray reply = new JsonArray();
        names.forEach(reply::add);
        return reply;
    }

    /**
     * {"employeeId", "updateDatetimeList": [{"tableName", "updateDatetimeList": {"<id>": time}}]}
     * in; for each table the rows the employee sees that are new to the app or newer than its
     * copy (all of his rows for venue_supervisor), then his update_table rows for those tables.
     * A device's own time cards are not sent back to it.
     */
    private JsonArray doUpdate(JsonObject data, String installationCode) {
        Long employeeId = longOrNull(data, "employeeId");
        JsonObject employee = employeeId == null ? null : tables.get("employee").get(employeeId);
        if (employee == null) {
            throw new HttpError(404, "no employee " + employeeId);
        }
        Map<String, List<JsonObject>> visible = visibleRows(employee);
        JsonArray reply = new JsonArray();
        Set<String> asked = new LinkedHashSet<>();
        JsonElement list = data.get("updateDatetimeList");
        for (JsonElement element : list == null ? new JsonArray() : list.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            String tableName = str(entry, "tableName");
            if (tableName == null || !visible.containsKey(tableName) || UPDATE_TABLE.equals(tableName)) {
                continue;
            }
            asked.add(tableName);
            JsonElement timesElement = entry.get("updateDatetimeList");
            JsonObject appTimes = timesElement != null && timesElement.isJsonObject()
                    ? timesElement.getAsJsonObject() : new JsonObject();
            JsonArray rows = new JsonArray();
            for (JsonObject row : visible.get(tableName)) {
                long id = longOrNull(row, tableName + "_id");
                if (TIME_CARD.equals(tableName) && installationCode != null
                        && installationCode.equals(cardWriters.get(id))) {
                    continue;
                }
                String appTime = str(appTimes, Long.toString(id));
                if ("venue_supervisor".equals(tableName) || !appTimes.has(Long.toString(id))
                        || appTime == null || compare(str(row, "update_datetime"), appTime) > 0) {
                    rows.add(outgoing(tableName, row));
                }
            }
            reply.add(tableEntry(tableName, rows));
        }
        JsonArray updateRows = new JsonArray();
        for (JsonObject row : visible.get(UPDATE_TABLE)) {
            if (asked.contains(str(row, "table_name"))) {
                updateRows.add(outgoing(UPDATE_TABLE, row));
            }
        }
        reply.add(tableEntry(UPDATE_TABLE, updateRows));
        return reply;
    }

    /**
     * Time cards in (the app's @Expose fields, snake_case); each is stored and answered with
     * {"time_card_device_id", "succeed", "time_card_id"}. A card with neither tcc_user_number nor
     * staff_id, or without in_punch_datetime, is refused ("succeed": false).
     */
    private JsonArray submit(JsonArray cards, String installationCode) {
        Map<Long, Map<String, Set<Long>>> before = views();
        Set<Long> changed = new HashSet<>();
        JsonArray reply = new JsonArray();
        for (JsonElement element : cards) {
            JsonObject card = element.getAsJsonObject();
            Long deviceId = longOrNull(card, "time_card_device_id");
            if (deviceId == null) {
                continue;
            }
            JsonObject result = new JsonObject();
            result.addProperty("time_card_device_id", deviceId);
            boolean hasPerson = !isBlank(str(card, "tcc_user_number")) || !isBlank(str(card, "staff_id"));
            if (!hasPerson || isBlank(str(card, "in_punch_datetime"))) {
                result.addProperty("succeed", false);
                reply.add(result);
                log("refused time card " + deviceId + " from " + installationCode + ": " + brief(card));
                continue;
            }
            long id = storeCard(card, installationCode + "#" + deviceId);
            cardWriters.put(id, installationCode);
            changed.add(id);
            result.addProperty("succeed", true);
            result.addProperty("time_card_id", id);
            reply.add(result);
            log("stored time_card " + brief(tables.get(TIME_CARD).get(id)));
        }
        touchChanged(before, TIME_CARD, changed);
        return reply;
    }

    /** Stores one card as a new row or over the one it was before, and returns its id. */
    private long storeCard(JsonObject card, String deviceKey) {
        TreeMap<Long, JsonObject> cards = tables.get(TIME_CARD);
        Long id = longOrNull(card, "time_card_id");
        if (id == null || !cards.containsKey(id)) {
            id = cardsByDevice.get(deviceKey);
        }
        JsonObject old = id == null ? null : cards.get(id);
        if (id == null) {
            id = nextId(TIME_CARD);
        }
        JsonObject row = blankRow(TIME_CARD);
        for (String column : COLUMNS.get(TIME_CARD)) {
            JsonElement value = card.get(column);
            if (value != null) {
                row.add(column, value.deepCopy());
            }
        }
        row.addProperty("time_card_id", id);
        for (String side : new String[] {"in", "out"}) {
            String serverColumn = side + "_server_datetime";
            if (str(row, serverColumn) == null && old != null && str(old, serverColumn) != null) {
                row.addProperty(serverColumn, str(old, serverColumn));
            }
            if (str(row, serverColumn) == null && str(row, side + "_punch_datetime") != null) {
                row.addProperty(serverColumn, now());
            }
        }
        if (str(row, "create_datetime") == null) {
            row.addProperty("create_datetime", now());
        }
        if (str(row, "update_datetime") == null) {
            row.addProperty("update_datetime", now());
        }
        cards.put(id, row);
        cardsByDevice.put(deviceKey, id);
        return id;
    }

    /** Keeps the posted crash report (the packaged JSON of the report fields) as it came. */
    private JsonObject crashReport(JsonObject envelope) {
        long id = nextId(CRASH_REPORT);
        JsonObject row = envelope.deepCopy();
        row.addProperty("crash_report_id", id);
        row.addProperty("create_datetime", now());
        tables.get(CRASH_REPORT).put(id, row);
        log("stored crash_report " + id + " from " + str(envelope, "installation_code"));
        JsonObject reply = new JsonObject();
        reply.addProperty("succeed", true);
        reply.addProperty("crash_report_id", id);
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // The attendance SOAP service

    private static final Pattern ATTENDANCE_NUMBER =
            Pattern.compile("<(?:\\w+:)?attendanceListNo[^>]*>(.*?)</(?:\\w+:)?attendanceListNo>",
                    Pattern.DOTALL);

    /**
     * GetNumbersByAttendanceNo: a one-line envelope whose result is the JSON
     * {"TotalNumber", "PunchInNumber", "WalkInNumber"} for the attendance number today.
     */
    private String numbersOfAttendance(String body) {
        Matcher matcher = ATTENDANCE_NUMBER.matcher(body);
        if (!matcher.find()) {
            throw new HttpError(400, "no attendanceListNo");
        }
        String attendanceNumber = unescapeXml(matcher.group(1).trim());
        JsonObject numbers;
        synchronized (this) {
            numbers = countAttendance(attendanceNumber, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        log("attendance " + attendanceNumber + ": " + numbers);
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GetNumbersByAttendanceNoResponse xmlns=\"http://tempuri.org/\">"
                + "<GetNumbersByAttendanceNoResult>" + escapeXml(gson.toJson(numbers))
                + "</GetNumbersByAttendanceNoResult></GetNumbersByAttendanceNoResponse>"
                + "</s:Body></s:Envelope>";
    }

    /**
     * TotalNumber: request_count of the attendance's job order details running on the day;
     * PunchInNumber: its time cards (not cancelled) punched in that day; WalkInNumber: those of
     * them whose staff are not in its job order staff.
     */
    private JsonObject countAttendance(String attendanceNumber, String day) {
        Set<String> jodNumbers = new HashSet<>();
        for (JsonObject link : tables.get("attendance_job_order_details").values()) {
            if (attendanceNumber.equals(str(link, "attendance_number"))) {
                jodNumbers.add(str(link, "job_order_details_number"));
            }
        }
        long total = 0;
        for (JsonObject jod : tables.get("job_order_details").values()) {
            if (jodNumbers.contains(str(jod, "job_order_details_number"))
                    && compare(str(jod, "start_date"), day) <= 0
                    && compare(str(jod, "end_date"), day) >= 0) {
                Long count = longOrNull(jod, "request_count");
                total += count == null ? 0 : count;
            }
        }
        Set<String> staff = new HashSet<>();
        for (JsonObject jos : tables.get("job_order_staff").values()) {
            if (jodNumbers.contains(str(jos, "job_order_details_number"))) {
                staff.add(str(jos, "tcc_user_number"));
            }
        }
        long punchedIn = 0;
        long walkIn = 0;
        for (JsonObject card : tables.get(TIME_CARD).values()) {
            String inPunch = str(card, "in_punch_datetime");
            if (attendanceNumber.equals(str(card, "attendance_number")) && inPunch != null
                    && inPunch.startsWith(day) && !Objects.equals(3L, longOrNull(card, "status"))) {
                punchedIn++;
                String tcc = str(card, "tcc_user_number");
                if (tcc == null || !staff.contains(tcc)) {
                    walkIn++;
                }
            }
        }
        JsonObject numbers = new JsonObject();
        numbers.addProperty("TotalNumber", total);
        numbers.addProperty("PunchInNumber", punchedIn);
        numbers.addProperty("WalkInNumber", walkIn);
        return numbers;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------------------------------
    // Data

    /** Loads seed.json (beside this class on the class path) into fresh tables. */
    private void loadSeed() {
        JsonObject seed;
        try (InputStream in = TimeCardServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("standin/seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tables.clear();
        for (String table : COLUMNS.keySet()) {
            TreeMap<Long, JsonObject> rows = new TreeMap<>();
            JsonElement seeded = seed.get(table);
            for (JsonElement element : seeded == null ? new JsonArray() : seeded.getAsJsonArray()) {
                JsonObject row = blankRow(table);
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    if (entry.getKey().startsWith("_")) {
                        continue; // a comment
                    }
                    if (!COLUMNS.get(table).contains(entry.getKey())) {
                        throw new IllegalStateException("seed.json: " + table + " has no column " + entry.getKey());
                    }
                    row.add(entry.getKey(), entry.getValue());
                }
                rows.put(longOrNull(row, table + "_id"), row);
            }
            tables.put(table, rows);
        }
        tables.put(CRASH_REPORT, new TreeMap<>());
        for (JsonObject employee : new ArrayList<>(tables.get("employee").values())) {
            ensureUpdateRows(employee);
        }
    }

    /** A user who can log in has an update_table row for every table (the app's sign of data). */
    private void ensureUpdateRows(JsonObject employee) {
        if (!LOGIN_ROLES.contains(longOrNull(employee, "role_id"))) {
            return;
        }
        Long employeeId = longOrNull(employee, "employee_id");
        Set<String> present = new HashSet<>();
        for (JsonObject row : tables.get(UPDATE_TABLE).values()) {
            if (Objects.equals(employeeId, longOrNull(row, "employee_id"))) {
                present.add(str(row, "table_name"));
            }
        }
        for (String table : COLUMNS.keySet()) {
            if (!UPDATE_TABLE.equals(table) && !present.contains(table)) {
                JsonObject row = new JsonObject();
                long id = nextId(UPDATE_TABLE);
                row.addProperty("update_table_id", id);
                row.addProperty("employee_id", employeeId);
                row.addProperty("table_name", table);
                row.addProperty("update_datetime", now());
                tables.get(UPDATE_TABLE).put(id, row);
            }
        }
    }

    /**
     * The rows a user sees, by table in hand-out order: his venue_supervisor rows, those venues,
     * their attendances, attendance_job_order_details, job_order_details, job_order_staff,
     * time_break and time cards; all employees and settings; his update_table rows.
     */
    private Map<String, List<JsonObject>> visibleRows(JsonObject employee) {
        String tcc = str(employee, "tcc_user_number");
        Long employeeId = longOrNull(employee, "employee_id");
        Set<String> venueNumbers = values("venue_supervisor", "venue_number",
                row -> tcc != null && tcc.equals(str(row, "tcc_user_number")));
        Set<String> venueIds = values("venue", "venue_id",
                row -> venueNumbers.contains(str(row, "venue_number")));
        Set<String> attendanceNumbers = values("attendance", "attendance_number",
                row -> venueNumbers.contains(str(row, "venue_number")));
        Set<String> jodNumbers = values("attendance_job_order_details", "job_order_details_number",
                row -> attendanceNumbers.contains(str(row, "attendance_number")));

        Map<String, List<JsonObject>> visible = new LinkedHashMap<>();
        for (String table : COLUMNS.keySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : tables.get(table).values()) {
                boolean sees;
                switch (table) {
                    case "venue_supervisor":
                        sees = tcc != null && tcc.equals(str(row, "tcc_user_number"));
                        break;
                    case "venue":
                    case "attendance":
                        sees = venueNumbers.contains(str(row, "venue_number"));
                        break;
                    case "attendance_job_order_details":
                    case TIME_CARD:
                        sees = attendanceNumbers.contains(str(row, "attendance_number"));
                        break;
                    case "job_order_details":
                    case "job_order_staff":
                        sees = jodNumbers.contains(str(row, "job_order_details_number"));
                        break;
                    case "time_break":
                        String venueId = str(row, "venue_id");
                        sees = venueId != null && venueIds.contains(numberText(venueId));
                        break;
                    case UPDATE_TABLE:
                        sees = Objects.equals(employeeId, longOrNull(row, "employee_id"));
                        break;
                    default:
                        sees = true; // employee, setting
                }
                if (sees) {
                    rows.add(row);
                }
            }
            visible.put(table, rows);
        }
        return visible;
    }

    private Set<String> values(String table, String column, Predicate<JsonObject> filter) {
        Set<String> values = new HashSet<>();
        for (JsonObject row : tables.get(table).values()) {
            if (filter.test(row) && str(row, column) != null) {
                values.add(numberText(str(row, column)));
            }
        }
        return values;
    }

    /** For each user with update_table rows: the ids he sees, by table. */
    private Map<Long, Map<String, Set<Long>>> views() {
        Map<Long, Map<String, Set<Long>>> views = new HashMap<>();
        for (JsonObject employee : tables.get("employee").values()) {
            Long employeeId = longOrNull(employee, "employee_id");
            boolean hasUpdateRows = false;
            for (JsonObject row : tables.get(UPDATE_TABLE).values()) {
                hasUpdateRows |= Objects.equals(employeeId, longOrNull(row, "employee_id"));
            }
            if (!hasUpdateRows) {
                continue;
            }
            Map<String, Set<Long>> view = new HashMap<>();
            for (Map.Entry<String, List<JsonObject>> table : visibleRows(employee).entrySet()) {
                Set<Long> ids = new HashSet<>();
                for (JsonObject row : table.getValue()) {
                    ids.add(longOrNull(row, table.getKey() + "_id"));
                }
                view.put(table.getKey(), ids);
            }
            views.put(employeeId, view);
        }
        return views;
    }

    /**
     * After a change of rows {@code ids} of {@code table}: touches the update_table rows of each
     * user who saw or sees that row, and of each user for the tables whose view of his changed.
     */
    private void touchChanged(Map<Long, Map<String, Set<Long>>> before, String table, Set<Long> ids) {
        if (UPDATE_TABLE.equals(table) || ids.isEmpty()) {
            return;
        }
        Map<Long, Map<String, Set<Long>>> after = views();
        Set<Long> employeeIds = new HashSet<>(before.keySet());
        employeeIds.addAll(after.keySet());
        for (Long employeeId : employeeIds) {
            Map<String, Set<Long>> was = before.getOrDefault(employeeId, Map.of());
            Map<String, Set<Long>> is = after.getOrDefault(employeeId, Map.of());
            for (String name : COLUMNS.keySet()) {
                Set<Long> wasIds = was.getOrDefault(name, Set.of());
                Set<Long> isIds = is.getOrDefault(name, Set.of());
                boolean rowSeen = false;
                if (name.equals(table)) {
                    for (Long id : ids) {
                        rowSeen |= wasIds.contains(id) || isIds.contains(id);
                    }
                }
                if (rowSeen || !wasIds.equals(isIds)) {
                    touch(employeeId, name);
                }
            }
        }
    }

    private void touch(long employeeId, String table) {
        for (JsonObject row : tables.get(UPDATE_TABLE).values()) {
            if (Objects.equals(employeeId, longOrNull(row, "employee_id"))
                    && table.equals(str(row, "table_name"))) {
                row.addProperty("update_datetime", later(str(row, "update_datetime")));
            }
        }
    }

    private long nextId(String table) {
        TreeMap<Long, JsonObject> rows = tables.get(table);
        return rows.isEmpty() ? 1 : rows.lastKey() + 1;
    }

    private static List<String> columnsOf(String table) {
        List<String> columns = COLUMNS.get(table);
        if (columns == null) {
            throw new IllegalArgumentException("no table " + table + " (tables: " + COLUMNS.keySet() + ")");
        }
        return columns;
    }

    /** A row with every column of the table, null or its default. */
    private static JsonObject blankRow(String table) {
        JsonObject row = new JsonObject();
        for (String column : COLUMNS.get(table)) {
            row.add(column, JsonNull.INSTANCE);
        }
        for (Map.Entry<String, Integer> flag : DEFAULTS.getOrDefault(table, Map.of()).entrySet()) {
            row.addProperty(flag.getKey(), flag.getValue());
        }
        return row;
    }

    /** A row as sent to the app: exactly the app's columns of that table. */
    private static JsonObject outgoing(String table, JsonObject row) {
        JsonObject out = new JsonObject();
        for (String column : COLUMNS.get(table)) {
            JsonElement value = row.get(column);
            out.add(column, value == null ? JsonNull.INSTANCE : value.deepCopy());
        }
        return out;
    }

    private static JsonObject tableEntry(String table, JsonElement data) {
        JsonObject entry = new JsonObject();
        entry.addProperty("table_name", table);
        entry.add("data", data);
        return entry;
    }

    /** Ids sent as the string of a Java list ("[5, 9, 12]"), or as a JSON array. */
    private static Set<Long> parseIds(JsonElement ids) {
        Set<Long> parsed = new HashSet<>();
        if (ids == null || ids.isJsonNull()) {
            return parsed;
        }
        if (ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                parsed.add(Long.parseLong(numberText(id.getAsString())));
            }
            return parsed;
        }
        for (String id : ids.getAsString().replace("[", "").replace("]", "").split(",")) {
            if (!id.isBlank()) {
                parsed.add(Long.parseLong(numberText(id.trim())));
            }
        }
        return parsed;
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    /** The column as text, or null when missing or JSON null. */
    private static String str(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    private static Long longOrNull(JsonObject row, String column) {
        String text = str(row, column);
        return text == null || text.isBlank() ? null : Long.valueOf(numberText(text.trim()));
    }

    /** "5.0" (a JSON number read back as a double) as "5"; other text as it is. */
    private static String numberText(String text) {
        return text.matches("-?\\d+\\.0+") ? text.substring(0, text.indexOf('.')) : text;
    }

    /** Orders datetimes ("yyyy-MM-dd HH:mm:ss") and dates; null first. */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    private static String now() {
        return new SimpleDateFormat(DATETIME_FORMAT).format(new Date());
    }

    /** Now, or one second after {@code previous} when now is not later than it. */
    private static String later(String previous) {
        String now = now();
        if (previous == null || now.compareTo(previous) > 0) {
            return now;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
            return format.format(new Date(format.parse(previous).getTime() + 1000));
        } catch (ParseException e) {
            return now;
        }
    }

    /** A row for printing, photos shortened. */
    private String brief(JsonObject row) {
        JsonObject copy = row.deepCopy();
        for (String photo : Arrays.asList("in_photo", "out_photo")) {
            String value = str(copy, photo);
            if (value != null && value.length() > 40) {
                copy.add(photo, new JsonPrimitive("<" + value.length() + " Base64 characters>"));
            }
        }
        return gson.toJson(copy);
    }

    private void log(String line) {
        if (verbose) {
            System.out.println("[stand-in] " + line);
        }
    }
}
