package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
* This class defines the Noises in the Simulator.
*/

public class Noise implements Cloneable
{
	private double angularN=0;
	private double radialN=0;
	private double transverseN=0;
	private double temperatureN=0;
	
	// Clone the noise information
	@Override
	public Object clone()
	{
	try
		{
		return super.clone();
		}
	catch(CloneNotSupportedException e)
		{
		return null;
		}
	}
	
	// Get the noise information
	// return an array (a double array) with angularN, radialN, transverseN and temperature
	public double[] getNoise()
	{
	// A new array is built on each call, so callers cannot change the stored noise through it.
	return new double[] {angularN, radialN, transverseN, temperatureN};
	}

	// Store the information for Noise input
	public void setNoise(double[] noi)
	{
	// Expects at least four values, in the order angular, radial, transverse, temperature.
	angularN = noi[0];
	radialN = noi[1];
	transverseN = noi[2];
	temperatureN = noi[3];
	}

}
