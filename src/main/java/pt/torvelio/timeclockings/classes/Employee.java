/*
 * Holds one employee: an integer id, a name, a number kept as a string, a free-form data string
 * and a list of face templates. Getters and setters read and replace the fields directly. The
 * templates list is kept by reference, so changes to the list returned by getTemplates change this
 * employee's list.
 */
package pt.torvelio.timeclockings.classes;

import java.util.ArrayList;

public class Employee
{
    private int                     nId;
    private String                  szName;
    private String                  szNumber;
    private String                  szData;
    private ArrayList<Templates>    alTemplates;

    /**
     * Keeps every argument as given, including a null template list, with no checks.
     */
    public Employee(int nId, String szName, String szNumber, String szData,
                    ArrayList<Templates> alTemplates)
    {
        this.nId            = nId;
        this.szName         = szName;
        this.szNumber       = szNumber;
        this.szData         = szData;
        this.alTemplates    = alTemplates;
    }

    public int                  getId()
    {
        return  nId;
    }
    public ArrayList<Templates> getTemplates()
    {
        return  alTemplates;
    }
    public void                 setTemplates(ArrayList<Templates> alTemplates)
    {
        this.alTemplates = alTemplates;
    }

    public void     setId(int nId)
    {
        this.nId =  nId;
    }

    public String   getName()
    {
        return  szName;
    }
    public void     setName(String szName)
    {
        this.szName = szName;
    }

    public String   getNumber()
    {
        return  szNumber;
    }
    public void     setNumber(String szNumber)
    {
        this.szNumber = szNumber;
    }

    public String   getData()
    {
        return  szData;
    }
    public void setData(String szData)
    {
        this.szData = szData;
    }
}
