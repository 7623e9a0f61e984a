package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>ServerLogin</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class ServerLogin {
	@JsonProperty("server-url")
	private String serverUrl = "";
	@JsonProperty("username")
	private String username = "";
	@JsonProperty("password")
	private String password = "";
	
	/**
	 * 
	 * Returns <code>Server URL</code>.
	 * @return - <code>Server URL</code>
	 *
	 */
	public String getServerURL() {
		return serverUrl;
	}
	
	/**
	 * 
	 * Sets <code>Server URL</code>.
	 * @param serverUrl - <code>Server URL</code>
	 *
	 */
	public void setServerURL(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	/**
	 * 
	 * Returns <code>Username</code>.
	 * @return - <code>Username</code> 
	 *
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * 
	 * Sets <code>Username</code>.
	 * @param username - <code>Username</code>
	 *
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 
	 * Returns <code>Password</code>.
	 * @return - <code>Password</code>
	 *
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * 
	 * Sets <code>Password</code>.
	 * @param password - <code>Password</code>
	 *
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
}
