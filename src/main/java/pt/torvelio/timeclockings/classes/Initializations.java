package pt.torvelio.timeclockings.classes;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide holder of the employee, terminal, permission and restriction data read from the
 * database. Each initialize method builds a new list and swaps it in, so lists already returned by
 * the getters stop tracking later reloads.
 */
public class Initializations {

    private ArrayList<Employee>    alEmployees;
    private ArrayList<Integer>     alEmployeesTerminals;
    private ArrayList<Permission>  alPermissions;
    private Restrictions           res;
    private String                 szAddress;
    private DBOperations           dbo;
    private Context                mContext;

    private static boolean         demo;
    private static Initializations mInstance = null;

    Initializations(Context context) {

        dbo = DBOperations.getInstance(context);
        alEmployees = new ArrayList<Employee>();
        alEmployeesTerminals = new ArrayList<Integer>();
        alPermissions = new ArrayList<Permission>();
        mContext = context;
    }

    public static Initializations getInstance(Context context) {

        // The demo flag is re-read on every call, even when the instance already exists, so later
        // initialize calls use the demo or live tables according to the current mode.
        demo = Demo.getInstance().isDemo();

        // Lazy creation is unsynchronized, and the first caller's context is kept for the life of
        // the instance.
        if (mInstance == null)
            mInstance = new Initializations(context);

        return mInstance;
    }

    public void SetAddress(String szAddress) {

        this.szAddress = szAddress;
    }

    public String GetAddress() {

        return this.szAddress;
    }

    /**
     * Returns the held list itself, so changes made by callers show up here until the next
     * initialize call replaces it.
     */
    public ArrayList<Employee> getAlEmployees() {

        return alEmployees;
    }

    public ArrayList<Integer> getAlEmployeesTerminals() {
        return alEmployeesTerminals;
    }

    public Restrictions getRestrictions() {
        return res;
    }

    public ArrayList<Permission> getAlPermissions() {
        return alPermissions;
    }

    /**
     * Initializes Employees passed as argument and fill in an arrayList of them, getting
     * his Templates
     *
     * @param alEmployees ArrayList containing employees with all except ArrayList of their Templates
     */
    public void initializeEmployees(ArrayList<Employee> alEmployees) {

        // Builds a new list, leaving the argument untouched. Only id, name, number and data are
        // carried over; templates are reloaded from the database.
        ArrayList<Employee> alE = new ArrayList<Employee>();

        ArrayList<ContentValues> templates;
        for (int i = 0; i < alEmployees.size(); i++) {

            if (demo)
                templates = dbo.getAll(alEmployees.get(i).getId(), "FaceTemplatesDemo", new String[]{}, "IDEmployee");
            else
                templates = dbo.getAll(alEmployees.get(i).getId(), "FaceTemplates", new String[]{}, "IDEmployee");

            ArrayList<Templates> templatesArray = new ArrayList<Templates>();

            for (ContentValues value : templates) {
                templatesArray.add(new Templates(value.getAsInteger("IDTemplate"), value.getAsString("Filename")));
            }

            alE.add(new Employee(alEmployees.get(i).getId(), alEmployees.get(i).getName(), alEmployees.get(i).getNumber(),
                    alEmployees.get(i).getData(), templatesArray));
        }

        this.alEmployees = alE;

    }

    public void initializeEmployees() {

        ArrayList<ContentValues> employees;

        if (demo)
            employees = dbo.getAll("EmployeesDemo", "");
        else
            employees = dbo.getAll("Employees", "");

        ArrayList<Employee> alEmployees = new ArrayList<Employee>();

        // Runs one template query per employee row.
        for (ContentValues value : employees) {

            ArrayList<ContentValues> empTemplates;
            ArrayList<Templates> templatesArray = new ArrayList<Templates>();

            if (demo)
                empTemplates = dbo.getAll(value.getAsInteger("IDEmployee"),"FaceTemplatesDemo", new String[]{}, "IDEmployee");
            else
                empTemplates = dbo.getAll(value.getAsInteger("IDEmployee"),"FaceTemplates", new String[]{}, "IDEmployee");

            for (ContentValues valueT : empTemplates) {
                templatesArray.add(new Templates(valueT.getAsInteger("IDTemplate"), valueT.getAsString("Filename")));
            }

            // The LastClocking column fills the same slot that the other overload fills from
            // getData().
            alEmployees.add(new Employee(value.getAsInteger("IDEmployee"), value.getAsString("Name"),
                    value.getAsString("Number"), value.getAsString("LastClocking"), templatesArray));
        }

        this.alEmployees = alEmployees;
    }

    public void initializeEmployeesTerminals(ArrayList<Integer> arrayList) {

        alEmployeesTerminals = arrayList;
    }

    public void initializeEmployeesTerminals() {

        ArrayList<ContentValues> empTerminals;

        if (demo)
            empTerminals = dbo.getAll("EmployeesTerminalsDemo", "");
        else
            empTerminals = dbo.getAll("EmployeesTerminals", "");

        ArrayList<Integer> arTerminals = new ArrayList<Integer>();
        for (ContentValues value : empTerminals) {
            // Only the employee id is kept from each row, in query order and without removing
            // duplicates.
            arTerminals.add(value.getAsInteger("IDEmployee"));
        }
        alEmployeesTerminals = arTerminals;
    }

    public void initializePermissions() {

        ArrayList<Permission> alP = new ArrayList<Permission>();

        ArrayList<ContentValues> contentValues;

        if (demo)
            contentValues = dbo.getAll("PermissionsDemo", "");
        else
            contentValues = dbo.getAll("Permissions", "");

        for (ContentValues value : contentValues)
            alP.add(new Permission(value.getAsInteger("IDModule"), value.getAsBoolean("Change"), value.getAsString("Value")));

        alPermissions = alP;
    }

    public void initializeRestrictions() {

        // In demo mode the Wi-Fi check is always off with an empty access-point list, so
        // checkRestrictions yields RESTRICTION_NONE.
        if (demo)
            res = new Restrictions(mContext, false, new ArrayList<String>());
        else {
            ArrayList<ContentValues> contentValues = dbo.getAll("MACAddress", "");

            ArrayList<String> alMAC = new ArrayList<String>();
            // Reads the private preferences file; an unset key means no Wi-Fi restriction.
            boolean bWiFi = mContext.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).getBoolean(Constants.PREF_WIFI_RESTRICTION, false);

            for (ContentValues value : contentValues)
                alMAC.add(value.getAsString("MACAddress"));

            res = new Restrictions(mContext, bWiFi, alMAC);
        }
    }
}
