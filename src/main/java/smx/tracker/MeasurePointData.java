package smx.tracker;

/**
 * Holds spherical measurement information about a single measured 
 * SMR. Also contains information indicating if the data is good, bad, 
 * or flawed.
 */

public class MeasurePointData
{
	private double timeStamp; 

	//azimuth
	private double az;
	//zenith
	private double ze;
	//distance
	private double dist;

	//status code (status of data), standard values defined below
	private int stat;

        //  Statistics available on this point
        private MeasurePointStats statisticsInfo;

	private double rotationA, rotationB, rotationC;

        private boolean sixDofCapable;
        private boolean sixDofData;

	/**
	 * The codes are contiguous from 0 to 2. The constructor rejects anything outside that range,
	 * so status() always returns one of these three.
	 */
	public final static int DATA_ACCURATE = 0;   //accurate data, no messages or errors occuring
	public final static int DATA_INACCURATE = 1; //inaccurate data, message reported
	public final static int DATA_ERROR = 2;      //inaccurate data, error occured.

        /**
         * Constructs a measure point data object.
         * 
         * @param timeStamp  the time stamp when the measurement was made
         * @param az  azimuth of the measure point
         * @param ze  zenith of the measure point
         * @param dist distance from tracked position
         * @param stat  status of the measure point
         * @param statisticsInfo  statistics of current measurement
         */
        MeasurePointData(double timeStamp, double az, double ze, double dist, int stat,
                         MeasurePointStats statisticsInfo) {
            //non-6DOF constructor
            this(timeStamp, az, ze, dist, stat, statisticsInfo, 0.0, 0.0, 0.0, false, false);
	}

        /**
         * Constructs a measure point data object.
         * 
         * @param timeStamp  the time stamp when the measurement was made
         * @param az  azimuth of the measure point
         * @param ze  zenith of the measure point
         * @param dist distance from tracked position
         * @param stat  status of the measure point
         * @param statisticsInfo  statistics of current measurement
         */
        MeasurePointData(double timeStamp, double az, double ze, double dist, int stat,
                         MeasurePointStats statisticsInfo, double rotationA, 
                         double rotationB, double rotationC, boolean sixDofCapable, 
			 boolean sixDofData)
        {
            this.sixDofCapable = sixDofCapable;
		// The range check relies on DATA_ACCURATE and DATA_ERROR being the lowest and highest
		// codes.
		if((stat < DATA_ACCURATE) || (stat > DATA_ERROR)) throw new IllegalArgumentException();
		this.timeStamp = timeStamp;
		this.az = az; this.ze = ze; this.dist = dist;
                this.rotationA = rotationA;
                this.rotationB = rotationB;
                this.rotationC = rotationC;
		this.stat = stat;
                this.statisticsInfo = statisticsInfo;
                this.sixDofData = sixDofData;
	}

	/**
	 * Method returns the time stamp of the measurement.
	 * @return time stamp.
	 */
	public double time(){return timeStamp;}

	/**
         * The azimuth value of the measure point.
	 * @return azimuth.
	 */
	public double azimuth(){return az;}

	/**
         * The zenith value of the measure point.
	 * @return zenith.
	 */
	public double zenith(){return ze;}

	/**
         * The distance value of the measure point.
	 * @return distance.
	 */
	public double distance(){return dist;}

	/**
	 * Method returns the status code of the data.
	 * @return status.
	 */
	public int status(){return stat;}

	  /** 
     * Gets the statistics for this point.
     *
     */
    public MeasurePointStats statistics()
    {
        // The constructor does not check statisticsInfo, so this returns whatever was passed,
        // including null.
        return statisticsInfo;                
    }

        /**
         * The rotation accessors throw unless the point was built as 6DOF-capable. Points from the
         * six-argument constructor never are, so they always throw.
         */
        public double rotationA() throws UnsupportedFeatureException {
            if(!sixDofCapable) {
                throw new UnsupportedFeatureException(Tracker.res.getString
                        ("Feature_Not_Supported"));
            }
                return rotationA;
        }
        
        public double rotationB() throws UnsupportedFeatureException {
            if(!sixDofCapable) {
                throw new UnsupportedFeatureException(Tracker.res.getString
                        ("Feature_Not_Supported"));
            }            
            return rotationB;
        }
        
        public double rotationC() throws UnsupportedFeatureException {
            if(!sixDofCapable) {
                throw new UnsupportedFeatureException(Tracker.res.getString
                        ("Feature_Not_Supported"));
            }            
            return rotationC;
        }
        
        /**
         * This flag is independent of sixDofCapable and never throws. A capable point may still
         * report false.
         */
        public boolean sixDofData() {
            return sixDofData;
        }
}
