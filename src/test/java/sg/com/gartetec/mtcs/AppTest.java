/*
 * Subclasses inherit a Robolectric device that is prepared before each test and reset after it.
 * setUpDevice starts the test server and sets the device settings the app checks, and
 * clearProcessState drops static state that would otherwise leak into the next test in the same
 * JVM. The helpers chain into user flows: launch or login opens the first screens, next and open
 * follow whatever a screen started, returnResult completes a for-result round trip, and waitUntil
 * pumps the main looper while background work runs. scan, takePicture, enableNfc and the tag
 * helpers feed input in the form the platform delivers it.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.capps.timecard.nfc.CTextRecord;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.LoginActivity;
import standin.TimeCardServer;

/**
 * Base of the tests: the stand-in server on port 80, the device clock checks passed (automatic
 * time, a +08:00 zone), and the app's process-wide state cleared after each test, as a new
 * process would have it. The helpers drive the app as a user does: the login form, the next
 * screen that a screen starts, a scanned code, a presented tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.AddressGeocoder.class)
public abstract class AppTest {
    protected static final String SUPERVISOR = "SUPER1";
    protected static final String SUPERVISOR_PASSWORD = "secret";

    /**
     * Robolectric's ShadowGeocoder keeps its addresses per Geocoder, and the app makes its own:
     * this one answers every Geocoder with an address of the coordinates.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Harbour Road");
            // The coordinates go into the second line, so a test can tell which location an
            // address came from: 1.3 and 103.8 make LocationUtil return 1 Harbour Road, Singapore
            // 1.3 103.8.
            address.setAddressLine(1, "Singapore " + latitude + " " + longitude);
            // maxResults is ignored; there is always exactly one match.
            return List.of(address);
        }
    }

    protected TimeCardServer server;
    protected Application app;

    @Before
    public void setUpDevice() {
        server = TimeCardServer.start(80);
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Sets the JVM default zone, which java.util date code reads; the setting stays for later
        // tests too.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The app reads it from System, where the platform (not Robolectric) finds the Global value.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 1);
        // A back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void clearProcessState() throws Exception {
        // ShadowCamera's camera list is static and would otherwise grow with each test.
        ShadowCamera.clearCameraInfo();
        // Closed while the Session can still reach it, because the next line drops the Session.
        Session.getInstance().getDatabaseHelper(app).close();
        // The target is null because session is a static field.
        setField(Session.class, null, "session", null);
        // Clears ACRA's record of the application, so the next test's MtcsApplication can run
        // ACRA.init as a new process would.
        setField(ACRA.class, null, "mApplication", null);
    }

    /** The activity that the launcher starts, created and resumed. */
    protected ActivityController<Activity> launch() throws Exception {
        // The launcher intent comes from the manifest, so the test follows whichever activity the
        // manifest names.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Fills in the login form and logs in; the hub that opens (the login screen closes itself). */
    protected ChoosePunchTypeActivity login(String user, String password) {
        ActivityController<LoginActivity> form = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) form.get().findViewById(R.id.etUsername)).setText(user);
        ((EditText) form.get().findViewById(R.id.etPassword)).setText(password);
        form.get().findViewById(R.id.btnLogin).performClick();
        // Peeks without consuming, so next on the following line still finds the started intent.
        waitUntil(() -> shadowOf(form.get()).peekNextStartedActivity() != null);
        ChoosePunchTypeActivity hub = next(form.get(), ChoosePunchTypeActivity.class);
        // Takes the form through the rest of its lifecycle, so its BaseActivity receivers are
        // unregistered as for a screen that finished.
        form.pause().stop().destroy();
        return hub;
    }

    /** A row for the server, written loosely: {@code row("{venue_id: 1, name: 'Hall'}")}. */
    protected static JsonObject row(String json) {
        // Gson's parseString is lenient, which is why unquoted keys and single quotes are
        // accepted.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Runs the main looper until the condition holds; the app's background tasks run meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 15 seconds; the looper's fake clock does not move it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what has been posted to the main thread, such as an AsyncTask's onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause gives background threads time to work before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that the activity started last, created and resumed with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** The same, as a controller that new intents can be handed to. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // Removes the intent from the list, so the next call gets the activity started after this
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started intent is passed on, so the new screen sees the same extras.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the finished child's result back to the parent that started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        // Consumes the for-result request, so a second returnResult gets the one that follows.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        ShadowActivity shadowChild = shadowOf(child);
        // Calls the parent's onActivityResult with the child's result code and data, under the
        // original request code.
        shadowOf(parent).receiveResult(started.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the code to the scanner's camera, as one preview frame. */
    protected static void scan(CaptureActivity capture, String code) throws Exception {
        // cameraManager is a private field of CaptureActivity, so it is reached by reflection.
        Field managerField = CaptureActivity.class.getDeclaredField("cameraManager");
        managerField.setAccessible(true);
        Camera camera = ((com.google.zxing.client.android.camera.CameraManager) managerField.get(capture)).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A CODE_128 barcode the full preview width and half its height.
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, size.width, size.height / 2);
        // A YUV 4:2:0 frame: width times height luminance bytes, then half as many again for
        // colour; 640 by 480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Rows are shifted down by a quarter of the height, which centres the barcode:
                // with a height of 480 it fills rows 120 to 359.
                frame[(y + size.height / 4) * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the scanner set, as a real camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera takes a picture for the screen: ShadowCamera hands the callback no bytes, so the
     * screen gets a JPEG as a camera gives it. The screen then saves it and finishes.
     */
    protected static void takePicture(Camera.PictureCallback screen) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 640 by 480 image compressed as a JPEG at quality 90.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        screen.onPictureTaken(jpeg.toByteArray(), null);
        // The cast needs the callback to be the screen itself; the wait ends when the screen is
        // finishing.
        waitUntil(((Activity) screen)::isFinishing);
    }

    /** Gives the device a switched-on NFC adapter. */
    protected void enableNfc() {
        // All three are set so that NfcAdapter.getDefaultAdapter returns an adapter and that
        // adapter reports itself enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** What the platform hands a reading screen for a tag holding these records. */
    protected static Intent tag(NdefRecord... records) {
        // One NDEF message holding every record given, in the extra the platform fills for a
        // discovered tag.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
    }

    /** A tag holding the text, as the app's tags carry a staff id. */
    protected static Intent textTag(String text) {
        return tag(new CTextRecord(text).getAsNdefRecord());
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class, not inherited ones.
        Field field = type.getDeclaredField(name);
        // Lets private fields be written; the target is null for static fields.
        field.setAccessible(true);
        field.set(target, value);
    }
}
