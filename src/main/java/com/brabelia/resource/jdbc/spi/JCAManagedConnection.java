package com.brabelia.resource.jdbc.spi;

import com.brabelia.resource.jdbc.JCAConnection;
import com.brabelia.util.UtilDebug;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Adapts one pooled JDBC connection to the JCA ManagedConnection contract. It hands out
 * JCAConnection handles, and it relays events from the pooled connection to the app server's
 * listeners. Every public method is synchronized on this instance, so handle bookkeeping, event
 * firing and teardown never interleave.
 */
public class JCAManagedConnection implements ManagedConnection, ConnectionEventListener  {
	
	/** Reserved for CVS Keywork Substitution. */
	private static String footprint = "$Revision:   3.2.1.0  $";
	
	/** Wrapped connection */
	private PooledConnection physConnection;	

	/** Handle to use to receive events. */
	private Connection physConnectionHandle;
	
	/** Local transaction */
	private JCALocalTransaction localTransaction;
	
	/** ManagedConnectionMetaData */
	private JCAManagedConnectionMetaData metaData;
	
	/** fields captured from getConnection */
	private String username;
	private String password;
	
	/** Related objects */
	private JCAManagedConnectionFactory ownerFactory;
	/**
	 * Weak references let handles the application drops without closing be garbage collected.
	 * Entries whose referent is gone stay in the list until cleanupJCAConnections clears it.
	 */
	private Vector jcaConnections; //List of WeakReferences to JCAConnection
	/**
	 * Listeners are notified in the order they were added. A listener added twice is notified
	 * twice, and remove drops only one copy.
	 */
	private Vector connectionEventListeners; //List of javax.resource.spi.ConnectionEventListener

	/** Logging */
	protected JCALogger logger;

	/** Messages */
	private JCAExceptions exceptions;

	/** 
	 * Default constructor.
	 * @param connection pooled physical connection wrapped by this managed connection
	 * @param username user name associated with this connection
	 * @param password password associated with this connection
	 * @param ownerFactory connection factory which created this connection
	 * @param logger JCALogger to handle logging
	 * @param exceptions JCAExceptions to hand exception processing
	 */	
	public JCAManagedConnection(PooledConnection connection, String username, String password, JCAManagedConnectionFactory ownerFactory, JCALogger logger, JCAExceptions exceptions) {
		// These asserts only report. The class depends on connection, ownerFactory and exceptions
		// being non-null throughout, and a null physConnection is the destroyed state, not a valid
		// start.
		UtilDebug.assert_("connection can not be null", connection != null);
		UtilDebug.assert_("ownerFactory can not be null", ownerFactory != null);
		UtilDebug.assert_("exceptions can not be null", exceptions != null);
		
		//initialize this object
		this.physConnection = connection;
		// The credentials are kept as given, including null. The factory reads them back through
		// getUsername and getPassword when matching.
		this.username = username;
		this.password = password;
		this.ownerFactory = ownerFactory;
		this.logger = logger;
		this.exceptions = exceptions;
		
		// The handle, local transaction and metadata start empty and are created lazily on first
		// request. commonCleanup resets them to this same state.
		jcaConnections = new Vector();
		connectionEventListeners = new Vector();
		physConnectionHandle = null;
		localTransaction = null;
		metaData = null;	
	}

    /**
     * Make sure the pooled connection is closed... just in case the app server
     * didn't destroy it.
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        // Close the physical connection if destroy was never called. commonDestroy does nothing
        // when physConnection is already null, so running it after destroy is harmless.
        commonDestroy();
    }
    
	//*****************************************************************************************************
	// ManagedConnection Method implementations
	//******************************************************************************************************	

	/**
	 * Creates a new connection handle for a pooled connection.  At this level we just return a connection handle that 
	 * wraps the connection.
	 * @param subject subject that requested this connection
	 * @param connectInfo information used to locate physical connection
	 * @return the connection handle
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#getConnection(Subject, ConnectionRequestInfo)
	 */
	public synchronized Object getConnection(Subject subject, ConnectionRequestInfo connectInfo) throws ResourceException {
		
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnection.getConnection(Subject subject, ConnectionRequestInfo connectInfo)");
			logger.println("subject = " + subject);
			logger.println("connectInfo = " + connectInfo);
		}
		//******************* END LOGGING *********************

		validatePhysicalConnection();

		// A managed connection is only reused for a caller whose subject and request info the
		// owning factory accepts. Otherwise no handle is issued.
		if(! ownerFactory.matchAuthenticationInfo(this, subject, connectInfo)){
			throw exceptions.getException( 4305 , 2);
		}

		// Each call creates a new handle, so several live handles can share this one physical
		// connection.
		JCAConnection jcaConnection = new JCAConnection(this, this.logger, this.exceptions);

		// The handle is tracked so cleanup and destroy can invalidate it later. A weak reference
		// is stored so this list does not keep handles alive.
		jcaConnections.add(new WeakReference(jcaConnection));

		//build the connection handle to return to the appserver
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.getConnection", jcaConnection);
		//******************* END LOGGING *********************
		
		return jcaConnection;
	}
	
	/**
	 * Terminates any underlying physical connection.
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#destroy()
	 */
	public synchronized void destroy() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnection.destroy()");
		//******************* END LOGGING *********************

		try {
			//cleanup the connection
			commonCleanup();
		} finally {
			//destroy the underlying physical connection, even when the cleanup failed
			commonDestroy();
		}

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.destroy");
		//******************* END LOGGING *********************
	}

	/**
	 * Dissociates ManagedConnection instance from the connection handle.  Essentially, it 
	 * causes transition to "underlying physical collection active, received by an application server, not associated
	 * with any connection handle".
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#cleanup()
	 */
	public synchronized void cleanup() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnection.cleanup()");
		//******************* END LOGGING *********************

		//perform the common cleanup code
		commonCleanup();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.cleanup");
		//******************* END LOGGING *********************
	}

	/**
	 * Associates a connection's wapper handle.
	 * @param connectionHandle object to be associated with the pooled connection
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#associateConnection(Object)
	 */
	public synchronized void associateConnection(Object connectionHandle) throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnection.associateConnection(Object connectionHandle)");
			logger.println("connectionHandle = " + connectionHandle);
		}
		//******************* END LOGGING *********************

		validatePhysicalConnection();
		
		// Only handles made by this adapter can be moved between managed connections. Any other
		// type is rejected before anything changes.
		if(! (connectionHandle instanceof JCAConnection)){
			throw exceptions.getException( 4306 , 2);
		}

		((JCAConnection)connectionHandle).setManagedConnection(this);
		// Tracked here from now on, so this connection's cleanup and destroy invalidate it.
		jcaConnections.add(new WeakReference(connectionHandle));

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.associateConnection");
		//******************* END LOGGING *********************
	}

	/**
	 * Adds an event listener for the connection.  These are used to tell the app server
	 * when the connection is closed or when an error occurs.
	 * @param listener connection event listener
	 * @see javax.resource.spi.ManagedConnection#addConnectionEventListener(ConnectionEventListener)
	 */
	public synchronized void addConnectionEventListener(javax.resource.spi.ConnectionEventListener listener) {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnection.addConnectionEventListener(ConnectionEventListener listener)");
			logger.println("listener = " + listener);
		}
		//******************* END LOGGING *********************

		connectionEventListeners.add(listener);

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.addConnectionEventListener");
		//******************* END LOGGING *********************
		// Registered once, however many listeners are added, so each event is relayed once.
		this.physConnection.removeConnectionEventListener(this);
		this.physConnection.addConnectionEventListener(this);
	}
	
	/**
	 * Removes an event listener for the connection.
	 * @param listener connection event listener
	 * @see javax.resource.spi.ManagedConnection#removeConnectionEventListener(ConnectionEventListener)
	 */
	public synchronized void removeConnectionEventListener(javax.resource.spi.ConnectionEventListener listener) {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null ) {
			logger.printEnter("ManagedConnection.removeConnectionEventListener(ConnectionEventListener listener)");
			logger.println("listener = " + listener);
		}
		//******************* END LOGGING *********************
		
		connectionEventListeners.remove(listener);

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.removeConnectionEventListener");
		//******************* END LOGGING *********************
	}

	/**
	 * Gets the XA resource associated with the pooled connection.
	 * @return XA resource associated with the pooled connection
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#getXAResource()
	 */
	public synchronized XAResource getXAResource() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnection.getXAResource()");
		//******************* END LOGGING *********************

		validatePhysicalConnection();
		
        // XA is available only when the wrapped pooled connection is an XAConnection. A plain
        // PooledConnection falls through to the exception after the if block.
        if (this.physConnection instanceof XAConnection) {
        	
            try {
                XAResource xa = ((XAConnection)this.physConnection).getXAResource();
                //******************* BEGIN LOGGING *******************
                if( logger.getLogWriter() != null )
                	logger.printExit("ManagedConnection.getXAResource", xa);
                //******************* END LOGGING *********************
                return xa;
            }
            catch (SQLException e) {
            	// A driver failure is wrapped into a ResourceException. It does not return null.
            	throw exceptions.getException(e, 1);
            }
        }
		// Reached only for a pooled connection that does not support XA.
		throw exceptions.getException(4312, 0);

	}

	/**
	 * Gets the local transaction associated with the pooled connection.
	 * @return local transaction associated with the pooled connection
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#getLocalTransaction()
	 */
	public synchronized LocalTransaction getLocalTransaction() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnection.getLocalTransaction()");
		//******************* END LOGGING *********************

		validatePhysicalConnection();

		// The same LocalTransaction is returned until commonCleanup clears it. The next call after
		// cleanup creates a new one.
		if(localTransaction == null){
			localTransaction = new JCALocalTransaction(this);
		}

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.getLocalTransaction", localTransaction);
		//******************* END LOGGING *********************

		return localTransaction;
	}

	/**
	 * Gets the metadata information for this connection's underlying EIS resource manager instance.
	 * @return ManagedConnectionMetaData
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#getMetaData()
	 */
	public synchronized ManagedConnectionMetaData getMetaData() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnection.getMetaData()");
		//******************* END LOGGING *********************

		validatePhysicalConnection();

		if(metaData == null) {
			// Creating the metadata opens the physical handle if it is not open yet. That handle
			// and the metadata are discarded together in commonCleanup.
			metaData = new JCAManagedConnectionMetaData(getPhysicalConnectionHandle(), this.logger, this.exceptions);
		}
		
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.getMetaData", metaData);
		//******************* END LOGGING *********************

		return metaData;
	}
	
	/**
	 * Sets the log writer for this ManagedConnection instance.
	 * @param logWriter log writer for this ManagedConnection instance
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#setLogWriter(PrintWriter)
	 */
	public synchronized void setLogWriter(PrintWriter logWriter) throws ResourceException {
		// The old logger is closed out before it is replaced. A null logger is skipped, so the
		// first call also works.
		if(this.logger != null){
			//******************* BEGIN LOGGING *******************
			if( logger.getLogWriter() != null ) {
				logger.printEnter("ManagedConnection.setLogWriter(PrintWriter logWriter)");
				logger.println("logWriter = " + logWriter);
			}
			//******************* END LOGGING *********************
			logger.cleanup();
		}
	
		// A JCALogger is always created, even for a null writer. The other methods call
		// logger.getLogWriter() without checking logger itself for null.
		this.logger = new JCALogger(logWriter);
	
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnection.setLogWriter");	
		//******************* END LOGGING *********************
	}

	/**
	 * Gets the log writer for this ManagedConnection instance.
	 * @return log writer for this ManagedConnection instance
	 * @throws javax.resource.ResourceException
	 * @see javax.resource.spi.ManagedConnection#getLogWriter()
	 */
	public synchronized PrintWriter getLogWriter() throws ResourceException {
		// Only the logger is checked here. This method does not require the physical connection to
		// still be open.
		PrintWriter logWriter = this.logger.getLogWriter();

		//******************* BEGIN LOGGING *******************
		if( logWriter != null ){
			logger.printEnter("ManagedConnection.getLogWriter()");
			logger.printExit("ManagedConnection.getLogWriter", logWriter);
		}
		//******************* END LOGGING *********************

		return logWriter;
	}
	//*****************************************************************************************************
	//END OF ManagedConnection Method implementations
	//******************************************************************************************************	
	
	
	//*****************************************************************************************************
	// JCAConnection depedent method
	//******************************************************************************************************	
	
	/**
	 * To indicates to this ManagedConnection instance that the JCAConnection instance this ManagedConnection
	 * instance associated with has been closed by the application, and therefore application sever can reuse
	 * this ManagedConnection instance's pooled physical connection.
	 * @param jcaConnection connection handle that was closed
	 */
	public synchronized void connectionHandleClosed(JCAConnection jcaConnection) throws ResourceException {
		// After destroy, closing a handle throws here, before the handle is removed from the list
		// or any close event is fired.
		validatePhysicalConnection();

		//the list holds weak references, so remove the one pointing at this handle
		for(int i = 0; i < jcaConnections.size(); i++){
			// Match by identity on the referent. At most the first matching entry is removed, and
			// cleared references are left in place.
			if(((WeakReference)jcaConnections.get(i)).get() == jcaConnection){
				jcaConnections.remove(i);
				break;
			}
		}
		// The event is fired even if the handle was not found in the list. This tells the app
		// server the connection can be pooled again.
		fireConnectionClosed(jcaConnection);
	}
	
	/**
	 * Get  the managed connection factory associated with this managed connection instance.
	 * @return the managed connection factory associated with this managed connection instance
	 */
	public synchronized JCAManagedConnectionFactory getOwnerFactory(){
		return this.ownerFactory;
	}

	/**
	 * Gets the username passed into this ManagedConnection instance.
	 * @return username passed into this ManagedConnection instance
	 */
	public synchronized String getUsername(){
		return this.username;
	}

	/**
	 * Gets the password passed into this ManagedConnection instance.
	 * @return password passed into this ManagedConnection instance
	 */
	public synchronized String getPassword(){
		return this.password;
	}

	
	/**
	 * Gets the phyiscal connection handle for this ManagedConnection instance.
	 * <P>
	 * NOTE: THE PHYSICAL CONNECTION HANDLE SHOULD NOT BE EXPOSED TO ANY JCACONNECTION
	 * BECAUSE THE APPLICATION SERVER WILL NOT INTERCEPT CALLS DIRECTLY TO THE PHYSICAL 
	 * CONNECTION HANDLE.
	 * @return physical connection handle for this ManagedConnection instance
	 * @throws javax.resource.ResourceException
	 */
	public synchronized Connection getPhysicalConnectionHandle() throws ResourceException{
		// The connection is obtained from the pooled connection only once. It is reused until
		// commonCleanup closes it and sets it back to null.
		if(physConnectionHandle == null){
			try {
				physConnectionHandle =  this.physConnection.getConnection();
			} catch (SQLException e) {
				throw exceptions.getException(e, 1);
			}
		}

		return physConnectionHandle;
	}

	/**
	 * Gets the message & error code messages associated with this ManagedConnection instance.
	 * @return message & error code messages associated with this ManagedConnection instance
	 */
	synchronized JCAExceptions getExceptions(){
		return this.exceptions;
	}

	/**
	 * Gets the logger based for this ManagedConnection instance.
	 * @return logger based for this ManagedConnection instance
	 */
	synchronized JCALogger getLogger(){
		return this.logger;
	}
    
	/**
	 * Fires connection closed events to all connection event listeners registered for the ManagedConnection.
	 */
	synchronized void fireConnectionClosed(JCAConnection jcaConnection) {
		ConnectionEvent ev;
		// The size is taken once before the loop. If a listener removes itself during
		// notification, later indexes shift or go out of bounds.
		int size = connectionEventListeners.size();
		javax.resource.spi.ConnectionEventListener cel = null;
		//create the connection close event and set the appropriate handle in it
		ev = new ConnectionEvent(this,ConnectionEvent.CONNECTION_CLOSED);
		// The closed handle goes in the event so the app server can tell which of several handles
		// was closed.
		ev.setConnectionHandle(jcaConnection);
		for(int i = 0; i < size; i++) {
			cel = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
			cel.connectionClosed( ev );
		}
	}

	/**
	 * Fires local transaction started events to all connection event listeners registered for the ManagedConnection.
	 */
	synchronized void fireLocalTransactionStarted() {
		ConnectionEvent ev;
		int size = connectionEventListeners.size();
		javax.resource.spi.ConnectionEventListener cel = null;
		//create the local transaction started event
		ev = new ConnectionEvent(this,ConnectionEvent.LOCAL_TRANSACTION_STARTED);
		for(int i = 0; i < size; i++) {
			cel = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
			cel.localTransactionStarted(ev);
		}
	}
    
	/**
	 * Fires transaction committed events to all connection event listeners registered for the ManagedConnection.
	 */
	synchronized void fireLocalTransactionCommitted() {
		ConnectionEvent ev;
		int size = connectionEventListeners.size();
		javax.resource.spi.ConnectionEventListener cel = null;
		//create the local transaction committed event
		ev = new ConnectionEvent(this,ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
		for(int i = 0; i < size; i++) {
			cel = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
			cel.localTransactionCommitted(ev);
		}
	}
    
	/**
	 * Fires transaction rolledBack events to all connection event listeners registered for the ManagedConnection.
	 */
	synchronized void fireLocalTransactionRolledBack() {
		ConnectionEvent ev;
		int size = connectionEventListeners.size();
		javax.resource.spi.ConnectionEventListener cel = null;
		//create the local transaction rolled back event
		ev = new ConnectionEvent(this,ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
		for(int i = 0; i < size; i++) {
			cel = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
			cel.localTransactionRolledback(ev);
		}
	}    
    
	/**
	 * Fires connectionError events to all connection event listeners registered for the ManagedConnection.
	 * @param error exception which caused this event to occur
	 */
	public synchronized void fireConnectionErrorOccurred(ResourceException error) {
		ConnectionEvent ev;
		int size = connectionEventListeners.size();
		javax.resource.spi.ConnectionEventListener cel = null;
		ev = new ConnectionEvent(this,ConnectionEvent.CONNECTION_ERROR_OCCURRED, error);
		for(int i = 0; i < size; i++) {
			cel = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
			cel.connectionErrorOccurred(ev);
		}
	}
    
	//*****************************************************************************************************
	//END OF JCAConnection dependent Methods
	//******************************************************************************************************

	//*****************************************************************************************************
	//Utility/Helper Methods
	//******************************************************************************************************	

    /**
     * Throws if the physical connection has already been destroyed.
     */
    private void validatePhysicalConnection()  throws ResourceException {
        // A null physConnection means commonDestroy has already run. Every operation that needs
        // the connection checks this first.
        if( this.physConnection == null ) throw exceptions.getException( 4304 , 2);
    }
    
    /**
     * Performs the common cleanup of the connection.
     */
    private void commonCleanup() throws ResourceException {

        // If closing the handle throws, the fields below are not reset. The stale handle,
        // transaction and metadata stay referenced.
        try {
            //cleanup all the handles.  mark them as invalid
            cleanupJCAConnections();
            
            //close the physConnectionHandle
            if( physConnectionHandle != null )
                physConnectionHandle.close();
                
            //reset the internal fields
            physConnectionHandle = null;
            // Dropping these makes the next getLocalTransaction and getMetaData build new objects
            // bound to a new physical handle.
            localTransaction = null;
            metaData = null;
            
        }
        catch( SQLException e ) {
            throw exceptions.getException(e, 1);
        }
    }

    /**
     * The commonDestroy method is used to cleanup the connection resources used by this
     * connection.  This includes freeing up resources used in this
     * object<BR>
     */
    private void commonDestroy() throws ResourceException {
        //close the PhysicaConnection
        if( physConnection != null ) {
            // physConnection is set to null only after close succeeds. If close fails, the
            // connection is still considered open and a later call can retry.
            try {
                physConnection.close();  //destroy the connection
                physConnection = null;
            }
            catch( SQLException e ) {
                throw exceptions.getException(e, 1);
            }
        }
    }

	
	/**
	 * Used to cleanup all the associated connection handles that were generated from this connection.
	 */
	private void cleanupJCAConnections() {
		// Handles whose referent is gone, or that were moved to another managed connection, are
		// skipped. Every entry is removed afterwards whether or not it was invalidated.
		int size = jcaConnections.size();
		WeakReference ref = null;
		JCAConnection jcaConnection = null;
		for(int i = 0; i < size; i++){
			ref = (WeakReference)jcaConnections.get(i);
			jcaConnection = (JCAConnection)ref.get();
			if( jcaConnection != null && jcaConnection.getManagedConnection() == this ) jcaConnection.invalidate();
		}
		
		jcaConnections.removeAllElements();
	}
	//*****************************************************************************************************
	//END OF Utility/Helper Methods
	//******************************************************************************************************	


	//**********************************************************************************
	//Implementation of ConnectionEventListener
	//**********************************************************************************		

	public void connectionClosed(javax.sql.ConnectionEvent event) {
		//do nothing since we don't care when this connection gets passed back to us
	}

	/**
	 * This callback comes from the pooled JDBC connection, and it is not synchronized on this
	 * managed connection. The SQLException is wrapped as the cause and forwarded to the JCA
	 * listeners as a connection error.
	 */
	public void connectionErrorOccurred(javax.sql.ConnectionEvent event) {
	
		SQLException se = event.getSQLException();
	
		// The SQLException from the event can be null. initCause accepts null, so the error is
		// still forwarded.
		ResourceException re = new ResourceException("Connection Error occured.  See cause for details");
		re.initCause(se);
	
		fireConnectionErrorOccurred(re);
	}
	//**********************************************************************************
	//END OF Implementation of ConnectionEventListener
	//**********************************************************************************		


}
