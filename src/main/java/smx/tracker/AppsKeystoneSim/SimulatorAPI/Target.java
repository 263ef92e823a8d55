/*
 * Holds a target's name, the name of the nest it is assigned to (kept in classmate) and a status
 * string. It can clone itself and format these three as one fixed-width row for a text list.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

public class Target implements Cloneable {
	
	private String target_name;
	private String  classmate;
	private String target_status;
	
	public Target()
	{
		target_name = "";
		classmate = "";
		target_status = "";
	}
	
	/**
	 * super.clone copies the three String references; since Strings are immutable, calling a
	 * setter on the copy leaves the original unchanged.
	 */
	public Object clone()
	{  
		try {
	       return (Target)super.clone();
	    } 
	    catch (CloneNotSupportedException e) 
	    { 
	       return null;
	    }
	}
	
	public Target(String target, String nest, String status)
	{
		target_name = target;
		classmate = nest;
		target_status = status;
	}
	
	/**
	 * Pads with spaces or truncates so the result is exactly length characters: ("ab", 4) gives
	 * "ab  " and ("abcdef", 4) gives "abcd". Null gives "", not padding, and a negative length
	 * throws from substring.
	 */
	public String addString(String str, int length)
	{
		String s = "";

		if (str != null)
		{
			if (length > str.length())
			{
				s += str;
				for (int i = 0; i<length - str.length(); i++)
					s += " ";
			}
			else
			{
				s += str.substring(0, length);
			}
		}
		return s;
	}
	/**
	 * Builds a 115-character row from 5 blanks and columns of 45, 45 and 20, provided no field is
	 * null.
	 */
	public String getInfoForTargetList()
	{
		String s = addString("", 5);

		s += addString(target_name, 45);
		s += addString(classmate, 45);
		s += addString(target_status, 20);


		return s;
	}
	public String getTargetName()
	{
		return target_name;
	}
	public String getClassmate()
	{
		return classmate;
	}
	
	public String getTargetStatus()
	{
		return target_status;
	}
	
	public void setTargetName(String tn)
	{
		target_name = tn;
	}
	
	public void setClassmate(String cla)
	{
		classmate = cla;
	}
	
	public void setTargetStatus(String sta)
	{
		target_status = sta;
	}


}
