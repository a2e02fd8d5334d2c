/*
 * Checks the main screen without a backend: the date header, the drawer menu and the permission
 * requests on first start, and the rationale and missing-camera dialogs. It also covers both
 * answers to the first-run dialog, demo mode and opening settings, plus the about dialog.
 */
package pt.torvelio.timeclockings.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.TestSupport;
import pt.torvelio.timeclockings.classes.Demo;
import pt.torvelio.timeclockings.classes.Initializations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionActivityTest extends TestSupport {

    @Test
    public void startShowsDateAndDrawerAndRequestsPermissions() {
        FaceRecognitionActivity activity = Robolectric.setupActivity(FaceRecognitionActivity.class);

        // Built with the same pattern and default locale as the header, then upper-cased to match
        // it.
        String today = new SimpleDateFormat("EEE, d MMM yyyy").format(Calendar.getInstance().getTime()).toUpperCase();
        assertEquals(today, ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Four drawer entries, with the template item visible before any unlock.
        assertEquals(4, menu.size());
        assertTrue(menu.findItem(R.id.nav_template).isVisible());
        // Camera (2), then storage (1), then the phone state (0) are asked for
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only the last request can be read, so only the phone-state one with code 0 is checked.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The camera granted after the first start restarts the activity
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Answering code 2 with the camera granted starts FaceRecognitionActivity again with extra
        // first = 0 and finishes the current one.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceRecognitionActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(0, restart.getIntExtra("first", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRefusedBeforeShowsTheRationale() {
        // Marks the camera as refused before, which should make the activity explain why it needs
        // it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Robolectric.setupActivity(FaceRecognitionActivity.class);

        boolean rationale = false;
        // All shown dialogs are scanned, since the rationale need not be the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            rationale |= message(dialog).equals(app.getString(R.string.stCameraPermissionError));
        assertTrue(rationale);
    }

    @Test
    public void withoutFrontCameraTheErrorDialogShows() {
        // Overrides resetApp's front camera, so no front camera is reported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        Robolectric.setupActivity(FaceRecognitionActivity.class);

        // The camera error is expected as the first dialog shown.
        Dialog first = ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.stErroCamera), message(first));
    }

    @Test
    public void firstRunDemoKeepsDemoModeWithDemoTables() {
        // With permissions granted, the first-run dialog becomes the latest dialog.
        grantPermissions();
        FaceRecognitionActivity activity = Robolectric.setupActivity(FaceRecognitionActivity.class);

        AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.stFirstMessage), message(demo));
        // The negative button chooses demo mode.
        click(demo.getButton(AlertDialog.BUTTON_NEGATIVE));

        assertFalse(demo.isShowing());
        assertTrue(Demo.getInstance().isDemo());
        Initializations init = Initializations.getInstance(activity);
        // Demo data gives three employees, terminals 1001 to 1003 in order and three permissions,
        // and the footer names the demo company.
        assertEquals(3, init.getAlEmployees().size());
        assertEquals(Arrays.asList(1001, 1002, 1003), init.getAlEmployeesTerminals());
        assertEquals(3, init.getAlPermissions().size());
        assertEquals(app.getString(R.string.stEmpresa) + ": " + app.getString(R.string.stDemo),
                ((TextView) activity.findViewById(R.id.footer_item)).getText().toString());
    }

    @Test
    public void firstRunConfigurarOpensSettings() {
        grantPermissions();
        FaceRecognitionActivity activity = Robolectric.setupActivity(FaceRecognitionActivity.class);

        // The positive button leads to the settings screen.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsDialog() {
        grantPermissions();
        FaceRecognitionActivity activity = Robolectric.setupActivity(FaceRecognitionActivity.class);
        // The first-run dialog is closed first so it does not stay open under the about dialog.
        ShadowDialog.getLatestDialog().dismiss();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);

        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(message(about).startsWith(app.getString(R.string.stDesenvolvido)));
    }
}
