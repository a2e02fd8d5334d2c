/*
 * Decides whether clocking is Wi-Fi restricted by comparing the access point the device is
 * connected to against a list of allowed addresses. checkRestrictions combines the stored Wi-Fi
 * flag, that address match and a network connectivity check from Utils.
 */
package pt.torvelio.timeclockings.classes;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class Restrictions {

    private ArrayList<String> alMAC;
    private boolean bWireless;

    private Context context;

    public Restrictions(Context context, boolean bWireless, ArrayList<String> alMAC) {

        this.bWireless = bWireless;
        this.alMAC = alMAC;

        this.context = context;
    }

    /**
     * Leaves context unset, so only getMACAddress and isWireless can be used on instances
     * built this way.
     */
    public Restrictions(boolean bWireless, ArrayList<String> alMAC) {

        this.bWireless = bWireless;
        this.alMAC = alMAC;
    }

    public Constants.Restriction checkRestrictions() {

        // Evaluates left to right and short-circuits: with the flag off, neither the address nor
        // the network is checked. For example, flag on, an unlisted access point and a connected
        // network give RESTRICTION_WIFI.
        return bWireless && !checkMACAddress() && Utils.isInternetConnected(context) ? Constants.Restriction.RESTRICTION_WIFI : Constants.Restriction.RESTRICTION_NONE;
    }

    public boolean isWireless()
    {
        return bWireless;
    }

    public boolean checkMACAddress() {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The BSSID is the connected access point's address; a null or empty value means no match,
        // and the comparison ignores letter case.
        String szMAC = wifiInfo.getBSSID();

        if (szMAC != null && !szMAC.isEmpty())
        {
            ArrayList<String> alMAC = getMACAddress();
            for (int i = 0; i < alMAC.size(); i++)
            {
                if (szMAC.toUpperCase().equals(alMAC.get(i).toUpperCase()))
                    return true;
            }
        }
        return false;
    }

    public ArrayList<String> getMACAddress() {

        return this.alMAC;
    }
}
