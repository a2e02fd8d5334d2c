/*
 * Holds one employee row for AdapterLVEmployees: the name and info strings shown as text, and a
 * flag deciding whether the template icon appears.
 */
package pt.torvelio.timeclockings.adapters;

public class ItemLVEmployees{
    private String szNomeFuncionario;
    private String szInfoFuncionario;
    /**
     * Read through hasTemplate; false makes AdapterLVEmployees hide the row's template icon.
     */
    private boolean bHasTemplate;

    public ItemLVEmployees(String nomeFuncionario, String infoFuncionario, boolean hasTemplate)
    {
        szNomeFuncionario = nomeFuncionario;
        szInfoFuncionario = infoFuncionario;
        bHasTemplate = hasTemplate;
    }

    public String getNomeFuncionario() {
        return szNomeFuncionario;
    }

    public void setNomeFuncionario(String szNomeFuncionario) {
        this.szNomeFuncionario = szNomeFuncionario;
    }

    public String getInfoFuncionario() {
        return szInfoFuncionario;
    }

    public void setInfoFuncionario(String szInfoFuncionario) {
        this.szInfoFuncionario = szInfoFuncionario;
    }

    public boolean hasTemplate() {
        return bHasTemplate;
    }

    public void setHasTemplate(boolean hasTemplate) {
        this.bHasTemplate = hasTemplate;
    }

}
