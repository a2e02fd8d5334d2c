package pt.torvelio.timeclockings.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pt.torvelio.timeclockings.R;
import pt.torvelio.timeclockings.adapters.AdapterDictionary;
import pt.torvelio.timeclockings.classes.BackendRequest;
import pt.torvelio.timeclockings.classes.BackendResponse;
import pt.torvelio.timeclockings.classes.CBase64;
import pt.torvelio.timeclockings.classes.Constants;
import pt.torvelio.timeclockings.classes.DBOperations;
import pt.torvelio.timeclockings.classes.Demo;
import pt.torvelio.timeclockings.classes.Parameter;
import pt.torvelio.timeclockings.classes.Registration;

/**
 * Activity responsible for displaying and changing the personnel management settings
 * Activity responsavel por mostrar e alterar as definicoes da gestao do pessoal
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Object used for the dialogs
     * Objecto utilizado para as caixas de dialogo
     */
    private AlertDialog alertDialog;

    /**
     * Object used for the server configuration dialog
     * Objecto utilizado para a caixa de dialogo da configuracao do servidor
     */
    private AppCompatDialog DServerConfig;

    /**
     * Object used for the user configuration dialog
     * Objecto utilizado para a caixa de dialogo da configuracao do utilizador
     */
    private AppCompatDialog DUserConfig;

    /**
     * Object used for wireless configuration dialog
     * Objecto utilizado para a caixa de dialogo da configuracao da wireless
     */
    private AppCompatDialog DRWireless;

    /**
     * Preference where we will define the user
     * Preference onde vamos definir o utilizador
     */
    private Preference prefUser;

    /**
     * EditText with the server address
     * EditText com o endereco do servidor
     */
    private EditText etServer;

    /**
     * EditText with the username
     * EditText com o nome utilizador
     */
    private EditText etUsername;

    /**
     * EditText with the user password
     * EditText com a senha do utilizador
     */
    private EditText etPassword;

    /**
     * Spinner with the list of companies
     * Spinner com a lista de empresas
     */
    private Spinner spiEmpresa;

    /**
     * Object responsible for communication with the server
     * Objecto responsável pela comunicacao com o servidor
     */
    private BackendRequest mServerTask;

    private boolean m_bChangedConnection;

    private ArrayList<AdapterDictionary> alEmpresas = new ArrayList<>();

    private Integer nEnt; private Integer nEnterprise; private String szURL; private String szUser;
    private String szPwd; private String szEnterprise;
    private SharedPreferences sharedPref; private DBOperations dbo;

    private Boolean bWifiRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(); // Sets up ActionBar in order to add an up button
                          // Configura a ActionBar de forma a adicionar um botao "up"

        addPreferencesFromResource(R.xml.prefs);
        getListView().setSelector(R.drawable.item_list_selector);

        dbo = DBOperations.getInstance(this);

        sharedPref = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE); // Defines all parameters to private // Define todos os parametros para privados

        // Get parameters used // Obtem os parametros utilizados
        szURL = sharedPref.getString(Constants.PREF_SERVER, "");
        szUser = sharedPref.getString(Constants.PREF_USERNAME, "");
        szPwd = sharedPref.getString(Constants.PREF_PASSWORD, "");
        nEnt = sharedPref.getInt(Constants.PREF_ENTERPRISE, 0);
        szEnterprise = sharedPref.getString(Constants.PREF_ENTERPRISE_NAME, "");
        bWifiRes = sharedPref.getBoolean(Constants.PREF_WIFI_RESTRICTION, false);

        if (!szURL.isEmpty())
            attemptServerConnection();

        Preference prefServer = findPreference(getString(R.string.pref_key_servidor)); // Obtain preference with the identification of "server address"
                                                                                       // Obtem a preference com a identificacao do "Endereco do servidor"
        prefServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showServerConfig();
                return false;
            }
        });

        prefUser = findPreference(getString(R.string.pref_key_utilizador)); // Obtain preference with the identification of "user"
                                                                            // Obtem a preference com a identificacao do "Utilizador"
        prefUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showUserConfig();
                return false;
            }
        });

        Preference prefWifi = findPreference(getString(R.string.pref_key_wireless)); // Obtain preference with the identification of "wireless"
                                                                                     // Obtem a preference com a identificacao da "Wireless"
        prefWifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showWIFIConfig();
                return false;
            }
        });

        if (szURL.isEmpty())
            prefUser.setEnabled(false); // If the server address preference is not set, disables the user preference
                                // Se a preference do servidor nao for configurada desactiva a preference do utilizador

        if (!szUser.isEmpty())
            alEmpresas.add(new AdapterDictionary(nEnt, szEnterprise));

        if (szUser.isEmpty() || !szUser.isEmpty() && !Registration.getInstance().isRegistered())
            prefWifi.setEnabled(false);
    }

    /**
     * Sets up ActionBar in order to add an up button
     * Configura a ActionBar de forma a adicionar um botao "up"
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) { // If "up" is pressed in the ActionBar // Se o botao "up" da ActionBar for clicado
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Displays the configuration dialog server
     * Apresenta a caixa de dialogo da configuracao do servidor
     */
    public void showServerConfig() {
        DServerConfig = new AppCompatDialog(this);
        DServerConfig.setTitle(getString(R.string.stServidorTitulo));
        DServerConfig.setContentView(R.layout.dialog_server);
        DServerConfig.show();
        etServer = (EditText) DServerConfig.findViewById(R.id.etEnderecoIP);
        etServer.setText(szURL);

        Button btOk = (Button) DServerConfig.findViewById(R.id.btOK);
        Button btCancelar = (Button) DServerConfig.findViewById(R.id.btCancelar);

        btOk.setOnClickListener(new View.OnClickListener() { // Button "Ok" who runs test data methods before saving // Botao "Ok" que executa os metodos para testar os dados antes de gravar
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;
                final String szIPAddress = etServer.getText().toString();

                if (szIPAddress.isEmpty()) { // Data test if the server address is valid // Teste de dados se o endereco do servidor é valido
                    etServer.setError(getString(R.string.error_field_required));
                    focusView = etServer;
                    cancel = true;
                }

                if (cancel) { // If you have a line with invalid data the focus if directed to it
                              // Se tiver alguma linha com dados invalidos é direccionado o foco para a mesma
                    focusView.requestFocus();
                } else { // If all the tests are successful save
                         // Se todos os teste forem bem sucedidos grava
                    mServerTask = new BackendRequest(SettingsActivity.this, szIPAddress, BackendRequest.TRANSCEIVE, new BackendResponse() {
                        @Override
                        public void processFinish(Object output) {
                            if (output != null) {
                                ArrayList<AdapterDictionary> alDictionary = (ArrayList<AdapterDictionary>) output;
                                if (alDictionary.size() > 0) { // Verifies the returned data is valid
                                                               // Verifica se os dados devolvidos sao validos
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString(Constants.PREF_SERVER, szIPAddress);
                                    editor.apply();
                                    szURL = szIPAddress;
                                    alEmpresas = alDictionary;
                                    DServerConfig.dismiss();
                                    checkDemo();
                                    prefUser.setEnabled(true);
                                    m_bChangedConnection = true;
                                }
                            } else {
                                etServer.setError(getString(R.string.stErroServidor));
                                etServer.requestFocus();
                            }
                        }

                        @Override
                        public void processCancelled() {

                        }
                    });
                    mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Parameter(BackendRequest.OPERATION, BackendRequest.OP_ENTERPRISES));
                }
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DServerConfig.dismiss();
            }
        });
    }

    /**
     * Try to establish connection with the server, from the address that exists on the memory before the test is done
     * Tenta estabelecer a comunicacao com o servidor, a partir do endereco que existe gravado na memoria, antes é feito um teste;
     */
    public void attemptServerConnection() {
        mServerTask = new BackendRequest (SettingsActivity.this, szURL, BackendRequest.TRANSCEIVE, new BackendResponse() {
            @Override
            public void processFinish(Object output) {
                if (output != null) {
                    ArrayList<AdapterDictionary> alDictionary = (ArrayList<AdapterDictionary>) output;
                    if (alDictionary.size() > 0) {
                        alEmpresas = alDictionary;
                        if (spiEmpresa != null) {
                            ArrayAdapter<AdapterDictionary> adapter = new ArrayAdapter<>(
                                    SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, alEmpresas);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spiEmpresa.setAdapter(adapter);
                            if (nEnt > 0) {
                                for (int i = 0; i < alEmpresas.size(); i++) {
                                    if (alEmpresas.get(i).getID().equals(nEnt)) {
                                        spiEmpresa.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void processCancelled() {

            }
        });
        mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_ENTERPRISES));
    }

    /**
     * Displays the configuration of user dialog
     * Apresenta a caixa de dialogo da configuracao do utilizador
     */
    public void showUserConfig() {
        DUserConfig = new AppCompatDialog(this);
        DUserConfig.setTitle(getString(R.string.stUtilizadorTitulo));
        DUserConfig.setContentView(R.layout.dialog_user);
        DUserConfig.show();

        etUsername = (EditText) DUserConfig.findViewById(R.id.etUsername);
        etPassword = (EditText) DUserConfig.findViewById(R.id.etPassword);
        spiEmpresa = (Spinner) DUserConfig.findViewById(R.id.spinnerEmpresa);

        ArrayAdapter<AdapterDictionary> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, alEmpresas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiEmpresa.setAdapter(adapter);
        if (nEnt > 0) {
            for (int i = 0; i < alEmpresas.size(); i++) {
                if (alEmpresas.get(i).getID().equals(nEnt)) {
                    spiEmpresa.setSelection(i);
                    break;
                }
            }
        }

        etUsername.setText(szUser);
        etPassword.setText(CBase64.decode(szPwd));

        Button btOk = (Button) DUserConfig.findViewById(R.id.btOK);
        Button btCancelar = (Button) DUserConfig.findViewById(R.id.btCancelar);

        btOk.setOnClickListener(new View.OnClickListener() { // Button "Ok" who runs test data methods before saving // Botao "Ok" que executa os metodos para testar os dados antes de gravar
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;
                final String szUsername = etUsername.getText().toString();
                final String szPassword = etPassword.getText().toString();

                if (szUsername.isEmpty()) { // Test if the user name is valid // Teste se o nome utilizador é valido
                    etUsername.setError(getString(R.string.error_field_required));
                    focusView = etUsername;
                    cancel = true;
                }

                if (szPassword.isEmpty()) { // Test if the password is valid // Teste se a senha é valida
                    etPassword.setError(getString(R.string.error_field_required));
                    focusView = etPassword;
                    cancel = true;
                }

                if (cancel) { // If you have a line with invalid data the focus if directed to it
                              // Se tiver alguma linha com dados invalidos é direccionado o foco para a mesma
                    focusView.requestFocus();
                } else { // If all the tests are successful save and end the activity
                         // Se todos os teste forem bem sucedidos grava e termina a actividade
                    mServerTask = new BackendRequest(SettingsActivity.this, szURL, BackendRequest.TRANSCEIVE, new BackendResponse() {
                        @Override
                        public void processFinish(Object output) {
                            if (output != null) {
                                ContentValues contentValues = (ContentValues) output;
                                int nResult = contentValues.getAsInteger(BackendRequest.JSON_ID);
                                if (nResult > 0) {
                                    if (contentValues.getAsInteger(BackendRequest.JSON_TYPE).equals(Constants.ADMIN)) {
                                        boolean bNewUser = false;

                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString(Constants.PREF_USERNAME, szUsername);
                                        editor.putString(Constants.PREF_PASSWORD, CBase64.encode(szPassword.getBytes()));
                                        editor.putInt(Constants.PREF_USER_ID, nResult);
                                        AdapterDictionary dc = (AdapterDictionary) spiEmpresa.getSelectedItem();
                                        if (dc == null) { // The company list did not load from the server // A lista de empresas nao veio do servidor
                                            CustomDialog(getString(R.string.stErro), getString(R.string.stErroServidor) + ".");
                                            return;
                                        }
                                        nEnterprise = dc.getID(); szEnterprise = dc.getValue();
                                        editor.putInt(Constants.PREF_ENTERPRISE, nEnterprise);
                                        editor.putString(Constants.PREF_ENTERPRISE_NAME, szEnterprise);
                                        editor.apply();
                                        if (!szUser.equals(szUsername))
                                            bNewUser = true;
                                        szUser = szUsername; szPwd = CBase64.encode(szPassword.getBytes()); nEnt = nEnterprise;
                                        DUserConfig.dismiss();

                                        checkDemo();

                                        if (bNewUser) { // If the user is different from the previous then it's a new user and is activated the signup operer
                                                        // Se o utilizador for diferente do anterior entao é um novo utilizador e é activado o operrador de registo
                                            FaceRecognitionActivity.setFirstTime(true);
                                            finish();
                                        }
                                    } else { // If the user does not have appropriate permissions displays a message // Se o utilizador nao tiver as permissoes adequadas mostra uma mensagem
                                        etUsername.setError(getString(R.string.stUserPermissao));
                                        etUsername.requestFocus();
                                    }
                                } else if (nResult == 0) { // Username error // Erro no nome utilizador
                                    etUsername.setError(getString(R.string.error_invalid_username));
                                    etUsername.requestFocus();
                                } else { // Password incorrect // Senha incorrecta
                                    etPassword.setError(getString(R.string.error_incorrect_password));
                                    etPassword.requestFocus();
                                }
                            } else { // If the server responds with error diplays warning message
                                     // Se o servidor responder erro, mostra aviso para o utilizador
                                CustomDialog(getString(R.string.stErro), getString(R.string.stErroServidor) + ".");
                            }
                        }

                        @Override
                        public void processCancelled() {

                        }
                    });
                    mServerTask.execute(new Parameter(BackendRequest.OPERATION, BackendRequest.OP_LOGIN), new Parameter(BackendRequest.USER, szUsername),
                            new Parameter(BackendRequest.PASSWORD, CBase64.encode(szPassword.getBytes())));
                }
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DUserConfig.dismiss();
            }
        });
    }

    /**
     * Checks if the demo was carried out
     * Verifica se a demo foi realizada
     */
    private void checkDemo() {
        Demo demo = Demo.getInstance();
        if (!szUser.isEmpty() && !szPwd.isEmpty() && nEnt > 0 && !szURL.isEmpty()) { // If the parameterizations are done removes the "demo" featured ("demo" refers to the operration of training the algorithm for facial recognition)
                                                                                     // Se as parametrizacoes estiverem todas feitas remove o modo "demo" (demo refere-se a operacao de treino do algoritmo de reconhecimento facial)
            if (demo.isDemo()) { // Checks if the demo was performed and removes the templates
                                 // Verifica se a demo foi executada e remove os modelos
                demo.setDemo(false);
                File dir = new File(getFilesDir(), Constants.TRAINING_FOLDER);
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String aChildren : children) {
                        File file = new File(dir, aChildren);
                        file.delete();
                    }
                }
                dir.delete();
            }
        }
    }

    /**
     * Displays the configuration of wireless dialog
     * Apresenta a caixa de dialogo da configuracao da wireless
     */
    public void showWIFIConfig() {
        DRWireless = new AppCompatDialog(this);
        DRWireless.setTitle(getString(R.string.stWirelessTitulo));
        DRWireless.setContentView(R.layout.dialog_wireless);
        DRWireless.show();

        SwitchCompat switcher = (SwitchCompat) DRWireless.findViewById(R.id.swMAC);
        Button btOk = (Button) DRWireless.findViewById(R.id.btOK);
        TextView tvMACList = (TextView) DRWireless.findViewById(R.id.tvMACList);

        switcher.setChecked(bWifiRes);
        switcher.setEnabled(false);

        ArrayList<ContentValues> alMACList = dbo.getAll(DBOperations.TABLE_MACADDRESS, "");
        String szMAC = "";
        for (int i = 0; i < alMACList.size(); i++)
            szMAC += alMACList.get(i).getAsString(DBOperations.MACADDRESS) + "\n";

        tvMACList.setText(szMAC);

        btOk.setOnClickListener(new View.OnClickListener() { // Button "Ok" that closes the dialog // Botao "Ok" que fecha a caixa de dialogo
            @Override
            public void onClick(View v) {
                DRWireless.dismiss();
            }
        });
    }

    /**
     * Displays the warning
     * @param stTitle Message title
     * @param stMessage Message text
     *                  Apresenta o aviso
     * @param stTitle Titulo da mensagem
     * @param stMessage Texto da mensagem
     */
    private void CustomDialog(String stTitle, String stMessage) {
        final Button button;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(stTitle)
                .setMessage(stMessage)
                .setPositiveButton(getString(R.string.stOK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        alertDialog = alertDialogBuilder.show();

        button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.colorPrimary));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null)
            alertDialog.dismiss();

        if (DRWireless != null)
            DRWireless.dismiss();

        if (DUserConfig != null)
            DUserConfig.dismiss();

        if (DServerConfig != null)
            DServerConfig.dismiss();

        if (mServerTask != null)
            mServerTask.cancel(true);

        if (m_bChangedConnection)
            FaceRecognitionActivity.setFirstTime(true);
    }
}
