package com.brabelia.resource.jdbc.spi;

import com.brabelia.util.UtilDebug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * This is an implementation of ManagedConnectionMetaData.
 */
public class JCAManagedConnectionMetaData implements ManagedConnectionMetaData { 
	
	/** Reserved for CVS Keywork Substitution. */
	private static String footprint = "$Revision:   3.0.7.0  $";
	
	/** Physical connection handle */
	private Connection physConnectionHandle;
	
	/** Cached metadata */
	private String databaseName;
	/**
	 * Each field is filled lazily. Null, or -1 for maxConnections, means it has not been fetched
	 * yet.
	 */
	private String databaseVersion;
	/**
	 * JDBC reports 0 here when there is no known limit. Because 0 is not -1, that result is cached
	 * like any other.
	 */
	private int maxConnections;
	private String userName;

	/** Logging */
	protected JCALogger logger;
	
	/** Messages */
	private JCAExceptions exceptions;
	
	/**
	 * Default constructor.
	 * @param physConnectionHandle handle for the pooled connection
	 * @param logger JCALogger to handle logging
	 * @param exceptions JCAExceptions to handle exceptions message
	 */
	public JCAManagedConnectionMetaData(Connection physConnectionHandle, JCALogger logger, JCAExceptions exceptions){
		// The handle must be open, because every getter may call getMetaData on it. The handle is
		// never closed here; its owner closes it.
		UtilDebug.assert_("physConnecitonHandle must not be null", physConnectionHandle != null);
		UtilDebug.assert_("exceptions must not be null", exceptions != null);
		this.physConnectionHandle = physConnectionHandle;
		this.logger = logger;
		this.exceptions = exceptions;

		//Use null and -1 to be our indicator that the metaData hasn't been created yet
        this.databaseName = null;
        this.databaseVersion = null;
        this.maxConnections = -1;
        this.userName = null;
	}

	/**
	 * Caches only a non-null value. If the driver returns null, every later call queries the
	 * database again.
	 */
	public String getEISProductName() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnectionMetaData.getEISProductName()");
		//******************* END LOGGING *********************

		if( this.databaseName == null ) this.fetchMetaData();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionMetaData.getEISProductName", this.databaseName);
		//******************* END LOGGING *********************
	    
		return this.databaseName;
    }

	public String getEISProductVersion() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnectionMetaData.getEISProductVersion()");
		//******************* END LOGGING *********************

		if( this.databaseVersion == null ) this.fetchMetaData();
		
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionMetaData.getEISProductVersion", this.databaseVersion);
		//******************* END LOGGING *********************

		return this.databaseVersion;
	}

	public int getMaxConnections() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnectionMetaData.getMaxConnections()");
		//******************* END LOGGING *********************

		if( this.maxConnections == -1 ) this.fetchMetaData();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionMetaData.getMaxConnections", String.valueOf(this.maxConnections));
		//******************* END LOGGING *********************

		return this.maxConnections;

	}

	public String getUserName() throws ResourceException {
		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printEnter("ManagedConnectionMetaData.getUserName()");
		//******************* END LOGGING *********************

		if( this.userName == null ) this.fetchMetaData();

		//******************* BEGIN LOGGING *******************
		if( logger.getLogWriter() != null )
			logger.printExit("ManagedConnectionMetaData.getUserName", this.userName);
		//******************* END LOGGING *********************

		return this.userName;
	}

	/**
	 * Fills all four fields from one DatabaseMetaData call. A getter that re-fetches also
	 * overwrites the values that were already cached.
	 */
	private void fetchMetaData() throws ResourceException {
		DatabaseMetaData metaData = null;
		try {
			metaData = physConnectionHandle.getMetaData();
            this.databaseName = metaData.getDatabaseProductName();
            this.databaseVersion = metaData.getDatabaseProductVersion();
            this.maxConnections = metaData.getMaxConnections();
            this.userName = metaData.getUserName();
		} 
		catch (SQLException e) {
			// A failure part way through keeps the fields already set, so later getters can find
			// some values cached and others still pending.
			throw exceptions.getException(e, 4308, 1);
		}
    }
}
