package com.brabelia.resource.jdbc.spi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * A local transaction on the physical connection of one managed connection. Each step fires its
 * LOCAL_TRANSACTION event to the managed connection's listeners.
 */
public class JCALocalTransaction implements LocalTransaction {

	/** Managed connection this transaction works on */
	private JCAManagedConnection managedConnection;

	/**
	 * Constructor
	 * @param managedConnection managed connection this transaction works on
	 */
	public JCALocalTransaction(JCAManagedConnection managedConnection) {
		this.managedConnection = managedConnection;
	}

	/**
	 * Turns auto-commit off on the physical connection.
	 * @see javax.resource.spi.LocalTransaction#begin()
	 */
	public void begin() throws ResourceException {
		JCALogger logger = managedConnection.getLogger();
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("LocalTransaction.begin()");
		//******************* END LOGGING *********************

		try {
			// In JDBC, turning auto-commit off is what starts the transaction.
			managedConnection.getPhysicalConnectionHandle().setAutoCommit(false);
		} catch (SQLException e) {
			// On failure the error becomes key 4300, type 1, and no started event is fired.
			throw managedConnection.getExceptions().getException(e, 1);
		}
		// Fired only after auto-commit is off, so listeners never hear of a transaction that did
		// not start.
		managedConnection.fireLocalTransactionStarted();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("LocalTransaction.begin");
		//******************* END LOGGING *********************
	}

	/**
	 * Commits the work and turns auto-commit back on.
	 * @see javax.resource.spi.LocalTransaction#commit()
	 */
	public void commit() throws ResourceException {
		JCALogger logger = managedConnection.getLogger();
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("LocalTransaction.commit()");
		//******************* END LOGGING *********************

		end(true);
		// Fired only when both the commit and the restoring of auto-commit succeeded. A failure
		// throws before this, and no event goes out.
		managedConnection.fireLocalTransactionCommitted();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("LocalTransaction.commit");
		//******************* END LOGGING *********************
	}

	/**
	 * Rolls the work back and turns auto-commit back on.
	 * @see javax.resource.spi.LocalTransaction#rollback()
	 */
	public void rollback() throws ResourceException {
		JCALogger logger = managedConnection.getLogger();
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("LocalTransaction.rollback()");
		//******************* END LOGGING *********************

		end(false);
		// As with commit, the event fires only after the rollback and the auto-commit restore both
		// succeeded.
		managedConnection.fireLocalTransactionRolledBack();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("LocalTransaction.rollback");
		//******************* END LOGGING *********************
	}

	/**
	 * Ends the transaction on the database.
	 */
	private void end(boolean commit) throws ResourceException {
		try {
			Connection connection = managedConnection.getPhysicalConnectionHandle();
			// The order matters. In JDBC, setting auto-commit on during a transaction commits it,
			// so the rollback must run first or its work would be committed.
			if (commit) connection.commit(); else connection.rollback();
			// Restores the state that begin changed. If the commit or rollback throws, this is
			// skipped and auto-commit stays off.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw managedConnection.getExceptions().getException(e, 1);
		}
	}
}
