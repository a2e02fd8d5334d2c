/*
 * Holds one permission record: a module number, a change flag and a value string, as built by
 * Initializations from permission table rows. The fields are package-private, so classes in this
 * package can read them directly.
 */
package pt.torvelio.timeclockings.classes;

public class Permission {

    int     nModule;
    boolean bChange;
    String  szValue;

    public Permission(int nModule, boolean bChange, String szValue) {

        this.nModule = nModule;
        this.bChange = bChange;
        this.szValue = szValue;
    }

    public int getModule() {

        return nModule;
    }

    public void setModule(int nModule) {

        this.nModule = nModule;
    }

    public boolean isChange() {

        return bChange;
    }

    public void setChange(boolean bChange) {

        this.bChange = bChange;
    }

    public String getValue() {

        return szValue;
    }

    public void setValue(String value) {
        this.szValue = value;
    }
}
