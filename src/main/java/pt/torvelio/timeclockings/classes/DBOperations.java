/*
 * Wraps SQLiteOpenHelper as one shared instance. On first construction it copies a prebuilt
 * database from the app assets into the app's databases folder if the file is not there, then
 * opens it. Generic helpers take a table name and DBParameters column/value pairs, and return rows
 * as lists of ContentValues holding string values. Most helpers get a database from the helper and
 * close it before they return, so no connection stays open between calls. onUpgrade adds the
 * EmployeesTerminals tables when the stored schema is older than version 2.
 */
package pt.torvelio.timeclockings.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBOperations extends SQLiteOpenHelper
{
    // All Static variables
    // Database Version
    public static final int DATABASE_VERSION = 2;

    // Database Name
    public static final String DATABASE_NAME = "data";

    /**
     * Created by the first getInstance call and returned on every later call. The Context passed
     * on later calls is ignored.
     */
    private static DBOperations mInstance = null;

    /**
     * Used both as the helper's database name and as the asset that copyDatabase reads.
     * checkDataBase and openDataBase build DATABASE_NAME + ".db", which gives the same file name,
     * "data.db".
     */
    public static final String DATABASE_FILENAME = "data.db";
    public static final String DATABASE_FOLDER = "/databases/";
    // Database path
    private String DB_PATH;

    // Table Names
    public static final String TABLE_EMPLOYEES                = "Employees";
    public static final String TABLE_PERMISSIONS              = "Permissions";
    public static final String TABLE_EMPLOYEES_TERMINALS      = "EmployeesTerminals";
    public static final String TABLE_FACETEMPLATES            = "FaceTemplates";
    public static final String TABLE_CLOCKINGS                = "Clockings";
    public static final String TABLE_MACADDRESS               = "MACAddress";

    /**
     * Demo variants of the main tables. onUpgrade creates EmployeesTerminalsDemo and fills it with
     * employee ids 1001, 1002 and 1003.
     */
    public static final String TABLE_EMPLOYEES_DEMO                = "EmployeesDemo";
    public static final String TABLE_PERMISSIONS_DEMO              = "PermissionsDemo";
    public static final String TABLE_EMPLOYEES_TERMINALS_DEMO      = "EmployeesTerminalsDemo";
    public static final String TABLE_FACETEMPLATES_DEMO            = "FaceTemplatesDemo";

    // Frequently Used
    public static final String NAME           = "Name";
    public static final String NUMBER         = "Number";

    /**
     * Column names that callers pass as DBParameters names, as where-column arguments or inside
     * raw where strings.
     */
    public static final String IDEMPLOYEE                  = "IDEmployee";
    public static final String IDMODULE                    = "IDModule";
    public static final String IDCLOCKING                  = "IDClocking";
    public static final String IDUSER                      = "IDUser";
    public static final String IDTEMPLATE                  = "IDTemplate";
    public static final String TERMINALSERIALNUMBER        = "TerminalSerialNumber";
    public static final String COLLECTED                   = "Collected";
    public static final String DATE                        = "Date";
    public static final String HOUR                        = "Hour";
    public static final String PUNCHTYPE                   = "PunchType";
    public static final String LATITUDE                    = "Latitude";
    public static final String LONGITUDE                   = "Longitude";
    public static final String CHANGE                      = "Change";
    public static final String FILENAME                    = "Filename";
    public static final String MACADDRESS                  = "MACAddress";
    public static final String LASTCLOCKING                = "LastClocking";
    public static final String VALUE                       = "Value";
    public static final String READER                      = "Reader";
    public static final String READERTYPE                  = "ReaderType";

    // Copy buffer size
    public static Integer BUFFER_SIZE = 1024;

    /**
     * Set by openDataBase. The query helpers declare a local db from getReadableDatabase or
     * getWritableDatabase, which hides this field.
     */
    private SQLiteDatabase db;
    private Context mContext;

    /**
     * The constructor is private, so getInstance is the only way to get the helper.
     */
    public static DBOperations getInstance(Context ctx)
    {
        if (mInstance == null)
            mInstance = new DBOperations(ctx);

        return mInstance;
    }

    /**
     * DB_PATH is the parent of the files directory plus "/databases/". For a files directory
     * ending in "/files", this is the sibling databases folder, the same place SQLiteOpenHelper
     * uses.
     */
    private DBOperations(Context ctx)
    {
        super(ctx, DATABASE_FILENAME, null, DATABASE_VERSION);

        mContext    = ctx;
        DB_PATH     = mContext.getFilesDir().getParent() + "/databases/";

        if (db != null)
        {
            if(db.isOpen())
                close();
        }

        // The copy must finish before the open, because openDataBase opens the path directly and
        // does not go through the helper. An IOException is only printed, and construction goes
        // on.
        try
        {
            createDataBase();
            openDataBase();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        // Runs only when the databases folder itself is missing. It creates the folder and copies
        // the asset named DATABASE_NAME to DB_PATH + DATABASE_NAME, with no ".db" added.
        File f = new File(DB_PATH);
        if (!f.exists() && !f.isDirectory())
            try
            {
                if (f.mkdir())
                    copyDataBase();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * If data.db is missing, getReadableDatabase makes the helper create the folder and an empty
     * database, because onCreate adds nothing. close releases that file, and copyDatabase then
     * overwrites it with the asset. A failed copy is rethrown as an Error, so it is not caught by
     * the IOException handler in the constructor.
     */
    private void createDataBase() throws IOException
    {
        boolean dbExist = checkDataBase();

        if(!dbExist)
        {
            this.getReadableDatabase();
            this.close();
            try
            {
                copyDatabase();
            }
            catch (IOException e)
            {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Checks only that the file exists, not that it is a valid database. Any exception gives
     * false, which triggers a copy.
     */
    private boolean checkDataBase()
    {
        boolean checkDB = false;
        try
        {
            String myPath = DB_PATH + DATABASE_NAME + ".db";
            File dbfile = new File(myPath);
            checkDB = dbfile.exists();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return checkDB;
    }

    /**
     * NO_LOCALIZED_COLLATORS opens the file read-write without setting up locale collators, so the
     * copied file needs no android_metadata table.
     */
    private void openDataBase() throws SQLException
    {
        String myPath = DB_PATH + DATABASE_NAME + ".db";
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Left empty because the schema and the data come from the copied asset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * The helper calls this when the stored version is below DATABASE_VERSION (2). It adds both
     * terminal-employee tables and fills the demo table with three rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            db.execSQL("CREATE TABLE `EmployeesTerminals` (\n" +
                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                    "\t`IDEmployee`\tINTEGER,\n" +
                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                    ");");

            db.execSQL("CREATE TABLE `EmployeesTerminalsDemo` (\n" +
                    "\t`IDTerminalEmployees`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,\n" +
                    "\t`IDEmployee`\tINTEGER,\n" +
                    "\tFOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)\n" +
                    ");");

            db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1001);");
            db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1002);");
            db.execSQL("INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1003);");
        }
    }

    /**
     * Copies the asset data.db into DB_PATH/data.db in BUFFER_SIZE chunks. FileOutputStream
     * truncates any existing file, and the loop ends when read stops returning a positive count.
     */
    private void copyDatabase() throws IOException
    {
        InputStream mInput = mContext.getAssets().open(DATABASE_FILENAME);
        String outFileName = DB_PATH + DATABASE_NAME + ".db";
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[BUFFER_SIZE];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0)
        {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    /**
     * Same chunked copy as copyDatabase, but it reads the asset "data" and writes DB_PATH +
     * "data".
     */
    private void copyDataBase() throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        OutputStream myOutput = new FileOutputStream(DB_PATH + DATABASE_NAME);
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
        int length;
        while ((length = myInput.read(buffer))>0)
        {
            myOutput.write(buffer, 0, length);
        }
        myOutput.close();
        myOutput.flush();
        myInput.close();
    }

    /**
     * Counts rows by loading every row into a cursor; an empty table gives 0. The table name is
     * joined into the SQL as it is given.
     */
    public int getCount(String szTableName)
    {
        // Select All Query
        String countQuery = "SELECT  * FROM " + szTableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int nCount = cursor.getCount();
        cursor.close();

        return nCount;
    }

    /**
     * Returns the highest value in the id column plus one: an empty table gives 0 + 1 = 1, and a
     * highest id of 1003 gives 1004. LIMIT 1 means the loop body runs at most once.
     */
    public int getID(String stTable, String stIDName)
    {
        int iID = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + stIDName + " FROM " + stTable + " ORDER BY " + stIDName + " DESC LIMIT 1", null);

        if (c.moveToFirst())
        {
            do
            {
                iID = c.getInt(c.getColumnIndex(stIDName));
            }
            while (c.moveToNext());
        }

        c.close();

        return iID + 1;
    }

    /**
     * Inserts the pairs as string values and closes the database. It then returns
     * getLastInsertedRowID, which reopens the database and reads the table's AUTOINCREMENT
     * counter. That gives 0 for tables without AUTOINCREMENT, and a failed insert is not reported.
     */
    public int add(ArrayList<DBParameters> alParameters, String szTableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i=0; i < alParameters.size(); i++)
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());

        db.insert(szTableName, null, values);
        db.close(); // Closing database connection

        return getLastInsertedRowID(szTableName);
    }

    /**
     * SQLiteDatabase.insert returns -1 on error and the new row id otherwise, so any id of 0 or
     * more counts as added.
     */
    public boolean insert(ArrayList<DBParameters> alParameters, String szTableName)
    {
        boolean bAdded = false;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i=0; i < alParameters.size(); i++)
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());

        if(db.insert(szTableName, null, values) > -1)
            bAdded = true;

        db.close(); // Closing database connection

        return bAdded;
    }

    /**
     * Matches rows where column szWhere equals id, bound as a parameter: szWhere "IDEmployee" with
     * id 5 becomes "IDEmployee = ?" with "5". If no row matches, nothing changes and nothing is
     * reported.
     */
    public void update(int id, ArrayList<DBParameters> alParameters, String szTableName, String szWhere)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i=0; i < alParameters.size(); i++)
            values.put(alParameters.get(i).getName(), alParameters.get(i).getValue());

        db.update(szTableName, values, szWhere + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public void delete(String szTableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(szTableName, null, new String[]{});
        db.close();
    }

    /**
     * Deletes the rows whose szWhere column equals id, using the same binding as update.
     */
    public void delete(int id, String szTableName, String szWhere)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(szTableName, szWhere + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * szWhere is appended as raw text after the table name, so it must contain its own WHERE
     * keyword or be empty. "" gives "SELECT * FROM Employees " and returns every row. Each column
     * is read with getString, so numbers come back as text and NULL stays null. No rows gives an
     * empty list.
     */
    public ArrayList<ContentValues> getAll(String szTableName, String szWhere)
    {
        ArrayList<ContentValues> alValues = new ArrayList<>();

        // Select All Query
        String selectQuery = String.format("SELECT * FROM %s %s", szTableName, szWhere);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                ContentValues values = new ContentValues();

                for(int i=0; i < cursor.getColumnCount(); i++)
                    values.put(cursor.getColumnName(i), cursor.getString(i));

                alValues.add(values);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return alValues;
    }

    /**
     * Selects the columns in szParameters (null means all columns) from rows where column szWhere
     * equals id. Each row becomes a ContentValues of strings.
     */
    public ArrayList<ContentValues> getAll(int id, String szTableName, String[] szParameters, String szWhere)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ContentValues> alValues = new ArrayList<>();

        Cursor cursor = db.query(szTableName, szParameters, szWhere + "=?", new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                ContentValues values = new ContentValues();

                for(int i=0; i < cursor.getColumnCount(); i++)
                    values.put(cursor.getColumnName(i), cursor.getString(i));

                alValues.add(values);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return alValues;
    }

    /**
     * Reads the AUTOINCREMENT counter for szTable from SQLITE_SEQUENCE, which is the largest id
     * ever given out in that table. It is 0 when the table has no entry there.
     */
    public Integer getLastInsertedRowID(String szTable)
    {
        Integer nLastRowID = 0;

        String selectQuery = "SELECT seq from SQLITE_SEQUENCE WHERE name = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { szTable });

        if (c.moveToFirst())
        {
            nLastRowID = c.getInt(c.getColumnIndex("seq"));
        }

        c.close();

        return nLastRowID;
    }
}
