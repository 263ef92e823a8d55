package smx.tracker;

/**
 *  a class to store the standard deviations associated with a point measurement, one for every coordinate.
 *  The rotation standard deviations are only available for six DOF capable measurements.
 */

public class MeasurePointStdDev extends MeasurePointStats {
  /**
   * the producer private standard deviations real valued fields
   */
  private double    azStdDev,
                        zeStdDev,
                        distStdDev,
                        rotationAStdDev, rotationBStdDev, rotationCStdDev;
  
  /**
	 * the is six dof capable flag
	 */
	private boolean sixDofCapable;

	/**
   * the package-private constructor for a measurement without rotations
   */
  MeasurePointStdDev(double a, double z, double d){
			// Zero rotation deviations with the flag false, so the rotation getters throw instead
			// of returning these zeros.
			this(a,z,d,0,0,0,false);
		}
  /**
   * the package-private constructor
   */
  MeasurePointStdDev(double a, double z, double d, double rotA, double rotB, double rotC, boolean sixDOFCapable){
    // The flag alone decides whether the rotation getters answer; the stored rotation values are
    // kept either way.
    sixDofCapable = sixDOFCapable;
    azStdDev = a;
    zeStdDev = z;
    distStdDev = d;
    rotationAStdDev = rotA;
    rotationBStdDev = rotB;
    rotationCStdDev = rotC;
  }
  
  /**
   * get the azimuth standard deviation
   *
   * @return the current azimuth standard deviation of the measured azimuth
   */
  public double azimuthStdDev(){ return azStdDev; }

  /**
   * get the zenith standard deviation
   *
   * @return the current zenith standard deviation of the measured zenith
   */
  public double zenithStdDev(){  return zeStdDev; }

  /**
   * get the distance standard deviation
   *
   * @return the current distance standard deviation of the measured distance
   */
  public double distanceStdDev(){ return distStdDev; }
  
  /**
   * get the rotation A standard deviation
   *
   * @return the current rotation A standard deviation of the measured rotation A angle
   */
  public double rotationAStdDev() throws UnsupportedFeatureException { 
  	// Reading a rotation deviation from a measurement without six DOF data is an error, not a zero
  	// result.
  	if(!sixDofCapable)
  		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
  	
  	return rotationAStdDev; 
  }
  
  /**
   * get the rotation B standard deviation
   *
   * @return the current rotation B standard deviation of the measured rotation B angle
   */
  public double rotationBStdDev() throws UnsupportedFeatureException { 
  	// Same guard as rotation A: no six DOF capability means the stored value is never returned.
  	if(!sixDofCapable)
  		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
  		
  	return rotationBStdDev; 
  }

  /**
   * get the rotation C standard deviation
   *
   * @return the current rotation C standard deviation of the measured rotation C angle
   */
  public double rotationCStdDev() throws UnsupportedFeatureException { 
  	// Same guard as rotation A and B.
  	if(!sixDofCapable)
  		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
  		
  	return rotationCStdDev; 
  }

}
