package smx.tracker;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import smx.utility.UnitsConversion;

/**
 * Base class for tracker applications. Holds the tracker and frame the application was started with
 * and the units configured through the application parameter string.
 */

public class TrackerApp extends JPanel{
  /**
   * flag to indicate that the application has exited
   */
  int appExitLock[]; 
  /**
   * the tracker from which the application was started. This value can be null.
   */
   protected Tracker trk;
   
   /**
   * the frame being used by the application. This value can be null.
   */
  protected JFrame frame;
  
  /**
	 * the length units conversion object
	 */
	protected UnitsConversion lengthUnits;

	/**
	 * the default length units sub keyword
	 */
	private final static String DEFAULT_LENGTH_NAME = "m";

	/**
	 * the default length units real value
	 */
	private final static double DEFAULT_LENGTH = 1.0;

	/**
	 * the default length units constant value
	 */
	private final static double DEFAULT_LENGTH_CONSTANT = 0.0;

	/**
	 * the default length units offset value
	 */
	private final static double DEFAULT_LENGTH_OFFSET = 0.0;

	/**
	 * the default number of decimal places for length
	 */
	private final static int DEFAULT_LENGTH_DECIMAL_PLACES = 8;

	/**
	 * the angular units conversion object
	 */
	protected UnitsConversion angularUnits;

	/**
	 * the default angular units sub keyword
	 */
	private final static String DEFAULT_ANGULAR_NAME = "rad";

	/**
	 * the default angular units real value
	 */
	private final static double DEFAULT_ANGULAR = 1.0;

	/**
	 * the default angular units constant value
	 */
	private final static double DEFAULT_ANGULAR_CONSTANT = 0.0;

	/**
	 * the default angular units offset value
	 */
	private final static double DEFAULT_ANGULAR_OFFSET = 0.0;

	/**
	 * the default number of decimal places for angular
	 */
	private final static int DEFAULT_ANGULAR_DECIMAL_PLACES = 7;

	/**
	 * the pressure units conversion object
	 */
	protected UnitsConversion pressureUnits;

	/**
	 * the default pressure units sub keyword
	 */
	private final static String DEFAULT_PRESSURE_NAME = "mmHg";

	/**
	 * the default pressure units real value
	 */
	private final static double DEFAULT_PRESSURE = 1.0;

	/**
	 * the default pressure units constant value
	 */
	private final static double DEFAULT_PRESSURE_CONSTANT = 0.0;

	/**
	 * the default pressure units offset value
	 */
	private final static double DEFAULT_PRESSURE_OFFSET = 0.0;

	/**
	 * the default number of decimal places for pressure
	 */
	private final static int DEFAULT_PRESSURE_DECIMAL_PLACES = 2;

	/**
	 * the temperature units conversion object
	 */
	protected UnitsConversion temperatureUnits;

	/**
	 * the default temperature units sub keyword
	 */
	private final static String DEFAULT_TEMPERATURE_NAME = "\u00b0C";

	/**
	 * the default temperature units real value
	 */
	private final static double DEFAULT_TEMPERATURE = 1.0;

	/**
	 * the default temperature units constant value
	 */
	private final static double DEFAULT_TEMPERATURE_CONSTANT = 0.0;

	/**
	 * the default temperature units offset value
	 */
	private final static double DEFAULT_TEMPERATURE_OFFSET = 0.0;

	/**
	 * the default number of decimal places for temperature
	 */
	private final static int DEFAULT_TEMPERATURE_DECIMAL_PLACES = 2;

	/**
	 * Minimum number of decimal places to use when displaying numbers
	 */
	private final static int MIN_DECIMAL_PLACES = 1;
  /**
     * default constructor
     *
     */
    public TrackerApp() {
    	 //initialize the api units
    	lengthUnits = new UnitsConversion(DEFAULT_LENGTH_NAME,DEFAULT_LENGTH,
				DEFAULT_LENGTH_CONSTANT, DEFAULT_LENGTH_OFFSET, DEFAULT_LENGTH_DECIMAL_PLACES);
		// Every units object starts at its default, so a missing or rejected units parameter
		// leaves a usable conversion in place.
		angularUnits = new UnitsConversion(DEFAULT_ANGULAR_NAME,DEFAULT_ANGULAR,
				DEFAULT_ANGULAR_CONSTANT, DEFAULT_ANGULAR_OFFSET, DEFAULT_ANGULAR_DECIMAL_PLACES);
		pressureUnits = new UnitsConversion(DEFAULT_PRESSURE_NAME,DEFAULT_PRESSURE,
				DEFAULT_PRESSURE_CONSTANT, DEFAULT_PRESSURE_OFFSET, DEFAULT_PRESSURE_DECIMAL_PLACES);
		temperatureUnits = new UnitsConversion(DEFAULT_TEMPERATURE_NAME, DEFAULT_TEMPERATURE,
				DEFAULT_TEMPERATURE_CONSTANT, DEFAULT_TEMPERATURE_OFFSET, DEFAULT_TEMPERATURE_DECIMAL_PLACES);
	
    	//initialize the object default state
        appExitLock = new int[1];
    }
	/**
	 * Parses "name,realValue[,decimalPlaces]". Any empty name, non-positive or unparsable value,
	 * or missing real value leaves the current length units unchanged.
	 */
	private void processLengthUnits(String lengthUnitsParam) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(lengthUnitsParam, ",");
			        
			// Read the length units name
			String name = tokenizer.nextToken().trim();
			// An empty name is rejected silently rather than creating unnamed units.
			if (0 == name.length()) {
				return;
			}

			// Read the length units real value
			double realValue = Double.parseDouble(tokenizer.nextToken().trim());
			// Zero or negative scale is rejected, which also keeps the derived decimal places
			// meaningful.
			if (realValue <= 0.0) {
				return;
			}

			// Length units take no constant or offset from the parameter; both stay zero.
			double constantValue = 0;

			double offsetValue = 0;
			
			int decimalPlaces;
			
			// Read the optional length units decimal places, derived from the real value when absent
			try { 
				decimalPlaces = Integer.parseInt(tokenizer.nextToken().trim());
		        // An explicit count below MIN_DECIMAL_PLACES rejects the whole parameter instead
		        // of being clamped.
		        if (decimalPlaces < MIN_DECIMAL_PLACES) {
		        	return;
		        }
		    }
            catch (NoSuchElementException e) {
            	// With no decimal count given, it is derived from the scale against the default
            	// metres with 8 places and clamped up to MIN_DECIMAL_PLACES.
            	decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion.calculateDecimalPlaces (DEFAULT_LENGTH, DEFAULT_LENGTH_DECIMAL_PLACES, realValue));
            }

			// The units object is replaced only after every field has passed, so a failure never
			// leaves it half updated.
			lengthUnits = new UnitsConversion(name, realValue, constantValue, offsetValue, decimalPlaces);

		} catch (NoSuchElementException e) {
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Same grammar and rejection rules as length units, against the radian default with 7 places.
	 */
	private void processAngularUnits(String angularUnitsParam) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(angularUnitsParam, ",");
			        
			// Read the angular units name
			String name = tokenizer.nextToken().trim();
			if (0 == name.length()) {
				return;
			}

			// Read the angular units real value
			double realValue = Double.parseDouble(tokenizer.nextToken().trim());
			if (realValue <= 0.0) {
				return;
			}

			double constantValue = 0;
			
			double offsetValue = 0;
			
			int decimalPlaces;
			
			// Read the optional angular units decimal places, derived from the real value when absent
			try { 
				decimalPlaces = Integer.parseInt(tokenizer.nextToken().trim());
		        if (decimalPlaces < MIN_DECIMAL_PLACES) {
		        	return;
		        }
		    }
            catch (NoSuchElementException e) {
            	// Derived against the radian default; never below MIN_DECIMAL_PLACES.
            	decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion.calculateDecimalPlaces (DEFAULT_ANGULAR, DEFAULT_ANGULAR_DECIMAL_PLACES, realValue));
            }

			angularUnits = new UnitsConversion(name, realValue, constantValue, offsetValue, decimalPlaces);

		} catch (NoSuchElementException e) {
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Same grammar and rejection rules as length units, against the mmHg default with 2 places.
	 */
	private void processPressureUnits(String pressureUnitsParam) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(pressureUnitsParam, ",");
			        
			// Read the pressure units name
			String name = tokenizer.nextToken().trim();
			if (0 == name.length()) {
				return;
			}

			// Read the pressure units real value
			double realValue = Double.parseDouble(tokenizer.nextToken().trim());
			if (realValue <= 0.0) {
				return;
			}

			double constantValue = 0;
			
			double offsetValue = 0;
			
			int decimalPlaces;
			
			// Read the optional pressure units decimal places, derived from the real value when absent
			try { 
				decimalPlaces = Integer.parseInt(tokenizer.nextToken().trim());
		        if (decimalPlaces < MIN_DECIMAL_PLACES) {
		        	return;
		        }
		    }
            catch (NoSuchElementException e) {
            	decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion.calculateDecimalPlaces (DEFAULT_PRESSURE, DEFAULT_PRESSURE_DECIMAL_PLACES, realValue));
            }

			pressureUnits = new UnitsConversion(name, realValue, constantValue, offsetValue, decimalPlaces);

		} catch (NoSuchElementException e) {
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Parses "name,realValue,offset[,decimalPlaces]". Unlike the other units, the offset is
	 * required; without it the whole parameter is ignored.
	 */
	private void processTemperatureUnits(String temperatureUnitsParam) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(temperatureUnitsParam, ",");
			        
			// Read the temperature units name
			String name = tokenizer.nextToken().trim();
			if (0 == name.length()) {
				return;
			}

			// Read the temperature units real value
			double realValue = Double.parseDouble(tokenizer.nextToken().trim());
			if (realValue <= 0.0) {
				return;
			}

            // The constant stays zero; only the offset is read from the parameter.
            double constantValue = 0;
            
            // Read the temperature units offset value
            double offsetValue = Double.parseDouble(tokenizer.nextToken().trim());

            int decimalPlaces;
            
			// Read the optional temperature units decimal places, derived from the real value when absent
			try { 
				decimalPlaces = Integer.parseInt(tokenizer.nextToken().trim());
		        if (decimalPlaces < MIN_DECIMAL_PLACES) {
		        	return;
		        }
		    }
            catch (NoSuchElementException e) {
            	// Derived against the default degrees Celsius with 2 places; never below
            	// MIN_DECIMAL_PLACES.
            	decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion.calculateDecimalPlaces (DEFAULT_TEMPERATURE, DEFAULT_TEMPERATURE_DECIMAL_PLACES, realValue));
            }

			temperatureUnits = new UnitsConversion(name, realValue, constantValue, offsetValue, decimalPlaces);

		} catch (NoSuchElementException e) {
		} catch (NumberFormatException e) {
		}
	}
	
	/**
	 * Process the units parameter. The first character is the option letter, the text up to the
	 * first '=' names the units type and the rest is handed to the matching units parser.
	 */
	private void processUnits(String unitsParam) {

		try {
			// A units option with no '=' is ignored.
			int firstEqual = unitsParam.indexOf("=");
			if (-1 == firstEqual) {
				return;
			}

			// Chop out the units type, skipping the option letter
			String unitsType = unitsParam.substring(1, firstEqual).trim();
			
			// Keep the units type value
			String unitsTypeParamValue;
			
			// Everything after the first '=' goes to the units parser, so later '=' characters
			// stay in the value.
			unitsTypeParamValue = unitsParam.substring(firstEqual+1).trim();

			// Matching is by prefix, so any type text starting with these words is accepted;
			// unknown types are ignored.
			if (unitsType.startsWith("Length")) {
				processLengthUnits (unitsTypeParamValue);
				return;
			} else if (unitsType.startsWith("Angular")) {
				processAngularUnits (unitsTypeParamValue);
				return;
			} else if (unitsType.startsWith("Pressure")) {
				processPressureUnits (unitsTypeParamValue);
				return;
			} else if (unitsType.startsWith("Temperature")) {
				processTemperatureUnits (unitsTypeParamValue);
				return;
			}
		} catch (IndexOutOfBoundsException e) {
		}

	}
   
  /**
     * constructor for the application
     *
     * @param param the parameter string to be used by the application
     * @param trk the tracker object to be used on behalf of the application, can be null
     * @param frame the main window to be used by the application
     * 
     */
    public TrackerApp( String param, Tracker trk, JFrame frame){
      // Defaults are set before parsing, so parameters only override what they name.
      this();
      //set the application class member variables
      this.trk = trk;
      this.frame = frame;
      //parse the parameter string
      parse(param);
    }


	/**
	 * Splits on '-' keeping the dashes as tokens; each option is the text after a run of dashes.
	 * Text before the first dash is ignored.
	 */
	private void parse(String param)
	{
		if (null == param) return;
	
		try {
			// Any '-' inside a value also splits it, so units values cannot contain negative
			// numbers.
			StringTokenizer apiTokenizer = new StringTokenizer(param, "-", true);
			
			// Ends only when the tokenizer runs out, via the NoSuchElementException caught below.
			while (true) {
				String token = apiTokenizer.nextToken();
				if (token.equals("-"))
				{
					// skip repeated dashes
					do {
						token = apiTokenizer.nextToken();
					} while (token.equals("-"));
					
					// An all-blank option trims to empty and is skipped.
					token = token.trim();
					if (0 == token.length()) {
						continue;
					}
					
					switch (token.charAt(0))
					{
						// Only the 'u' units option is acted on; other option letters are skipped.
						case 'u':
							processUnits(token);
							break;
							
						default:
							break;
					}
				}
			}
		} catch (NoSuchElementException e) {
		}
	}
  /**
 * to modify the parameters of the application at run time
 */
 public synchronized void modifyParameters( String param){
	//parse the parameter string
	parse(param);
 }

  /**
   * request the application to abort its current operation. Not supported by default.
   * 
   * @exception TrackerException thrown when the application cannot be aborted
   */  
  public void abortApp() throws TrackerException{
    // Subclasses that support aborting override this.
    throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
  }

  /**
   * returns the last application results
   */
  public ApplicationResults applicationResults()throws TrackerException{
    // The default result carries the localized unknown-result text and a zero value.
    return new ApplicationResults(Tracker.res.getString("Unknown_Result"),0L);
  }

  /**
     * waits until the environment in which this application has been started becomes stable.
 	 * Subclasses override this to implement their stability criteria; the default returns immediately.
     * 
     */
  public void waitUntilStable(){}

  /**
   * returns the percent completion of the application. Not supported by default.
   */
  public int applicationPercentComplete()throws TrackerException{
    throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
  }

   /**
     * return the application exit code.
     * @return the exit code value
     */
    public int applicationExitCode() throws TrackerException{
    	 // A fixed exit code of 4 by default.
    	 int retCode = 4;
      return retCode;
    }
  
  /**
     * stop the application. 
     * 
     */
  public void stop(){
  // References are dropped before the exit flag is set, so a woken waiter sees them already
  // cleared.
  trk = null;
  frame = null;
  
  //notify any one waiting on application exit
  synchronized( appExitLock){
      appExitLock[0] = 1;
      appExitLock.notifyAll();
  }
  }
}
