/*
 * STAND-IN for the vendor's JDBC driver (and, with OracleDataSource, for the Oracle server),
 * which can't be had here. It keeps only the members the resource adapter calls, and the
 * database work is handed on to H2.
 */
package com.brabelia.jdbcx.base;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.XAConnection;

/**
 * Base of the driver's data sources: holds the properties by the names the factory's setters
 * use, and opens XA connections.
 */
public abstract class BaseDataSource {

	/** The properties that are set, by name */
	protected Map properties = new LinkedHashMap();

	/** Sets a property; null unsets it. */
	protected void set(String name, Object value) {
		if (value == null) properties.remove(name); else properties.put(name, value);
	}

	public String getServerName() { return (String) properties.get("ServerName"); }
	public String getAlternateServers() { return (String) properties.get("AlternateServers"); }
	public String getUser() { return (String) properties.get("User"); }
	public void setUser(String user) { set("User", user); }
	public String getPassword() { return (String) properties.get("Password"); }
	public void setPassword(String password) { set("Password", password); }

	/**
	 * Gets a Reference with an address for each property that is set.
	 * @return the Reference
	 */
	public Reference getReference() {
		Reference ref = new Reference(getClass().getName());
		Iterator i = properties.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry property = (Map.Entry) i.next();
			ref.add(new StringRefAddr((String) property.getKey(), String.valueOf(property.getValue())));
		}
		return ref;
	}

	/**
	 * Opens an XA connection with the given credentials.
	 * @param user user name
	 * @param password password
	 * @return the XA connection
	 */
	public abstract XAConnection getXAConnection(String user, String password) throws SQLException;
}
