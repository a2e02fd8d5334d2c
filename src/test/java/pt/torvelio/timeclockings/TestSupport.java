/*
 * Gives the Robolectric tests a common starting point. Before each test the app's static
 * singletons are cleared and a front camera and device id are faked. Helpers then write the
 * settings, grant permissions, run the main looper until a condition holds, read dialogs, and
 * count or insert database rows. Another helper runs a local backend process around a test class.
 * startSetUp chains these to bring the main screen through its first sync with that backend.
 */
package pt.torvelio.timeclockings;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import pt.torvelio.timeclockings.activities.FaceRecognitionActivity;
import pt.torvelio.timeclockings.classes.CBase64;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.DBOperations;
import pt.torvelio.timeclockings.classes.DBParameters;
import pt.torvelio.timeclockings.classes.Demo;
import pt.torvelio.timeclockings.classes.Initializations;
import pt.torvelio.timeclockings.classes.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh app state, the terminal's set-up, the backend stand-in, waiting on tasks. */
public abstract class TestSupport {

    /** The terminal id that Utils.getUniqueID makes from this device id; stubs/backend/data.txt names it. */
    public static final String DEVICE_ID = "356938035643809";
    /**
     * Expected in the licence refusal message and in every clocking the terminal records.
     */
    public static final String TERMINAL_ID = "356938035643802";

    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields can outlive a test, so each singleton's cached mInstance is cleared and
        // the next getInstance cannot reuse an earlier test's state.
        for (Class<?> singleton : new Class<?>[]{DBOperations.class, Initializations.class, Demo.class, Registration.class})
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        // Every test starts with a front camera reported and the device id set; tests that need
        // otherwise override these afterwards.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The state that Settings leaves once the server (this machine) and the admin user are set. */
    protected void setUpTerminal(boolean registered) {
        // The password is stored Base64-encoded, and admin123 is what the unlock test types;
        // commit writes synchronously, so the activity started next reads these values.
        prefs().edit().putString(Constants.PREF_SERVER, "127.0.0.1").putString(Constants.PREF_USERNAME, "admin")
                .putString(Constants.PREF_PASSWORD, CBase64.encode("admin123".getBytes()))
                .putInt(Constants.PREF_USER_ID, 7).putInt(Constants.PREF_ENTERPRISE, 1)
                .putString(Constants.PREF_ENTERPRISE_NAME, "Torvelio").putBoolean(Constants.PREF_REGISTERED, registered)
                .commit();
    }

    /**
     * Starts the set-up main screen and waits for its first-time sync with the backend stand-in, which
     * ends with the licence refusal and the permissions it asks for again.
     */
    protected ActivityController<FaceRecognitionActivity> startSetUp(boolean registered) {
        setUpTerminal(registered);
        grantPermissions();
        ActivityController<FaceRecognitionActivity> main = Robolectric.buildActivity(FaceRecognitionActivity.class).setup();
        String refusal = app.getString(R.string.stSemRegisto, TERMINAL_ID);
        // Waits for both the refusal dialog and the finished task, so assertions see the task's
        // full work and not just the dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).equals(refusal)
                && ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(main.get(), "mServerTask")).getStatus() == AsyncTask.Status.FINISHED);
        return main;
    }

    /** Runs the main looper until the condition holds, while AsyncTasks run on their own threads. */
    protected static void idleUntil(BooleanSupplier done) {
        // Gives up after 20 seconds, polling every 20 ms; the looper is idled first in each round
        // so results posted by background threads run before the check.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A tap, and what the main looper then runs (dialog buttons answer through a Handler). */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int count(String table, String where) {
        // where is passed as SQL text, for example "WHERE Collected = 0".
        return DBOperations.getInstance(RuntimeEnvironment.getApplication()).getAll(table, where).size();
    }

    protected static String message(Dialog dialog) {
        // A dialog without the standard message view makes this throw NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void assertError(String expected, TextView field) {
        // String.valueOf turns a missing error into the text null, so the comparison fails instead
        // of throwing.
        assertEquals(expected, String.valueOf(field.getError()));
    }

    /** Starts the backend stand-in as a user does, on its default port, around a test class. */
    protected static ExternalResource backendStandIn() {
        return new ExternalResource() {
            private Process backend;

            @Override
            protected void before() throws IOException {
                // Removing the file first leaves only lines written during this class's run.
                new File("stubs/backend/clockings.txt").delete();
                // Runs Backend.java as a single-file source program with the test JVM's own java
                // binary; stderr is merged, so a failure message is the first line read.
                backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/Backend.java")
                        .redirectErrorStream(true).start();
                // readLine blocks until the process prints, so the tests start only once it
                // reports listening.
                String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
                if (line == null || !line.contains("listening"))
                    fail("backend stand-in did not start: " + line);
            }

            @Override
            protected void after() {
                backend.destroy();
                // Waiting for exit frees the port before another class starts its backend.
                backend.onExit().join();
            }
        };
    }

    protected static void add(String table, String... fields) {
        ArrayList<DBParameters> row = new ArrayList<>();
        // Arguments pair up as name then value: add("Clockings", "IDEmployee", "501") stores
        // IDEmployee = 501; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2)
            row.add(new DBParameters(fields[i], fields[i + 1]));
        DBOperations.getInstance(RuntimeEnvironment.getApplication()).add(row, table);
    }
}
