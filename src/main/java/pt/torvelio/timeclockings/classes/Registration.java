/*
 * Keeps one process-wide registration flag, false until setRegistered changes it; getInstance
 * creates the shared instance on its first call.
 */
package pt.torvelio.timeclockings.classes;

public class Registration {

    private static Registration mInstance = null;
    private              boolean        bRegistered = false;

    Registration() {

    }

    public static Registration getInstance() {

        if (mInstance == null)
            mInstance = new Registration();

        return mInstance;
    }

    public boolean isRegistered() {

        return bRegistered;
    }

    public void setRegistered(boolean bRegistered) {

        this.bRegistered = bRegistered;
    }
}
