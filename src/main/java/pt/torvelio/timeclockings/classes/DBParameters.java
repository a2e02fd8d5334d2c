/*
 * One string column name and value pair; DBOperations puts each pair into a ContentValues. The
 * one-argument constructor leaves the value null.
 */
package pt.torvelio.timeclockings.classes;

public class DBParameters
{
    private String  szName;
    private String  szValue;

    public  String  getName()
    {
        return  szName;
    }
    public  void    setName(String szName)
    {
        this.szName = szName;
    }

    public  String  getValue()
    {
        return  szValue;
    }
    public  void    setValue(String szValue)
    {
        this.szValue = szValue;
    }

    public DBParameters(String szName, String szValue)
    {
        this.szName     = szName;
        this.szValue    = szValue;
    }

    public DBParameters(String szName)
    {
        this.szName     = szName;
    }
}
