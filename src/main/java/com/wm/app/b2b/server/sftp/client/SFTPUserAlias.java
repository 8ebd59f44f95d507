package com.wm.app.b2b.server.sftp.client;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

/**
 * POJO to hold all the user entries.
 */
public class SFTPUserAlias implements IDataCodable {
	/**
	 * Only one credential group is meaningful at a time. A "password" authenticationType uses
	 * passwordHandle. Any other value, including null, uses keyFileLocation and passPhraseHandle.
	 */
	private String alias;
	private String userName;
	private String authenticationType;
	private String passwordHandle;
	private String passPhraseHandle;
	private String keyFileLocation;
	private String sftpServerAlias;
	private String preferredKeyExchangeAlgo;
	private int noOfRetries;
	private int connTimeout;
	private int sessionTimeout;
	private String compression;
	private int compressionLevel;
	private String proxyAlias;

	/**
	 * Getter for ID
	 * 
	 * @return String alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Setter for ID
	 * 
	 * @param alias
	 *            String alias to be set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Getter for user name
	 * 
	 * @return String user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Setter for user name
	 * 
	 * @param userName
	 *            String user name to be set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Getter for authentication type
	 * 
	 * @return String authentication type
	 */
	public String getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * Setter for authentication type
	 * 
	 * @param authenticationType
	 *            String authentication type to be set
	 */
	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * Getter for password handle
	 * 
	 * @return String password handle
	 */
	public String getPasswordHandle() {
		return passwordHandle;
	}

	/**
	 * Setter for password handle
	 * 
	 * @param passwordHandle
	 *            String password handle to be set
	 */
	public void setPasswordHandle(String passwordHandle) {
		this.passwordHandle = passwordHandle;
	}

	/**
	 * Getter for pass phrase handle
	 * 
	 * @return String pass phrase handle
	 */
	public String getPassPhraseHandle() {
		return passPhraseHandle;
	}

	/**
	 * Setter for pass phrase handle
	 * 
	 * @param passPhraseHandle
	 *            String pass phrase handle to be set
	 */
	public void setPassPhraseHandle(String passPhraseHandle) {
		this.passPhraseHandle = passPhraseHandle;
	}

	/**
	 * Getter for private key file location
	 * 
	 * @return String private key file location
	 */
	public String getKeyFileLocation() {
		return keyFileLocation;
	}

	/**
	 * Setter for private key file location
	 * 
	 * @param keyFileLocation
	 *            String private key file location to set
	 */
	public void setKeyFileLocation(String keyFileLocation) {
		this.keyFileLocation = keyFileLocation;
	}

	/**
	 * Getter for sftp server alias
	 * 
	 * @return String SFTP server alias name
	 */
	public String getSftpServerAlias() {
		return sftpServerAlias;
	}

	/**
	 * Setter for SFTP Server Alias
	 * 
	 * @param sftpServerAlias
	 *            String sftpServerAlias to set
	 */
	public void setSftpServerAlias(String sftpServerAlias) {
		this.sftpServerAlias = sftpServerAlias;
	}

	/**
	 * Getter for Preferred Key Exchange algorithms
	 * 
	 * @return String preferred key exchange algorithms
	 */
	public String getPreferredKeyExchangeAlgo() {
		return preferredKeyExchangeAlgo;
	}

	/**
	 * Setter for Preferred Key Exchange Algorithms
	 * 
	 * @param preferredKeyExchangeAlgo
	 *            String Preferred Key Exchange Algorithms
	 */
	public void setPreferredKeyExchangeAlgo(String preferredKeyExchangeAlgo) {
		this.preferredKeyExchangeAlgo = preferredKeyExchangeAlgo;
	}

	/**
	 * Getter for no of retries
	 * 
	 * @return int no of retries
	 */
	public int getNoOfRetries() {
		return noOfRetries;
	}

	/**
	 * Setter for number of retries
	 * 
	 * @param noOfRetries
	 *            int No of Retries
	 */
	public void setNoOfRetries(int noOfRetries) {
		this.noOfRetries = noOfRetries;
	}

	/**
	 * Getter for connection timeout in seconds
	 * 
	 * @return int connection timeout in seconds
	 */
	public int getConnTimeout() {
		return connTimeout;
	}

	/**
	 * Setter for connection timeout
	 * 
	 * @param connTimeout
	 *            int connection timeout in seconds
	 */
	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	/**
	 * Getter for session timeout
	 * 
	 * @return int session timeout in milli seconds
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Setter for session timeout
	 * 
	 * @param sessionTimeout
	 *            int session timeout in milli seconds
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Getter for proxy alias
	 * 
	 * @return String proxy alias
	 */
	public String getProxyAlias() {
		return proxyAlias;
	}

	/**
	 * Setter for proxy alias
	 * 
	 * @param proxyAlias
	 *            String proxy alias
	 */
	public void setProxyAlias(String proxyAlias) {
		this.proxyAlias = proxyAlias;
	}

	/**
	 * 
	 * @return String compression type for the client
	 */
	public String getCompression() {
		return compression;
	}

	/**
	 * @param compression
	 *            String compression type for client
	 */
	public void setCompression(String compression) {
		this.compression = compression;
	}

	/**
	 * 
	 * @return int compression level
	 */
	public int getCompressionLevel() {
		return compressionLevel;
	}

	/**
	 * 
	 * @param compressionLevel
	 *            int compression level for client
	 */
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	public void setIData(IData idata) {
		// Field names differ from the stored keys, for example noOfRetries and "maximumRetries",
		// or keyFileLocation and "privateKeyFileLocation". These keys must match those written in
		// getIData.
		IDataMap userAliasMap = new IDataMap(idata);
		this.alias = userAliasMap.getAsString("alias");
		this.userName = userAliasMap.getAsString("userName");
		this.authenticationType = userAliasMap.getAsString("authenticationType");
		// if password auth, set the password handle else
		// keyFileLocation+passphrase handle
		if ("password".equals(this.authenticationType)) {
			// The "password" key holds the handle string, not a value resolved here.
			this.passwordHandle = userAliasMap.getAsString("password");
		} else {
			// The unused credential group is not cleared. A reused instance keeps values from an
			// earlier setIData.
			this.passPhraseHandle = userAliasMap.getAsString("passPhrase");
			this.keyFileLocation = userAliasMap.getAsString("privateKeyFileLocation");
		}
		this.preferredKeyExchangeAlgo = userAliasMap.getAsString("preferredKeyExchangeAlgorithm");
		// These int fields unbox the Integer, so a null from getAsInteger throws
		// NullPointerException.
		this.noOfRetries = userAliasMap.getAsInteger("maximumRetries");
		this.connTimeout = userAliasMap.getAsInteger("connectionTimeout");
		this.sessionTimeout = userAliasMap.getAsInteger("sessionTimeout");
		this.proxyAlias = userAliasMap.getAsString("proxyAlias");

		this.compressionLevel = userAliasMap.getAsInteger("compressionLevel");
		this.compression = userAliasMap.getAsString("compression");

		this.sftpServerAlias = userAliasMap.getAsString("sftpServerAlias");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	@Override
	public IData getIData() {
		IDataMap userAlias = new IDataMap();
		userAlias.put("alias", this.alias);
		userAlias.put("userName", this.userName);
		userAlias.put("authenticationType", this.authenticationType);
		userAlias.put("sftpServerAlias", this.sftpServerAlias);
		// Only the credential group matching authenticationType is written. A round trip therefore
		// drops the other group's values.
		if ("password".equals(this.authenticationType)) {
			userAlias.put("password", this.passwordHandle);
		} else {
			userAlias.put("privateKeyFileLocation", this.keyFileLocation);
			userAlias.put("passPhrase", this.passPhraseHandle);
		}
		userAlias.put("preferredKeyExchangeAlgorithm", this.preferredKeyExchangeAlgo);
		// The ints are boxed so setIData can read them back with getAsInteger.
		userAlias.put("maximumRetries", Integer.valueOf(this.noOfRetries));
		userAlias.put("connectionTimeout", Integer.valueOf(this.connTimeout));
		userAlias.put("sessionTimeout", Integer.valueOf(this.sessionTimeout));
		userAlias.put("proxyAlias", this.proxyAlias);
		userAlias.put("compression", this.compression);
		userAlias.put("compressionLevel", Integer.valueOf(this.compressionLevel));

		return userAlias.getIData();
	}
}
