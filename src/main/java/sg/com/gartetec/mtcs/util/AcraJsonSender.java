package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.network.NetworkClient;
import sg.com.gartetec.mtcs.network.Response;

/**
 * A custom ACRA sender to send crash reports as Json to a specified url.
 */
public class AcraJsonSender implements ReportSender {
    /**
     * The fields are set once in the constructor and are not changed afterwards. mMapping may be
     * null, and then every field keeps its default Json name.
     */
    private String mFormUri = null;
    private Map<ReportField, String> mMapping = null;
    private Context mContext = null;

    /**
     * Instantiate ACRA report data sender.
     * @param context The applicaton context.
     * @param formUri The url to send report data to.
     * @param mapping Optional mapping of report fields to custom Json property names.
     */
    public AcraJsonSender(Context context, String formUri, Map<ReportField, String> mapping) {
        this.mContext = context;
        this.mFormUri = formUri;
        this.mMapping = mapping;
    }

    /* (non-Javadoc)
     * @see org.acra.sender.ReportSender#send(org.acra.collector.CrashReportData)
     */
    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try
        {
            Log.d(ACRA.LOG_TAG,"Connect to " + mFormUri);

            // The field object is wrapped by JsonUtil.packageJson, so the posted body holds
            // installation_code, version and model, with the report fields under "data".
            JsonObject json = JsonUtil.packageJson(mContext, createJson(report));
            sendHttpPost(json.toString(), mFormUri);
        }
        catch (Exception e)
        {
            // Any failure, including one while building the Json, is rethrown as
            // ReportSenderException so ACRA treats the send as failed.
            throw new ReportSenderException("Error while sending report to Http Post Form.", e);
        }
    }

    private JsonObject createJson(Map<ReportField, String> report)
    {
        JsonObject json = new JsonObject();
        ReportField[] fields = ACRA.getConfig().customReportContent();
        // An empty customReportContent means no custom list is set, so ACRA's default field list
        // is sent instead.
        if (fields.length == 0) {
            fields = ACRA.DEFAULT_REPORT_FIELDS;
        }

        for(ReportField field : fields) {
            // An unmapped field uses its enum name in lower case, e.g. STACK_TRACE becomes
            // "stack_trace". Mapped names are lower-cased as well.
            if (mMapping == null || mMapping.get(field) == null) {
                json.addProperty(field.toString().toLowerCase(), report.get(field));
            } else {
                json.addProperty(mMapping.get(field).toLowerCase(), report.get(field));

            }
        }

        return json;
    }

    private void sendHttpPost(String data, String url) throws ReportSenderException
    {
        NetworkClient networkClient = new NetworkClient(mContext);
        Response response = networkClient.post(url, null, data.getBytes());
        if (response != null) {
            Log.d(Constants.APPLICATION_TAG, "Server Status: " + response.status);
            Log.d(Constants.APPLICATION_TAG, "Server Response: " + new String(response.body));
        }
        // Only HTTP 200 counts as sent; otherwise ACRA keeps the report for a later try.
        if (response == null || networkClient.errorMessage() != null || response.status != 200) {
            throw new ReportSenderException("Report not accepted by " + url, null);
        }
    }

}
