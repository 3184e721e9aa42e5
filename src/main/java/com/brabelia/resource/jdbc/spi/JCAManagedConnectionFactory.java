package com.brabelia.resource.jdbc.spi;

import com.brabelia.jdbcx.base.BaseDataSource;
import com.brabelia.resource.jdbc.JCAConnectionFactory;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Base of the managed connection factories. It opens XA connections from the driver's data
 * source, wraps them in JCAManagedConnections, and matches pooled ones by factory and
 * credentials. Subclasses add the properties of their data source.
 */
public abstract class JCAManagedConnectionFactory implements ManagedConnectionFactory {

	/** Connector name, such as "Oracle" */
	String connectorName;

	/** Data source of the driver */
	protected BaseDataSource nativeDataSource;

	/** Logging */
	protected JCALogger logger;

	/** Messages */
	private JCAExceptions exceptions;

	/**
	 * Constructor
	 * @param connectorName connector name, which also names the factory class
	 * @param nativeDataSource data source of the driver
	 */
	public JCAManagedConnectionFactory(String connectorName, BaseDataSource nativeDataSource) {
		this.connectorName = connectorName;
		this.nativeDataSource = nativeDataSource;
		// Starts with a null writer, so nothing is traced until setLogWriter is called.
		this.logger = new JCALogger(null);
		// The connector name prefixes every exception message this factory builds.
		this.exceptions = new JCAExceptions(connectorName);
	}

	/**
	 * Compares the driver properties of two data sources.
	 * @param other0 a data source
	 * @param other1 another data source
	 * @return true if the properties are equal
	 */
	protected abstract boolean implCompareProperties(BaseDataSource other0, BaseDataSource other1);

	/**
	 * Gets the driver properties as a string for hashCode.
	 * @return the properties as a string
	 */
	protected abstract String implGetHashString();

	/**
	 * Creates a connection factory whose connections come through the given connection manager.
	 * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory(ConnectionManager)
	 */
	public Object createConnectionFactory(ConnectionManager connectionManager) throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnectionFactory.createConnectionFactory(ConnectionManager connectionManager)");
			logger.println("connectionManager = " + connectionManager);
		}
		//******************* END LOGGING *********************

		JCAConnectionFactory connectionFactory = new JCAConnectionFactory(this, connectionManager);

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionFactory.createConnectionFactory", connectionFactory);
		//******************* END LOGGING *********************
		return connectionFactory;
	}

	/**
	 * Creates a connection factory for use outside an application server.
	 * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory()
	 */
	public Object createConnectionFactory() throws ResourceException {
		// Each factory made this way gets its own manager, which does no pooling.
		return createConnectionFactory(new JCAConnectionManager());
	}

	/**
	 * Opens an XA connection with the credentials of the subject, the request info or this
	 * factory.
	 * @see javax.resource.spi.ManagedConnectionFactory#createManagedConnection(Subject, ConnectionRequestInfo)
	 */
	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo connectInfo) throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnectionFactory.createManagedConnection(Subject subject, ConnectionRequestInfo connectInfo)");
			logger.println("subject = " + subject);
			logger.println("connectInfo = " + connectInfo);
		}
		//******************* END LOGGING *********************

		String[] credentials = getCredentials(subject, connectInfo);
		JCAManagedConnection managedConnection;
		try {
			// credentials[0] is the user and credentials[1] the password. The managed connection
			// keeps the pair so it can be matched later.
			managedConnection = new JCAManagedConnection(nativeDataSource.getXAConnection(credentials[0], credentials[1]),
					credentials[0], credentials[1], this, logger, exceptions);
		} catch (SQLException e) {
			// A driver failure becomes a ResourceException with key 4300, type 1, keeping the
			// SQLException as cause.
			throw exceptions.getException(e, 1);
		}

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionFactory.createManagedConnection", managedConnection);
		//******************* END LOGGING *********************
		return managedConnection;
	}

	/**
	 * Returns the first managed connection of the set that this factory made and whose
	 * credentials match, or null.
	 * @see javax.resource.spi.ManagedConnectionFactory#matchManagedConnections(Set, Subject, ConnectionRequestInfo)
	 */
	public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo connectInfo) throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnectionFactory.matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo connectInfo)");
			logger.println("connectionSet = " + connectionSet);
		}
		//******************* END LOGGING *********************

		JCAManagedConnection match = null;
		Iterator i = connectionSet.iterator();
		// Stops at the first match, so the set's iteration order decides which connection is
		// picked.
		while(match == null && i.hasNext()){
			Object candidate = i.next();
			// Compared with equals, not identity: a connection made by another factory of the same
			// class and properties also matches. Entries of other types are skipped.
			if(candidate instanceof JCAManagedConnection && equals(((JCAManagedConnection)candidate).getOwnerFactory())
					&& matchAuthenticationInfo((JCAManagedConnection)candidate, subject, connectInfo)){
				match = (JCAManagedConnection)candidate;
			}
		}

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionFactory.matchManagedConnections", match);
		//******************* END LOGGING *********************
		return match;
	}

	/**
	 * Tells whether a managed connection was opened with the credentials that the subject or
	 * request info give now.
	 * @param managedConnection the managed connection
	 * @param subject subject that asks for a connection
	 * @param connectInfo request info that asks for a connection
	 * @return true if user and password are the same
	 */
	boolean matchAuthenticationInfo(JCAManagedConnection managedConnection, Subject subject, ConnectionRequestInfo connectInfo) throws ResourceException {
		// Credentials are resolved with the same precedence as in createManagedConnection, so a
		// match has the user and password a new connection would be opened with.
		String[] credentials = getCredentials(subject, connectInfo);
		// Both user and password must agree, not only the user.
		return JCAUtil.isEqual(credentials[0], managedConnection.getUsername()) && JCAUtil.isEqual(credentials[1], managedConnection.getPassword());
	}

	/**
	 * Picks user and password from the subject's credential for this factory, else from the
	 * request info, else from this factory's properties.
	 */
	private String[] getCredentials(Subject subject, ConnectionRequestInfo connectInfo) throws ResourceException {
		// The subject's credential for this factory outranks the request info and the factory's
		// properties.
		PasswordCredential credential = JCAUtil.getPasswordCredential(subject, this);
		if(credential != null){
			// The credential holds the password as a char array, so it is copied into a String.
			return new String[] { credential.getUserName(), new String(credential.getPassword()) };
		}
		// A request info of any other class is ignored and the factory's properties are used.
		if(connectInfo instanceof JCAConnectionRequestInfo){
			JCAConnectionRequestInfo requestInfo = (JCAConnectionRequestInfo)connectInfo;
			return new String[] { requestInfo.getUser(), requestInfo.getPassword() };
		}
		return new String[] { getUser(), getPassword() };
	}

	/**
	 * Gets the Reference of the data source, with an address for each property that is set.
	 * @return the data source's Reference
	 */
	Reference getDataSourceReference() {
		return nativeDataSource.getReference();
	}

	public String getUser() {
		return nativeDataSource.getUser();
	}

	public void setUser(String user) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setUser(String user)"); //$NON-NLS-1$
			logger.println("user = " + user); //$NON-NLS-1$
		}
		nativeDataSource.setUser(user);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setUser"); //$NON-NLS-1$
	}

	public String getPassword() {
		return nativeDataSource.getPassword();
	}

	/**
	 * The password itself is not traced.
	 */
	public void setPassword(String password) {
		// The password value is not traced, unlike the user in setUser.
		if (logger.getLogWriter() != null)
			logger.printEnter("ManagedConnectionFactory.setPassword(String password)"); //$NON-NLS-1$
		nativeDataSource.setPassword(password);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setPassword"); //$NON-NLS-1$
	}

	/**
	 * Replaces the logger; the old one is flushed first.
	 * @see javax.resource.spi.ManagedConnectionFactory#setLogWriter(PrintWriter)
	 */
	public void setLogWriter(PrintWriter logWriter) throws ResourceException {
		// The old writer is flushed before it is replaced, so lines already written are not left
		// buffered.
		logger.cleanup();
		logger = new JCALogger(logWriter);
	}

	/**
	 * @see javax.resource.spi.ManagedConnectionFactory#getLogWriter()
	 */
	public PrintWriter getLogWriter() throws ResourceException {
		return logger.getLogWriter();
	}

	/**
	 * Factories are equal when they are of the same class and their driver properties are equal.
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		// Factories of different classes are never equal. After the class check, the cast cannot
		// fail.
		return obj != null && obj.getClass() == getClass()
				&& implCompareProperties(nativeDataSource, ((JCAManagedConnectionFactory)obj).nativeDataSource);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Equal factories must give equal hash strings, so implGetHashString has to cover every
		// property that implCompareProperties compares.
		return implGetHashString().hashCode();
	}
}
