/*
 * Drives Preview end to end: a fake front camera, a tap and a generated NV21 frame replace a real
 * capture. The result intent that gets started is checked together with the database rows and
 * files left behind. frame draws face-like images from a seed, so a template and a later punch can
 * share a layout while differing in noise. Tests that call FaceRecognition are skipped unless
 * OpenCV natives exist for the running architecture.
 */
package pt.torvelio.timeclockings.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgcodecs;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.TestSupport;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.DBOperations;
import pt.torvelio.timeclockings.classes.Initializations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends TestSupport {

    /**
     * The main activity of the current test; set by startDemo or directly, and read by menu and
     * tap.
     */
    private ActivityController<FaceRecognitionActivity> main;

    @Before
    public void frontCamera() {
        // Registers camera 0 as front-facing so Preview.surfaceCreated finds and opens it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        grantPermissions();
    }

    private static void assumeOpenCV() {
        // Assume skips the test instead of failing it on other architectures.
        Assume.assumeTrue("OpenCV 3.0.0-1.1, the only release with the API that FaceRecognition calls, has no natives for "
                + System.getProperty("os.arch"), System.getProperty("os.arch").matches("amd64|x86_64"));
    }

    /** A synthetic face: discs of grey over a slanted gradient, its layout drawn from seed; noise percent of pixels brightened. */
    private static byte[] frame(long seed, int width, int height, int noise) {
        // The layout Random is seeded, so the same seed gives the same discs; the grain Random is
        // seeded from the clock, so the noise differs between calls.
        Random layout = new Random(seed);
        Random grain = new Random(System.nanoTime());
        int[][] discs = new int[12][4];
        for (int[] d : discs) {
            d[0] = layout.nextInt(width);
            d[1] = layout.nextInt(height);
            // Each disc holds centre x, centre y, a radius of 20 to 99 and a shade of 0 to 255.
            d[2] = 20 + layout.nextInt(80);
            d[3] = layout.nextInt(256);
        }
        // At 640x480 this is 460800 bytes, of which only the first 307200 luminance bytes are
        // written; the chroma bytes stay 0.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Background gradient: x = 10, y = 4 gives (30 + 20) % 256 = 50.
                int v = (x * 3 + y * 5) % 256;
                for (int[] d : discs) {
                    if ((x - d[0]) * (x - d[0]) + (y - d[1]) * (y - d[1]) < d[2] * d[2])
                        v = (d[3] + x + y) % 256;
                }
                // About noise percent of pixels are raised by 1, capped at 255, so with noise 0
                // two frames from one seed are identical.
                nv21[y * width + x] = (byte) (grain.nextInt(100) < noise ? Math.min(255, v + 1) : v);
            }
        }
        return nv21;
    }

    private FaceRecognitionActivity startDemo() {
        main = Robolectric.buildActivity(FaceRecognitionActivity.class).setup();
        // Answers the first-run dialog with demo mode.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        return main.get();
    }

    private Intent menu(int item) {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Returns the intent the drawer item started, or null if none.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** The surface appears, then the user taps the preview and the camera hands on its next frame. */
    private Intent tap(long face, int noise) {
        Preview preview = main.get().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // A copy is looped over so a callback that changes the holder's list does not disturb the
        // iteration; Preview's surfaceCreated opens the camera here.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // The camera that Preview opened is read from its private field and gives the frame size.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The click arms the capture, and invokePreviewCallback delivers one frame to
        // Preview.onPreviewFrame.
        click(preview);
        shadowOf(camera).invokePreviewCallback(frame(face, size.width, size.height, noise));
        // Null when the punch started no activity, as on the wifi refusal.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void employeesListShowsLastClockingAndTemplateIcon() {
        // A demo template for 1002 should make the template icon show on that employee's row only.
        add("FaceTemplatesDemo", "IDEmployee", "1002", "Filename", "1002-1.png");
        startDemo();

        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, menu(R.id.nav_employees)).setup().get();

        ListView list = employees.findViewById(R.id.lvEmployees);
        assertEquals(3, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Bruno Costa", ((TextView) second.findViewById(R.id.tvNomeFuncionario)).getText().toString());
        assertEquals(app.getString(R.string.stUltimaMarcacao) + " 2026-12-01 08:45",
                ((TextView) second.findViewById(R.id.tvInfoFuncionario)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.ivTemplate).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivTemplate).getVisibility());
    }

    @Test
    public void faceTemplateIsRecordedForTheChosenTerminalEmployee() {
        assumeOpenCV();
        add("EmployeesDemo", "IDEmployee", "1004", "Name", "Duarte Lopes", "Number", "4"); // not on this terminal
        startDemo();
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, menu(R.id.nav_template)).setup().get();
        ListView list = employees.findViewById(R.id.lvEmployees);
        // The list still has three rows, so 1004, which is not on this terminal, is left out.
        assertEquals(3, list.getAdapter().getCount());

        // Position 1 picks employee 1002; the list closes, and the resumed main screen names the
        // chosen employee.
        list.performItemClick(null, 1, 1);
        assertTrue(employees.isFinishing());
        main.pause().resume();
        assertEquals(app.getString(R.string.stFuncionario) + ": Bruno Costa",
                ((TextView) main.get().findViewById(R.id.tvInfo)).getText().toString());
        // Seed 7 with no noise; any image will do for a template.
        Intent result = tap(7, 0);

        assertEquals(1, count("FaceTemplatesDemo", "WHERE IDEmployee = 1002"));
        String filename = DBOperations.getInstance(app).getAll("FaceTemplatesDemo", "").get(0).getAsString("Filename");
        // The file name carries the employee id and a numeric suffix, and the file sits in the
        // training folder with content.
        assertTrue(filename.matches("1002-\\d+\\.png"));
        assertTrue(new File(app.getFilesDir(), "training/" + filename).length() > 0);
        // The reloaded employee list already carries the new template.
        assertEquals(1, Initializations.getInstance(app).getAlEmployees().get(1).getTemplates().size());
        assertEquals(Constants.CLOCKING_OK, result.getSerializableExtra(Constants.RESULT));
        assertEquals("Bruno Costa", result.getStringExtra(Constants.NOME));

        PunchResultActivity shown = Robolectric.buildActivity(PunchResultActivity.class, result).setup().get();
        assertEquals(R.drawable.ok_splash, shadowOf(((ImageView) shown.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.stFuncionario) + ": Bruno Costa",
                ((TextView) shown.findViewById(R.id.tvInfo)).getText().toString());
    }

    @Test
    public void punchRecognisesTheFaceAndRecordsTheClocking() {
        assumeOpenCV();
        // A normal terminal, not demo, with two employees of user 7 and an empty training folder.
        setUpTerminal(false);
        add("Employees", "IDEmployee", "501", "Name", "Rui Almeida", "Number", "0501", "IDUser", "7");
        add("Employees", "IDEmployee", "502", "Name", "Sofia Martins", "Number", "0502", "IDUser", "7");
        File training = new File(app.getFilesDir(), Constants.TRAINING_FOLDER);
        training.mkdirs();
        main = Robolectric.buildActivity(FaceRecognitionActivity.class).setup();
        // With no templates, recognition cannot match, so the result is a failure and nothing is
        // stored.
        assertEquals(Constants.CLOCKING_FAILED, tap(501, 5).getSerializableExtra(Constants.RESULT)); // no template yet

        for (int id : new int[]{501, 502}) {
            // Each template is frame(id) without noise, written as 480 rows of 640 grey pixels,
            // the same layout saveImage writes.
            byte[] face = frame(id, 640, 480, 0);
            opencv_imgcodecs.imwrite(new File(training, id + "-1.png").getAbsolutePath(),
                    new opencv_core.Mat(480, 640, opencv_core.CV_8UC1, new BytePointer(face)));
        }

        // Seed 501 repeats the 501 template's layout with 5 percent of pixels brightened by 1, and
        // is recognised as employee 501.
        Intent found = tap(501, 5);
        assertEquals(Constants.CLOCKING_OK, found.getSerializableExtra(Constants.RESULT));
        assertEquals("Rui Almeida", found.getStringExtra(Constants.NOME));
        ArrayList<ContentValues> rows = DBOperations.getInstance(app).getAll("Clockings", "");
        assertEquals(1, rows.size());
        assertEquals("501", rows.get(0).getAsString("IDEmployee"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), rows.get(0).getAsString("Date"));
        // The hour is six digits, HHmmss, and the terminal id comes from the device id set in
        // resetApp.
        assertTrue(rows.get(0).getAsString("Hour").matches("\\d{6}"));
        assertEquals(TERMINAL_ID, rows.get(0).getAsString("TerminalSerialNumber"));
        assertEquals("0", rows.get(0).getAsString("Collected"));

        // Seed 999 matches neither template: the result is a failure and no second clocking row
        // appears.
        Intent notFound = tap(999, 5);
        assertEquals(Constants.CLOCKING_FAILED, notFound.getSerializableExtra(Constants.RESULT));
        assertEquals(1, count("Clockings", ""));
        PunchResultActivity shown = Robolectric.buildActivity(PunchResultActivity.class, notFound).setup().get();
        assertEquals(R.drawable.error_splash, shadowOf(((ImageView) shown.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.stErroNotFound), ((TextView) shown.findViewById(R.id.tvInfo)).getText().toString());
    }

    @Test
    public void punchIsRefusedOnAWirelessNetworkNotListed() {
        // No OpenCV assumption is needed: the restriction returns before any image is saved or
        // recognition runs.
        setUpTerminal(false);
        prefs().edit().putBoolean(Constants.PREF_WIFI_RESTRICTION, true).commit();
        // One listed MAC address with the restriction on; the punch is refused with a toast.
        add("MACAddress", "MACAddress", "00:11:22:33:44:55");
        main = Robolectric.buildActivity(FaceRecognitionActivity.class).setup();

        assertNull(tap(501, 5));
        assertEquals(app.getString(R.string.stRestricaoWifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("Clockings", ""));
    }
}
