/*
 * Runs the main clocking screen: it sizes the camera preview, locks the navigation drawer behind
 * the stored password, and on every resume calls init(), which reads the server settings from
 * shared preferences. When any setting is missing, it switches the Demo singleton into demo mode
 * and loads local data. When all are present, the first pass asks the backend for license,
 * employees, terminal employees, admin permissions and restrictions, and every pass uploads
 * uncollected clockings if registered. Each response replaces rows in a local DBOperations table,
 * refreshes the Initializations caches and can call blockItems(), which enables admin drawer
 * items. Static fields let other screens queue a template operation or the first-time flag before
 * this activity resumes.
 */
package pt.torvelio.timeclockings.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.classes.BackendRequest;
import pt.torvelio.timeclockings.classes.BackendResponse;
import pt.torvelio.timeclockings.classes.CBase64;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.DBOperations;
import pt.torvelio.timeclockings.classes.DBParameters;
import pt.torvelio.timeclockings.classes.Demo;
import pt.torvelio.timeclockings.classes.Employee;
import pt.torvelio.timeclockings.classes.Initializations;
import pt.torvelio.timeclockings.classes.Parameter;
import pt.torvelio.timeclockings.classes.Permission;
import pt.torvelio.timeclockings.classes.Registration;
import pt.torvelio.timeclockings.classes.Restrictions;
import pt.torvelio.timeclockings.classes.Utils;

public class FaceRecognitionActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Static so that setTemplateOperation and setFirstTime can set them without an instance.
     * onCreate resets them, and onResume applies only the nonzero or non-null ones to the preview
     * and the info line.
     */
    private static int nIdOperation = 0;
    private static String szNome = null;
    private static int nIdFuncionario = 0;
    /**
     * Gates the one-time work in init(). The FIRSTIME extra, checkAndroidPermissions and init
     * itself also change it.
     */
    private static boolean bFirstTime;

	private NavigationView navigationView;
    private TextView txtEmpresa;

	/**
	 * Holds only the most recently created request. Each backend method overwrites it, so onPause
	 * cancels just the last one started.
	 */
	private BackendRequest mServerTask;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogPerm;
    private AlertDialog alertDialogDemo;
    private View mProgressView;

    /**
     * Read from preferences in init(). A value of 0 means the setup is incomplete, and init then
     * takes the demo path.
     */
    private int nEnterprise;
    private int nUserId;
    private boolean bRegistered;
    /**
     * True while the drawer items are disabled pending the password. unlockMenu clears it, and
     * blockItems keeps admin items disabled while it is set.
     */
    private boolean bMenuLocked;
    /**
     * True only when the last checkAndroidPermissions pass found every one of the three
     * permissions either granted or explained through a rationale dialog.
     */
    private boolean bPermissionChecked;
    /**
     * True only when phone-state access is actually granted. The backend calls that send the
     * device id are skipped without it.
     */
    private boolean bReadPhoneState;
    /**
     * Set by checkLicense and sent by checkPermissions and getEmployeesTerminals in the same first
     * pass.
     */
    private String szIMEI;

    private ArrayList<Integer> alFuncionariosTerminais;
    private ArrayList<Employee> alFuncionarios;
    /**
     * Kept Base64-encoded as stored in preferences. isPasswordValid decodes it before comparing.
     */
    private String stPassword;

	private Preview pv;
	private TextView tvInfo;
    private Demo demo;

    private LinearLayout llUnlocker;
    private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_face_recognition);
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);

        // Static values outlive a finished instance in the same process, so a new screen clears
        // any leftover pending operation.
        nIdOperation = 0;
        szNome = null;
        nIdFuncionario = 0;
        bFirstTime = true;

        demo = Demo.getInstance();

        mProgressView = findViewById(R.id.mainProgress);
        llUnlocker = (LinearLayout)findViewById(R.id.llUnlocker);
        txtEmpresa = (TextView)findViewById(R.id.footer_item);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        etPassword = (EditText)findViewById(R.id.etPassword);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Outside demo mode, opening or closing the drawer disables every item. Closing also shows
        // the password box, so each new session must unlock the menu again. In demo mode, opening
        // only hides the password box and restores the footer opacity.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View v)
            {
                if (!demo.isDemo())
                {
                    llUnlocker.setVisibility(View.VISIBLE);
                    bMenuLocked = true;
                    for (int i=0; i<navigationView.getMenu().size(); i++)
                        navigationView.getMenu().getItem(i).setEnabled(false);
                    txtEmpresa.setAlpha(0.3f);
                }
            }

            @Override
            public void onDrawerOpened(View v)
            {
                if (!demo.isDemo())
                {
                    bMenuLocked = true;
                    for (int i=0; i<navigationView.getMenu().size(); i++)
                        navigationView.getMenu().getItem(i).setEnabled(false);
                    txtEmpresa.setAlpha(0.3f);
                }
                else
                {
                    llUnlocker.setVisibility(View.INVISIBLE);
                    txtEmpresa.setAlpha(1.0f);
                }

            }
        };
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent key)
            {
                // Both the keyboard Done action and an Enter key-down submit the password.
                // Returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || (key.getAction() == KeyEvent.ACTION_DOWN && key.getKeyCode() ==
                        KeyEvent.KEYCODE_ENTER))
                {
                    unlockMenu(v);
                    return true;
                }
                return false;
            }
        });
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        tvInfo = (TextView)findViewById(R.id.tvInfo);
        // Uses the default locale, so weekday and month names follow the device language before
        // being upper-cased.
        DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy");
        tvInfo.setText(df.format(Calendar.getInstance().getTime()).toUpperCase());

        Display display = getWindowManager().getDefaultDisplay();
        pv = (Preview)findViewById(R.id.preview);
        ViewGroup.LayoutParams params = pv.getLayoutParams();
        // Converts the reserved height from dp to pixels, and the preview takes the rest of the
        // display height. For example, with a density of 2.0, each reserved dp removes 2 px from
        // the preview.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.ACTIVITY_HEIGHT_1,
                getResources().getDisplayMetrics());
        params.height = display.getHeight() - height;
        // The preview is brought above its siblings and the parent is relaid out so the new height
        // takes effect.
        pv.bringToFront();
        pv.getParent().requestLayout();
        ((View)pv.getParent()).invalidate();

        // Without a front camera only an information dialog is shown; the activity keeps running.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
            CustomDialog(false, getString(R.string.stErro), getString(R.string.stErroCamera));

        // An extra equal to 1 keeps the first-time flag true, and any other value clears it. When
        // the extra is absent, the true set above stands. The camera-permission restart sends 0.
        Bundle vars = getIntent().getExtras();
        if(vars != null && vars.getSerializable(Constants.FIRSTIME) != null)
            bFirstTime = Integer.parseInt(vars.getSerializable(Constants.FIRSTIME).toString()) == 1;
	}

    //Verifica se necessita de permissoes
    //Códigos de pedido: 0 = estado do telefone, 1 = armazenamento externo, 2 = câmara
    private void checkAndroidPermissions()
    {
        // Forcing the flag true makes the init() that called this take its first-pass branch
        // again, and init always clears it before returning.
        bFirstTime = true;

        boolean bCam = false;
        boolean bStorage = false;
        boolean bIMEI = false;

        // Codes 0, 1 and 2 match the cases in CustomDialogPermissions and
        // onRequestPermissionsResult. A permission counts as handled when granted or when its
        // rationale dialog is shown. A direct system request leaves its flag false, so the next
        // init() checks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                {
                    CustomDialogPermissions(Manifest.permission.CAMERA, 2);
                    bCam = true;
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                }
            }
            else
                bCam = true;

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    CustomDialogPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    bStorage = true;
                }
                else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
            else
                bStorage = true;

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                {
                    CustomDialogPermissions(Manifest.permission.READ_PHONE_STATE, 0);
                    bIMEI = true;
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                }
            }
            else
            {
                // Only a real grant sets bReadPhoneState. The rationale path marks the check done
                // but leaves network calls that need the device id disabled.
                bReadPhoneState = true;
                bIMEI = true;
            }
        }
        else
        {
            // Below Android 6 permissions are granted at install, so all of them count as present.
            bReadPhoneState = true;
            bCam = true;
            bStorage = true;
            bIMEI = true;
        }

        // All three must be handled; otherwise init() and the demo dialog dismissal call this
        // again.
        bPermissionChecked = bCam && bStorage && bIMEI;
    }

    private boolean hasPermission(String perm)
    {
        // Runtime checks exist only from Android 6, so older versions always report the permission
        // as held.
        return( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    private void CustomDialogPermissions(final String szPerm, final int nCode)
    {
        String stMessage = "";
        String stTitle = "";
        // Any other code leaves the title and message empty.
        switch (nCode)
        {
            case 0:
                stTitle = getString(R.string.stDeviceIDPermission);
                stMessage = getString(R.string.stDeviceIDPermissionError);
                break;
            case 1:
                stTitle = getString(R.string.stSaveDataPermission);
                stMessage = getString(R.string.stSaveDataPermissionError);
                break;
            case 2:
                stTitle = getString(R.string.stCameraPermission);
                stMessage = getString(R.string.stCameraPermissionError);
                break;
            default:
                break;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setPositiveButton(getString(R.string.stYes),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.stNo),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(FaceRecognitionActivity.this,
                                        new String[]{szPerm}, nCode);
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        navigationView.getMenu().getItem(0).setChecked(true);
                    }
                });
        // Only the latest permission dialog is kept, so onPause can dismiss at most that one.
        alertDialogPerm = alertDialogBuilder.show();
        alertDialogPerm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialogPerm.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        alertDialogPerm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialogPerm.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    //Trata o resultado dos pedidos à utilizador de permissões
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Code 1 (storage) needs no action here. A camera grant restarts the activity so the
        // preview is rebuilt with camera access. The restart passes first-time 0 and is skipped
        // while first-time work is still pending.
        switch (requestCode)
        {
            case 0:
                bReadPhoneState = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
            // Falls through to default, which only breaks.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !bFirstTime)
                {
                    Intent intent = new Intent(this, FaceRecognitionActivity.class);
                    intent.putExtra(Constants.FIRSTIME, 0);
                    startActivity(intent);
                    finish();
                }
            default:
                break;
        }
    }

    /**
     * Runs from the editor action. An empty entry and a wrong password each put an error on the
     * field and keep focus there.
     */
    public void unlockMenu(View v)
    {
        etPassword.setError(null);
        String szPassword = etPassword.getText().toString();
        boolean cancel = false;
        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(szPassword)) {
            etPassword.setError(getString(R.string.error_field_required));
            etPassword.requestFocus();
            cancel = true;
        }
        else if (!isPasswordValid(szPassword)) {
            etPassword.setError(getString(R.string.error_incorrect_password));
            etPassword.requestFocus();
            cancel = true;
        }
        // Every item is enabled first. blockItems then disables the admin items whose module is
        // missing or whose device is unregistered, and it relies on bMenuLocked having just been
        // cleared.
        if(!cancel)
        {
            bMenuLocked = false;
            llUnlocker.setVisibility(View.INVISIBLE);
            navigationView.getMenu().getItem(0).setChecked(true);
            for (int i=0; i<navigationView.getMenu().size(); i++)
                navigationView.getMenu().getItem(i).setEnabled(true);
            blockItems(Initializations.getInstance(this).getAlPermissions());
            txtEmpresa.setAlpha(1.0f);
            etPassword.setText("");
        }

    }

    /**
     * Compares against the decoded preference value loaded by init() during onResume.
     */
    private boolean isPasswordValid(String password)
    {
        return password.equals(CBase64.decode(stPassword));
    }

    //Mostra uma janela de informação
    private void CustomDialog(final boolean bOpenSettings, String stTitle, String stMessage)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setPositiveButton(getString(R.string.stOK),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                if(bOpenSettings)
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        navigationView.getMenu().getItem(0).setChecked(true);
                    }
                });
        alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Shown on the first pass without a server setup. The Demo button keeps demo mode; Configure
     * opens SettingsActivity.
     */
    private void CustomDialogDemo(String stTitle, String stMessage)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setNegativeButton(getString(R.string.stDemo),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(R.string.stConfigurar),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                Intent intent = new Intent(FaceRecognitionActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // The permission check is retried here, so first-run permission prompts can
                    // follow the demo message if the earlier check was incomplete.
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        navigationView.getMenu().getItem(0).setChecked(true);
                        if (!bPermissionChecked)
                            checkAndroidPermissions();
                    }
                });
        alertDialogDemo = alertDialogBuilder.show();
        alertDialogDemo.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialogDemo.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        alertDialogDemo.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialogDemo.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    @Override
	public void onBackPressed()
	{
	    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	    // Back first closes an open drawer and only leaves the screen when it is already closed.
	    if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
	    else
            super.onBackPressed();
	}


	//Seleccão das opções do menu
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
	    int id = item.getItemId();
	    Intent intent = null;

	    switch(id)
	    {
            // Employee management and template capture need a registered device unless demo mode
            // is on. Both open EmployeesActivity with the user id, and they differ only in the
            // OPERATION extra.
            case R.id.nav_employees:
            {
                if(!Registration.getInstance().isRegistered() && !demo.isDemo())
                    CustomDialog(false, getString(R.string.stErro), getString(R.string.stRegistoObrigatorio));
                else
                {
                    intent = new Intent(FaceRecognitionActivity.this, EmployeesActivity.class);
                    intent.putExtra(Constants.UTILIZADOR, nUserId);
                    intent.putExtra(Constants.OPERATION, Constants.OP_NONE);
                }
                break;
            }
            case R.id.nav_template:
            {
                if(!Registration.getInstance().isRegistered() && !demo.isDemo())
                {
                    CustomDialog(false, getString(R.string.stErro), getString(R.string.stRegistoObrigatorio));
                }
                else
                {
                    intent = new Intent(FaceRecognitionActivity.this, EmployeesActivity.class)
                    .putExtra(Constants.UTILIZADOR, nUserId).putExtra(Constants.OPERATION, Constants.OP_CAMERA_TEMPLATE);
                }
                break;
            }
            case R.id.nav_settings:
                intent = new Intent(FaceRecognitionActivity.this, SettingsActivity.class);
                break;
            // The About text joins three string resources with line breaks.
            case R.id.nav_about:
                CustomDialog(false, getString(R.string.stSobre), getString(R.string.stDesenvolvido)
                        + "\n" + getString(R.string.stEmpresaInfo) + "\n\n" + getString(R.string.stInfo));
                break;
            default:
                break;
	    }

	    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
	    // The drawer closes on every selection, and an activity starts only when an intent was
	    // built. Returning true marks the item as selected.
	    if(intent != null)
            startActivity(intent);
	    return true;
	}

	@Override
	public void onPause()
	{
	    super.onPause();
        // Showing dialogs are dismissed and the latest request cancelled so neither acts on a
        // paused screen. The progress view is hidden in case a callback never arrives.
        if(alertDialog != null)
            alertDialog.dismiss();
        if(alertDialogPerm != null)
            alertDialogPerm.dismiss();
        if(alertDialogDemo != null)
            alertDialogDemo.dismiss();
        if(mServerTask != null)
            mServerTask.cancel(true);
        showProgress(false);
	}

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        // Back with the drawer closed finishes the activity, and the event is still passed on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START))
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onResume()
	{
	    super.onResume();
        navigationView.getMenu().getItem(0).setChecked(true); //selecciona sempre o primeiro item do menu

        // Applies a template operation queued through setTemplateOperation. Zero and null mean
        // nothing is pending. The values stay set until the next onCreate.
        if(nIdOperation > 0)
            pv.setOperation(nIdOperation);
        if(szNome != null)
            tvInfo.setText(String.format("%s: %s", getString(R.string.stFuncionario), szNome));
        if(nIdFuncionario > 0)
            pv.setIdFuncionario(nIdFuncionario);
	    // Runs on every resume, so preferences changed in SettingsActivity are picked up when the
	    // user returns.
	    init();
	}

	/**
	 * Queues an operation, employee name and id for the next onResume of this screen.
	 */
	public static void setTemplateOperation(int op, String nome, int id)
	{
	    nIdOperation = op;
	    szNome = nome;
	    nIdFuncionario = id;
	}

    public static void setFirstTime(boolean value)
    {
        bFirstTime = value;
    }

    private void init()
    {
        // This check can reset bFirstTime to true, so it must run before the flag is read below.
        if (!bPermissionChecked)
            checkAndroidPermissions();

        boolean bInit = true;
        SharedPreferences sharedPref = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
        String stServer = sharedPref.getString(Constants.PREF_SERVER, "");
        String stUsername = sharedPref.getString(Constants.PREF_USERNAME, "");
        stPassword = sharedPref.getString(Constants.PREF_PASSWORD, "");
        nEnterprise = sharedPref.getInt(Constants.PREF_ENTERPRISE, 0);
        nUserId = sharedPref.getInt(Constants.PREF_USER_ID, 0);
        bRegistered = sharedPref.getBoolean("pt.torvelio.timeclockings.PREFERENCE_REGISTERED", false);
        Registration.getInstance().setRegistered(bRegistered);
        String szEnterprise = getString(R.string.stEmpresa) + ": " +
                sharedPref.getString(Constants.PREF_ENTERPRISE_NAME, "");

        // Any blank server, username or password, or a zero enterprise or user id, counts as
        // unconfigured. On the first pass this turns demo mode on and shows the demo dialog.
        if (stServer.isEmpty() || stUsername.isEmpty() || stPassword.isEmpty() || nEnterprise == 0
                || nUserId == 0)
        {
            bInit = false;
            if (bFirstTime)
            {
                bFirstTime = false;
                demo.setDemo(true);
                CustomDialogDemo(getString(R.string.stDemo), getString(R.string.stFirstMessage));
            }
        }
        if (bInit)
        {

            // Registration is checked only on the first pass. Its callback saves the result and
            // asks for permissions again.
            if (bFirstTime)
                checkLicense();

            txtEmpresa.setText(szEnterprise);
            if (bFirstTime)
            {
                llUnlocker.setVisibility(View.VISIBLE);
                // The menu is rebuilt from the layout resource so that blockItems starts from a
                // fresh set of items.
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.activity_main_drawer);
                getEmployees();
                getEmployeesTerminals();
                // Requests run in this order, and each one overwrites mServerTask. checkLicense
                // sets szIMEI synchronously, so the terminal-employee and permission requests can
                // send it.
                checkPermissions(BackendRequest.OP_ADMINPERMISSIONS, BackendRequest.ID, String.valueOf(nUserId), String.valueOf(nEnterprise));
                checkRestrictions();
            }

            // Uses the registration flag read from preferences above. A checkLicense result
            // started in this pass only applies from the next resume.
            if(bRegistered)
                sendClockings();
            // Cleared so later resumes skip the license, menu rebuild and data downloads.
            bFirstTime = false;
        }
        else if (demo.isDemo())
        {
            // In demo mode, every resume loads employees, terminal employees, permissions and
            // restrictions through Initializations, with no backend request.
            txtEmpresa.setText(String.format("%s: %s", getString(R.string.stEmpresa), getString(R.string.stDemo)));
            Initializations.getInstance(this).initializeEmployees();
            Initializations.getInstance(this).initializeEmployeesTerminals();
            alFuncionarios = Initializations.getInstance(this).getAlEmployees();
            alFuncionariosTerminais = Initializations.getInstance(this).getAlEmployeesTerminals();
            Initializations.getInstance(this).initializePermissions();
            Initializations.getInstance(this).initializeRestrictions();
        }
    }

    //Envia marcações para o servidor
    private void sendClockings()
    {
        final DBOperations dbo = DBOperations.getInstance(this);
        // Selects only clockings whose Collected column is 0. When there are none, no request or
        // progress view appears.
        final ArrayList<ContentValues> cv = dbo.getAll(DBOperations.TABLE_CLOCKINGS, "WHERE Collected = " + 0);

        if(cv.size() > 0)
        {
            showProgress(true);
            String szLatitude;
            String szLongitude;
            String szIncident;
            ArrayList<String> clockings = new ArrayList<>();

            for(ContentValues c : cv)
            {
                // The incident field is always empty here, so each record ends with a length of
                // 000.
                szLatitude = "";
                szLongitude = "";
                szIncident = "";
                if(c.getAsString(DBOperations.LATITUDE) != null)
                    szLatitude = c.getAsString(DBOperations.LATITUDE);
                if(c.getAsString(DBOperations.LONGITUDE) != null)
                    szLongitude = c.getAsString(DBOperations.LONGITUDE);

                // Builds one line per clocking. The employee id is zero-padded to four digits, and
                // date, hour, reader and reader type follow as they are. Serial number, latitude,
                // longitude and incident each carry a three-digit length prefix, with the punch
                // type between serial and latitude. For example, employee 7 with serial AB12 and
                // no coordinates gives 0007, date, hour, reader and type, then 004AB12, the punch
                // type, 000, 000, 000.
                clockings.add(String.format("%04d%s%s%d%d%03d%s%d%03d%s%03d%s%03d%s\n",
                        c.getAsInteger(DBOperations.IDEMPLOYEE), c.getAsString(DBOperations.DATE), c.getAsString(DBOperations.HOUR),
                        c.getAsInteger(DBOperations.READER), c.getAsInteger(DBOperations.READERTYPE),
                        c.getAsString(DBOperations.TERMINALSERIALNUMBER).length(), c.getAsString(DBOperations.TERMINALSERIALNUMBER),
                        c.getAsInteger(DBOperations.PUNCHTYPE), szLatitude.isEmpty() ? 0 : szLatitude.length(),
                        szLatitude.isEmpty() ? "" : szLatitude, szLongitude.isEmpty() ? 0 : szLongitude.length(),
                        szLongitude.isEmpty() ? "" : szLongitude, szIncident.isEmpty() ? 0 : szIncident.length(),
                        szIncident.isEmpty() ? "" : szIncident));
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                DataOutputStream out = new DataOutputStream(baos);
                // DataOutputStream.writeBytes keeps only the low byte of each character. The
                // joined bytes are then Base64-encoded into a single request parameter.
                for(String element : clockings)
                    out.writeBytes(element);
                byte[] bytes = baos.toByteArray();
                final String encClockings = CBase64.encode(bytes);

                mServerTask = new BackendRequest(this, BackendRequest.SEND,
                new BackendResponse()
                {
                    @Override
                    public void processFinish(Object output)
                    {
                        showProgress(false);
                        if (output != null)
                        {
                            @SuppressWarnings("unchecked")
                            ArrayList<Integer> results = (ArrayList<Integer>) output;
                            // Results are matched to the selected rows by index. A positive value
                            // marks that row as collected so it is not sent again, and a result
                            // beyond the row count is ignored.
                            for(int i=0; i<results.size(); i++)
                            {
                                if(i < results.size() && results.get(i) > 0)
                                {
                                    ArrayList<DBParameters> alParams = new ArrayList<>();
                                    alParams.add(new DBParameters(DBOperations.COLLECTED, "1"));
                                    if( i < cv.size())
                                    {
                                        dbo.update(cv.get(i).getAsInteger(DBOperations.IDCLOCKING), alParams,
                                                DBOperations.TABLE_CLOCKINGS, DBOperations.IDCLOCKING);
                                    }
                                }
                            }
                            // The confirmation toast appears whenever the server returned any
                            // result, even if none was positive.
                            if(results.size() > 0)
                            {
                                Toast.makeText(FaceRecognitionActivity.this,
                                        getString(R.string.stClockingsSended),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    @Override
                    public void processCancelled()
                    {
                        showProgress(false);
                    }
                });
                mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_CLOCKING),
                        new Parameter(BackendRequest.DATA, encClockings));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //Verifica se está regitado no servidor
    private void checkLicense()
    {
        // Requires phone-state access because the request carries the device id. Without it only a
        // toast is shown, and the registration flag is left alone.
        if(bReadPhoneState && hasPermission(Manifest.permission.READ_PHONE_STATE))
        {
            showProgress(true);
            szIMEI = Utils.getUniqueID(this, "2");
            mServerTask = new BackendRequest(this, "TRANSCEIVE",
            new BackendResponse()
            {
                @Override
                public void processFinish(Object output)
                {
                    if (output != null)
                    {
                        SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        ContentValues contentValues = (ContentValues) output;
                        int nResult = contentValues.getAsInteger("result");
                        int nDays;
                        // 1 means registered and 2 means registered with a remaining-days warning.
                        // -1 is a registration error, -2 an expired license with the days shown as
                        // a positive number, and 0 not registered, with the device id shown. Any
                        // other result keeps the previous flag.
                        switch (nResult)
                        {
                            case 1:
                                bRegistered = true;
                                break;
                            case 2:
                                nDays = contentValues.getAsInteger("days");
                                Toast.makeText(FaceRecognitionActivity.this, String.format
                                        (getString(R.string.stDaysLeft), nDays), Toast.LENGTH_LONG).show();
                                bRegistered = true;
                                break;
                            case -1:
                                CustomDialog(false, getString(R.string.stRegistration), getString(R.string.stRegistarErro));
                                bRegistered = false;
                                break;
                            case -2:
                                nDays = contentValues.getAsInteger("days");
                                CustomDialog(false, getString(R.string.stRegistration),
                                        String.format(getString(R.string.stRegistoExpirou), Math.abs(nDays)));
                                bRegistered = false;
                                break;
                            case 0:
                                CustomDialog(false, getString(R.string.stRegistration),
                                        String.format(getString(R.string.stSemRegisto), szIMEI));
                                bRegistered = false;
                                break;
                        }
                        // Saves the result and updates the Registration singleton, then asks again
                        // for the user's permissions so blockItems sees the new registration
                        // state.
                        editor.putBoolean("pt.torvelio.timeclockings.PREFERENCE_REGISTERED", bRegistered);
                        Registration.getInstance().setRegistered(bRegistered);
                        editor.apply();
                        checkPermissions("6", "id", String.valueOf(nUserId), String.valueOf(nEnterprise));
                    }
                }
                @Override
                public void processCancelled()
                {
                }
            });
            mServerTask.execute(new Parameter("op", "12"),
                    new Parameter("imei", szIMEI), new Parameter("tp", "TIME_CLOCKINGS"));
        }
        else
            Toast.makeText(this, getString(R.string.stPermissionDenied), Toast.LENGTH_LONG).show();
    }

    //Verifica as permissões do utilizador
    private void checkPermissions(String szOp, String szType, String szID, String szEnterprise)
    {
        // Skipped without phone-state access, because the request sends szIMEI.
        if(bReadPhoneState && hasPermission(Manifest.permission.READ_PHONE_STATE))
        {
            mServerTask = new BackendRequest(this, BackendRequest.TRANSCEIVE,
            new BackendResponse()
            {
                @Override
                public void processFinish(Object output)
                {
                    if (output != null)
                    {
                        @SuppressWarnings("unchecked")
                        ArrayList<Permission> alNewPermissions = (ArrayList<Permission>) output;
                        DBOperations dbo = DBOperations.getInstance(FaceRecognitionActivity.this);
                        // The server list replaces the whole permissions table; no rows are
                        // merged.
                        dbo.delete(DBOperations.TABLE_PERMISSIONS);
                        for (int i=0; i<alNewPermissions.size(); i++)
                        {
                            ArrayList<DBParameters> alParams = new ArrayList<>();
                            alParams.add(new DBParameters(DBOperations.IDMODULE, String.valueOf(alNewPermissions.get(i).getModule())));
                            alParams.add(new DBParameters(DBOperations.CHANGE, String.valueOf(alNewPermissions.get(i).isChange())));
                            alParams.add(new DBParameters(DBOperations.VALUE, String.valueOf(alNewPermissions.get(i).getValue())));
                            dbo.add(alParams, DBOperations.TABLE_PERMISSIONS);
                        }
                        blockItems(alNewPermissions);
                        Initializations.getInstance(FaceRecognitionActivity.this).initializePermissions();
                    }
                }
                @Override
                public void processCancelled()
                {
                }
            });
            mServerTask.execute(new Parameter(BackendRequest.OPERATION, szOp), new Parameter(szType, szID),
                    new Parameter(BackendRequest.IMEI, szIMEI), new Parameter(BackendRequest.TYPE, Constants.TIPO),
                    new Parameter(BackendRequest.ENTERPRISE, szEnterprise));
            // Until the response arrives, the menu is gated by the permissions last stored in the
            // local database.
            Initializations.getInstance(this).initializePermissions();
            blockItems(Initializations.getInstance(this).getAlPermissions());
        }
    }

    private void checkRestrictions()
    {
        // Runs with no permission check, since no device id is sent.
        mServerTask = new BackendRequest(this, BackendRequest.TRANSCEIVE,
        new BackendResponse()
        {
            @Override
            public void processFinish(Object output)
            {
                if (output != null)
                {
                    Restrictions res = (Restrictions)output;
                    SharedPreferences sharedPref = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The Wi-Fi restriction flag goes to preferences, and the allowed MAC
                    // addresses replace every row of their table.
                    editor.putBoolean(Constants.PREF_WIFI_RESTRICTION, res.isWireless());
                    editor.apply();

                    DBOperations dbo = DBOperations.getInstance(FaceRecognitionActivity.this);
                    dbo.delete(DBOperations.TABLE_MACADDRESS);
                    ArrayList<String> alMAC = res.getMACAddress();
                    for (int i=0; i<alMAC.size(); i++)
                    {
                        ArrayList<DBParameters> alParams = new ArrayList<>();
                        alParams.add(new DBParameters(DBOperations.MACADDRESS, String.valueOf(alMAC.get(i))));
                        dbo.add(alParams, DBOperations.TABLE_MACADDRESS);
                    }
                    Initializations.getInstance(FaceRecognitionActivity.this).initializeRestrictions();
                }
                // Hides the progress view whether or not data came back.
                showProgress(false);
            }
            @Override
            public void processCancelled()
            {
                showProgress(false);
            }
        });
        mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_RESTRICTIONS));
        // Loads the stored restrictions at once, so they apply before the server answers.
        Initializations.getInstance(this).initializeRestrictions();
    }

    //Activa ou desactiva um item do menu de acordo com as permissões que o utilizador tem
    private void blockItems(ArrayList<Permission> alPermissions)
    {
        // Keys are module ids and values are drawer item ids. Only items listed in this map are
        // changed.
        SparseIntArray sparseIntArray = Constants.adminPermissions;
        ArrayList<Integer> alModules = new ArrayList<>();
        for (int i=0; i<alPermissions.size(); i++)
            alModules.add(alPermissions.get(i).getModule());
        for (int i=0; i<sparseIntArray.size(); i++) {
            int nKey = sparseIntArray.keyAt(i);
            // An item is enabled only if its module appears in the list, the device is registered
            // and the menu is unlocked; otherwise it is disabled. For example, a list holding just
            // one module enables at most that module's item.
            if (alModules.contains(nKey) && bRegistered && !bMenuLocked)
                navigationView.getMenu().findItem(sparseIntArray.get(nKey)).setEnabled(true);
            else
                navigationView.getMenu().findItem(sparseIntArray.get(nKey)).setEnabled(false);
        }
    }

    //Obtem do servidor os funcionários do utilizador
    private void getEmployees()
    {
        mServerTask = new BackendRequest(this, BackendRequest.TRANSCEIVE,
        new BackendResponse()
        {
            @Override
            public void processFinish(Object output)
            {
                if (output != null)
                {
                    // The list loaded from the database below is cleared before the server list
                    // takes its place.
                    alFuncionarios.clear();
                    //noinspection unchecked
                    alFuncionarios = (ArrayList<Employee>)output;
                    saveEmployees();
                }
            }

            @Override
            public void processCancelled()
            {

            }
        });
        mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_EMPLOYEES),
                new Parameter(BackendRequest.ID, String.valueOf(nUserId)));

        // The local copy is loaded right after the request starts, so the list is usable before
        // the server answers.
        Initializations.getInstance(this).initializeEmployees();
        alFuncionarios = Initializations.getInstance(this).getAlEmployees();
    }

    //Guarda os funcionários obtidos na base de dados local
    private void saveEmployees()
    {
        DBOperations dbo = DBOperations.getInstance(this);
        // All stored employees are deleted before the new ones are inserted, so the table mirrors
        // the last server list, tagged with the current user id.
        dbo.delete(DBOperations.TABLE_EMPLOYEES);
        for(int i=0; i<alFuncionarios.size(); i++)
        {
            ArrayList<DBParameters> alParams = new ArrayList<>();
            alParams.add(new DBParameters(DBOperations.IDEMPLOYEE, String.valueOf(alFuncionarios.get(i).getId())));
            alParams.add(new DBParameters(DBOperations.NAME, alFuncionarios.get(i).getName()));
            alParams.add(new DBParameters(DBOperations.NUMBER, alFuncionarios.get(i).getNumber()));
            alParams.add(new DBParameters(DBOperations.LASTCLOCKING, alFuncionarios.get(i).getData()));
            alParams.add(new DBParameters(DBOperations.IDUSER, String.valueOf(nUserId)));
            dbo.add(alParams, DBOperations.TABLE_EMPLOYEES);
        }
        // The cache is rebuilt from the fresh list and read back, so this field and
        // Initializations share the same data.
        Initializations.getInstance(this).initializeEmployees(alFuncionarios);
        alFuncionarios = Initializations.getInstance(this).getAlEmployees();
    }

    //Obtem os funcionários de um determinado terminal
    private void getEmployeesTerminals()
    {
        // Needs phone-state access because the terminal is identified by szIMEI.
        if(bReadPhoneState && hasPermission(Manifest.permission.READ_PHONE_STATE))
        {
            mServerTask = new BackendRequest(this, BackendRequest.TRANSCEIVE,
            new BackendResponse()
            {
                @Override
                public void processFinish(Object output)
                {
                    if (output != null)
                    {
                        // The response replaces the list of employee ids allowed on this terminal
                        // and is then persisted.
                        alFuncionariosTerminais.clear();
                        //noinspection unchecked
                        alFuncionariosTerminais = (ArrayList<Integer>)output;
                        saveEmployeesTerminals();
                    }
                }

                @Override
                public void processCancelled()
                {

                }
            });
            mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_EMPLOYEES_TERMINALS),
                    new Parameter(BackendRequest.IMEI, szIMEI));

            // Loads the stored ids at once so the list is usable before the server answers.
            Initializations.getInstance(this).initializeEmployeesTerminals();
            alFuncionariosTerminais = Initializations.getInstance(this).getAlEmployeesTerminals();
        }
    }

    //Guarda os funcionários de um terminal na base de dados local
    private void saveEmployeesTerminals()
    {
        DBOperations dbo = DBOperations.getInstance(this);
        // The table is emptied and refilled with one row per employee id, then the cache is
        // rebuilt from the same list.
        dbo.delete(DBOperations.TABLE_EMPLOYEES_TERMINALS);
        for (int i=0; i<alFuncionariosTerminais.size(); i++)
        {
            ArrayList<DBParameters> alParams = new ArrayList<>();
            alParams.add(new DBParameters(DBOperations.IDEMPLOYEE, String.valueOf(alFuncionariosTerminais.get(i))));
            dbo.add(alParams, DBOperations.TABLE_EMPLOYEES_TERMINALS);
        }
        Initializations.getInstance(this).initializeEmployeesTerminals(alFuncionariosTerminais);
        alFuncionariosTerminais = Initializations.getInstance(this).getAlEmployeesTerminals();
    }

    //Mostra a janela de progresso
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
    	// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    	// for very easy animations. If available, use these APIs to fade-in
    	// the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is applied before the fade and again when it ends, so the final state
            // matches show even after the alpha animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else
        {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
