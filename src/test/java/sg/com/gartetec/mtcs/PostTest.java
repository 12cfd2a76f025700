/*
 * Checks two posting paths that run outside the screens' own flows. A silent ACRA report must
 * reach the test server as a crash_report row that carries the installation id and the stack
 * trace. PostAsyncTask must map each outcome of a post to its response code. The post helper
 * builds a LoginActivity so the task has a screen for its progress dialog, then waits on the
 * completion listener.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sg.com.gartetec.mtcs.activity.LoginActivity;
import sg.com.gartetec.mtcs.network.PostAsyncTask;
import sg.com.gartetec.mtcs.util.AcraJsonSender;
import sg.com.gartetec.mtcs.util.Installation;
import sg.com.gartetec.mtcs.util.JsonUtil;

/** Posts made outside the screens' own flows: crash reports, and PostAsyncTask (no caller yet). */
public class PostTest extends AppTest {

    @Test
    public void errorHandedToAcraReachesTheServerAsJson() {
        // handleSilentException reports without crashing the test; the row arrives later, so the
        // test polls the server instead of reading it at once.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("scanner lost"));
        waitUntil(() -> !server.rows("crash_report").isEmpty());

        JsonObject report = server.rows("crash_report").get(0);
        assertEquals(Installation.id(app), report.get("installation_code").getAsString());
        assertTrue(report.getAsJsonObject("data").get("stack_trace").getAsString().contains("IllegalStateException: scanner lost"));

        // A sender aimed at a script path the server does not serve must throw
        // ReportSenderException rather than return normally.
        AcraJsonSender refused = new AcraJsonSender(app, Constants.getScriptUrl("/nowhere"), null);
        assertThrows(ReportSenderException.class, () -> refused.send(new CrashReportData()));
    }

    /** Posts an empty update check with the task: the result it reports, its dialog closed. */
    private int post(String url, PostAsyncTask.ServerResponseListener listener) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PostAsyncTask task = new PostAsyncTask(activity, url, JsonUtil.packageJson(app, new JsonArray()).toString());
        task.setServerResponseListener(listener);
        // A one-element array lets the lambda write the code back; -1 means nothing has been
        // reported yet, and waitUntil polls until it changes.
        int[] result = {-1};
        task.setOnPostCompleteListener(code -> result[0] = code);
        task.execute();
        // The dialog is captured right after execute, while the task runs, so the later check
        // proves the task itself dismissed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> result[0] != -1);
        assertFalse("progress dialog still showing", progress.isShowing());
        return result[0];
    }

    @Test
    public void postAsyncTaskReportsSucceedFailedOrNetworkError() {
        String url = Constants.getScriptUrl(Constants.SCRIPT_CHECK_SHOULD_UPDATE);

        // A null listener counts as success, and a listener returning false turns a delivered
        // reply into FAILED. An unknown script path and an unreachable port both give
        // NETWORK_ERROR.
        assertEquals(PostAsyncTask.RESPONSE_CODE_SUCCEED, post(url, null));
        assertEquals(PostAsyncTask.RESPONSE_CODE_SUCCEED, post(url, response -> new String(response.body).equals("[]")));
        assertEquals(PostAsyncTask.RESPONSE_CODE_FAILED, post(url, response -> false));
        assertEquals(PostAsyncTask.RESPONSE_CODE_NETWORK_ERROR, post(Constants.getScriptUrl("/nowhere"), null));
        assertEquals(PostAsyncTask.RESPONSE_CODE_NETWORK_ERROR, post("http://www.timecard.example:1/", null));
    }
}
