/*
 * Runs the main screen against the local backend process, which the class rule starts once for
 * every test here. It checks what the first sync stores and how the admin password unlocks only
 * the drawer items the backend permits. It also checks that pending clockings are sent, while the
 * ones the backend rejects stay pending.
 */
package pt.torvelio.timeclockings.activities;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.TestSupport;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.Initializations;
import pt.torvelio.timeclockings.classes.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionSyncTest extends TestSupport {

    @ClassRule
    public static final ExternalResource BACKEND = backendStandIn();

    @Test
    public void firstStartSyncsTheTablesAndIsRefusedTheLicence() {
        // Unregistered: the sync still fills the tables and the wifi restriction, then the licence
        // is refused and the unlocker stays visible.
        FaceRecognitionActivity activity = startSetUp(false).get();

        assertFalse(Registration.getInstance().isRegistered());
        // Only the three employees of user 7, the user id that setUpTerminal stores, are counted.
        assertEquals(3, count("Employees", "WHERE IDUser = 7"));
        assertEquals(2, count("EmployeesTerminals", ""));
        assertEquals(2, count("Permissions", ""));
        assertEquals(2, count("MACAddress", ""));
        assertTrue(prefs().getBoolean(Constants.PREF_WIFI_RESTRICTION, false));
        Initializations init = Initializations.getInstance(activity);
        assertEquals("Sofia Martins", init.getAlEmployees().get(1).getName());
        assertEquals(Arrays.asList(501, 502), init.getAlEmployeesTerminals());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llUnlocker).getVisibility());
    }

    @Test
    public void drawerUnlocksWithTheAdminPasswordToThePermittedItems() {
        ActivityController<FaceRecognitionActivity> main = startSetUp(false);
        // The flag is switched after the sync, and pause then resume lets the activity pick it up
        // without a restart.
        prefs().edit().putBoolean(Constants.PREF_REGISTERED, true).commit();
        main.pause().resume();
        FaceRecognitionActivity activity = main.get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        EditText password = activity.findViewById(R.id.etPassword);

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // While locked, every drawer item is disabled.
        for (int i = 0; i < menu.size(); i++)
            assertFalse(menu.getItem(i).isEnabled());

        // Empty, then wrong, then right password: each DONE action validates the field and sets an
        // error, until admin123 unlocks.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertError(app.getString(R.string.error_field_required), password);
        password.setText("errada");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertError(app.getString(R.string.error_incorrect_password), password);
        assertFalse(menu.findItem(R.id.nav_employees).isEnabled());

        password.setText("admin123");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llUnlocker).getVisibility());
        assertTrue(menu.findItem(R.id.nav_employees).isEnabled());   // module 3010 permitted
        assertFalse(menu.findItem(R.id.nav_template).isEnabled());   // module 3020 not permitted
        assertTrue(menu.findItem(R.id.nav_settings).isEnabled());    // module 3030 permitted
        assertTrue(menu.findItem(R.id.nav_about).isEnabled());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing()); // back closes the open drawer only
    }

    private static void addClocking(String date) {
        // A pending clocking of employee 501 at 08:30:05 on this terminal; only the date varies.
        add("Clockings", "IDEmployee", "501", "Date", date, "Hour", "083005", "Reader", "0", "ReaderType", "1",
                "TerminalSerialNumber", TERMINAL_ID, "PunchType", "1", "Collected", "0");
    }

    @Test
    public void pendingClockingsAreSentAndMarkedCollected() throws Exception {
        addClocking("20261217");
        addClocking("17/12/2026"); // a line that the backend can't parse

        // Registered, so the sync goes on to send the pending clockings.
        startSetUp(true);

        // The parsed line is marked collected while the unparsed one stays at 0.
        assertEquals(1, count("Clockings", "WHERE Collected = 1 AND Date = '20261217'"));
        assertEquals(1, count("Clockings", "WHERE Collected = 0 AND Date = '17/12/2026'"));
        assertEquals(app.getString(R.string.stClockingsSended), ShadowToast.getTextOfLatestToast());
        // The backend's file holds only the accepted clocking: 0501, the date and hour joined as
        // 20261217083005, reader 0, type 1, terminal id, punch type 1 and three empty fields.
        assertEquals(Arrays.asList("0501;20261217083005;0;1;" + TERMINAL_ID + ";1;;;"),
                Files.readAllLines(Paths.get("stubs/backend/clockings.txt")));
    }
}
