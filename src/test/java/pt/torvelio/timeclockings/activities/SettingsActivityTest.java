package pt.torvelio.timeclockings.activities;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.TestSupport;
import pt.torvelio.timeclockings.classes.CBase64;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestSupport {

    /**
     * As a ClassRule the backend wraps the whole class once, so every test shares one running
     * instance rather than one per test.
     */
    @ClassRule
    public static final ExternalResource BACKEND = backendStandIn();

    /**
     * Assigned by each test or by openUserDialog; open() reads it, so it must be set before any
     * dialog is opened.
     */
    private SettingsActivity activity;

    /**
     * Clicks the list row holding the preference for keyId and returns the latest dialog
     * Robolectric saw; if no row matches, nothing is clicked and the result is whatever dialog was
     * shown last, not one for this key.
     */
    private Dialog open(int keyId) {
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(app.getString(keyId));
        for (int i = 0; i < list.getCount(); i++) {
            // The identity check relies on the list's items being the Preference objects
            // themselves.
            if (list.getItemAtPosition(i) == preference)
                list.performItemClick(null, i, i);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsPreferencesAndUserDisabledUntilAServerIsSet() {
        activity = Robolectric.setupActivity(SettingsActivity.class);

        // Three rows are expected in the list as soon as the activity is set up.
        assertEquals(3, activity.getListView().getCount());
        assertFalse(activity.findPreference(app.getString(R.string.pref_key_utilizador)).isEnabled());
        assertFalse(activity.findPreference(app.getString(R.string.pref_key_wireless)).isEnabled());
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void serverAddressIsCheckedAgainstTheServer() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = open(R.string.pref_key_servidor);
        EditText address = dialog.findViewById(R.id.etEnderecoIP);

        // With an empty address the required-field error is checked at once, with no wait, so that
        // check happens before any request is made.
        click(dialog.findViewById(R.id.btOK));
        assertError(app.getString(R.string.error_field_required), address);

        address.setText("127.0.0.2"); // nothing listens there
        click(dialog.findViewById(R.id.btOK));
        // The required-field error from the previous click stays on the field, so the wait is for
        // a different error to replace it, not just for any error.
        idleUntil(() -> address.getError() != null && !address.getError().toString().equals(app.getString(R.string.error_field_required)));
        assertError(app.getString(R.string.stErroServidor), address);

        address.setText("127.0.0.1");
        click(dialog.findViewById(R.id.btOK));
        // Closing the dialog marks success; the address is then saved and the user preference
        // enabled in the same activity, without recreating it.
        idleUntil(() -> !dialog.isShowing());
        assertEquals("127.0.0.1", prefs().getString(Constants.PREF_SERVER, ""));
        assertTrue(activity.findPreference(app.getString(R.string.pref_key_utilizador)).isEnabled());
        // The two companies are counted without waiting, so the list must already be filled when
        // the user dialog opens right after a successful server check.
        Spinner enterprises = open(R.string.pref_key_utilizador).findViewById(R.id.spinnerEmpresa);
        assertEquals(2, enterprises.getCount());
    }

    /**
     * The server address is committed synchronously before setupActivity so the activity starts
     * with it, and the method returns only once the company spinner has at least one entry.
     */
    private Dialog openUserDialog() {
        prefs().edit().putString(Constants.PREF_SERVER, "127.0.0.1").commit();
        activity = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = open(R.string.pref_key_utilizador);
        Spinner enterprises = dialog.findViewById(R.id.spinnerEmpresa);
        idleUntil(() -> enterprises.getCount() > 0);
        return dialog;
    }

    /**
     * Fills both fields and presses OK without waiting; callers wait for whatever outcome they
     * expect.
     */
    private void login(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        click(dialog.findViewById(R.id.btOK));
    }

    @Test
    public void adminLoginIsSavedAndEndsTheDemo() throws Exception {
        Demo.getInstance().setDemo(true);
        // The file sits in a training folder that the admin login must remove with its contents.
        File template = new File(app.getFilesDir(), "training/1001-1.png");
        template.getParentFile().mkdirs();
        // createNewFile returns false if the file is already there, so a leftover from an earlier
        // run fails the test here.
        assertTrue(template.createNewFile());
        Dialog dialog = openUserDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerEmpresa)).setSelection(1);

        login(dialog, "admin", "admin123");
        // A successful admin login with demo mode on ends the activity itself, not just the
        // dialog.
        idleUntil(() -> activity.isFinishing());

        assertEquals("admin", prefs().getString(Constants.PREF_USERNAME, ""));
        // The password is stored encoded and only matches after CBase64.decode.
        assertEquals("admin123", CBase64.decode(prefs().getString(Constants.PREF_PASSWORD, "")));
        // User id 7 and enterprise 2 come from the backend's answer for this login and the second
        // spinner entry.
        assertEquals(7, prefs().getInt(Constants.PREF_USER_ID, 0));
        assertEquals(2, prefs().getInt(Constants.PREF_ENTERPRISE, 0));
        assertEquals("Torvelio Serviços", prefs().getString(Constants.PREF_ENTERPRISE_NAME, ""));
        assertFalse(Demo.getInstance().isDemo());
        assertFalse(template.getParentFile().exists());
    }

    @Test
    public void savedUserIsEditedAgainInTheSameSession() {
        setUpTerminal(false); // admin, company 1
        Dialog dialog = openUserDialog();
        // Waits for both companies, stricter than openUserDialog's wait for any entry, so
        // setSelection later has a second item to pick.
        idleUntil(() -> ((Spinner) dialog.findViewById(R.id.spinnerEmpresa)).getCount() == 2);
        login(dialog, "admin", "admin123");
        idleUntil(() -> !dialog.isShowing());

        Dialog again = open(R.string.pref_key_utilizador);
        // The reopened dialog is filled with the saved password in readable form.
        assertEquals("admin123", ((EditText) again.findViewById(R.id.etPassword)).getText().toString());
        ((Spinner) again.findViewById(R.id.spinnerEmpresa)).setSelection(1);
        login(again, "admin", "admin123");
        idleUntil(() -> !again.isShowing());
        // The enterprise moves to 2 after the second save in the same session.
        assertEquals(2, prefs().getInt(Constants.PREF_ENTERPRISE, 0));
        assertEquals("Torvelio Serviços", prefs().getString(Constants.PREF_ENTERPRISE_NAME, ""));
    }

    @Test
    public void loginWithoutTheCompanyListShowsTheServerError() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the company list has failed to load.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // the company list fails to load at the start
        prefs().edit().putString(Constants.PREF_SERVER, "127.0.0.1").commit();
        activity = Robolectric.setupActivity(SettingsActivity.class);
        // Reads the private mServerTask field and waits for it to finish, so the failed load
        // completes while the network is still off and can't pick up the restored connection.
        idleUntil(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "mServerTask")).getStatus() == AsyncTask.Status.FINISHED);
        // With the network back, the login request itself can go out; the expected error then
        // comes from the company list that never loaded.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        login(open(R.string.pref_key_utilizador), "admin", "admin123");
        // The error is shown in an AlertDialog rather than on a field, so the wait is for that
        // dialog type to become the latest one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The message is the server error text with a trailing period.
        assertEquals(app.getString(R.string.stErroServidor) + ".", message(ShadowDialog.getLatestDialog()));
        assertEquals("", prefs().getString(Constants.PREF_USERNAME, ""));
    }

    @Test
    public void userErrorsShowOnTheirFields() {
        Dialog dialog = openUserDialog();
        EditText user = dialog.findViewById(R.id.etUsername);
        EditText password = dialog.findViewById(R.id.etPassword);

        // Both required-field errors appear at once, without waiting, so empty fields are rejected
        // before any request.
        login(dialog, "", "");
        assertError(app.getString(R.string.error_field_required), user);
        assertError(app.getString(R.string.error_field_required), password);

        // This account exists but lacks the permission, and the error goes on the user field.
        login(dialog, "maria", "maria123");
        idleUntil(() -> user.getError() != null && user.getError().toString().equals(app.getString(R.string.stUserPermissao)));

        login(dialog, "ninguem", "x");
        // An unknown user gives the invalid-username error, also on the user field.
        idleUntil(() -> user.getError() != null && user.getError().toString().equals(app.getString(R.string.error_invalid_username)));

        // Cleared so the user field shows no error left over from the previous attempts during the
        // wrong-password case.
        user.setError(null);
        login(dialog, "admin", "errada");
        idleUntil(() -> password.getError() != null && password.getError().toString().equals(app.getString(R.string.error_incorrect_password)));
        // After every failed attempt nothing is saved and the dialog stays open.
        assertEquals("", prefs().getString(Constants.PREF_USERNAME, ""));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void wirelessShowsTheRestrictionAndTheMACListOnceRegistered() {
        // Starts the main activity through the TestSupport setup; its controller is kept so it can
        // be paused and resumed later.
        ActivityController<FaceRecognitionActivity> main = startSetUp(true);
        // The licence refusal cleared it; the tests start from the registered state kept in the preferences
        prefs().edit().putBoolean(Constants.PREF_REGISTERED, true).commit();
        // Pausing and resuming lets the main activity run again with the registered flag now set.
        main.pause().resume();
        activity = Robolectric.setupActivity(SettingsActivity.class);

        Dialog dialog = open(R.string.pref_key_wireless);

        // The switch shows the backend's Wi-Fi restriction as on.
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.swMAC)).isChecked());
        // Each MAC address is on its own line, each followed by a newline, including the last.
        assertEquals("00:11:22:33:44:55\n66:77:88:99:AA:BB\n",
                ((TextView) dialog.findViewById(R.id.tvMACList)).getText().toString());
    }
}
