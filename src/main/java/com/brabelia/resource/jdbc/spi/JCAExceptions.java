package com.brabelia.resource.jdbc.spi;

import java.sql.SQLException;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.IllegalStateException;

/**
 * Builds the ResourceExceptions the adapter throws, with their text from JCAMessages and the
 * message key as error code.
 */
public class JCAExceptions {

	/** Key of the text that reports a database error */
	private static final int SQL_ERROR = 4300;

	/** Messages */
	private JCAMessages messages;

	/**
	 * Constructor
	 * @param connectorName connector name that prefixes the messages
	 */
	public JCAExceptions(String connectorName) {
		this.messages = new JCAMessages(connectorName);
	}

	/**
	 * Gets the exception for a message key.
	 * @param key message key
	 * @param type 0 NotSupportedException, 1 ResourceException, 2 IllegalStateException
	 * @return the exception
	 */
	public ResourceException getException(int key, int type) {
		return getException(null, key, type);
	}

	/**
	 * Gets the exception that reports a database error.
	 * @param e the database error, kept as cause
	 * @param type 0 NotSupportedException, 1 ResourceException, 2 IllegalStateException
	 * @return the exception
	 */
	public ResourceException getException(SQLException e, int type) {
		return getException(e, SQL_ERROR, type);
	}

	/**
	 * Gets the exception for a message key, with the database error's message as detail {0}.
	 * @param e the database error, kept as cause, or null
	 * @param key message key
	 * @param type 0 NotSupportedException, 1 ResourceException, 2 IllegalStateException
	 * @return the exception
	 */
	public ResourceException getException(SQLException e, int key, int type) {
		// Details are passed only when there is a database error. For example, key 4300 with error
		// text "x" fills {0} with "x".
		String message = messages.getMessage(key, e == null ? null : new String[] { e.getMessage() });
		// The error code is the key as text, for example "4300".
		String errorCode = String.valueOf(key);
		ResourceException re;
		// Any type other than 0 or 2, including 1, gives a plain ResourceException.
		if (type == 0) {
			re = new NotSupportedException(message, errorCode);
		} else if (type == 2) {
			re = new IllegalStateException(message, errorCode);
		} else {
			re = new ResourceException(message, errorCode);
		}
		// The exception was just built without a cause, so the single allowed initCause call
		// succeeds.
		if (e != null) re.initCause(e);
		return re;
	}
}
