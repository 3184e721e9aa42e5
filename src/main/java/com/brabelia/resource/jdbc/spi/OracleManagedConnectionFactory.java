/*
 * Exposes Oracle connection settings as bean-style getters and setters on a managed connection
 * factory, with no fields of its own: every value lives in the OracleDataSource handed to the
 * superclass, and each accessor casts nativeDataSource back to that type. Setters write through to
 * the data source at once. Getters read from it on every call, so they always reflect the latest
 * set. Two protected hooks serve the superclass: one compares two data sources property by
 * property, and the other flattens this factory's properties into a string key.
 */
package com.brabelia.resource.jdbc.spi;

import com.brabelia.jdbcx.base.BaseDataSource;
import com.brabelia.jdbcx.oracle.OracleDataSource;

/**
 * <p>
 * Managed connection factory backed by an Oracle data source. Each
 * property setter logs the call and forwards the value to the underlying
 * OracleDataSource.
 * </p>
 * @see JCAManagedConnectionFactory
 */

public class OracleManagedConnectionFactory extends JCAManagedConnectionFactory {

	//////////////////////////////////////////////////////////////////////
	// VERSION CONTROL
	//////////////////////////////////////////////////////////////////////

    private static String footprint =
		"$Revision:   3.11.1.1  $";


	//////////////////////////////////////////////////////////////////////
	// INITIALIZATION
	//////////////////////////////////////////////////////////////////////

	public OracleManagedConnectionFactory() {
		// Each factory gets its own new OracleDataSource, so settings made on one factory never
		// leak into another; the accessors below cast nativeDataSource to OracleDataSource, so
		// they depend on this data source reaching that field.
		super("Oracle", new OracleDataSource());  //$NON-NLS-1$
	}
	
	/**
	 * Reads straight from the data source with no caching here, so the result is whatever the last
	 * setter call or the data source's own default left there.
	 */
	public String getSysLoginRole() {
		return ((OracleDataSource) nativeDataSource).getSysLoginRole();
	}

	/**
	 * The login role also feeds implCompareProperties and implGetHashString, so changing it
	 * changes which factories count as matching.
	 */
	public void setSysLoginRole(String sysLoginRole) {
		// The enter and value lines are written only when a log writer is present; with none, the
		// setter just forwards the value.
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.SysLoginRole(String sysLoginRole)"); //$NON-NLS-1$
			logger.println("sysLoginRole = " + sysLoginRole); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setSysLoginRole(sysLoginRole);
		// The log writer is checked again rather than reusing the first result, so the exit line
		// depends on the writer present after the value was stored.
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.SysLoginRole"); //$NON-NLS-1$
	}
	
	public String getSendFloatParametersAsString() {
		return ((OracleDataSource) nativeDataSource).getSendFloatParametersAsString();
	}

	/**
	 * The value stays a String and is forwarded unchanged, with no parsing or validation at this
	 * layer.
	 */
	public void setSendFloatParametersAsString(String sendFloatParametersAsString) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setsendFloatParametersAsString(String sendFloatParametersAsString)"); //$NON-NLS-1$
			logger.println("sendFloatParametersAsString = " + sendFloatParametersAsString); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setSendFloatParametersAsString(sendFloatParametersAsString);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setSendFloatParametersAsString"); //$NON-NLS-1$
	}
	
	public String getAuthenticationMethod() {
		return ((OracleDataSource) nativeDataSource).getAuthenticationMethod();
	}

	/**
	 * Like the other setters, a null value is passed on as is; what null means is left to the data
	 * source.
	 */
	public void setAuthenticationMethod(String authenticationMethod) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setAuthenticationMethod(String authenticationMethod)"); //$NON-NLS-1$
			logger.println("authenticationMethod = " + authenticationMethod); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setAuthenticationMethod(authenticationMethod);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setAuthenticationMethod"); //$NON-NLS-1$
	}
	
	public String getTNSNamesFile() {
		return ((OracleDataSource) nativeDataSource).getTNSNamesFile();
	}

	/**
	 * The path is stored as given; nothing here checks that the file exists or can be read.
	 */
	public void setTNSNamesFile(String tnsNamesFile) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setTNSNamesFile(String tnsNamesFile)"); //$NON-NLS-1$
			logger.println("tnsNamesFile = " + tnsNamesFile); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setTNSNamesFile(tnsNamesFile);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setTNSNamesFile"); //$NON-NLS-1$
	}
	public String getSupportLinks() {
		return ((OracleDataSource) nativeDataSource).getSupportLinks();
	}

	/**
	 * Setting this alters both the comparison and the hash string, since both read
	 * getSupportLinks.
	 */
	public void setSupportLinks(String supportLinks) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setSupportLinks(String supportLinks)"); //$NON-NLS-1$
			logger.println("supportLinks = " + supportLinks); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setSupportLinks(supportLinks);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.supportLinks"); //$NON-NLS-1$
	}
	
	public String getServiceName() {
		return ((OracleDataSource) nativeDataSource).getServiceName();
	}

	/**
	 * The service name, the SID and the TNS server name are separate properties, and each one is
	 * compared and hashed on its own.
	 */
	public void setServiceName(String serviceName) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setServiceName(String serviceName)"); //$NON-NLS-1$
			logger.println("serviceName = " + serviceName); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setServiceName(serviceName);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setServiceName"); //$NON-NLS-1$
	}
	public String getCodePageOverride() {
		return ((OracleDataSource) nativeDataSource).getCodePageOverride();
	}

	/**
	 * Forwarded without logging beyond the value, and compared by implCompareProperties with
	 * JCAUtil.isEqual.
	 */
	public void setCodePageOverride(String codePageOverride) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setCodePageOverride(String codePageOverride)"); //$NON-NLS-1$
			logger.println("codePageOverride = " + codePageOverride); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setCodePageOverride(codePageOverride);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setCodePageOverride"); //$NON-NLS-1$
	}
	public String getServerType() {
		return ((OracleDataSource) nativeDataSource).getServerType();
	}

	/**
	 * Like every setter in this class, this returns nothing and does not report whether the data
	 * source accepted the value.
	 */
	public void setServerType(String serverType) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setServerType(String serverType)"); //$NON-NLS-1$
			logger.println("serverType = " + serverType); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setServerType(serverType);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setServerType"); //$NON-NLS-1$
	}
	
	/**
	 * Boxes the data source's value into a new Integer on every call, so two calls give distinct
	 * objects; callers should compare them with equals, not ==.
	 */
	public Integer getCatalogOptions() {
		return new Integer(((OracleDataSource) nativeDataSource).getCatalogOptions());
	}

	/**
	 * The Integer is forwarded as received, and a null is not filtered out here, unlike
	 * setEnableCancelTimeout.
	 */
	public void setCatalogOptions(Integer catalogOptions) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setCatalogOptions(Integer catalogOptions)"); //$NON-NLS-1$
			logger.println("catalogOptions = " + catalogOptions); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setCatalogOptions(catalogOptions);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setCatalogOptions"); //$NON-NLS-1$
	}
	/**
	 * As with getCatalogOptions, each call builds a fresh Integer from the data source's current
	 * value.
	 */
	public Integer getWireProtocolMode() {
		return new Integer(((OracleDataSource) nativeDataSource).getWireProtocolMode());
	}

	public void setWireProtocolMode(Integer wireProtocolMode) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setWireProtocolMode(Integer wireProtocolMode)"); //$NON-NLS-1$
			logger.println("wireProtocolMode = " + wireProtocolMode); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setWireProtocolMode(wireProtocolMode);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setWireProtocolMode"); //$NON-NLS-1$
	}
	
	public String getTNSServerName() {
		return ((OracleDataSource) nativeDataSource).getTNSServerName();
	}

	/**
	 * When a log writer is present, the value is printed in full between the enter and exit lines.
	 */
	public void setTNSServerName(String tnsServerName) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setTNSServerName(String tnsServerName)"); //$NON-NLS-1$
			logger.println("tnsServerName = " + tnsServerName); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setTNSServerName(tnsServerName);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setTNSServerName"); //$NON-NLS-1$
	}
	
	public String getSID() {
		return ((OracleDataSource) nativeDataSource).getSID();
	}

	/**
	 * The SID is the first property checked in implCompareProperties and the first one appended in
	 * implGetHashString.
	 */
	public void setSID(String sid) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setSID(String sid)"); //$NON-NLS-1$
			logger.println("sid = " + sid); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setSID(sid);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setSID"); //$NON-NLS-1$
	}
	
	public String getFetchTSWTZasTimestamp() {
		return ((OracleDataSource) nativeDataSource).getFetchTSWTZasTimestamp();
	}

	/**
	 * The value is forwarded as a String, in the same way as the other text properties.
	 */
	public void setFetchTSWTZasTimestamp(String fetchTSWTZasTimestamp) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setFetchTSWTZasTimestamp(String sid)"); //$NON-NLS-1$
			logger.println("fetchTSWTZasTimestamp = " + fetchTSWTZasTimestamp); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setFetchTSWTZasTimestamp(fetchTSWTZasTimestamp);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setFetchTSWTZasTimestamp"); //$NON-NLS-1$
	}

	/**
	 * Wraps the data source's flag in a new Boolean on each call, so the result is never null.
	 */
	public Boolean getEnableCancelTimeout() {
		return new Boolean(((OracleDataSource) nativeDataSource).getEnableCancelTimeout());
	}

	/**
	 * This is the only setter here that ignores null: a null argument returns before any logging
	 * or forwarding and leaves the current setting unchanged.
	 */
	public void setEnableCancelTimeout(Boolean b) {
		if (b == null) {
			return;	
		}
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setEnableCancelTimeout(Boolean b)"); //$NON-NLS-1$
			logger.println("b = " + b); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setEnableCancelTimeout(b);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setEnableCancelTimeout"); //$NON-NLS-1$
	}

	public String getrefCursorSupport() {
		return ((OracleDataSource) nativeDataSource).getrefCursorSupport();
	}

	/**
	 * Forwards the value in the same way as the other String setters; the lowercase "r" in the
	 * accessor names matches the data source's method names.
	 */
	public void setrefCursorSupport(String refCursorSupport) {
		if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnectionFactory.setrefCursorSupport(String sid)"); //$NON-NLS-1$
			logger.println("refCursorSupport = " + refCursorSupport); //$NON-NLS-1$
		}
		((OracleDataSource) nativeDataSource).setrefCursorSupport(refCursorSupport);
		if (logger.getLogWriter() != null)
			logger.printExit("ManagedConnectionFactory.setrefCursorSupport"); //$NON-NLS-1$
	}
	
	/**
	 * Decides whether two data sources carry the same Oracle settings by checking the properties
	 * one at a time and returning false at the first mismatch, so the later getters are not called
	 * once one differs.
	 */
	protected boolean implCompareProperties(BaseDataSource other0, BaseDataSource other1) {
		// If either argument is not an OracleDataSource the result is false, even when neither is,
		// so non-Oracle data sources never match here.
		if (other0 instanceof OracleDataSource && other1 instanceof OracleDataSource) {
			OracleDataSource ds0 = (OracleDataSource)other0;
			OracleDataSource ds1 = (OracleDataSource)other1;
			
            // Text properties go through JCAUtil.isEqual, while catalog options and wire protocol
            // mode use the != operator on the getter results.
            if (!JCAUtil.isEqual(ds0.getSID(), ds1.getSID())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getCodePageOverride(), ds1.getCodePageOverride())) {
                return false;
            }
            if (ds0.getCatalogOptions() != ds1.getCatalogOptions()) {
                return false;
            }
            // Alternate servers and server name have no accessors in this class but are still part
            // of the comparison.
            if (!JCAUtil.isEqual(ds0.getAlternateServers(), ds1.getAlternateServers())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getAuthenticationMethod(), ds1.getAuthenticationMethod())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getFetchTSWTZasTimestamp(), ds1.getFetchTSWTZasTimestamp())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getrefCursorSupport(), ds1.getrefCursorSupport())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getSendFloatParametersAsString(), ds1.getSendFloatParametersAsString())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getServerType(), ds1.getServerType())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getServerName(), ds1.getServerName())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getTNSNamesFile(), ds1.getTNSNamesFile())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getTNSServerName(), ds1.getTNSServerName())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getSupportLinks(), ds1.getSupportLinks())) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getServiceName(), ds1.getServiceName())) {
                return false;
            }
            // The wire protocol mode is compared with != in the same way as catalog options.
            if (ds0.getWireProtocolMode() != ds1.getWireProtocolMode()) {
                return false;
            }
            if (!JCAUtil.isEqual(ds0.getSysLoginRole(), ds1.getSysLoginRole())) {
                return false;
            }
			// Reached only when all sixteen checks have found equal values.
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the Oracle-specific part of the hash key from the same sixteen properties, in the
	 * same order, that implCompareProperties checks. Factories that compare equal then produce
	 * equal strings. Adding a property to one method without the other makes equal factories hash
	 * differently or hide a real difference.
	 */
	protected String implGetHashString() {
		StringBuffer sb = new StringBuffer();
		// If the field does not hold an OracleDataSource, no properties are appended and the empty
		// string is returned.
		if (this.nativeDataSource instanceof OracleDataSource) {
			OracleDataSource ds = (OracleDataSource)this.nativeDataSource;
            // StringBuffer.append writes a null as the text "null", so unset properties still add
            // to the key: a SID of orcl with every other property null gives "orcl" followed by
            // fifteen "null" runs and the two numeric values.
            sb.append(ds.getSID());
            sb.append(ds.getCodePageOverride());
            // Numeric values are appended in their decimal text form with no separator, directly
            // after the previous property's text.
            sb.append(ds.getCatalogOptions());
            sb.append(ds.getAlternateServers());
            sb.append(ds.getAuthenticationMethod());
            sb.append(ds.getFetchTSWTZasTimestamp());
            sb.append(ds.getrefCursorSupport());
            sb.append(ds.getSendFloatParametersAsString());
            sb.append(ds.getServerType());
            sb.append(ds.getServerName());
            sb.append(ds.getTNSNamesFile());
            sb.append(ds.getTNSServerName());
            sb.append(ds.getSupportLinks());
            sb.append(ds.getServiceName());
            sb.append(ds.getWireProtocolMode());
            sb.append(ds.getSysLoginRole());
	        // The result holds only the Oracle properties and has no prefix or delimiters.
	        return sb.toString();
		}
		return ""; //$NON-NLS-1$
	}

}
