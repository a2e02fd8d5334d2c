/*
 * Holds the fixed values the app shares: web and image size limits, string keys, namespaced
 * preference keys, clocking result and type codes, file names for face training, and window codes.
 * The Restriction enum pairs each restriction kind with a fixed integer. adminPermissions links
 * three of the window codes to navigation menu item ids, so one window code can be turned into the
 * menu entry it enables.
 */
package pt.torvelio.timeclockings.classes;

import android.util.SparseIntArray;

import pt.torvelio.timeclockings.R;

public class Constants
{


    public static final Integer DEFAULT_WEB_PORT  = 80;
    public static final Integer ADMIN             = 1;

    /**
     * Target size in pixels for uploaded pictures: 100 wide by 120 high.
     */
    public static final Integer UPLOAD_IMAGE_WIDTH  = 100;
    public static final Integer UPLOAD_IMAGE_HEIGHT = 120;

    public static final String PICTURE_FILE  = "picture.jpg";

    public static final String FUNCIONARIO    = "funcionario";
    public static final String UTILIZADOR     = "utilizador";
    public static final String NUMERO         = "numero";
    public static final String NOME           = "nome";
    public static final String EMPRESA        = "empresa";
    public static final String OPERATION      = "operation";
    public static final String RESULT         = "result";

    /**
     * Request code for the settings screen, kept as a primitive int.
     */
    public static final int SETTINGS      = 1;

    /**
     * Name of the shared preferences file; the PREF_ keys below are stored inside it.
     */
    public static final String PREFERENCES = "prefs";
    public static final String FIRSTIME = "first";
    /**
     * Preference keys carry the package name as a prefix, so no two keys can clash; the
     * preferences hold the server, port, credentials, user, enterprise and registration values.
     */
    public static final String PREF_SERVER = "pt.torvelio.timeclockings.PREFERENCE_SERVER";
    public static final String PREF_PORT = "pt.torvelio.timeclockings.PREFERENCE_PORT";
    public static final String PREF_USERNAME = "pt.torvelio.timeclockings.PREFERENCE_USERNAME";
    public static final String PREF_PASSWORD = "pt.torvelio.timeclockings.PREFERENCE_PASSWORD";
    public static final String PREF_USER_ID = "pt.torvelio.timeclockings.PREFERENCE_USER_ID";
    public static final String PREF_ENTERPRISE = "pt.torvelio.timeclockings.PREFERENCE_ENTERPRISE";
    public static final String PREF_ENTERPRISE_NAME = "pt.torvelio.timeclockings.PREFERENCE_ENTERPRISE_NAME";
    public static final String PREF_REGISTERED = "pt.torvelio.timeclockings.PREFERENCE_REGISTERED";
    public static final String PREF_NEWCON = "pt.torvelio.timeclockings.PREFERENCE_NEWCON";

    public static final String PREF_WIFI_RESTRICTION = "pt.torvelio.timeclockings.PREFERENCE_RWIFI";

    public static final String TIPO                = "TIME_CLOCKINGS";

    /**
     * Each restriction kind has a fixed integer (none 0, Wi-Fi 1, location 2) that getValue
     * returns. Code that stores the number and reads it back depends on these values, so changing
     * one changes what stored numbers mean.
     */
    public  enum Restriction
    {
        RESTRICTION_NONE(0),
        RESTRICTION_WIFI(1),
        RESTRICTION_LOCATION(2);

        private final Integer value;

        Restriction(Integer value)
        {
            this.value = value;
        }

        public Integer getValue()
        {
            return value;
        }
    }

    public  final static String APPID = "2";

    /**
     * The MAX_ sizes are pixel bounds (480 by 640). MAX_SIZE and MEDIUM_SIZE are separate Integer
     * limits.
     */
    public static final int MAX_WIDTH  = 480;
    public static final int MAX_HEIGHT = 640;
    public static final Integer MAX_SIZE = 4096;
    public static final Integer MEDIUM_SIZE = 1024;

    public static final Integer ACTIVITY_HEIGHT_1 = 230;
    public static final Integer ACTIVITY_HEIGHT_2 = 260;

    // Raio da Terra em Km.
    public static final Integer EARTH_RADIUS = 6371;

    public static final String FILE_JPG = ".jpg";
    public static final String FILE_PNG = ".png";
    public static final String FILE_PGM = ".pgm";

    /**
     * Name of the cascade file used for face training. TRAINING_FOLDER is the folder under the app
     * files directory that FaceRecognition scans for training images.
     */
    public static final String TRAINING_FILE = "haarcascade_frontalface_alt.xml";
    public static final String TRAINING_FOLDER = "training";
    /**
     * This name follows the label-dash pattern that FaceRecognition parses: "1-train.png" splits
     * at '-' into "1", which gives label 1.
     */
    public static final String TRAINING_EMPTY_FILE = "1-train.png";

    public static final String EMPTY_FILE = "empty.png";

    public static final Integer OP_NONE = 0;
    public static final Integer OP_CAMERA_TEMPLATE = 1;

    /**
     * The clocking outcome codes (1 ok, 0 failed) are Integer objects, while the clocking type
     * codes below are primitive ints from 0 to 4.
     */
    public static final Integer CLOCKING_OK = 1;
    public static final Integer CLOCKING_FAILED = 0;

    public static final int CLOCKING_NOTYPE    = 0;
    public static final int CLOCKING_POINT     = 1;
    public static final int CLOCKING_ACCESS    = 2;
    public static final int CLOCKING_INCIDENT  = 3;
    public static final int CLOCKING_PRODUCTION= 4;

    public static final String ADMINISTRATOR = "Admin";
    public static final int READER_FACIAL = 0;
    public static final int READER_TIME_CLOCKINGS = 1;

    /**
     * Window codes in the 3000 range. UPLOAD_PHOTO has no entry in adminPermissions.
     */
    public static final Integer EMPLOYEES_WINDOW = 3010;
    public static final Integer TEMPLATES_WINDOW = 3020;
    public static final Integer  UPLOAD_PHOTO = 3021;
    public static final Integer SETTINGS_WINDOW = 3030;

    /**
     * The anonymous subclass fills the map in an instance initializer when the class loads. Keys
     * are window codes and values are menu item ids, so get(EMPLOYEES_WINDOW) returns
     * R.id.nav_employees, and get on a window code that is not a key returns 0.
     */
    public static final SparseIntArray adminPermissions = new SparseIntArray()
    {
        {
            put(EMPLOYEES_WINDOW, R.id.nav_employees);
            put(TEMPLATES_WINDOW, R.id.nav_template);
            put(SETTINGS_WINDOW, R.id.nav_settings);
        }
    };
}
