package smx.tracker;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import smx.utility.UnitsConversion;

/**
 * Base panel for tracker applications. It holds the tracker, the host frame, and the unit settings
 * that "-u" options can override.
 */
public class TrackerApp extends JPanel {
private static final int MIN_DECIMAL_PLACES = 1;
protected Tracker trk = null;
protected JFrame frame = null;
private static final String DEFAULT_LENGTH_NAME = "m";
private static final int DEFAULT_LENGTH_DECIMAL_PLACES = 8;
private static final String DEFAULT_ANGULAR_NAME = "rad";
private static final int DEFAULT_ANGULAR_DECIMAL_PLACES = 7;
private static final String DEFAULT_PRESSURE_NAME = "mmHg";
private static final int DEFAULT_PRESSURE_DECIMAL_PLACES = 2;
/**
 * The name is kept as the escape sequence shown here.
 */
private static final String DEFAULT_TEMPERATURE_NAME = "\u7648";
private static final int DEFAULT_TEMPERATURE_DECIMAL_PLACES = 2;
/**
 * Each default unit has a factor of 1.0 and an offset of 0.0, so values show in the base unit
 * until a "-u" option replaces it.
 */
protected UnitsConversion lengthUnits =
    new UnitsConversion(
    DEFAULT_LENGTH_NAME,
    1.0,
    0.0,
    0.0,
    DEFAULT_LENGTH_DECIMAL_PLACES);
protected UnitsConversion angularUnits =
    new UnitsConversion(
    DEFAULT_ANGULAR_NAME,
    1.0,
    0.0,
    0.0,
    DEFAULT_ANGULAR_DECIMAL_PLACES);
protected UnitsConversion pressureUnits =
    new UnitsConversion(
    DEFAULT_PRESSURE_NAME,
    1.0,
    0.0,
    0.0,
    DEFAULT_PRESSURE_DECIMAL_PLACES);
protected UnitsConversion temperatureUnits =
    new UnitsConversion(
    DEFAULT_TEMPERATURE_NAME,
    1.0,
    0.0,
    0.0,
    DEFAULT_TEMPERATURE_DECIMAL_PLACES);
/**
 * Exit flag: 0 while running, 1 after stop(). It is a one-element array so the array can act as
 * the monitor that stop() notifies on.
 */
int[] appExitLock = new int[1];
/**
 * Internal method to process Unit=Length.
 */
private void processLengthUnits(String str) {
  try {
    StringTokenizer st = new StringTokenizer(str, ",");
    String name;         // new units name
    double fromMeters;   // new units is fromMeters times the value in meters.
    int decimalPlaces;   // decimal places for new units.
    name = st.nextToken().trim();
    if (0 == name.length()) return; // no length units name.
    fromMeters = Double.parseDouble(st.nextToken().trim());
    if (0 >= fromMeters) return; // no unit conversion factor.
    try {
      decimalPlaces = Integer.parseInt(st.nextToken().trim());
      // This return happens before the assignment, so an explicit bad count rejects the whole
      // option. It does not fall back to the computed default.
      if (1 > decimalPlaces) return; // zero or negative number of decimal places.
    } catch (NoSuchElementException nsee) {
      decimalPlaces =
          Math.max(
          MIN_DECIMAL_PLACES,
          UnitsConversion.calculateDecimalPlaces(1.0, 8, fromMeters));
    }
    // The field is replaced only after every token has passed its check, so malformed input never
    // leaves a half-updated conversion.
    lengthUnits = new UnitsConversion(name, fromMeters, 0.0, 0.0, decimalPlaces);
  } catch (NoSuchElementException nsee) {
    return; // string is not well formed.
  } catch (NumberFormatException nfe) {
    return; // string is not well formed.
  }
}
/**
 * Internal method to process Unit=Angular.
 */
private void processAngularUnits(String str) {
  try {
    StringTokenizer st = new StringTokenizer(str, ",");
    String name;         // new units name
    double fromRadians;   // new units is fromRadians times the value in radians.
    int decimalPlaces;   // decimal places for new units.
    name = st.nextToken().trim();
    if (0 == name.length()) return; // no angle units name.
    fromRadians = Double.parseDouble(st.nextToken().trim());
    if (0 >= fromRadians) return; // no unit conversion factor.
    try {
      decimalPlaces = Integer.parseInt(st.nextToken().trim());
      if (1 > decimalPlaces) return; // zero or negative number of decimal places.
    } catch (NoSuchElementException nsee) {
      decimalPlaces =
          Math.max(
          MIN_DECIMAL_PLACES,
          UnitsConversion.calculateDecimalPlaces(1.0, 7, fromRadians));
    }
    angularUnits = new UnitsConversion(name, fromRadians, 0.0, 0.0, decimalPlaces);
  } catch (NoSuchElementException nsee) {
    return; // string is not well formed.
  } catch (NumberFormatException nfe) {
    return; // string is not well formed.
  }
}
/**
 * Internal method to process Unit=Pressure.
 */
private void processPressureUnits(String str) {
  try {
    StringTokenizer st = new StringTokenizer(str, ",");
    String name;         // new units name
    double fromKPa;      // new units is fromKPa times the value in KPa.
    int decimalPlaces;   // decimal places for new units.
    name = st.nextToken().trim();
    if (0 == name.length()) return; // no pressure units name.
    fromKPa = Double.parseDouble(st.nextToken().trim());
    if (0 >= fromKPa) return; // no unit conversion factor.
    try {
      decimalPlaces = Integer.parseInt(st.nextToken().trim());
      if (1 > decimalPlaces) return; // zero or negative number of decimal places.
    } catch (NoSuchElementException nsee) {
      decimalPlaces =
          Math.max(
          MIN_DECIMAL_PLACES,
          UnitsConversion.calculateDecimalPlaces(1.0, 2, fromKPa));
    }
    pressureUnits = new UnitsConversion(name, fromKPa, 0.0, 0.0, decimalPlaces);
  } catch (NoSuchElementException nsee) {
    return; // string is not well formed.
  } catch (NumberFormatException nfe) {
    return; // string is not well formed.
  }
}
/**
 * Internal method to process Unit=Temperature.
 */
private void processTemperatureUnits(String str) {
  try {
    StringTokenizer st = new StringTokenizer(str, ",");
    String name;          // new units name
    double fromKelvin;    // temperature in the new units = (temperature in Kelvin * fromKelvin) + k0;
    double k0;            // temperature in the new units = (temperatures in Kelvin * fromKelvin) + k0;
    int decimalPlaces;   // decimal places for new units.
    name = st.nextToken().trim();
    if (0 == name.length()) return; // no temperature units name.
    fromKelvin = Double.parseDouble(st.nextToken().trim());
    if (0 >= fromKelvin) return; // no unit conversion factor.
    k0 = Double.parseDouble(st.nextToken().trim());
    try {
      decimalPlaces = Integer.parseInt(st.nextToken().trim());
      if (1 > decimalPlaces) return; // zero or negative number of decimal places.
    } catch (NoSuchElementException nsee) {
      decimalPlaces =
          Math.max(
          MIN_DECIMAL_PLACES,
          UnitsConversion.calculateDecimalPlaces(1.0, 2, fromKelvin));
    }
    // The offset goes in the fourth constructor argument. The other unit types pass 0.0 there.
    temperatureUnits = new UnitsConversion(name, fromKelvin, 0.0, k0, decimalPlaces);
  } catch (NoSuchElementException nsee) {
    return; // string is not well formed.
  } catch (NumberFormatException nfe) {
    return; // string is not well formed.
  }
}
/**
 * Internal method to process Unit= parameters.
 */
private void processUnits(String str) {
  try {
    // get key/value pair.
    int equalSignIndex = str.indexOf("=");
    // A string with no '=' is ignored.
    if (-1 == equalSignIndex) return; // invalid param.
    String key = str.substring(1, equalSignIndex).trim();
    String value = str.substring(equalSignIndex + 1).trim();
    if (key.startsWith("Length")) {
      processLengthUnits(value);
    } else if (key.startsWith("Angular")) {
      processAngularUnits(value);
    } else if (key.startsWith("Pressure")) {
      processPressureUnits(value);
    } else if (key.startsWith("Temperature")) {
      processTemperatureUnits(value);
    } // else the key does not correspond to any unit type.
  } catch (IndexOutOfBoundsException ioobe) {
    return; // string is not well formed.
  }
}
/**
 * Internal method to set parameters.
 */
private void processParam(String str) {
  if (null == str) return;
  try {
    StringTokenizer st = new StringTokenizer(str, "-", true);
    while (true) {
      while (true) {
        if (st.nextToken().equals("-")) break; // scanning for next option.
      }
      String paramPair; // key/value pair.
      do {
        paramPair = st.nextToken();
      } while (paramPair.equals("-"));
      while (paramPair.trim().endsWith(",") && st.hasMoreTokens()) {
        paramPair = paramPair + st.nextToken(); // minus sign of a negative value.
        if (st.hasMoreTokens()) paramPair = paramPair + st.nextToken();
      }
      paramPair = paramPair.trim();
      // Only the 'u' (units) option is acted on. Every other option letter is skipped silently.
      switch (paramPair.charAt(0)) {
        case 'u':
          processUnits(paramPair);
          break;
        default:
        // unknown option
      }
    }
  } catch (NoSuchElementException nsee) {
    // end of parse string reached.
  }
}
public TrackerApp() {}
public TrackerApp(String params,
                  Tracker trackerInterface,
                  JFrame parentFrame) {
  appExitLock[0] = 0;
  trk = trackerInterface;
  frame = parentFrame;
  // Options are applied here, so a Tracker reference and frame are already stored when the
  // parameters are read.
  processParam(params); // set starting parameters for the application.
}
/**
 * This method is synchronized so that two concurrent modifications cannot interleave their unit
 * replacements.
 */
public synchronized void modifyParameters(String params) {
  processParam(params);
}
public void waitUntilStable() {
// There is nothing in this implementation of the waitUntilStable()
// method since there is no synchronous initialization.
}
/**
 * stop() releases the application's references and signals that the
 * application has exited.
 */
public void stop() {
  // release all heap space occupied by the application
  trk = null;
  frame = null;
  synchronized (appExitLock) {
    appExitLock[0] = 1;
    appExitLock.notifyAll();
  }
}
/**
 * abortApp() forces an asynchronous application to stop.
 */
public void abortApp() throws smx.tracker.TrackerException {
  throw new smx.tracker.UnsupportedFeatureException(
      "Feature not supported");
}
public int applicationExitCode() throws smx.tracker.TrackerException {
  // This always reports 4, whatever happened while the application ran.
  return 4; // Unknown.
}
/**
 * applicationResults() returns information from application that might
 * be displayed on a status line.
 */
public ApplicationResults applicationResults() throws smx.tracker.TrackerException {
  // This always returns a placeholder result with the value 0L.
  return new ApplicationResults("Unknown result", 0L);
}
/**
 * applicationPercentComplete() returns the percent completion of
 * the application.
 */
public int applicationPercentComplete() throws smx.tracker.TrackerException {
  throw new smx.tracker.UnsupportedFeatureException(
      "Feature not supported");
}
}
