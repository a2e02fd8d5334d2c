package pt.torvelio.timeclockings.classes;

import android.util.Base64;

/**
 * Base64 for the stored admin password and the clockings sent to the backend.
 */
public class CBase64
{
    public static String encode(byte[] bytes)
    {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decode(String szEncoded)
    {
        return new String(Base64.decode(szEncoded, Base64.DEFAULT));
    }
}
