/*
 * Pairs an integer id with a display string; toString returns only the string, so a list that
 * shows items through toString displays the name while the id travels with it.
 */
package pt.torvelio.timeclockings.adapters;

public class AdapterDictionary {
    private String szValue;
    private Integer nID;

    public AdapterDictionary(Integer nID, String szValue) {
        this.szValue = szValue;
        this.nID = nID;
    }

    public String getValue() {
        return this.szValue;
    }

    public void setValue(String szValue) {
        this.szValue = szValue;
    }

    public Integer getID() {
        return this.nID;
    }

    public void setID(Integer nID) {
        this.nID = nID;
    }

    @Override
    public String toString() {
        return szValue;
    }
}
