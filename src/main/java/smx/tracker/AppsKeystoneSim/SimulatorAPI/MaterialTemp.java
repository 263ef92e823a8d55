package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
* This class defines the material temperature in the Simulator.
*/

public class MaterialTemp implements Cloneable
{
	private double temperature=0;
	// Status bits: 0x1 hardware error, 0x2 inaccurate, 0x40 manual, 0x200 and 0x400 supporting data.
	private int status=0;

	// Clone the material temperature
	@Override
	public Object clone()
	{
	try
		{
		// Both fields are primitives, so the field-by-field copy from super.clone shares nothing
		// with the original.
		return super.clone();
		}
	catch(CloneNotSupportedException e)
		{
		// Not reached while the class implements Cloneable.
		return null;
		}
	}

	public double getTemperature()
	{
	return temperature;
	}

	public void setTemperature(double temperature)
	{
	this.temperature = temperature;
	}

	public int getStatus()
	{
	return status;
	}

	public void setStatus(int status)
	{
	this.status = status;
	}

}
