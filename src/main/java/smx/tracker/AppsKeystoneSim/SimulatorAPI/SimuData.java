package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.util.LinkedList;

/**
* The SimuData class is used to store the simulation data. 
* It will be used in the dialogue by passing it into the dialogue,
* instead of passsing the information one by one. 
* Those data contains list trackers, nests, target list, material temperture, noise, 
* coordinate and the tracker that is currently selected.
*/

public class SimuData 
{	
	private LinkedList trackerList, nestList, targetList;
	private MaterialTemp materialTemp;
	private Noise noise;
	private int coordinate;
	private Trackers tracker;
	
	// Constructor
	public SimuData()
	{
		trackerList = new LinkedList();
		nestList = new LinkedList();
		targetList = new LinkedList();
		materialTemp = new MaterialTemp();
		noise = new Noise();
		coordinate = 0;
		tracker = new Trackers();
	}
	
	// Get the tracker list
	public LinkedList getTrackerList() 
	{ 
	    // Callers may edit the returned list freely. The stored list is unchanged until
	    // setTrackerList is called.
	    LinkedList tempList = new LinkedList();
		Trackers tempTracker = new Trackers();
		Trackers tempTrackerClone = new Trackers();
	
		for(int i = 0; i< trackerList.size(); i++) 
		{
			tempTracker = (Trackers) trackerList.get(i);
			tempTrackerClone = (Trackers) tempTracker.clone();
			tempList.add(i, tempTrackerClone);
		}
		return tempList;
	}
	
	// Get the nest list
	public LinkedList getNestList() 
	{ 
	  	LinkedList tempList = new LinkedList();
		Nest tempNest = new Nest();
		Nest tempNestClone = new Nest();
	
		for(int i = 0; i< nestList.size(); i++) 
		{
			tempNest = (Nest) nestList.get(i);
			tempNestClone = (Nest) tempNest.clone();
			tempList.add(i, tempNestClone);
		}
		return tempList;
	}
	
	// Get the target list
	public LinkedList getTargetList() 
	{ 
	   LinkedList tempList = new LinkedList();
		Target tempTarget = new Target();
		Target tempTargetClone = new Target();
	
		for(int i = 0; i< targetList.size(); i++) 
		{
			tempTarget = (Target) targetList.get(i);
			tempTargetClone = (Target) tempTarget.clone();
			tempList.add(i, tempTargetClone);
		}
		return tempList;
	}

	// Get the Material Temperature
	public MaterialTemp getMaterialTemp() { return (MaterialTemp) materialTemp.clone(); }
	
	// Get the noise information
	public Noise getNoise() { return (Noise) noise.clone(); }
	
	// Get the coordinate system
	public int getCoord() { return coordinate; }
	
	// Get the tracker that is currently selected
	public Trackers getTracker() { return (Trackers )tracker.clone(); }

	// Set the tracker list
	public void setTrackerList(LinkedList trl) { trackerList = trl; }
	
	// Set the nest list
	public void setNestList(LinkedList nel) { nestList = nel; }
	
	// Set the target list
	public void setTargetList(LinkedList tal) { targetList = tal; }
	
	// Set the material temprature
	public void setMaterialTemp(MaterialTemp mat) {materialTemp = mat; }
	
	// Set the noise information
	public void setNoise(Noise noi) {noise = noi; }
	
	// Set the coordinate system
	public void setCoord(int coord) { coordinate = coord; }
	
	// Set the tracker
	public void setTracker(Trackers trk) { tracker = trk;}
	
	// Change the coordinate
	public double[] coordTransfer(double[] point, double[] newOrigin, double[] rotation)
	{
		double Tx[][] = new double[3][3];
		double Ty[][] = new double[3][3];
		double Tz[][] = new double[3][3];
   		double[] v = new double[3];
   		double[] temp = new double[3];
   		temp[0] = point[2] * Math.sin(point[1]) * Math.cos(point[0]);
   		temp[1] = point[2] * Math.sin(point[1]) * Math.sin(point[0]);
   		temp[2] = point[2] * Math.cos(point[1]);
   		
   	  	for(int i = 0; i<3; i++)
   	  	{
   	     		v[i] = temp[i];
   	     		for(int j = 0; j<3; j++) 
   	     		{ 
   	        			if(i == j)
	       			{ 
   	       				Tx[i][j] = 1; 
      	       			Ty[i][j] = 1; 
       	      			Tz[i][j] = 1; 
         		   	}
		     	}
		}
		
      	//Set Transformation Matrix
      	Tx[1][1] = Math.cos(rotation[0]);
      	Tx[2][2] = Math.cos(rotation[0]);
      	Tx[1][2] = -Math.sin(rotation[0]);
      	Tx[2][1] = Math.sin(rotation[0]);

      	Ty[0][0] = Math.cos(rotation[1]);
      	Ty[0][2] = Math.sin(rotation[1]);
      	Ty[2][0] = -Math.sin(rotation[1]);
      	Ty[2][2] = Math.cos(rotation[1]);

      	Tz[0][0] = Math.cos(rotation[2]);
      	Tz[0][1] = Math.sin(rotation[2]);
      	Tz[1][0] = -Math.sin(rotation[2]);
      	Tz[1][1] = Math.cos(rotation[2]);
      	//Transformation
      	v = MatrixTimesVector(Tz, v);
      	v = MatrixTimesVector(Ty, v);
      	v = MatrixTimesVector(Tx, v);
      	//translation
      	for(int j = 0; j < 3; j++)
         		v[j] = v[j] + newOrigin[j];
      	temp = cart_to_sphere(v[0],v[1],v[2]);
   		return temp;
	}

	/**
	 * Works only on 3x3 matrices and 3-element vectors. data starts at zeros.
	 */
	public double[] MatrixTimesVector( double[][] mat, double[] vec)
	{
		double[] data = new double[3];
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 3; j++)
				 data[i] = data[i] + mat[i][j] * vec[j];
		return data;
	}
	
	//transform from sphere to cartesian
	public double[] sphere_to_cart(double az, double ze, double dist)
	{
		double [] cartesian = new double[3];
		cartesian[0] = dist * Math.sin(ze) * Math.cos(az);
		cartesian[1] = dist * Math.sin(ze) * Math.sin(az);
		cartesian[2] = dist * Math.cos(ze);
		return cartesian;
	}
	//transform from cartesian to sphere
	public double[] cart_to_sphere(double x, double y, double z)
	{	
		double [] sphere = new double[3];
		// Example: (-1,-1,0) gives atan(1)=PI/4, plus PI for y<0, giving 5PI/4, which wraps to
		// -3PI/4.
		if(x != 0)	{
			sphere[0] = Math.atan(y/x);
			if((x < 0 && y >= 0) || (x > 0 && y < 0))
				sphere[0] += Math.PI;
		}
		else if(y == 0)	{
			// the origin has no direction
			if(z == 0)
			    return null;
			else
				sphere[0] = 0;
		}
		else 
			sphere[0] = Math.PI/2;
		if(y < 0) 
			sphere[0] += Math.PI;
		sphere[2] = Math.sqrt((Math.pow(x,2) + Math.pow(y,2)) + Math.pow(z,2));
		// sphere[2] is nonzero here, because the origin has already returned null.
		sphere[1] = Math.acos(z/sphere[2]);
		
		// IEEEremainder wraps angles into [-PI, PI], so azimuths above PI come out negative.
		sphere[0] = Math.IEEEremainder(sphere[0], Math.PI*2);
		sphere[1] = Math.IEEEremainder(sphere[1], Math.PI*2);
		return sphere;
	}
	// Change back coordinate to front
	public double[] back_to_front(double az, double ze, double dist)
	{
		double front[] = new double[3];
		// Example: az=0.5 and ze=-1 give az=0.5+PI-2PI≈-2.64 and ze=1.
		az += Math.PI;
		az =Math.IEEEremainder(az,Math.PI*2);
		ze = -ze;
		ze =Math.IEEEremainder(ze,Math.PI*2);
		front[0] = az;
		front[1] = ze;
		front[2] = dist;
		return front;
	}
}
