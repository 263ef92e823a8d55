package smx.tracker;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * TrkSafeResourceBundle class
 *
 * A class to hold the localized strings used in this package. Lookups never fail; a missing
 * bundle or key yields the key itself.
 */


public class TrkSafeResourceBundle {
	
	/**
	 * the underlying bundle, null when it could not be loaded
	 */
	private ResourceBundle r;
	

	/**
	 * constructor
	 */
	private TrkSafeResourceBundle(String bundleFileName, Locale locale) {
		
		// A failed load is swallowed and r stays null; getString then falls back to the key.
		try {
                    // Looks up the bundle for the requested locale by the usual ResourceBundle
                    // rules.
                    r =  ResourceBundle.getBundle(bundleFileName, locale);
                    
		} 
		catch (Exception e) {
			
		}
	}

	/**
	 * The only way to create an instance; this never fails even if the bundle is missing.
	 */
	public static TrkSafeResourceBundle getBundle(String bundleFileName, Locale locale){
		TrkSafeResourceBundle b = new TrkSafeResourceBundle(bundleFileName, locale);
		
		return b;
	}
	
	public String getString(String key) {
		
		// Starts as the key so any failure returns the key itself.
		String s = key;
		
		try {
			// Throws when r is null or the key is missing; both cases are caught below.
			s = r.getString(key);
		}
		catch (Exception e) {
			
		}
		
		return s;
	}


}
