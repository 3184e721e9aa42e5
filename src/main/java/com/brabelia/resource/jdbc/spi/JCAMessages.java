package com.brabelia.resource.jdbc.spi;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the JCALocal resource bundle and prefixes them with the
 * connector name.
 */
public class JCAMessages{

	/**  Reserved for CVS Keyword Substitution */
	private static String footprint = "$Revision:   3.2.7.0  $";
	
	/** Connector name */	
	private String connectorName;
	
	/** ResourceBundle for all messages */
	private static JCALocalMessages localMessages;
	
	/** Prepare it */
	static{
		// Loaded once per class. If the bundle is missing, class initialization fails and
		// JCAMessages cannot be used at all.
		ResourceBundle bundle = ResourceBundle.getBundle("com.brabelia.resource.jdbc.spi.JCALocal");
		localMessages = new JCALocalMessages();
		localMessages.setResourceBundle(bundle);
	}
	
	/**
	 * Constructor
	 * @param connectorName connector name
	 */
	public JCAMessages(String connectorName){
		this.connectorName = connectorName;
	}

	public String getMessage( int messageKey, String[] details ){
		String message = null;
		try{
			message = localMessages.getString( messageKey, details );
		}catch( MissingResourceException e ){
			// Details are dropped so MessageFormat is not applied to the fallback text.
			message = "(Internal Error) Message not found.";
			details = null;
		}
		return formatMessage( message, details );
	}

	/**
	 * The prefix is added before formatting, so the prefix also goes through MessageFormat. A
	 * quote or brace in connectorName is read as format syntax.
	 */
	protected String formatMessage( String message, String[] details ){
		//Start with the base message string
		String formattedMessage = null;
		//Add the Connector name 
		if (connectorName == null)
			formattedMessage = "[Acme][Common JDBC Resource Adaptor]";
		else
			formattedMessage = "[Acme][" + connectorName + " Resource Adaptor]";
		formattedMessage = formattedMessage + message;
		//Add the details, if any
		if(details != null) formattedMessage = MessageFormat.format(formattedMessage, details);
		return formattedMessage;
	} 
}
