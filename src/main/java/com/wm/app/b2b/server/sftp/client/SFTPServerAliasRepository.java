package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.codec.Base64;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of SFTPServerAliasRepository to store sftpServerAliases.
 * 
 */
public class SFTPServerAliasRepository implements HostKeyRepository {

	/**
	 * Configuration File Name for the server alias repository
	 */
	String configFile = "sftpServerAliases.cnf";

	/**
	 * A synchronized map to store all the server aliases by alias name
	 */
	Map<String, SFTPServerAlias> pool = Collections.synchronizedMap(new LinkedHashMap<String, SFTPServerAlias>());

	/**
	 * DataRegistry object that manages the configuration file
	 */
	private IDataRegistry serverAliasesRegistry = null;

	/**
	 * 
	 * @param sftpConfigDir
	 *            Directory containing the configuration file to load
	 *            server aliases
	 * 
	 * @throws IOException
	 */
	public SFTPServerAliasRepository(File sftpConfigDir) throws IOException {
		// The field is overwritten with the full path, so getKnownHostsRepositoryID returns the
		// path rather than the bare file name.
		configFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR + configFile;
		serverAliasesRegistry = new IDataRegistry(configFile, new IDataXMLCoder());
		// The pool is filled once here. Later edits reach the file only through save.
		createPoolFromIData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jcraft.jsch.HostKeyRepository#check(java.lang.String, byte[])
	 */
	public int check(String host, byte[] key) {
		int result = HostKeyRepository.NOT_INCLUDED;

		// A null host is reported as unknown, never as changed.
		if (host == null)
			return result;

		// The pool is keyed by alias name, so only a host string equal to an alias can match.
		// Locking the synchronized map itself keeps the containsKey/get pair from interleaving
		// with other map calls.
		synchronized (pool) {
			if (pool.containsKey(host)) {
				SFTPServerAlias hostInfo = pool.get(host);
				byte[] hostkey = hostInfo.getHostKey();
				if (Arrays.equals(key, hostkey))
					return HostKeyRepository.OK;
				// A known alias with a different key yields CHANGED, not NOT_INCLUDED.
				result = HostKeyRepository.CHANGED;

			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jcraft.jsch.HostKeyRepository#add(com.jcraft.jsch.HostKey,
	 * com.jcraft.jsch.UserInfo)
	 */
	public void add(HostKey hostkey, UserInfo ui) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jcraft.jsch.HostKeyRepository#remove(java.lang.String,
	 * java.lang.String)
	 */
	public void remove(String host, String type) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jcraft.jsch.HostKeyRepository#remove(java.lang.String,
	 * java.lang.String, byte[])
	 */
	public void remove(String host, String type, byte[] key) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jcraft.jsch.HostKeyRepository#getKnownHostsRepositoryID()
	 */
	public String getKnownHostsRepositoryID() {
		return configFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jcraft.jsch.HostKeyRepository#getHostKey()
	 */
	public HostKey[] getHostKey() {
		// JSch sees no HostKey objects here. Keys are served only through check. The add and
		// remove callbacks are empty, so only the alias methods change the pool.
		return new HostKey[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jcraft.jsch.HostKeyRepository#getHostKey(java.lang.String,
	 * java.lang.String)
	 */
	public HostKey[] getHostKey(String host, String type) {
		return new HostKey[0];
	}

	/**
	 * 
	 * @param aliasName
	 *            String alias name to who this host key has to be added
	 * @param hostName
	 *            String host name that has to be trusted
	 * @param hostKey
	 *            byte[] host key of the host name
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public void addSFTPServerAlias(String aliasName, String hostName, int port, byte[] hostKey) throws IOException, SFTPClientException {

		if ((pool.containsKey(aliasName) == false)) {
			SFTPServerAlias hostInfo = new SFTPServerAlias(aliasName, hostName, port, hostKey);
			// The entry is put before save, so if save throws it stays in the pool anyway.
			pool.put(aliasName, hostInfo);
			save();

		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_ALREADY_EXISTS, null,
					new Object[] { aliasName });
		}
	}

	/**
	 * 
	 * @param aliasName
	 *            String alias name to be deleted
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public void deleteSFTPServerAlias(String aliasName) throws IOException, SFTPClientException {

		if (pool.containsKey(aliasName)) {
			pool.remove(aliasName);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null,
					new Object[] { aliasName });
		}
	}

	/**
	 * 
	 * @param aliasName
	 *            String alias name to be updated
	 * @param hostName
	 *            String host name to set for this alias name
	 * @param hostKey
	 *            byte[] host key to set for this alias name
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public void updateSFTPServerAlias(String aliasName, String hostName, int port, byte[] hostKey) throws IOException, SFTPClientException {

		if (pool.containsKey(aliasName)) {
			SFTPServerAlias hostInfo = pool.get(aliasName);
			hostInfo.setHostName(hostName);
			hostInfo.setPort(port);
			// A null hostKey keeps the stored key, so only host name and port change.
			if (hostKey != null) {
				hostInfo.setHostKey(hostKey);
			}
			// Re-putting an existing key keeps its original position in the LinkedHashMap.
			pool.put(aliasName, hostInfo);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null,
					new Object[] { aliasName });
		}
	}

	/**
	 * 
	 * @param aliasName
	 *            String alias name to be obtained from the HashMap
	 * @return SFTPServerAlias information corresponding to the alias name
	 */
	public SFTPServerAlias getSFTPServerAliasInfo(String aliasName) {
		SFTPServerAlias retval = null;
		if (pool.containsKey(aliasName)) {
			// This is the pooled instance itself, so edits to it bypass save.
			retval = pool.get(aliasName);
			return retval;
		}
		return retval;
	}

	/**
	 * Uses IDataRegistry to persist Host Key entries for sftp server aliases
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {
		// Every save rewrites the full list under the same key that createPoolFromIData reads.
		serverAliasesRegistry.put("SFTPServerAliases", listSFTPServerAliases());
		serverAliasesRegistry.writeToFile();
	}

	/**
	 * Fills the pool with the SFTP Host Key entries listed in the currently
	 * bound configuration file.
	 * 
	 */
	private void createPoolFromIData() {

		IData[] svrAliasList = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
		// A missing list leaves the pool empty.
		if (svrAliasList != null) {
			for (IData serverAlias : svrAliasList) {
				SFTPServerAlias hostInfo = new SFTPServerAlias();
				hostInfo.setIData(serverAlias);
				// On duplicate alias names the later entry wins, but it keeps the first one's
				// position.
				pool.put(hostInfo.getAliasName(), hostInfo);
			}
		}
	}

	/**
	 * Returns the list of SFTP Server Host Key Entries in IData[] format.
	 * 
	 * @return IData[]
	 */
	public IData[] listSFTPServerAliases() {

		IData[] iDataSFTPServerAlias = new IData[pool.size()];
		String[] keyList = pool.keySet().toArray(new String[0]);
		int i = 0;
		for (String key : keyList) {
			SFTPServerAlias valObj = pool.get(key);
			iDataSFTPServerAlias[i] = IDataFactory.create();
			// Each entry is copied into a fresh IData, so the list methods below can remove or add
			// keys on the copies.
			IDataUtil.copy(valObj.getIData(), iDataSFTPServerAlias[i]);
			i++;
		}

		return iDataSFTPServerAlias;
	}

	/**
	 * Returns the list of SFTP Server Host Key Entries with Key fingerprint in
	 * IData[] format.
	 * 
	 * @return IData[]
	 */
	public IData[] listServerAliasesWithFingerprints() {

		IData[] svrAliasesList = listSFTPServerAliases();
		if (svrAliasesList != null) {
			for (IData serverAlias : svrAliasesList) {
				IDataMap svrAliasMap = new IDataMap(serverAlias);
				String aliasName = svrAliasMap.getAsString("alias");
				SFTPServerAlias knownHost = pool.get(aliasName);
				String fingerprint = knownHost.getHostKeyFingerprint();
				svrAliasMap.remove("hostKey");
				svrAliasMap.put("fingerprint", fingerprint);
			}
		}
		return svrAliasesList;
	}

	/**
	 * Returns the list of SFTP Server Host Key Names in string format.
	 * 
	 * @return String[]
	 */
	public String[] listServerAliasesNameOnly() {
		return pool.keySet().toArray(new String[0]);
	}

	/**
	 * Cleanup method to safely release all the resources in this class
	 */
	public void cleanup() {
		pool.clear();
		// After cleanup only serverAliasExists tolerates the null pool.
		pool = null;
		configFile = null;
	}

	/**
	 * Checks if given server alias exists in the list of server aliases
	 * 
	 * @param aliasName
	 *            String alias to be looked up
	 * @return boolean true if an entry for this server alias name is found
	 */
	public boolean serverAliasExists(String aliasName) {
		if (pool != null) {
			return pool.containsKey(aliasName);
		} else {
			return false;
		}
	}

	/**
	 * Returns a list of SFTP Server Host Key Entries in IData[] format with each
	 * entry containing the host key location in that element.
	 * 
	 * @return IData[]
	 */
	public IData[] listSFTPServerAliasesForDeployment() throws IOException, SFTPClientException {

		IData[] svrAliasesList = listSFTPServerAliases();
		SFTPClientManager manager = SFTPClientManager.getInstance();

		if (svrAliasesList != null) {
			for (IData serverAlias : svrAliasesList) {
				IDataMap svrAliasMap = new IDataMap(serverAlias);
				String aliasName = svrAliasMap.getAsString("alias");
				SFTPServerAlias knownHost = pool.get(aliasName);

				// For example, alias "s" for host "a.b.c" with port 22 becomes "s_a_b_c_22_<millis>"
				// under the temp dir. The millisecond suffix separates files written at different times.
				String tempHostName = knownHost.getHostName().replaceAll("\\.", "_");
				StringBuffer sb = new StringBuffer();
				String pubKeyFile = sb.append(manager.getSFTPTempDir()).append(SFTPClientConstants.FILE_SEPARATOR)
						.append(aliasName).append("_").append(tempHostName).append("_").append(knownHost.getPort()).append("_").append(Long.toString(System.currentTimeMillis())).toString();

				byte[] hostKey = knownHost.getHostKey();

				// The type is the key blob's first field: a 4-byte length, then the name.
				String type = new String(hostKey, 4, java.nio.ByteBuffer.wrap(hostKey).getInt(), java.nio.charset.StandardCharsets.US_ASCII);

				// The returned path replaces the one built above.
				pubKeyFile = SFTPClientUtil.createPublicKeyFile(pubKeyFile, type, Base64.encode(knownHost.getHostKey(), false));

				File pubFile = new File(pubKeyFile);

				svrAliasMap.put("hostKeyLocation", pubFile.getAbsolutePath());
			}
		}
		return svrAliasesList;

	}
}
