/*
 * STAND-IN for the vendor's Oracle data source and the Oracle server, which can't be had here.
 * It keeps the Oracle properties the resource adapter calls; its connections are H2's, to the
 * in-memory database named by SID (or ServiceName) in Oracle mode, kept while the program runs.
 */
package com.brabelia.jdbcx.oracle;

import com.brabelia.jdbcx.base.BaseDataSource;

import java.sql.SQLException;

import javax.sql.XAConnection;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The Oracle data source, over H2.
 */
public class OracleDataSource extends BaseDataSource {

	private int intProperty(String name) { Integer value = (Integer) properties.get(name); return value == null ? 0 : value.intValue(); }

	public String getSysLoginRole() { return (String) properties.get("SysLoginRole"); }
	public void setSysLoginRole(String value) { set("SysLoginRole", value); }
	public String getSendFloatParametersAsString() { return (String) properties.get("SendFloatParametersAsString"); }
	public void setSendFloatParametersAsString(String value) { set("SendFloatParametersAsString", value); }
	public String getAuthenticationMethod() { return (String) properties.get("AuthenticationMethod"); }
	public void setAuthenticationMethod(String value) { set("AuthenticationMethod", value); }
	public String getTNSNamesFile() { return (String) properties.get("TNSNamesFile"); }
	public void setTNSNamesFile(String value) { set("TNSNamesFile", value); }
	public String getSupportLinks() { return (String) properties.get("SupportLinks"); }
	public void setSupportLinks(String value) { set("SupportLinks", value); }
	public String getServiceName() { return (String) properties.get("ServiceName"); }
	public void setServiceName(String value) { set("ServiceName", value); }
	public String getCodePageOverride() { return (String) properties.get("CodePageOverride"); }
	public void setCodePageOverride(String value) { set("CodePageOverride", value); }
	public String getServerType() { return (String) properties.get("ServerType"); }
	public void setServerType(String value) { set("ServerType", value); }
	public int getCatalogOptions() { return intProperty("CatalogOptions"); }
	public void setCatalogOptions(int value) { set("CatalogOptions", Integer.valueOf(value)); }
	public int getWireProtocolMode() { return intProperty("WireProtocolMode"); }
	public void setWireProtocolMode(int value) { set("WireProtocolMode", Integer.valueOf(value)); }
	public String getTNSServerName() { return (String) properties.get("TNSServerName"); }
	public void setTNSServerName(String value) { set("TNSServerName", value); }
	public String getSID() { return (String) properties.get("SID"); }
	public void setSID(String value) { set("SID", value); }
	public String getFetchTSWTZasTimestamp() { return (String) properties.get("FetchTSWTZasTimestamp"); }
	public void setFetchTSWTZasTimestamp(String value) { set("FetchTSWTZasTimestamp", value); }
	public boolean getEnableCancelTimeout() { return Boolean.TRUE.equals(properties.get("EnableCancelTimeout")); }
	public void setEnableCancelTimeout(boolean value) { set("EnableCancelTimeout", Boolean.valueOf(value)); }
	public String getrefCursorSupport() { return (String) properties.get("refCursorSupport"); }
	public void setrefCursorSupport(String value) { set("refCursorSupport", value); }

	/**
	 * Opens an H2 XA connection to the in-memory database named by SID, or ServiceName when SID
	 * is unset. H2 itself refuses wrong credentials.
	 * @see com.brabelia.jdbcx.base.BaseDataSource#getXAConnection(String, String)
	 */
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + (getSID() != null ? getSID() : getServiceName()) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		return h2.getXAConnection(user, password);
	}
}
