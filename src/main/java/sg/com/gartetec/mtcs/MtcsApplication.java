/*
 * Application.onCreate runs once per process before any activity, so crash reporting covers every
 * screen.
 */
package sg.com.gartetec.mtcs;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import sg.com.gartetec.mtcs.util.AcraJsonSender;

/**
 * Sets up crash reporting before any screen starts: reports go to the server as JSON.
 */
@ReportsCrashes(formKey = "")
public class MtcsApplication extends Application {
    public static final String SCRIPT_CRASH_REPORT = "/crashReport";

    @Override
    public void onCreate() {
        super.onCreate();

        ACRA.init(this);
        // Needs ACRA.init to have run first; the JSON sender replaces the default one and posts to
        // the crash report script address.
        ACRA.getErrorReporter().setReportSender(
                new AcraJsonSender(this, Constants.getScriptUrl(SCRIPT_CRASH_REPORT), null));
    }
}
