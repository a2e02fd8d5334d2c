/*
 * Pairs a template id with a file name; Initializations creates one per face template row, from
 * the IDTEMPLATE and FILENAME columns.
 */
package pt.torvelio.timeclockings.classes;

public class Templates {

    private Integer nIdTemplate;
    private String szFilename;

    public Templates(Integer nIdTemplate, String szFilename) {

        this.nIdTemplate = nIdTemplate;
        this.szFilename = szFilename;
    }

    public String getFilename() {

        return szFilename;
    }

    public Integer getIdTemplate() {

        return nIdTemplate;
    }

    public void setIdTemplate(Integer nIdTemplate) {

        this.nIdTemplate = nIdTemplate;
    }

    public void setFilename(String szFilename) {

        this.szFilename = szFilename;
    }
}
