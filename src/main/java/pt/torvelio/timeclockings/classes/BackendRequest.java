/*
 * Runs one request to the time-report backend on a background thread and hands the parsed result
 * to a BackendResponse. The constructor resolves the base URL, either from the address cached in
 * Initializations or from the stored server preference, and doInBackground then picks Send (form
 * POST) or Transceive (GET with a query string) by task name. Both probe the base URL for an HTML
 * meta refresh, cache the address they use into Initializations, replace the "op" parameter value
 * with an encoded key, and parse the JSON reply with a parser chosen by the first parameter's raw
 * value. Any failure yields null, which reaches the delegate just as a success would.
 */
package pt.torvelio.timeclockings.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Patterns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.torvelio.timeclockings.adapters.AdapterDictionary;

/**
 * Each instance serves one execution, since AsyncTask allows execute only once per object; szTask,
 * fixed at construction, decides the request style.
 */
public class BackendRequest  extends AsyncTask<Parameter, Void, Object>{
    public static final String AGET= "AGet";
    public static final String APOST="APost";
    public static final String DATA = "data";
    /**
     * Milliseconds, used for both connect and read timeouts on every connection here, including
     * the redirection probe.
     */
    public static final Integer TIMEOUT = 10000;
    public static final String JSON_RESULT = "result";
    public static final String JSON_DAYS = "days";
    public static final String JSON_TYPE = "type";
    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_NUMBER = "number";
    public static final String JSON_CHANGE = "change";
    public static final String JSON_VALUE = "value";
    public static final String JSON_PERMISSIONS = "permissions";
    public static final String JSON_ENTERPRISES = "enterprises";
    public static final String JSON_EMPLOYEES = "employees";
    public static final String JSON_TEMPLOYEES = "temployees";
    public static final String JSON_DATE = "date";
    public static final String JSON_RST_WIFI = "rst_wifi";
    public static final String JSON_RST_WIFIS = "wifis";
    /**
     * The parameter with this name is the only one whose value is replaced by encryptConnection
     * before sending, so its raw value must be an integer.
     */
    public static final String OPERATION = "op";
    public static final String TYPE = "tp";
    public static final String ID = "id";
    public static final String USER = "usr";
    public static final String PASSWORD = "pwd";
    public static final String IMEI = "imei";
    public static final String ENTERPRISE = "ent";
    public static final String EMPLOYEE = "fnc";
    /**
     * Operation codes are compared as strings in getOperation against the raw value of the first
     * parameter; the two permission codes share one parser.
     */
    public static final String OP_ENTERPRISES = "1";
    public static final String OP_LOGIN = "2";
    public static final String OP_UPLOADPHOTO= "4";
    public static final String OP_FUNCPERMISSIONS = "5";
    public static final String OP_ADMINPERMISSIONS = "6";
    public static final String OP_EMPLOYEES = "11";
    public static final String OP_REGISTER = "12";
    public static final String OP_RESTRICTIONS = "13";
    public static final String OP_CLOCKING="15";
    public static final String OP_EMPLOYEES_TERMINALS = "21";
    public static final String MFCISAPI = "MfcISAPICommand";
    public static final String MFCENDPOINT = "TimeReportWeb.dll";
    /**
     * Appended to a base URL for GET requests; because it already opens the query with '?', each
     * later parameter is joined with '&'.
     */
    public static final String MFCISAPI_GET = "/TimeReportWeb.dll?MfcISAPICommand=AGet";
    public static final String MFCISAPI_POST = "/TimeReportWeb.dll";
    private final String szURL;
    private final String szTask;
    private Context mContext;
    private BackendResponse delegate = null;
    /**
     * SEND and TRANSCEIVE are the task names doInBackground accepts; GET and POST serve as HTTP
     * method names on the connection, not as tasks.
     */
    public final static String SEND = "SEND";
    public final static String TRANSCEIVE = "TRANSCEIVE";
    public final static String GET = "GET";
    public final static String POST = "POST";
    /**
     * Base or redirected address last used, written to Initializations so later requests built
     * with the three-argument constructor reuse it.
     */
    private String szConnectionAddress;

    /**
     * Takes an address from the caller; on the first run checkPreviousConnection may swap in the
     * stored server rebuilt with its port, and makeURL turns the result into a full base URL.
     */
    public BackendRequest(Context context, String szIPAddress, String szTask, BackendResponse delegate) {
        mContext = context;
        this.delegate = delegate;
        szIPAddress = checkPreviousConnection(szIPAddress);
        szURL = makeURL(szIPAddress);
        this.szTask = szTask;
        this.szConnectionAddress = "";
    }

    public BackendRequest(Context context, String szTask, BackendResponse delegate) {
        mContext = context;
        this.delegate = delegate;
        String szIPAddress;
        // An address cached by an earlier Send or Transceive is already a full URL, so it is used
        // as is, without makeURL.
        String szConnection = Initializations.getInstance(context).GetAddress();
        if(szConnection != null && !szConnection.isEmpty()) {
            szIPAddress = szConnection;
            szURL = szIPAddress;
        } else {
            // With nothing cached, falls back to the saved server preference and builds the URL
            // the same way as the other constructor.
            SharedPreferences sharedPref = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
            szIPAddress = sharedPref.getString(Constants.PREF_SERVER, "");

            szIPAddress = checkPreviousConnection(szIPAddress);
            szURL = makeURL(szIPAddress);
        }
        // szConnectionAddress stays null here until Send or Transceive sets it.
        this.szTask = szTask;

    }


    @Override
    protected Object doInBackground(Parameter... params) {
        Object o = null;
        // With no connection the request isn't attempted and null is returned, so the delegate
        // can't tell this apart from a failed request.
        boolean bConnected = Utils.isInternetConnected(mContext);
        if(bConnected) {
            // Only TRANSCEIVE and SEND are dispatched; any other task name leaves o null.
            switch (szTask) {
                case TRANSCEIVE:
                    o = Transceive(params);
                    break;
                case SEND:
                    o = Send(params);
                    break;
            }
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread; delegate must be non-null, and result is null for any kind of
        // failure.
        delegate.processFinish(result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task was cancelled, so the delegate
     * gets one callback or the other.
     */
    protected void onCancelled() {
        delegate.processCancelled();
    }

    /**
     * Posts the parameters as a form body and returns the parsed reply, or null on a non-200
     * status, unparseable reply or any exception.
     */
    private Object Send(Parameter... params) {
        Object result = null;
        try {
            String szRedirected;
            String szAddress = szURL;
            if (!szAddress.contains(MFCENDPOINT)) szAddress += ("/" + MFCENDPOINT);

            szConnectionAddress = szURL;
            // The probe fetches szURL, not szAddress, so it reads the base page; a meta refresh
            // target replaces the whole address and also becomes the cached connection address.
            szRedirected = checkForRedirection(szURL);
            if (!szRedirected.isEmpty()){
                szAddress = szRedirected;
                if (!szAddress.contains(MFCENDPOINT)) szAddress += ("/" + MFCENDPOINT);
                szConnectionAddress = szRedirected;
            }
            // Cached before the request is made, so the address is stored even if the POST below
            // fails.
            Initializations.getInstance(mContext).SetAddress(szConnectionAddress);

            URL url = new URL(szAddress);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod(POST);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            // The ISAPI command travels in the form body alongside the other parameters rather
            // than in the URL.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter(MFCISAPI, APOST);
            String szPValue = "";
            String szPName;
            for (Parameter param : params) {
                szPName = param.getName();
                // Only the op parameter is encoded; an op value that isn't an integer makes
                // encryptConnection throw, and the catch below turns that into a null result.
                if (szPName.equals(OPERATION)) {
                    szPValue = encryptConnection(param.getValue());
                } else {
                    szPValue = param.getValue();
                }
                builder.appendQueryParameter(szPName, szPValue);
            }
            // getQuery returns the encoded query string without the leading '?', which is exactly
            // the form-urlencoded body.
            String query = builder.build().getQuery();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The body must be written and closed before getResponseCode, which completes the
            // request and reads the status.
            writer.close();
            os.close();

            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = convertInputStreamToString(inputStream);

                // params[0] must be the op parameter, because its raw value picks the parser; an
                // empty params array throws here and yields null.
                result = getOperation(String.valueOf(params[0].getValue()), response);
            }
            urlConnection.disconnect();
            // Throwing only routes a null result through the stack-trace print below; null is
            // still what gets returned.
            if (result == null) throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the parameters in the query string of a GET and parses the JSON reply the same way
     * Send does.
     */
    private Object Transceive(Parameter... params){
        Object result = null;
        try {
            String szRedirected;
            String szAddress = szURL;
            if (!szAddress.contains(MFCENDPOINT) && params.length > 0) {
                szAddress += MFCISAPI_GET;
            }

            szConnectionAddress = szURL;
            szRedirected = checkForRedirection(szURL);
            if (!szRedirected.isEmpty()) {
                szAddress = szRedirected;
                if (!szAddress.contains(MFCENDPOINT) && params.length > 0)
                    szAddress += MFCISAPI_GET;
                szConnectionAddress = szRedirected;
            }
            String szPValue;
            String szPName;
            for (Parameter param : params) {

                szPName = param.getName();
                if (szPName.equals(OPERATION)) {
                    szPValue = encryptConnection(param.getValue());
                } else {
                    szPValue = param.getValue();
                }
                // Name and value are both percent-encoded with Uri.encode, and each parameter adds
                // '&name=value' after the command.
                szAddress += ("&" + Uri.encode(szPName) + "=" + Uri.encode(szPValue));
            }
            // Here the address is cached after the parameters are built but still before the
            // request is sent.
            Initializations.getInstance(mContext).SetAddress(szConnectionAddress);
            URL url = new URL(szAddress);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setRequestMethod(GET);
            // getResponseCode opens the connection and sends the GET; no explicit connect call is
            // made.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = convertInputStreamToString(inputStream);
                // Same dispatch as Send, so the op parameter must come first here too.
                result = getOperation(String.valueOf(params[0].getValue()), response);
            }
            urlConnection.disconnect();

            if (result == null) throw new Exception();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the page at szUrl and returns the URL from a meta refresh tag, or an empty string
     * when there is none or anything fails; callers treat empty as no redirection.
     */
    private String checkForRedirection(String szUrl) {
        String response = "";
        try {
            // This is a static switch, so it affects every HttpURLConnection in the process, not
            // just urlCon.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection urlCon = (HttpURLConnection) (new URL(szUrl).openConnection());
            urlCon.setConnectTimeout(TIMEOUT);
            urlCon.setReadTimeout(TIMEOUT);

            // The parser takes its input from urlCon, so the page is downloaded here.
            Parser parser =  new Parser(urlCon);
            NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(MetaTag.class));
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.elementAt(i);
                MetaTag meta = (MetaTag) node;
                String httpEquiv = meta.getHttpEquiv();
                // http-equiv is compared case-insensitively; only refresh tags count, and a later
                // match overwrites an earlier one.
                if (httpEquiv != null && httpEquiv.toLowerCase().equals("refresh")) {
                    String content = meta.getMetaContent();
                    Pattern pattern = Pattern.compile("\\d+\\;url\\=(.*)");
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        response = matcher.group(1);
                    }

                }
            }
            urlCon.disconnect();

        }  catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds a fixed-width numeric key from the operation, Constants.ADMIN, the stored user and
     * enterprise ids and today's date, then returns dcript.encrypt of it, so the result changes
     * each day.
     */
    private String encryptConnection(String szOperation) {
        DCript dcript = new DCript();

        Calendar calendar = Calendar.getInstance();
        SharedPreferences sharedPref = mContext.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        // Both ids fall back to 0 when not yet stored, giving zero-filled fields.
        int nId = sharedPref.getInt(Constants.PREF_USER_ID, 0);
        int nIdEnt = sharedPref.getInt(Constants.PREF_ENTERPRISE, 0);
        // Widths 2, 2, 5, 4, 2, 2, 4 give 21 digits when every value fits; for example op '15',
        // user 42 and enterprise 7 produce '15', the ADMIN field, '00042' and '0007'. Values wider
        // than their field aren't truncated, so the key grows. Calendar.MONTH is zero-based, hence
        // the +1.
        String szKey = String.format("%02d%02d%05d%04d%02d%02d%04d",
                Integer.parseInt(szOperation), Constants.ADMIN, nId,
                nIdEnt, calendar.get(Calendar.DAY_OF_MONTH),
                (calendar.get(Calendar.MONTH) + 1),
                calendar.get(Calendar.YEAR));

        return dcript.encrypt(szKey, 0);
    }

    /**
     * Decodes as ISO-8859-1 and joins lines with their terminators dropped, so a multi-line reply
     * becomes one string; the stream passed in is closed here.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, "iso-8859-1"));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * The rewrite runs only once per preferences store: while PREF_NEWCON is false it is set to
     * true, whatever happens next. When a port other than the default web port is stored, the
     * stored server is rebuilt as host:port/TimeReportWeb, saved and returned; otherwise the
     * argument comes back unchanged.
     */
    private String checkPreviousConnection(String szAddress) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        boolean bNewCon = sharedPref.getBoolean(Constants.PREF_NEWCON, false);
        String szReturn = szAddress;
        if (!bNewCon){
            SharedPreferences.Editor editor =sharedPref.edit();
            editor.putBoolean(Constants.PREF_NEWCON, true);
            String szIPAddress;
            // The rebuilt address comes from the stored server preference, not from szAddress.
            szIPAddress = sharedPref.getString(Constants.PREF_SERVER, "");
            int nPort = sharedPref.getInt(Constants.PREF_PORT, 0);
            if (nPort > 0 && nPort != Constants.DEFAULT_WEB_PORT) {
                try {
                    if (!szIPAddress.toLowerCase().startsWith("http://") && !szIPAddress.toLowerCase().startsWith("https://")) {
                        String szURL = String.format("http://%s", szIPAddress);
                        szIPAddress = getDomainName(szURL);
                        szIPAddress = String.format("http://%s:%d/%s", szIPAddress, nPort, "TimeReportWeb");
                    } else {
                        szIPAddress = getDomainName(szIPAddress);
                        szIPAddress = String.format("%s:%d/%s", szIPAddress, nPort, "TimeReportWeb");
                    }
                    editor.putString(Constants.PREF_SERVER, szIPAddress);
                    szReturn = szIPAddress;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // apply writes asynchronously; the value returned doesn't depend on the write
            // finishing.
            editor.apply();

        }
        return szReturn;
    }

    private static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        int port = uri.getPort();
        return domain.startsWith("www.") ? domain.substring(4) + (port > 0 ? ":" + port : "") : domain + (port > 0 ? ":" + port : "");
    }

    private String makeURL(String szAddress) {
        String szURL;
        if (checkIP(szAddress)) szURL = String.format("http://%s:8085/TimeReportWeb", szAddress);
        else {
            if(Patterns.WEB_URL.matcher(szAddress).matches()){
                if (!szAddress.toLowerCase().startsWith("http://") && !szAddress.toLowerCase().startsWith("https://"))
                    szURL = String.format("http://%s", szAddress.toLowerCase());
                else szURL = szAddress.toLowerCase();
                // Lower-casing the whole URL also lower-cases any path; the check is
                // case-insensitive, so an existing 'TimeReportWeb' segment isn't doubled.
                if (!szURL.toLowerCase().contains("timereportweb"))
                    szURL = String.format("%s/%s", szURL, "TimeReportWeb");
            }
            else szURL = String.format("%s%s", "http://files.example/", szAddress.toLowerCase());
        }
        return szURL;
    }

    /**
     * True only for four dot-separated integers each from 0 to 255; null, empty or non-numeric
     * input gives false.
     */
    public static boolean checkIP(String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) {
                return false;
            }

            // split drops trailing empty strings, so '1.2.3.4.' still yields four parts, and the
            // endsWith check below rejects it; an empty middle part, as in '1..3.4', fails in
            // parseInt.
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) {
                return false;
            }

            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            if ( ip.endsWith(".") ) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Parses szResult as a JSON object and picks a parser by op code. The return type depends on
     * the code, so callers must cast to match: ContentValues for login and register, Integer for
     * upload photo, Restrictions for restrictions, and ArrayLists for the rest. An unknown code or
     * invalid JSON gives null.
     */
    private Object getOperation(String szOp, String szResult){
        JSONObject JSONObj;
        Object obj = null;
        try {
            // Only JSONException is caught here; a NullPointerException from a parser meeting a
            // missing array passes up to the catch in Send or Transceive, which also return null.
            JSONObj = new JSONObject(szResult);
            switch (szOp) {
                case OP_LOGIN:
                    obj = doLogin(JSONObj);
                    break;
                case OP_ENTERPRISES:
                    obj = getEnterprises(JSONObj);
                    break;
                case OP_UPLOADPHOTO:
                    obj = getResult(JSONObj);
                    break;
                case OP_FUNCPERMISSIONS:
                case OP_ADMINPERMISSIONS:
                    obj = getPermissions(JSONObj);
                    break;
                case OP_EMPLOYEES:
                    obj = getEmployees(JSONObj);
                    break;
                case OP_REGISTER:
                    obj = getRegistration(JSONObj);
                    break;
                case OP_RESTRICTIONS:
                    obj = getRestrictions(JSONObj);
                    break;
                case OP_CLOCKING:
                    obj = getResultsClockings(JSONObj);
                    break;
                case OP_EMPLOYEES_TERMINALS:
                    obj = getEmployeesTerminals(JSONObj);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * id and type default to 0 when absent; name and number are put only when non-empty, so
     * callers must expect those keys to be missing.
     */
    private ContentValues doLogin(JSONObject JSONObj) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(JSON_ID, JSONObj.optInt(JSON_ID));
        contentValues.put(JSON_TYPE, JSONObj.optInt(JSON_TYPE));
        if (!JSONObj.optString(JSON_NAME).isEmpty())
            contentValues.put(JSON_NAME, JSONObj.optString(JSON_NAME));
        if (!JSONObj.optString(JSON_NUMBER).isEmpty())
            contentValues.put(JSON_NUMBER, JSONObj.optString(JSON_NUMBER));
        return contentValues;
    }

    private ArrayList<AdapterDictionary> getEnterprises(JSONObject JSONObj) {


        // optJSONArray gives null when the key is missing or isn't an array, and length() then
        // throws.
        JSONArray Enterprises = JSONObj.optJSONArray(JSON_ENTERPRISES);
        ArrayList<AdapterDictionary> alAdapterDictionary = new ArrayList<>();

        for(int i=0; i< Enterprises.length(); i++) {
            JSONObject Enterprise = Enterprises.optJSONObject(i);
            String name = Enterprise.optString(JSON_NAME);
            // Missing fields become an empty name and id 0.
            Integer id = Enterprise.optInt(JSON_ID);

            AdapterDictionary dc = new AdapterDictionary(id,name);

            alAdapterDictionary.add(dc);
        }
        return alAdapterDictionary;
    }

    private Integer getResult(JSONObject JSONObj) {
        // 0 when result is missing or not numeric.
        return JSONObj.optInt(JSON_RESULT);
    }

    private ArrayList<Permission> getPermissions(JSONObject JSONObj) {

        JSONArray Permissions = JSONObj.optJSONArray(JSON_PERMISSIONS);
        ArrayList<Permission> alPermissions = new ArrayList<>();
        for(int i=0; i< Permissions.length(); i++) {
            JSONObject Permission = Permissions.optJSONObject(i);
            // change defaults to false and value to an empty string when absent.
            alPermissions.add(new Permission(
                    Permission.optInt(JSON_ID),
                    Permission.optBoolean(JSON_CHANGE),
                    Permission.optString(JSON_VALUE)));
        }
        return alPermissions;
    }

    private ArrayList<Employee> getEmployees(JSONObject JSONObj) {

        JSONArray Employees = JSONObj.optJSONArray(JSON_EMPLOYEES);
        ArrayList<Employee> alEmployees = new ArrayList<>();
        for(int i=0; i< Employees.length(); i++) {
            JSONObject JSONEmployee = Employees.optJSONObject(i);
            // Each employee starts with an empty Templates list, and the date is kept as the
            // server's string.
            Employee employee = new Employee(
                    JSONEmployee.optInt(JSON_ID),
                    JSONEmployee.optString(JSON_NAME),
                    JSONEmployee.optString(JSON_NUMBER),
                    JSONEmployee.optString(JSON_DATE),
                    new ArrayList<Templates>());

            alEmployees.add(employee);
        }
        return alEmployees;
    }

    private ArrayList<Integer> getEmployeesTerminals(JSONObject JSONObj) {
        JSONArray EmployeesTerminals = JSONObj.optJSONArray(JSON_TEMPLOYEES);
        ArrayList<Integer> alEmployeesTerminals = new ArrayList<>();
        for(int i=0; i< EmployeesTerminals.length(); i++) {
            // Entries that aren't numbers become 0.
            alEmployeesTerminals.add(EmployeesTerminals.optInt(i));
        }
        return alEmployeesTerminals;
    }

    private ContentValues getRegistration(JSONObject JSONObj) {
        ContentValues contentValues = new ContentValues();
        // Both default to 0 when absent.
        contentValues.put(JSON_RESULT, JSONObj.optInt(JSON_RESULT));
        contentValues.put(JSON_DAYS, JSONObj.optInt(JSON_DAYS));
        return contentValues;
    }

    private Restrictions getRestrictions(JSONObject JSONObj) {
        // rst_wifi defaults to false; each entry of 'wifis' is kept as a string, and a missing
        // 'wifis' array throws in length().
        boolean bRstWifi = JSONObj.optBoolean(JSON_RST_WIFI);
        JSONArray Wifis = JSONObj.optJSONArray(JSON_RST_WIFIS);
        ArrayList<String> alMAC = new ArrayList<>();
        for (int i = 0; i < Wifis.length(); i++) {
            alMAC.add(Wifis.optString(i));
        }
        return new Restrictions(bRstWifi, alMAC);
    }

    private ArrayList<Integer> getResultsClockings(JSONObject JSONObj) {
        // Unlike getResult, 'result' is read here as an array of integers, one per entry, with
        // non-numeric entries becoming 0.
        JSONArray Results = JSONObj.optJSONArray(JSON_RESULT);
        ArrayList<Integer> alResults = new ArrayList<>();
        for (int i=0; i < Results.length(); i++) {
            alResults.add(Results.optInt(i));
        }

        return alResults;
    }
}
