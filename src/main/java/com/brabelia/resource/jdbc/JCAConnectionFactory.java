package com.brabelia.resource.jdbc;

import com.brabelia.resource.jdbc.spi.JCAConnectionRequestInfo;
import com.brabelia.resource.jdbc.spi.JCAManagedConnectionFactory;
import com.brabelia.resource.jdbc.spi.JCAUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.sql.DataSource;

/**
 * The connection factory that applications look up. Each connection is allocated by the
 * connection manager, which pools the managed connections behind the handles.
 */
public class JCAConnectionFactory implements DataSource, Referenceable {

	/** Managed connection factory */
	private JCAManagedConnectionFactory mcf;

	/** Connection manager of the application server, or the default one */
	private ConnectionManager connectionManager;

	/** Reference set by the application server */
	private Reference reference;

	/** DataSource properties */
	private PrintWriter logWriter;
	/**
	 * The log writer and login timeout are only stored and returned here. Nothing in this class
	 * passes them to the connection manager or the driver.
	 */
	private int loginTimeout;

	/**
	 * Constructor
	 * @param mcf managed connection factory
	 * @param connectionManager connection manager that allocates the connections
	 */
	public JCAConnectionFactory(JCAManagedConnectionFactory mcf, ConnectionManager connectionManager) {
		this.mcf = mcf;
		this.connectionManager = connectionManager;
	}

	/**
	 * Gets a connection with the credentials of the subject or the factory.
	 * @see javax.sql.DataSource#getConnection()
	 */
	public Connection getConnection() throws SQLException {
		// A null request info leaves the managed connection factory to take credentials from the
		// subject or from its own properties.
		return allocateConnection(null);
	}

	/**
	 * Gets a connection for the given user.
	 * @see javax.sql.DataSource#getConnection(String, String)
	 */
	public Connection getConnection(String user, String password) throws SQLException {
		// The pair travels in the request info, so pooled managed connections are matched against
		// this user and password.
		return allocateConnection(new JCAConnectionRequestInfo(user, password));
	}

	private Connection allocateConnection(ConnectionRequestInfo connectInfo) throws SQLException {
		try {
			// The cast relies on the connection manager returning the handle that the managed
			// connection gives out.
			return (Connection)connectionManager.allocateConnection(mcf, connectInfo);
		} catch (ResourceException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * @see javax.resource.Referenceable#setReference(Reference)
	 */
	public void setReference(Reference reference) {
		this.reference = reference;
	}

	/**
	 * Gets the Reference the application server set, else one built from the factory.
	 * @see javax.naming.Referenceable#getReference()
	 */
	public Reference getReference() {
		// When the server has set no Reference, a new one is built on every call.
		return reference != null ? reference : JCAUtil.createConnectionFactoryReference(mcf);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter) throws SQLException {
		this.logWriter = logWriter;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public void setLoginTimeout(int loginTimeout) throws SQLException {
		this.loginTimeout = loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Signals that there is no java.util.logging parent logger.
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (isWrapperFor(iface)) return iface.cast(this);
		throw new SQLException(iface + " is not a wrapper of this connection factory");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Only this factory's own types answer true; nothing is delegated to the driver.
		return iface.isInstance(this);
	}
}
