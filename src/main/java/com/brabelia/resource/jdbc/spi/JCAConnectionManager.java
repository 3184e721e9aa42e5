package com.brabelia.resource.jdbc.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Default connection manager, used outside an application server. It pools nothing: each
 * connection gets a managed connection of its own, which is destroyed when the handle is closed.
 */
public class JCAConnectionManager implements ConnectionManager, ConnectionEventListener {

	/**
	 * Creates a managed connection and returns a handle to it.
	 * @see javax.resource.spi.ConnectionManager#allocateConnection(ManagedConnectionFactory, ConnectionRequestInfo)
	 */
	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo connectInfo) throws ResourceException {
		// With a null subject, the credentials come from the request info or from the factory's
		// properties.
		ManagedConnection managedConnection = mcf.createManagedConnection(null, connectInfo);
		// Registering here is what makes connectionClosed destroy this managed connection when its
		// handle is closed.
		managedConnection.addConnectionEventListener(this);
		return managedConnection.getConnection(null, connectInfo);
	}

	/**
	 * Destroys the managed connection whose handle was closed.
	 * @see javax.resource.spi.ConnectionEventListener#connectionClosed(ConnectionEvent)
	 */
	public void connectionClosed(ConnectionEvent event) {
		// Every closed handle destroys its managed connection, so none is ever reused.
		try {
			((ManagedConnection)event.getSource()).destroy();
		} catch (ResourceException e) {
			// Listener methods cannot throw checked exceptions, so the failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nothing is pooled or tracked, so transaction and error events are ignored.
	 */
	public void localTransactionStarted(ConnectionEvent event) {
	}

	public void localTransactionCommitted(ConnectionEvent event) {
	}

	public void localTransactionRolledback(ConnectionEvent event) {
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
	}
}
