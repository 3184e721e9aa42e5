package com.brabelia.resource.jdbc;

import com.brabelia.resource.jdbc.spi.JCAExceptions;
import com.brabelia.resource.jdbc.spi.JCALogger;
import com.brabelia.resource.jdbc.spi.JCAManagedConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.resource.ResourceException;

/**
 * The connection handle that applications get. Every call goes to the physical connection of the
 * managed connection the handle is associated with; that physical connection is never handed
 * out. Once closed or invalidated, the handle refuses every call but close and isClosed.
 */
public class JCAConnection implements Connection {

	/**
	 * Associated managed connection, null once closed or invalidated. It is read without a lock,
	 * so a call never holds this handle's lock while it waits for the managed connection's.
	 */
	private volatile JCAManagedConnection managedConnection;

	/** Logging */
	private JCALogger logger;

	/** Messages */
	private JCAExceptions exceptions;

	/**
	 * Constructor
	 * @param managedConnection managed connection this handle is associated with
	 * @param logger JCALogger to handle logging
	 * @param exceptions JCAExceptions to handle exception messages
	 */
	public JCAConnection(JCAManagedConnection managedConnection, JCALogger logger, JCAExceptions exceptions) {
		this.managedConnection = managedConnection;
		this.logger = logger;
		this.exceptions = exceptions;
	}

	/**
	 * Associates this handle with another managed connection.
	 * @param managedConnection the managed connection
	 */
	public void setManagedConnection(JCAManagedConnection managedConnection) {
		// The volatile write makes the new association visible to calls on other threads. Every
		// later call reaches the new physical connection through physical().
		this.managedConnection = managedConnection;
	}

	/**
	 * Gets the managed connection this handle is associated with.
	 * @return the managed connection, or null once closed or invalidated
	 */
	public JCAManagedConnection getManagedConnection() {
		return managedConnection;
	}

	/**
	 * Makes this handle unusable, without telling the managed connection.
	 */
	public void invalidate() {
		// Unlike close, this sends no notice to the managed connection. A close after this finds
		// null and also sends none.
		this.managedConnection = null;
	}

	/**
	 * Gets the physical connection, or throws when this handle is closed.
	 */
	private Connection physical() throws SQLException {
		// Read the volatile field once into a local, so a close on another thread between the null
		// check and the call cannot cause a NullPointerException.
		JCAManagedConnection managedConnection = this.managedConnection;
		// A closed or invalidated handle fails with the text of message 4307, built as type 2
		// (IllegalStateException). Only the text is carried over into the SQLException.
		if (managedConnection == null) throw new SQLException(exceptions.getException(4307, 2).getMessage());
		try {
			return managedConnection.getPhysicalConnectionHandle();
		} catch (ResourceException e) {
			// Connection methods may throw only SQLException, so the ResourceException is wrapped,
			// keeping its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Tells the managed connection, once, that the application closed this handle.
	 * @see java.sql.Connection#close()
	 */
	public void close() throws SQLException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("Connection.close()");
		//******************* END LOGGING *********************

		JCAManagedConnection closed;
		// The read and the clearing happen as one step under the lock. So when two closes race,
		// only one sees the managed connection, and connectionHandleClosed runs at most once per
		// association.
		synchronized (this) {
			closed = managedConnection;
			managedConnection = null;
		}
		// A second close, or a close after invalidate, does nothing but log.
		if (closed != null) {
			try {
				// Called outside the lock, so the managed connection's listeners never run while
				// this handle's lock is held.
				closed.connectionHandleClosed(this);
			} catch (ResourceException e) {
				// The handle stays closed even when this notice fails, because the field is
				// already null.
				throw new SQLException(e.getMessage(), e);
			}
		}

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("Connection.close");
		//******************* END LOGGING *********************
	}

	/**
	 * Reads only the field and never touches the physical connection, so this works after close.
	 */
	public boolean isClosed() throws SQLException {
		return managedConnection == null;
	}

	/**
	 * Only this handle is given; the physical connection stays hidden.
	 * @see java.sql.Wrapper#unwrap(Class)
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The returned object is always this handle, never the driver's connection.
		if (isWrapperFor(iface)) return iface.cast(this);
		throw new SQLException(iface + " is not a wrapper of this connection handle");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// The result is ignored. The call only makes a closed handle throw instead of answering.
		physical();
		// True only for types this handle class implements, such as Connection.
		return iface.isInstance(this);
	}

	/**
	 * Gets the physical connection for the client info setters, whose only exception is
	 * SQLClientInfoException.
	 */
	private Connection clientInfoTarget() throws SQLClientInfoException {
		try {
			return physical();
		} catch (SQLException e) {
			// The null argument is the map of failed properties; none is reported.
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	/**
	 * Both setters use clientInfoTarget, so a closed handle reports SQLClientInfoException, the
	 * only exception their signature allows.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException { clientInfoTarget().setClientInfo(name, value); }
	public void setClientInfo(Properties properties) throws SQLClientInfoException { clientInfoTarget().setClientInfo(properties); }
	/**
	 * Every method below looks up the physical connection on each call: it fails once the handle
	 * is closed and follows a reassignment by setManagedConnection. Statements and other objects
	 * come back as the driver returns them.
	 */
	public Statement createStatement() throws SQLException { return physical().createStatement(); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return physical().createStatement(resultSetType, resultSetConcurrency); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { return physical().prepareStatement(sql); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return physical().prepareStatement(sql, resultSetType, resultSetConcurrency); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return physical().prepareStatement(sql, autoGeneratedKeys); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return physical().prepareStatement(sql, columnIndexes); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return physical().prepareStatement(sql, columnNames); }
	public CallableStatement prepareCall(String sql) throws SQLException { return physical().prepareCall(sql); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return physical().prepareCall(sql, resultSetType, resultSetConcurrency); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
	public String nativeSQL(String sql) throws SQLException { return physical().nativeSQL(sql); }
	public void setAutoCommit(boolean autoCommit) throws SQLException { physical().setAutoCommit(autoCommit); }
	public boolean getAutoCommit() throws SQLException { return physical().getAutoCommit(); }
	public void commit() throws SQLException { physical().commit(); }
	public void rollback() throws SQLException { physical().rollback(); }
	public void rollback(Savepoint savepoint) throws SQLException { physical().rollback(savepoint); }
	public DatabaseMetaData getMetaData() throws SQLException { return physical().getMetaData(); }
	public void setReadOnly(boolean readOnly) throws SQLException { physical().setReadOnly(readOnly); }
	public boolean isReadOnly() throws SQLException { return physical().isReadOnly(); }
	public void setCatalog(String catalog) throws SQLException { physical().setCatalog(catalog); }
	public String getCatalog() throws SQLException { return physical().getCatalog(); }
	public void setTransactionIsolation(int level) throws SQLException { physical().setTransactionIsolation(level); }
	public int getTransactionIsolation() throws SQLException { return physical().getTransactionIsolation(); }
	public SQLWarning getWarnings() throws SQLException { return physical().getWarnings(); }
	public void clearWarnings() throws SQLException { physical().clearWarnings(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return physical().getTypeMap(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { physical().setTypeMap(map); }
	public void setHoldability(int holdability) throws SQLException { physical().setHoldability(holdability); }
	public int getHoldability() throws SQLException { return physical().getHoldability(); }
	public Savepoint setSavepoint() throws SQLException { return physical().setSavepoint(); }
	public Savepoint setSavepoint(String name) throws SQLException { return physical().setSavepoint(name); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { physical().releaseSavepoint(savepoint); }
	public Clob createClob() throws SQLException { return physical().createClob(); }
	public Blob createBlob() throws SQLException { return physical().createBlob(); }
	public NClob createNClob() throws SQLException { return physical().createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return physical().createSQLXML(); }
	public boolean isValid(int timeout) throws SQLException { return physical().isValid(timeout); }
	public String getClientInfo(String name) throws SQLException { return physical().getClientInfo(name); }
	public Properties getClientInfo() throws SQLException { return physical().getClientInfo(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return physical().createArrayOf(typeName, elements); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return physical().createStruct(typeName, attributes); }
	public void setSchema(String schema) throws SQLException { physical().setSchema(schema); }
	public String getSchema() throws SQLException { return physical().getSchema(); }
	public void abort(Executor executor) throws SQLException { physical().abort(executor); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { physical().setNetworkTimeout(executor, milliseconds); }
	public int getNetworkTimeout() throws SQLException { return physical().getNetworkTimeout(); }
}
