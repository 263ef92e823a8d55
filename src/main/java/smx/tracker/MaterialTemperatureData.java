package smx.tracker;

/**
 * Data holder for the readings taken of the temperature sensors
 * on a tracker.
 */
public class MaterialTemperatureData {
    /**
     * This is one combined reading for all sensors, not a value per sensor.
     */
    private double temp;
    private int numSensorsUsed;
	
    /**
     * Create a MaterialTemperatureData object holding a temperature
     * reading based on data obtained from the temperature sensors
     * on the laser tracker.
     *
     * @param  temp  temperature reading for all sensors
     * @param  numSensorsUsed  number of sensors used to determine temp
     * @throws IllegalArgumentException if numSensorsUsed is not positive
     */
    MaterialTemperatureData(double temp, int numSensorsUsed) {
        // Zero or negative counts are rejected, so numSensors() is always at least 1. The
        // temperature itself is not range-checked.
        if(numSensorsUsed <= 0)
            throw new IllegalArgumentException(Tracker.res.getString("Invalid_Sensors"));
        this.temp = temp;
        this.numSensorsUsed = numSensorsUsed;
    }
    
    /** 
     * Obtain the temperature reading of the sensors on the laser tracker.
     * @return  the temperature reading of all sensors.
     */
    public double temperature(){return temp;}
    
    /**
     * Obtain the number of sensors used to determine the temperature reading.
     *
     * @return number of sensors used to determine the temperature reading
     */
    public int numSensors(){return numSensorsUsed;}
    
}
