package com.brabelia.resource.jdbc.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * Carries the user and password an application asks for to the managed connection factory.
 */
public class JCAConnectionRequestInfo implements ConnectionRequestInfo {

	private String user;
	private String password;

	/**
	 * Constructor
	 * @param user user name
	 * @param password password
	 */
	public JCAConnectionRequestInfo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * @return the user name
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Two request infos are equal when user and password are.
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof JCAConnectionRequestInfo)) return false;
		JCAConnectionRequestInfo other = (JCAConnectionRequestInfo) obj;
		// Uses the same two fields as hashCode, so equal request infos always hash equally.
		return JCAUtil.isEqual(user, other.user) && JCAUtil.isEqual(password, other.password);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Objects.hash accepts null fields, so a request info without a user or password still
		// hashes.
		return java.util.Objects.hash(user, password);
	}
}
