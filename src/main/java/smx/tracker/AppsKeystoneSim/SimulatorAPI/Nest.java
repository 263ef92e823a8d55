package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/* The class contain the information of nest.
*/

public class Nest implements Cloneable
{

	private String nest_name;	// name of the nest
   private String classmate; //name of the target
	private String nest_status;	//tracking status
	private double[] position;	// position of nest
	
	//Empty Constructor that sets default values.
	public Nest()
	{
		nest_name = "";	// default name is empty
		classmate = "";	// no default classmates name is empty
		nest_status = "";	// default status is empty
		// Java zero-fills new arrays, so the default position is the origin.
		position = new double[3];	// default position is {0, 0, 0}

	}

	// Shallow copy of the nest
	public Object clone()
	{
		// A shallow clone shares the position array, but setAbsPosition and setRelPosition swap in
		// a new array rather than change the shared one.
		try
		{
			return (Nest)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			return null;
		}
		
	}

	// Constructor which sets values to given params.
	public Nest(String name, String target, String status, double[] pos)
	{
		nest_name = name;
      classmate = target;
		nest_status = status;
		position = pos;
	}

   //add string to another string with filling space
	public String addString(String str, int length)
	{
		String s = "";
        if(s != null)
		  {
             if(length > str.length())
              {   // if length if larger than str 
			     s += str;
				 for(int i = 0; i < (length - str.length()); i++)
				 {
				    s += " ";
                 }
              }
			  else  // if length is smaller than str
                 {
				   s += str.substring(0 , length);
                 }
		  }
			 
		return s;	
	}

	// Create data info about the nest, and store it in the string.
	public String getInfoForNestList()
	{
		
		// Five leading spaces, then fixed-width columns of 45, 45 and 20, so each row is 115
		// characters and lines up in a list.
		String s = addString("", 5);

		s += addString(nest_name, 45);
      s += addString(classmate, 45);
		s += addString(nest_status, 20);
	
        return s;

	}

   // return nest name
	public String getNestName()
	{
		return nest_name;
	}

   //return classmate name
	public String getClassmateName()
	{
		return classmate;
	}

	// return nest tracking status
	public String getTrackingStatus()
	{
		return nest_status;
	}
	
	// return position of nest
	public double[] getPosition()
	{
		double[] temp = new double[3];
		// Returns a copy, so callers cannot change the stored position through it; this assumes
		// the array has at least three elements.
		System.arraycopy(position, 0, temp, 0, 3);
		return temp;
	}

	// set nest name
	public void setNestName(String nestName)
	{
		nest_name = nestName;
	}
                                                                                     
	// set classmate name
	public void setClassmateName(String targetName)
	{
		classmate = targetName;
	}
                                                                                     
	// set tracking status
	public void setTrackingStatus(String trackingStatus)
	{
		nest_status = trackingStatus;
	}
    
	// set absoluate position
    public void setAbsPosition(double[] pos)
    {
		position = pos;
    }
    
	// set relative position
    public void setRelPosition(double[] pos)
    {
		// Stores the array as given, the same as setAbsPosition, with no conversion from relative
		// values.
		position = pos;
    }
}
