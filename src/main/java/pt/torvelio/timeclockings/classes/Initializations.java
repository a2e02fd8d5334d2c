/*
 * Loads employees with their face templates, the employee-terminal list, permissions and Wi-Fi
 * restrictions from the database into one shared in-memory holder that other code reads through
 * its getters. Each initialize method reads either the demo table or the regular table, depending
 * on the static demo flag. getInstance refreshes that flag on every call, so the mode in force
 * when a loader runs decides where its data comes from. Loaders build a new list and then replace
 * the field, so lists handed out earlier keep their old contents. Restrictions stays null until
 * initializeRestrictions has run.
 */
package pt.torvelio.timeclockings.classes;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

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

        // The database helper is fetched once here and reused by every loader.
        dbo = DBOperations.getInstance(context);
        alEmployees = new ArrayList<Employee>();
        alEmployeesTerminals = new ArrayList<Integer>();
        alPermissions = new ArrayList<Permission>();
        mContext = context;
    }

    /**
     * The context is used only when the instance is first created; later calls keep the first
     * context and its DBOperations.
     */
    public static Initializations getInstance(Context context) {

        demo = Demo.getInstance().isDemo();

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

        // A fresh list is filled and assigned at the end, so an empty argument leaves an empty
        // employee list rather than the previous one.
        ArrayList<Employee> alE = new ArrayList<Employee>();

        ArrayList<ContentValues> templates;
        for (int i = 0; i < alEmployees.size(); i++) {

            if (demo)
                templates = dbo.getAll(alEmployees.get(i).getId(), DBOperations.TABLE_FACETEMPLATES_DEMO, new String[]{}, DBOperations.IDEMPLOYEE);
            else
                templates = dbo.getAll(alEmployees.get(i).getId(), DBOperations.TABLE_FACETEMPLATES, new String[]{}, DBOperations.IDEMPLOYEE);

            ArrayList<Templates> templatesArray = new ArrayList<Templates>();

            for (ContentValues value : templates) {
                templatesArray.add(new Templates(value.getAsInteger(DBOperations.IDTEMPLATE), value.getAsString(DBOperations.FILENAME)));
            }

            // Copies id, name, number and data from the argument and attaches the loaded
            // templates; the argument list itself is not kept.
            alE.add(new Employee(alEmployees.get(i).getId(), alEmployees.get(i).getName(), alEmployees.get(i).getNumber(),
                    alEmployees.get(i).getData(), templatesArray));
        }

        this.alEmployees = alE;

    }

    /**
     * Same as the list version but takes every row from the employee table, passing the
     * LASTCLOCKING column where the other version passes getData().
     */
    public void initializeEmployees() {

        ArrayList<ContentValues> employees;

        if (demo)
            employees = dbo.getAll(DBOperations.TABLE_EMPLOYEES_DEMO, "");
        else
            employees = dbo.getAll(DBOperations.TABLE_EMPLOYEES, "");

        ArrayList<Employee> alEmployees = new ArrayList<Employee>();

        for (ContentValues value : employees) {

            ArrayList<ContentValues> empTemplates;
            ArrayList<Templates> templatesArray = new ArrayList<Templates>();

            // One template query runs per employee row, so N employees cost N+1 queries.
            if (demo)
                empTemplates = dbo.getAll(value.getAsInteger(DBOperations.IDEMPLOYEE),DBOperations.TABLE_FACETEMPLATES_DEMO, new String[]{}, DBOperations.IDEMPLOYEE);
            else
                empTemplates = dbo.getAll(value.getAsInteger(DBOperations.IDEMPLOYEE),DBOperations.TABLE_FACETEMPLATES, new String[]{}, DBOperations.IDEMPLOYEE);

            for (ContentValues valueT : empTemplates) {
                templatesArray.add(new Templates(valueT.getAsInteger(DBOperations.IDTEMPLATE), valueT.getAsString(DBOperations.FILENAME)));
            }

            alEmployees.add(new Employee(value.getAsInteger(DBOperations.IDEMPLOYEE), value.getAsString(DBOperations.NAME),
                    value.getAsString(DBOperations.NUMBER), value.getAsString(DBOperations.LASTCLOCKING), templatesArray));
        }

        this.alEmployees = alEmployees;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up here.
     */
    public void initializeEmployeesTerminals(ArrayList<Integer> arrayList) {

        alEmployeesTerminals = arrayList;
    }

    public void initializeEmployeesTerminals() {

        ArrayList<ContentValues> empTerminals;

        if (demo)
            empTerminals = dbo.getAll(DBOperations.TABLE_EMPLOYEES_TERMINALS_DEMO, "");
        else
            empTerminals = dbo.getAll(DBOperations.TABLE_EMPLOYEES_TERMINALS, "");

        ArrayList<Integer> arTerminals = new ArrayList<Integer>();
        // Keeps only the employee id of each row, in row order and with any duplicates.
        for (ContentValues value : empTerminals) {
            arTerminals.add(value.getAsInteger(DBOperations.IDEMPLOYEE));
        }
        alEmployeesTerminals = arTerminals;
    }

    public void initializePermissions() {

        ArrayList<Permission> alP = new ArrayList<Permission>();

        ArrayList<ContentValues> contentValues;

        if (demo)
            contentValues = dbo.getAll(DBOperations.TABLE_PERMISSIONS_DEMO, "");
        else
            contentValues = dbo.getAll(DBOperations.TABLE_PERMISSIONS, "");

        // One Permission is built per permission-table row, holding its module id, change flag and
        // value.
        for (ContentValues value : contentValues)
            alP.add(new Permission(value.getAsInteger(DBOperations.IDMODULE), value.getAsBoolean(DBOperations.CHANGE), value.getAsString(DBOperations.VALUE)));

        alPermissions = alP;
    }

    public void initializeRestrictions() {

        // In demo mode Wi-Fi checking is off and no addresses are loaded, so checkRestrictions on
        // this object yields RESTRICTION_NONE.
        if (demo)
            res = new Restrictions(mContext, false, new ArrayList<String>());
        else {
            ArrayList<ContentValues> contentValues = dbo.getAll(DBOperations.TABLE_MACADDRESS, "");

            ArrayList<String> alMAC = new ArrayList<String>();
            // Reads the private preferences file; an unset key means no Wi-Fi restriction.
            boolean bWiFi = mContext.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).getBoolean(Constants.PREF_WIFI_RESTRICTION, false);

            // Each stored access point address is kept as read; Restrictions compares them
            // ignoring case.
            for (ContentValues value : contentValues)
                alMAC.add(value.getAsString(DBOperations.MACADDRESS));

            res = new Restrictions(mContext, bWiFi, alMAC);
        }
    }
}
