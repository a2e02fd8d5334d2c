/*
 * Holds a process-wide demo mode flag in a lazily created shared instance; the flag is false until
 * setDemo is called.
 */
package pt.torvelio.timeclockings.classes;

public class Demo  
{
	private static Demo mInstance= null;
	private boolean bDemo;

	Demo()
	{
	}

	public static Demo getInstance()
	{
		if(mInstance == null)
			mInstance = new Demo();
		return mInstance;
	}

	public boolean isDemo()
	{
		return bDemo;
	}

	public void setDemo(boolean value)
	{
		bDemo = value;
	}
}
