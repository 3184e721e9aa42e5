package com.brabelia.resource.jdbc.spi;

import java.util.ResourceBundle;

/**
 * Reads the message texts of the JCALocal resource bundle by their numeric key.
 */
class JCALocalMessages {

	/** Bundle holding the texts */
	private ResourceBundle bundle;

	void setResourceBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Returns the unformatted text; JCAMessages fills in the details. An unknown key throws
	 * MissingResourceException.
	 */
	String getString(int key, String[] details) {
		// Details are not used here. setResourceBundle must come first, or this throws
		// NullPointerException.
		return bundle.getString(String.valueOf(key));
	}
}
