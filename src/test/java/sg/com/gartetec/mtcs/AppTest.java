package sg.com.gartetec.mtcs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.TimeZone;

import standin.TimeCardServer;

/**
 * Base of the tests: the stand-in server on port 80, the device clock checks passed (automatic
 * time, a +08:00 zone), and the app's process-wide state cleared after each test, as a new
 * process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected TimeCardServer server;
    protected Application app;

    @Before
    public void setUpDevice() {
        server = TimeCardServer.start(80);
        server.reset();
        app = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    @After
    public void clearProcessState() throws Exception {
        Session.getInstance().getDatabaseHelper(app).close();
        setStatic(Session.class, "session", null);
        setStatic(ACRA.class, "mApplication", null);
    }

    /** The activity that the launcher starts, created and resumed. */
    protected ActivityController<Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
