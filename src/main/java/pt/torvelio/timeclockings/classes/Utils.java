/*
 * Static helpers that check network connectivity and build a device identifier from the IMEI or
 * the build serial.
 */
package pt.torvelio.timeclockings.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Utils {

    public static boolean isInternetConnected(Context context) {

        ConnectivityManager cm;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static String getUniqueID(Context context, String szAppId) {

        final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String myAndroidDeviceId;
        if (mTelephony.getDeviceId() != null) {
            String szIMEI = mTelephony.getDeviceId();
            // Drops the last IMEI character before appending the app id, so the 15-digit
            // 123456789012345 with id 7 becomes 123456789012347.
            myAndroidDeviceId = szIMEI.substring(0, szIMEI.length() - 1) + szAppId;
        } else {
            // Keeps only the digits of the serial; if fewer than 15 remain, the app id is simply
            // appended, otherwise the last digit is replaced by it.
            myAndroidDeviceId = Build.SERIAL.replaceAll("[^\\d]", "");

            if (myAndroidDeviceId.length() < 15)
                myAndroidDeviceId += szAppId;
            else
                myAndroidDeviceId = myAndroidDeviceId.substring(0, myAndroidDeviceId.length() - 1) + szAppId;
        }

        return myAndroidDeviceId;
    }
}
