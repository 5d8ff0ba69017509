package com.obmenix.isxc.usergroups.ui;

import com.obmenix.isxc.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Creates a resource bundle and provides an easy way to get the strings from it.
 *
 */
public class DirectResourceBundle extends PropertyResourceBundle {	
	/**
	 * ResourceBundle.getBundle resolves this base name on the classpath. If no bundle is found,
	 * class initialization fails, and every use of this class fails with it.
	 */
	private static final String BUNDLE_NAME = "com.obmenix.isxc.usergroups.ui.resource";
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle(BUNDLE_NAME);
	private static final Logger LOGGER = Logger.getInstance();
	
	private static final String EMPTY_STRING = "";
	
	
    /** Constructs a new property resource bundle with the given input stream containing the key = value entries.
     * 
     * @param stream The stream of properties.
     * @exception IOException if there is an error reading the input stream.
     */
    public DirectResourceBundle(InputStream stream) throws IOException {
    	super(stream);
    }
    
    
    /** Gets the string from the resource bundle that belongs to the given key.
     * <b>Note</b> that "directly" refers to getting the value from the property resource bundle as 
     * opposed to utilizing the {@link java.text.MessageFormat} class.<br>
     * 
     * @param key A string containing the name of the key to which the UI resource string to be retrieved belongs.
     * @return A string containing the UI resource string that belongs to the given resource bundle key.<br>
     *         Empty if there is no string for the given key.
     */
	public static String getStringDirect(String key) {
		// Never returns null: a missing key is logged and yields an empty string. A null key makes
		// getString throw NullPointerException, which is not caught here.
		String returnValue = null;
		try {
			returnValue = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			LOGGER.logError(e.getKey() + " could not be located in the resource bundle.", e);
		}
		// getString either returns a value or throws, so this is reached with null only after the
		// catch above.
		if (returnValue == null) {
			returnValue = EMPTY_STRING;
		}
		return returnValue;
	}
}
