/*
 * Holds a mutable pair of name and value strings, set together by the constructor and changeable
 * afterwards through setters.
 */
package pt.torvelio.timeclockings.classes;

public class Parameter {

    private String szName;
    private String szValue;

    public String getName() {

        return szName;
    }

    public void setName(String szName) {

        this.szName = szName;
    }

    public String getValue() {

        return szValue;
    }

    public void setValue(String szValue) {

        this.szValue = szValue;
    }

    public Parameter(String szName, String szValue) {

        this.szName = szName;
        this.szValue = szValue;
    }
}
