package pt.torvelio.timeclockings.adapters;

public class AdapterDictionary {
    private String szValue;
    private Integer szID;

    public AdapterDictionary(Integer szID, String szValue) {
        this.szValue = szValue;
        this.szID = szID;
    }

    public String getValue() {
        return this.szValue;
    }

    public void setValue(String szValue) {
        this.szValue = szValue;
    }

    public Integer getID() {
        return this.szID;
    }

    public void setID(Integer szID) {
        this.szID = szID;
    }

    @Override
    public String toString() {
        return szValue;
    }
}
