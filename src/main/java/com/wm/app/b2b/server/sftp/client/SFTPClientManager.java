/*
 * Manages saved SFTP connection settings and opens JSch sessions from them. User aliases sit in an
 * insertion-ordered in-memory map and are saved whole to a registry file after every change. Their
 * passwords and passphrases go to the outbound password store, and their private keys are copied
 * into an identities directory. Server aliases are handled by a repository that also serves as
 * JSch's host key repository. login joins a user alias with its server alias into a
 * ConnectionDetails, and connect then picks a named proxy, the system proxy selector's list, or a
 * direct link. Every route creates the session through getJSchSession and opens it through
 * jschConnect, and each thread keeps its own proxy host and port in thread-local fields.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.zallador.net.IPAddressUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.ISProxy;
import com.wm.net.ISProxySelector;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final, with a private constructor, so the only instance is the one built by initialize or
 * initializeOffline. getInstance returns null before either has run and after shutdown.
 */
public final class SFTPClientManager
{
	/**
	 * Set only inside the synchronized initializers and cleared by shutdown; while it is non-null,
	 * a second initializer call does nothing.
	 */
	private static SFTPClientManager instance = null;
	/**
	 * User aliases record only a key file name, and getPrivateKeyFile resolves that name against
	 * this directory.
	 */
	private File identitiesDir;
	/**
	 * Holds host key files written by getSFTPServerHostKey. cleanupTempDir empties it when the
	 * manager is built and again at shutdown.
	 */
	private File sftpTempDir;
	
	/**
	 * Static, so it outlives any one instance. Only the constructor assigns it, and each session
	 * reads it through setAdditionalCiphersInSession.
	 */
	private static String[] additionalCiphers = null;
	
	/**
	 * Stores server aliases and, in login, also acts as the JSch host key repository that checks
	 * the server's key.
	 */
	private SFTPServerAliasRepository sftpSvrAliasManager;

	/**
	 * Backs sftpUserAliases.cnf under the key "SFTPUserAliases"; saveUserAliases replaces the
	 * whole array each time.
	 */
	private IDataRegistry userAliasesRegistry = null;

	/**
	 * Keyed by alias name. Insertion order decides the order of listUserAliases and of the saved
	 * file, and a put on an existing key keeps that key's place.
	 */
	private Map<String, SFTPUserAlias> userAliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());

	// Each login's proxy, kept per thread so that logins at the same time keep their own.
	private final ThreadLocal<String> _proxyHost = new ThreadLocal<String>();
	private final ThreadLocal<Integer> _proxyPort = new ThreadLocal<Integer>();
	
	
	/**
	 * Shares its lock with getInstance. If the constructor throws IOException, instance stays null
	 * and a later call can try again.
	 */
	public static synchronized void initialize() throws java.io.IOException
	{
		if (null == instance)
		{	
			instance = new SFTPClientManager(Server.getHomeDir());
		}	
	}
	
	/**
	 * Initializes the manager with the given root directory instead of the server home directory.
	 */
	public static synchronized void initializeOffline(File rootDir) throws java.io.IOException
	{
		// Uses the same null guard as initialize, so whichever initializer runs first fixes the
		// root directory until shutdown.
		if (null == instance)
		{	
			instance = new SFTPClientManager(rootDir);
		}
	}
	
	public static synchronized SFTPClientManager getInstance()
	{
		return instance;
	}
	
	/**
	 * The directories come first because cleanupTempDir and the alias files depend on them.
	 * Ciphers are applied last, and only when the system property is set.
	 */
	private SFTPClientManager(File rootDir) throws java.io.IOException
	{

		Resources resources = new Resources(rootDir, true);
		File sftpConfigDir =  resources.getSFTPDir();
		identitiesDir = resources.getDir(sftpConfigDir, "identities");
		sftpTempDir = resources.getDir(sftpConfigDir, "temp");
		// Must follow the assignment of sftpTempDir; host key files left from an earlier run are
		// removed before any new ones are written.
		cleanupTempDir();	
		String sftpUserAliasesConfigFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR + "sftpUserAliases.cnf";
		sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);
		userAliasesRegistry = new IDataRegistry(sftpUserAliasesConfigFile, new IDataXMLCoder());
		// Fills the map from the registry just opened, so aliases are available as soon as
		// construction returns.
		loadUserAliases();
		
		//Add support for SSH/SFTP additional ciphers during initialization
		String ciphersString = System.getProperty("watt.ssh.jsch.ciphers", "");
		// With an empty or absent property, additionalCiphers keeps its current value, which is
		// null in a fresh JVM.
		if(!Strings.isEmpty(ciphersString))
		{
			// Entries are not trimmed here. For "aes128-cbc, 3des-cbc" the second entry is "
			// 3des-cbc", and the cipher methods trim it before use.
			additionalCiphers = ciphersString.split(",");
			setAdditionalCiphersGlobal();
		}
    }
	
	/**
	 * A missing "SFTPUserAliases" entry leaves the map empty. If two stored entries share an alias
	 * name, the later one replaces the earlier.
	 */
	private void loadUserAliases() throws IOException
	{
					
		IData[] userAliases = (IData[]) userAliasesRegistry.get("SFTPUserAliases");
		
		SFTPUserAlias userAliasObj = null;
		
		if (userAliases != null)
		{								
			for (IData userAlias: userAliases)
			{
				userAliasObj = new SFTPUserAlias();
				userAliasObj.setIData(userAlias);
				
				this.userAliases.put(userAliasObj.getAlias(), userAliasObj);
			}
		}		
	}
	
	
	/**
	 * Hands out new IData objects filled with IDataUtil.copy, never the aliases' own IData.
	 * saveUserAliases also uses this method to build the array it writes.
	 */
	public IData[] listUserAliases() 
	{				
		// The map's own lock keeps adds and removes out while it is read.
		synchronized (userAliases)
		{
			// The array is sized inside the same lock as the loop, so its length matches the
			// number of keys visited.
			IData[] iDataUserAliases = new IData[userAliases.size()];
		
			Set<String> keySet = userAliases.keySet();
				
			int i =0;		
												
			for (String key: keySet)
			{
				SFTPUserAlias valObj = userAliases.get(key);
			
				iDataUserAliases[i] = IDataFactory.create();
			
				IDataUtil.copy(valObj.getIData(), iDataUserAliases[i]);
			
				i++;					
			}					
		
			return iDataUserAliases;
		}
	}
	
	
	/**
	 * An unknown name ends in ERROR_USER_ALIAS_DOES_NOT_EXIST; this method never returns null.
	 */
	public SFTPUserAlias getUserAlias(IData data) throws SFTPClientException, ValidationException 
	{					
		IDataMap userAliasMap = new IDataMap(data);
					
		String alias = ValidationsUtil.getString(userAliasMap, "alias");
			
		SFTPUserAlias userAlias = userAliases.get(alias);
						
		if (userAlias == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null, new Object[] { alias });
		}
								
		return userAlias;
	}
	

	
	/**
	 * Refuses a name already present and then delegates with isEdit false, which gives a new key
	 * copy a timestamped file name.
	 */
	public SFTPUserAlias createUserAlias(IData data) throws SFTPClientException, PasswordManagerException, IOException, ValidationException				
	{			
		IDataMap userAliasMap = new IDataMap(data);
			
		String alias = ValidationsUtil.getString(userAliasMap, "alias");			
		
		SFTPUserAlias userAlias = userAliases.get(alias);
		
		if (userAlias != null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_ALREADY_EXISTS, null, new Object[] { alias });
		}
		
		return addUserAlias(data, false);
	}
	
	

	/**
	 * Requires an existing alias. addUserAlias then builds a new object, so any optional field
	 * left out of data takes its default, not the old value.
	 */
	public SFTPUserAlias updateUserAlias(IData data) throws PasswordManagerException, IOException, SFTPClientException, ValidationException 
	{
		IDataMap userAliasMap = new IDataMap(data);
	
		String alias = ValidationsUtil.getString(userAliasMap, "alias");			
		
		SFTPUserAlias userAlias = userAliases.get(alias);
		
		if (userAlias == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null, new Object[] { alias });
		}
		
		// Return the updated SFTPUserAlias object.
		return addUserAlias(data, true);
	}
	
	

	/**
	 * Defaults come from JSch's global config as it stands at call time, including ciphers added
	 * by setAdditionalCiphersGlobal. The auth type decides the key file and secret handling. The
	 * new object then replaces any map entry with the same name, and the whole list is saved to
	 * disk.
	 */
	private SFTPUserAlias addUserAlias(IData data, boolean isEdit) throws PasswordManagerException, IOException, SFTPClientException, ValidationException 
	{				
		String defaultMaxAuthTries = JSch.getConfig("MaxAuthTries");
		String defaultKeyExchangeAlgo = JSch.getConfig("kex");  
		String defaultCompressionAlgo = JSch.getConfig("compression.c2s");
		String defaultCompressionLevel = JSch.getConfig("compression_level");
		
		SFTPUserAlias userAliasObj = new SFTPUserAlias();
	
		IDataMap userAliasMap = new IDataMap(data);
			
		String alias = userAliasMap.getAsString("alias");		
		// Validated before any file or password is touched, so a bad name changes nothing.
		validateAliasName("alias", alias);		
		
		String userName = ValidationsUtil.getString(userAliasMap, "userName");				
				
		String authenticationType = ValidationsUtil.getString(userAliasMap, "authenticationType");		
			
		
		String sftpServerAlias = ValidationsUtil.getString(userAliasMap, "sftpServerAlias");				
											
		// Rejects a user alias whose server alias is unknown; deleteServerAlias depends on this
		// link to refuse deleting a server alias that is still in use.
		if (!sftpSvrAliasManager.serverAliasExists(sftpServerAlias))
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null, new Object[] { sftpServerAlias });
		}					
		
		String preferredKeyExchangeAlgo = userAliasMap.getAsString("preferredKeyExchangeAlgorithm", defaultKeyExchangeAlgo);
		// An explicit empty string counts as missing: "" becomes JSch's default kex list.
		preferredKeyExchangeAlgo = preferredKeyExchangeAlgo.length() == 0 ? defaultKeyExchangeAlgo : preferredKeyExchangeAlgo;
		
		String proxyAlias = userAliasMap.getAsString("proxyAlias");				
		
		String compression = userAliasMap.getAsString("compression", defaultCompressionAlgo);	
		
		// Allowed range is 1 to 6, and JSch's MaxAuthTries is the default when the field is
		// absent.
		int noOfRetries = ValidationsUtil.getIntegerInRange(userAliasMap, "maximumRetries", 1, 6, Integer.parseInt(defaultMaxAuthTries));	
								
		// Held in seconds; login multiplies it by 1000 before handing it to Session.connect. The
		// default is 0.
		int connTimeout = ValidationsUtil.getIntegerInRange(userAliasMap, "connectionTimeout", 0, Integer.MAX_VALUE, 0);				
									
		int sessionTimeout = ValidationsUtil.getIntegerInRange(userAliasMap, "sessionTimeout", 0, Integer.MAX_VALUE, 30);
										
		int compressionLevel = Integer.parseInt (defaultCompressionLevel);		
										
		// When compression equals JSch's default c2s value, an absent level falls back to JSch's
		// default level; otherwise the overload with no default is used.
		if (defaultCompressionAlgo.equalsIgnoreCase(compression))
		{
			compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap, "compressionLevel", 1, 9, compressionLevel);				
		}	
		else	
		{
		    compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap, "compressionLevel", 1, 9);			    
		}					    
		
		if ("publicKey".equals(authenticationType))
        {            
            String keyFileLocation = ValidationsUtil.getString(userAliasMap, "privateKeyFileLocation");
            
            String passPhrase = userAliasMap.getAsString("passPhrase");       
    
            String handle = null; 
            
            File sourceKeyFile = new File(keyFileLocation);
            
            // A missing source file is rejected before anything is copied or stored.
            if (!sourceKeyFile.exists()) {
            	throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_FILE_NOT_FOUND, null, new Object[] { keyFileLocation });
            }
            
            String keyFileName = sourceKeyFile.getName ();
            
            File destKeyFile = null;
            
            if (isEdit)
            {
            	destKeyFile = new File(identitiesDir, keyFileName);
            	
            	// editPrivateKey can reuse, rename or replace the alias's current key file and
            	// returns the file actually used.
            	destKeyFile = editPrivateKey (alias, sourceKeyFile, destKeyFile);             	
            	// Removes any password left from an earlier password-auth setup of this alias.
            	OutboundPasswordStore.getStore().removePassword(generatePasswordHandle(alias));
            }
            else
            {
            	StringBuilder destFileNm = new StringBuilder(keyFileName);
                
                // Gives the copy a unique name: "id_rsa" becomes "id_rsa_<millis>", so two aliases
                // can use keys with the same source name.
                destFileNm.append('_').append(System.currentTimeMillis());
                
                destKeyFile = new File(identitiesDir, destFileNm.toString());
                
                addPrivateKey(sourceKeyFile, destKeyFile);
            }     
            
            // With no passphrase, handle stays null and login later passes a null passphrase to
            // addIdentity.
            if (!ValidationsUtil.isNullOREmpty(passPhrase))				
            {
            	handle = generatePassPhraseHandle(alias);
            	
            	storePassword (handle, passPhrase);
            }     
            
            userAliasObj.setPassPhraseHandle(handle);            
           
            // Only the name is kept, so aliases still resolve if identitiesDir moves with the
            // server root.
            userAliasObj.setKeyFileLocation(destKeyFile.getName());
        }

        else if ("password".equals(authenticationType))
        {
        	// delete previous key, if any...
        	if (isEdit)
        	{
        		// Switching an alias to password auth deletes its old key copy and removes its
        		// passphrase; for a password-to-password edit the name is null and nothing is
        		// deleted.
        		String pvtKeyFileLocation = userAliases.get(alias).getKeyFileLocation();
                if(pvtKeyFileLocation != null)
                {
                    new File(getPrivateKeyFile(pvtKeyFileLocation)).delete();
                }        		
                OutboundPasswordStore.getStore().removePassword(generatePassPhraseHandle(alias));
        	}
        	
        	String password = ValidationsUtil.getString(userAliasMap, "password");
        	
        	// The handle depends only on the alias name, so an update stores the new password
        	// under the same handle.
        	String handle = generatePasswordHandle(alias);														
        													
			storePassword (handle, password);					
													
			userAliasObj.setPasswordHandle(handle);			
        }       		

		
		userAliasObj.setAlias(alias);				
		userAliasObj.setUserName(userName);				
		userAliasObj.setAuthenticationType(authenticationType);	
		userAliasObj.setPreferredKeyExchangeAlgo(preferredKeyExchangeAlgo);
		userAliasObj.setNoOfRetries(noOfRetries);
		userAliasObj.setConnTimeout(connTimeout);
		userAliasObj.setSessionTimeout(sessionTimeout);			
				
		// A blank or whitespace proxy alias becomes null, so connect uses the system proxy
		// selector instead of a named proxy.
		proxyAlias = (proxyAlias != null && !proxyAlias.trim().isEmpty()) ? proxyAlias : null;
		userAliasObj.setProxyAlias(proxyAlias);
		userAliasObj.setCompression(compression);
		userAliasObj.setCompressionLevel(compressionLevel);
		                                    
		userAliasObj.setSftpServerAlias(sftpServerAlias);
		
		userAliases.put(alias, userAliasObj);	
				
		// Runs after the put, so the file reflects the new or updated alias.
		saveUserAliases();
		
		// Return the SFTPUserAlias object.
		return userAliasObj;
	}
	
	/**
	 * Used only for new aliases; an existing target name causes an error instead of an overwrite.
	 */
	private void addPrivateKey(File sourceKeyFile, File destKeyFile) throws SFTPClientException, IOException
	{
		if (destKeyFile.exists())
        {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS, null, new Object[] { sourceKeyFile.getName ()} );
        }
		
		FileUtil.copyTo (sourceKeyFile, destKeyFile);
	}
	
	/**
	 * With identitiesDir/<source name> already present, it is accepted only if it is this alias's
	 * current key (same absolute path or same name, ignoring case), and that name is kept without
	 * a suffix. Otherwise the old key is deleted and a timestamped name is used. Example: the
	 * alias holds id_rsa_5 and the user submits identitiesDir/id_rsa_5; the file exists and
	 * matches, so no copy is made.
	 */
	private File editPrivateKey (String alias, File sourceKeyFile, File destKeyFile) throws SFTPClientException, IOException
	{
		String sourceAbsloultePath = sourceKeyFile.getAbsolutePath();
		String destAbsolutePath = destKeyFile.getAbsolutePath();
		
		StringBuilder destkeyFileName = new StringBuilder(destKeyFile.getName());
		
		String pvtKeyFileName = userAliases.get(alias).getKeyFileLocation();
		
		// Null when the alias used password auth before this edit, because it has no key file.
		String pvtKeyFileLocation = getPrivateKeyFile (pvtKeyFileName); 
		
		File filePathBeforeEdit = null;
		
		if(destKeyFile.exists())
		{
			// The name is taken, yet this alias owns no key, so the file must belong to another
			// alias.
			if (pvtKeyFileLocation == null)
			{
				throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS, null, new Object[] { sourceKeyFile.getName ()} );
			}
			
			filePathBeforeEdit = new File(pvtKeyFileLocation);
					
			// Both the path test and the name test must fail before the clash is reported.
			if (!destAbsolutePath.equalsIgnoreCase(filePathBeforeEdit.getAbsolutePath()) && !destKeyFile.getName().equalsIgnoreCase(filePathBeforeEdit.getName()))
			{
				throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS, null, new Object[] { sourceKeyFile.getName ()} );				
			}						
		}
		else
		{					
			if (pvtKeyFileLocation != null)
			{
				filePathBeforeEdit = new File(pvtKeyFileLocation);
				
				// The old key is removed because the new one gets a different, timestamped name.
				filePathBeforeEdit.delete();
			}
            
			destkeyFileName.append('_').append(System.currentTimeMillis());            
		}        
        
		// Rebuilt from the name that may now carry a suffix, so the returned file differs from the
		// destKeyFile argument in that case.
		destKeyFile = new File(identitiesDir, destkeyFileName.toString());		            
        
		// Compared with the path before any suffix was added; when the user submits the stored
		// file itself, no copy is made.
		if(!sourceAbsloultePath.equalsIgnoreCase(destAbsolutePath))
    	{
    		FileUtil.copyTo (sourceKeyFile, destKeyFile);
    	}
    	
		return destKeyFile;
	}
	

	/**
	 * The map entry is removed first, so an unknown alias throws before anything is deleted. The
	 * secret and any key file follow, and then the shortened list is saved.
	 */
	public SFTPUserAlias removeUserAlias(IData data) throws PasswordManagerException, SFTPClientException, ValidationException
	{
		IDataMap userAliasMap = new IDataMap(data);
		
		String alias = ValidationsUtil.getString(userAliasMap, "alias");
						
		SFTPUserAlias userAlias = userAliases.remove(alias);
									
		if (userAlias == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null, new Object[] { alias });
		}
		
		
		String handle = null;
		
		// Any other authentication type has no handle, and nothing is removed from the password
		// store.
		if ("password".equals(userAlias.getAuthenticationType()))
		{	
			handle = generatePasswordHandle(alias);
		}
		else if ("publicKey".equals(userAlias.getAuthenticationType()))
		{
			handle = generatePassPhraseHandle(alias);
			
			String keyFileNm = userAlias.getKeyFileLocation();
		
			keyFileNm = getPrivateKeyFile(keyFileNm);
			
			File keyFile = new File(keyFileNm);
		
			keyFile.delete();
		}
		
		if (handle != null)
		{
			PasswordManager passman = OutboundPasswordStore.getStore();
		
			passman.removePassword(handle);
		}
																		
		saveUserAliases();
		
		return userAlias;			
	}
	

	/**
	 * Writes the copies made by listUserAliases, so the registry never holds the live alias
	 * objects.
	 */
	private void saveUserAliases()
	{		
		userAliasesRegistry.put("SFTPUserAliases", listUserAliases());
					
		userAliasesRegistry.writeToFile();
	}
	
		
	private void storePassword(String handle, String password) throws PasswordManagerException
	{
		PasswordManager passman = OutboundPasswordStore.getStore();															
		
		passman.storePassword(handle, new WmSecureString(password));								
	}
    
    
	/**
	 * Derived from the alias name alone, so update and remove reach the same store entry that
	 * create wrote.
	 */
	private String generatePasswordHandle (String alias)
	{		
		return  "wm.is.admin.sftpclient.password." + alias;
	}
	
	
	/**
	 * Uses a different prefix from the password handle, so the two secrets of one alias never
	 * share a store key.
	 */
	private String generatePassPhraseHandle (String alias)
	{		
		return "wm.is.admin.sftpclient.pass.phrase."  + alias;
	}	
	
	
	/**
	 * Unlike updateServerAlias, a host key file is required here; the port is limited to 0 to
	 * 65535.
	 */
	public void addServerAlias(IData data) throws IOException, SFTPClientException, ValidationException
	{			
		IDataMap svrAliasMap = new IDataMap(data);
				
		String aliasName = svrAliasMap.getAsString("alias");						
		
		validateAliasName("alias", aliasName);

		String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");				
								
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);
		
		String hostKeyFileName = ValidationsUtil.getString(svrAliasMap, "hostKeyLocation");		
		
		byte[] hostKey = null;
				
		hostKey = SFTPClientUtil.getPublicKeyFromFile(hostKeyFileName);
		
		sftpSvrAliasManager.addSFTPServerAlias(aliasName, hostName, port, hostKey);
	}		

	/**
	 * Refuses to delete while user aliases point at the server alias and names them in the error.
	 * For users a and b the text is "a, b". The alias name is validated only after the usage
	 * check.
	 */
	public void deleteServerAlias(IData data) throws IOException, SFTPClientException, ValidationException
	{			
		IDataMap svrAliasMap = new IDataMap(data);
		
		String aliasName = svrAliasMap.getAsString("alias");
		
		//check if used in any user alias, throw error if so		
		StringBuilder aliasesSb = new StringBuilder();
		String sep = null;
		for(String userAlias : userAliases.keySet())
		{
			if(userAliases.get(userAlias).getSftpServerAlias().equals(aliasName))
			{
				// sep is null before the first match, so the list gets no leading separator.
				if(sep != null)
				{
					aliasesSb.append(sep);
				}
				aliasesSb.append(userAlias);
				sep = ", ";
			}
		}
		
		String aliasesStr = aliasesSb.toString().trim();
		if(!aliasesStr.isEmpty())
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_IN_USE, null, new Object[] { aliasName, aliasesStr });
		}
	
		validateAliasName("alias", aliasName);
		
		sftpSvrAliasManager.deleteSFTPServerAlias(aliasName);
	}

		
	/**
	 * hostKey stays null when hostKeyLocation is missing or empty, whereas addServerAlias requires
	 * the file.
	 */
	public void updateServerAlias(IData data) throws IOException, SFTPClientException, ValidationException
	{			
		IDataMap svrAliasMap = new IDataMap(data);
				
		String aliasName = svrAliasMap.getAsString("alias");						
		
		validateAliasName("alias", aliasName);	

		String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");				
											
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);
		
		String hostKeyFileName = svrAliasMap.getAsString("hostKeyLocation");	
		
		byte[] hostKey = null;
		
		if ((hostKeyFileName != null) && (hostKeyFileName.length ()> 0))
		{
			hostKey = SFTPClientUtil.getPublicKeyFromFile(hostKeyFileName); 
		}
		
		sftpSvrAliasManager.updateSFTPServerAlias(aliasName, hostName, port, hostKey);
	}
	
	
	public IData[] listServerAliases()
	{		
		return sftpSvrAliasManager.listServerAliasesWithFingerprints();
	}
	
	
	/**
	 * The name is validated before lookup, so an invalid name throws instead of returning nothing.
	 */
	public SFTPServerAlias getServerAliasInfo(IData data) throws SFTPClientException, ValidationException
	{
		IDataMap svrAliasMap = new IDataMap(data);
		
		String aliasName = svrAliasMap.getAsString("alias");
				
		validateAliasName("alias", aliasName);
		
		return sftpSvrAliasManager.getSFTPServerAliasInfo(aliasName);
	}
		
	/**
	 * Fetches a server's host key without logging in. It connects as "dummy" with no password and
	 * StrictHostKeyChecking "no", through a temporary repository that writes the key to a file.
	 * Returns that file's absolute path, or null if the file is missing or empty.
	 */
	public String getSFTPServerHostKey(IData data) throws SFTPClientException, ValidationException
	{
		String hostKeyLocation = null;
		IDataMap svrAliasMap = new IDataMap(data);
		
		String aliasName = svrAliasMap.getAsString("alias");
		// A given alias names the key file in the temp folder, so it is checked as every alias is.
		if (!ValidationsUtil.isNullOREmpty(aliasName))
		{
			validateAliasName("alias", aliasName);
		}
		String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");				
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);
			
		String tempHostName = hostName.replaceAll("\\.", "_");
		tempHostName = tempHostName.replaceAll(":", "_");
		// Without an alias, the current time in milliseconds keeps repeated fetches from sharing a
		// file name.
		String tempAliasName = (!ValidationsUtil.isNullOREmpty(aliasName)) ? aliasName : Long.toString(System.currentTimeMillis());
		
		//Now we fetch the host key from server using JSch
		
		StringBuilder sb = new StringBuilder();
		String pubKeyFile = sb.append(sftpTempDir).append(SFTPClientConstants.FILE_SEPARATOR)
		.append(tempAliasName).append("_").append(tempHostName).append("_").append(port).toString();
		sb = null;
		// Receives the host key during key exchange, before authentication, so the key is captured
		// even though the login itself fails.
		SFTPServerTempRepository hkrepo = new SFTPServerTempRepository(pubKeyFile);
		try
		{
			ConnectionDetails connDetails = new SFTPClientManager.ConnectionDetails();
			connDetails.host = hostName;
			connDetails.user = "dummy";
			connDetails.port = port;
			Map<String, String> config = new HashMap<String, String>();
	        config.put("StrictHostKeyChecking", "no");		        
	        connDetails.config = config;
	        connDetails.authType = "password";
	        // With no password the dummy login cannot succeed; the "Auth fail" result shows the
	        // key exchange has finished.
	        connDetails.password = null;
	        connDetails.connTimeout = 0;
	        setJSchLogger();
			JSch jsch = new JSch();
			jsch.setHostKeyRepository(hkrepo);
			// proxyAlias is never set here, so connect takes the proxy selector route;
			// hostKeyAlias stays null.
			Session jschSession = connect(connDetails, jsch); 
			// Reached only if authentication unexpectedly succeeds; the session is closed right
			// away.
			logout(jschSession);
		} 
		catch (JSchException ex) 
		{
		   //Ignore JSchException with message "Auth fail", which is expected with the dummy user, and continue
			if(!ex.getMessage().trim().equalsIgnoreCase("Auth fail"))
			{
				//Any other failure means the host key could not be fetched.
				String hostportStr = "[" + hostName + "]" + ":" + port;
				// The host is wrapped in brackets so an IPv6 address and the port stay
				// distinguishable in the message.
				throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER, null, 
						new Object[] { hostportStr, ex.toString() });
			}
		}
		catch (Exception e) 
		{
			// Covers failures other than JSchException, such as a bad URI or a proxy error raised
			// by connect.
			String hostportStr = "[" + hostName + "]" + ":" + port;			
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER, null, 
					new Object[] { hostportStr, e.toString() });
		} 
		
		// Check if addExceptions occurred in SFTPServerTempRepository
		SFTPClientException addEx = hkrepo.getAddExecption();
		
		// The repository keeps a failure from writing the key instead of throwing it inside JSch,
		// so it is checked here.
		if(addEx != null)
		{
			// Throw the exception which occurred
			throw addEx;
		}
		
		// get the location of the temporary public key file
		pubKeyFile = hkrepo.getPublicKeyFile();
		File pubKey = new File(pubKeyFile);			
		if(pubKey.exists() && pubKey.length() > 0)
		{
			hostKeyLocation = pubKey.getAbsolutePath();
		}
		
		return hostKeyLocation;		
	}	
	
	public String[] listSFTPServerAliasNameOnly()
	{
		return sftpSvrAliasManager.listServerAliasesNameOnly();
	}
	
	
	/**
	 * Looks up the user alias and its server alias and puts host, credentials, config and proxy
	 * into ConnectionDetails. Host keys are checked against the server alias repository. The
	 * caller owns the returned connected session and must disconnect it.
	 */
	public Session login(String userAlias) throws Exception
	{		
		SFTPUserAlias userAliasObj = userAliases.get(userAlias);
		
		if (userAliasObj == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null, new Object[] { userAlias });
		}
				
		SFTPServerAlias sftpServerAlias = sftpSvrAliasManager.getSFTPServerAliasInfo(userAliasObj.getSftpServerAlias());
		
		if(sftpServerAlias == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null, new Object[] { userAliasObj.getSftpServerAlias() });
		}
		
		ConnectionDetails connDetails = new SFTPClientManager.ConnectionDetails();
	
		connDetails.host = sftpServerAlias.getHostName();
        connDetails.user = userAliasObj.getUserName();
        connDetails.port = sftpServerAlias.getPort();
        //the server alias name is used as host key alias when the host key repository is checked
        connDetails.hostKeyAlias = userAliasObj.getSftpServerAlias();
        connDetails.config = createConfigMap(userAliasObj);
        connDetails.authType = userAliasObj.getAuthenticationType();
        String handle = null;
		byte[] secureBytes = null;     
        if ("publicKey".equals(userAliasObj.getAuthenticationType()))
        {                                    
            handle = userAliasObj.getPassPhraseHandle();
            
            // A null handle leaves the password or passphrase null.
            secureBytes = (handle != null) ? retrivePasswordAsBytes (handle) : secureBytes;
            connDetails.password = secureBytes;
            
            connDetails.privateFileLocation = getPrivateKeyFile(userAliasObj.getKeyFileLocation());
        }
        else if ("password".equals(userAliasObj.getAuthenticationType()))
        {				        	
		    handle = userAliasObj.getPasswordHandle();				
				
		    secureBytes = (handle != null) ? retrivePasswordAsBytes (handle) : secureBytes;
		    connDetails.password = secureBytes;
        }
        // Seconds to milliseconds: 30 becomes 30000.
        connDetails.connTimeout = userAliasObj.getConnTimeout()*1000;
        connDetails.proxyAlias = userAliasObj.getProxyAlias();
        setJSchLogger();
        JSch jsch = new JSch();
        // With StrictHostKeyChecking "yes" in the config, JSch refuses a host whose key this
        // repository does not hold.
        jsch.setHostKeyRepository(sftpSvrAliasManager);
        return connect(connDetails, jsch);
	}


	/**
	 * JSch.setLogger is static, so this affects every JSch session in the JVM. Calling it before
	 * each connection makes a changed property take effect on the next connection.
	 */
	private void setJSchLogger() {
		boolean isLoggingEnabled = Boolean.getBoolean("watt.ssh.jsch.logging");
		//JSch logging is enabled only when watt.ssh.jsch.logging=true, otherwise it is switched off.
		if(isLoggingEnabled){
			JSch.setLogger(new JSchLogger());
		}else{
			JSch.setLogger(null);
		}
		
	}

	/**
	 * Builds the per-session JSch settings from a user alias. Compression "zlib" offers
	 * "zlib,none", keeping an uncompressed fallback; any other value offers only "none". Both
	 * directions get the same value.
	 */
	private Map<String, String> createConfigMap(
			SFTPUserAlias userAliasObj) {
		Map<String, String> config = new HashMap<String, String>();				
        
		config.put("kex", userAliasObj.getPreferredKeyExchangeAlgo());
		
		String compression = "none";
		if("zlib".equals(userAliasObj.getCompression()))
			compression = "zlib,none";
        config.put("compression.s2c", compression);
        config.put("compression.c2s", compression);
        
        // Concatenation turns the int into the string form that JSch's config expects.
        config.put("compression_level", "" + userAliasObj.getCompressionLevel());
        
        config.put("MaxAuthTries", "" + userAliasObj.getNoOfRetries());											
        config.put("StrictHostKeyChecking", "yes");
        config.put("PreferredAuthentications", "publickey,password");    
		return config;
	}
	
	/**
	 * Appends each configured cipher to JSch's global s2c and c2s lists, after the existing
	 * entries. The duplicate test is a substring search: "aes128" is skipped if "aes128-ctr" is
	 * already listed.
	 */
	private void setAdditionalCiphersGlobal() 
	{
		//Append the additional ciphers to the global JSch cipher settings
		//Get existing cipher setting
		String cipher_s2c = JSch.getConfig("cipher.s2c");
				
		//To the s2c attribute, add additional ciphers as comma separated values.
		if(cipher_s2c != null && additionalCiphers != null)
		{
			for(String cipher: additionalCiphers)
			{
				cipher = cipher.trim();
				if(cipher_s2c.indexOf(cipher)== -1)
					cipher_s2c = Strings.cat(cipher_s2c,",",cipher);
			}
		}			
		
		JSch.setConfig("cipher.s2c", cipher_s2c);
		
		String cipher_c2s = JSch.getConfig("cipher.c2s");
		
		if(cipher_c2s != null && additionalCiphers != null)
		{
			for(String cipher: additionalCiphers)
			{
				cipher = cipher.trim();
				if(cipher_c2s.indexOf(cipher) == -1)
					cipher_c2s = Strings.cat(cipher_c2s,",",cipher);
			}
		}		
		
		JSch.setConfig("cipher.c2s", cipher_c2s);			
	}
	
	/**
	 * Does for one session what setAdditionalCiphersGlobal does globally, using the same trimming
	 * and substring duplicate test, so ciphers already present are not added again.
	 */
	private void setAdditionalCiphersInSession(Session session) 
	{
		//Append the additional ciphers to the session cipher settings
		//Get existing cipher setting
		String cipher_s2c = session.getConfig("cipher.s2c");
				
		//To session s2c attribute, add additional ciphers as comma separated values.
		if(cipher_s2c != null && additionalCiphers != null)
		{
			for(String cipher: additionalCiphers)
			{
				cipher = cipher.trim();
				if(cipher_s2c.indexOf(cipher)== -1)
					cipher_s2c = Strings.cat(cipher_s2c,",",cipher);
			}
		}			
		//Set s2c attribute to session
		session.setConfig("cipher.s2c", cipher_s2c);
		
		String cipher_c2s = session.getConfig("cipher.c2s");
		
		if(cipher_c2s != null && additionalCiphers != null)
		{
			for(String cipher: additionalCiphers)
			{
				cipher = cipher.trim();
				if(cipher_c2s.indexOf(cipher) == -1)
					cipher_c2s = Strings.cat(cipher_c2s,",",cipher);
			}
		}
		//Set c2s attribute to session		
		session.setConfig("cipher.c2s", cipher_c2s);			
	}
	
	
	/**
	 * Returns 1 on success and throws otherwise, so 0 is never returned. An unknown alias is
	 * reported directly, not wrapped in ERROR_TEST_CONN_FAILED.
	 */
	public int testConnection(String userAlias) throws SFTPClientException
	{
		int status = 0;

		SFTPUserAlias userAliasObj = userAliases.get(userAlias);		

		if (userAliasObj == null)
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null, new Object[] { userAlias });
		}

		try 
		{
			Session session = login(userAlias);			 						       
			logout(session);
			status = 1;
		} 
		catch (Exception e) 	
		{
			// Wraps any login failure, including host key rejection and proxy errors, and keeps
			// the cause.
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_TEST_CONN_FAILED, null, e, new Object[] { userAlias, e.getLocalizedMessage() }); 
		} 

		return status;
	}
	
	
	private void logout(Session session)
	{
		session.disconnect();	
	}
	
	
	/**
	 * Null passes through unchanged; "id_rsa_<millis>" becomes <identitiesDir>/id_rsa_<millis>.
	 */
	public String getPrivateKeyFile(String keyFileName)
	{
		if(keyFileName == null)
		{
			return keyFileName;
		}
		
		return new File(this.identitiesDir, keyFileName).getAbsolutePath();
	}
	
	
	/**
	 * Gives login the secret as bytes, because JSch's setPassword and addIdentity take byte
	 * arrays; a null handle returns null.
	 */
	private byte[] retrivePasswordAsBytes (String passHandle) throws PasswordManagerException
	{		
    	byte[] password = null;
    	
    	if (null != passHandle)
		{
			PasswordManager passman = OutboundPasswordStore.getStore();
			
			WmSecureString secureString = passman.retrievePassword(passHandle); 
			
            password = secureString.toByteArray();
		}
		
		return password;
	}
	
	
	/**
	 * Used for proxy passwords, because JSch's proxy setUserPasswd takes a String.
	 */
	private String retrivePasswordAsString (String passHandle) throws PasswordManagerException
	{		
    	String password = null;
    	
    	if (null != passHandle)
		{
			PasswordManager passman = OutboundPasswordStore.getStore();
			
			WmSecureString secureString = passman.retrievePassword(passHandle); 
			
            password = secureString.toString();
		}
		
		return password;
	}



	/**
	 * Three checks in order: not null or empty, none of the listed special characters, and at most
	 * 255 characters. Letters, digits, '.' and '_' pass the character check.
	 */
	private void validateAliasName(String paramKey, String aliasName) throws SFTPClientException, ValidationException
	{		
		ValidationsUtil.validateForNullAndEmpty(paramKey, aliasName);
        
		// An alternation of single forbidden characters, escaped where the regex needs it; the
		// next call's last argument is the readable list shown in errors.
		String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";
						 
		ValidationsUtil.validateForSpecialChars(paramKey, aliasName, regExp, "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /");				

        ValidationsUtil.validateForLength(paramKey, aliasName, 255);
	}
	
	/**
	 * Plain holder filled by login or getSFTPServerHostKey and read by connect and getJSchSession.
	 */
	private class ConnectionDetails
	{
		String host;
		String user;
		String authType;
		String privateFileLocation;
		String proxyAlias;
		String hostKeyAlias;
		int port;
		int connTimeout;
		/**
		 * Holds the key passphrase for publicKey auth and the login password for password auth; it
		 * may be null in either case.
		 */
		byte[] password;
		Map<String, String> config;
	}
	
	/**
	 * A named proxy alias, unless bypassed for this host, connects only through that proxy.
	 * Otherwise the selector's proxies are tried in order, and NO_PROXY connects directly. When
	 * the last proxy fails with a JSchException, a direct connection follows if fallback is
	 * enabled; otherwise the exception is rethrown.
	 */
	private Session connect(ConnectionDetails connectionDetails, JSch jsch) throws Exception 
	{
		Session jschSession = null;
		
		//use proxyAlias to connect
		if (connectionDetails.proxyAlias != null && connectionDetails.proxyAlias.length() != 0)
		{
			//bypass proxy and connect without proxy
			if (ISProxySelector.bypassProxy(connectionDetails.host))
			{
				// Hosts on the bypass list connect directly even when the user alias names a
				// proxy.
				jschSession = connectWithoutProxy(connectionDetails, jsch);
				return jschSession;	
			}
			//get session
			jschSession = getJSchSession(connectionDetails, jsch);			
			
			
			// Throws IOException if the named proxy is unknown, disabled or uses another protocol,
			// so no connection is attempted.
			setupProxyAlias(connectionDetails.proxyAlias, jschSession);
					
			//use ISProxyAlias and connect to server
			connectWithProxy(connectionDetails, jschSession);
			return jschSession;
		}
		//connect with ISProxySelector				
		ISProxySelector proxyselector = ISProxySelector.getDefault();
		
        String hostAndPortStr = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
        // The sftp scheme lets the selector apply its rules for this host and port.
        URI uri = new URI("sftp://" + hostAndPortStr);
		        
		List<Proxy> proxylist = proxyselector.select(uri);
		        
		Iterator<Proxy> iter = proxylist.iterator();
		        
		// Defaults to true when the property is unset.
		boolean fallbackToDirect = Config.getBooleanProperty(true, "watt.net.proxy.fallbackToDirectConnection");
		while (iter.hasNext()) 
		{
			Proxy proxyObj = iter.next();
			// Compared by identity with the NO_PROXY constant; a match connects directly and stops
			// the loop.
			if (proxyObj == Proxy.NO_PROXY) 
			{
				jschSession = connectWithoutProxy(connectionDetails, jsch);
				break;
			}
			// Every entry other than NO_PROXY is treated as an ISProxy.
			ISProxy proxyIS = (ISProxy)proxyObj;
			
			// Kept per thread so connectWithProxy can log the proxy address it is using.
			_proxyHost.set(proxyIS.getHostName());
			_proxyPort.set(Integer.valueOf(proxyIS.getPort()));
			
			String proxyUser = proxyIS.getUsername();
			String proxyPasswd = proxyIS.getPassword();
		
			//get session
			jschSession = getJSchSession(connectionDetails, jsch);
			
		    		
			// A SOCKS version other than "4" or "5" sets no proxy on the session.
			if(Proxy.Type.SOCKS == proxyIS.type())
			{
				//get Socks version
				String version = proxyIS.getSocksVersion();
		        
				if ("4".equalsIgnoreCase(version)) 
				{
					ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost.get(), _proxyPort.get());
					jschSession.setProxy(jschSOCKS4Proxy);					
				}
				else if("5".equalsIgnoreCase(version))
				{
					ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost.get(), _proxyPort.get());
					
					// Credentials are set only for a non-blank user name.
					if(proxyUser != null && proxyUser.trim().length() != 0)
					{
						jschSOCKS5Proxy.setUserPasswd(proxyUser, proxyPasswd);
					}					

					jschSession.setProxy(jschSOCKS5Proxy);					
				}			
		    }
			else //HTTP(S) Proxy
			{		    	
		    	ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost.get(), _proxyPort.get());									   	
		    	if(proxyUser != null && proxyUser.trim().length() != 0)
				{		    		
		    		jschHTTPProxy.setUserPasswd(proxyUser, proxyPasswd);		    		
				}
		    	jschSession.setProxy(jschHTTPProxy);										   	
		    }

			try 
			{				
				connectWithProxy(connectionDetails, jschSession);
				// The first proxy that connects ends the loop, and later proxies are not tried.
				break;
			}
			catch (JSchException ioe) 
			{
				if (JournalLogger.isLogEnabledDebugPlus(5, 29, 64)) 
				{
					Object[] args = {IPAddressUtil.concatHostAndPortString(_proxyHost.get(), _proxyPort.get()), ioe};
					JournalLogger.logDebugPlus(5, 29, 64, args);
				}                
				// Failures on earlier proxies just move to the next one; only the last failure
				// triggers the fallback or the rethrow.
				if (iter.hasNext()==false) 
				{
				   if (fallbackToDirect)
				   {
					   jschSession = connectWithoutProxy(connectionDetails, jsch);
				   }
				   else
				   {					    
					   throw ioe;
				   }						
				}
			}
		}
		// The selector's list is never empty: without proxies it holds NO_PROXY.
		return jschSession;	
	}
	
	/**
	 * Reads the proxy address from the thread-local fields, so connect or setupProxyAlias must set
	 * them on this thread first.
	 */
	private void connectWithProxy(ConnectionDetails connectionDetails, Session jschSession) throws JSchException 
	{
		Object[] args = new Object[2];
		if (JournalLogger.isLogEnabledDebugPlus(5, 14, 64)) 
		{
			args[0] = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
			args[1] = IPAddressUtil.concatHostAndPortString(_proxyHost.get(), _proxyPort.get());
	    	JournalLogger.logDebugPlus(5, 14, 64, args);
	    }
	
		jschConnect(connectionDetails.connTimeout, jschSession);
		
		if (JournalLogger.isLogEnabledDebugPlus(5, 21, 64)) 
		{
	    	args[0] = _proxyHost.get();
	    	// Unboxes the thread-local port for the log message.
	    	args[1] = Integer.toString(_proxyPort.get());
	    	JournalLogger.logDebugPlus(5, 21, 64, args);
		}
	}
	
	private Session connectWithoutProxy(ConnectionDetails connectionDetails, JSch jsch) throws JSchException
	{		
		if (JournalLogger.isLogEnabledDebugPlus(5, 15, 64)) 
		{
	    	Object[] args = { IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port) };
	    	JournalLogger.logDebugPlus(5, 15, 64, args);
	    }
							
		// Used by the bypass, NO_PROXY and fallback routes; no proxy is set on this session.
		Session jschSession = getJSchSession(connectionDetails, jsch);

		jschConnect(connectionDetails.connTimeout, jschSession);

		if (JournalLogger.isLogEnabledDebugPlus(5, 21, 64)) 
		{
	    	Object[] args = { connectionDetails.host, Integer.toString(connectionDetails.port) };
	    	JournalLogger.logDebugPlus(5, 21, 64, args);
	    }
		return jschSession;
	}
	
	/**
	 * Adds the extra ciphers just before connecting, after getJSchSession has applied the alias
	 * config, so they extend the final lists.
	 */
	private void jschConnect(int connectionTimeout, Session jschSession) throws JSchException 
	{
		setAdditionalCiphersInSession(jschSession);
		jschSession.connect(connectionTimeout);
	}
	
	/**
	 * addIdentity registers the key on the JSch object, which login creates new for each call, so
	 * only this alias's key is offered. The config map is applied last and sets
	 * StrictHostKeyChecking, kex and compression.
	 */
	private Session getJSchSession(ConnectionDetails connectionDetails, JSch jsch) throws JSchException
	{		
		Session session = jsch.getSession(connectionDetails.user, connectionDetails.host,
		                        connectionDetails.port);
		
		//the host key alias is used instead of the host name when the host key repository is checked
		session.setHostKeyAlias(connectionDetails.hostKeyAlias);
		
		if ("publicKey".equals(connectionDetails.authType))
		{  			
			jsch.addIdentity(connectionDetails.privateFileLocation, connectionDetails.password);			
		}
		else if ("password".equals(connectionDetails.authType))
		{
			session.setPassword(connectionDetails.password);
		}  		
		
		Set<String> set = connectionDetails.config.keySet();	
	    for (String key: set)
	    {
	        session.setConfig(key, connectionDetails.config.get(key));
	    }
		return session;
	}

	/**
	 * Looks up a named proxy and attaches it to the session. The protocol must be http, https or
	 * socks and the status "Enabled"; otherwise an IOException carries NetException's localized
	 * message.
	 */
	private void setupProxyAlias(String proxyAlias, Session jschSession) throws IOException, PasswordManagerException 
	{
		Values proxyDetails = ISProxyManager.getProxyDetails(proxyAlias);
		Object[] errArgs = { proxyAlias };
		if (proxyDetails != null)
		{
			String proxyProtocol = proxyDetails.getString("protocol");
			String proxyStatus = proxyDetails.getString("status");
			
			if (!"http".equalsIgnoreCase(proxyProtocol) && !"https".equalsIgnoreCase(proxyProtocol) && !"socks".equalsIgnoreCase(proxyProtocol))
			{
			    throw new IOException (new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "",  errArgs).getLocalizedMessage());
		    }
		    
		    if ("Enabled".equalsIgnoreCase(proxyStatus))
		    {
		    	// Stored in the thread-local fields so that connectWithProxy logs this proxy's
		    	// address.
		    	_proxyHost.set(proxyDetails.getString("host"));
		    	_proxyPort.set(proxyDetails.getInt("port"));
		    		
		    	String proxyUser = proxyDetails.getString("username");		    		
		    	String passHandle = proxyDetails.getString("handle");
		    	String proxyPasswd = null;
		    		
		    	// A null or empty handle means no stored password, and the password stays null.
		    	if(null != passHandle && 0 != passHandle.length())
		    	{		    		
		    		proxyPasswd = retrivePasswordAsString(passHandle);	    		
		    	}		    	
		    		
		    	if("socks".equalsIgnoreCase(proxyProtocol))
		    	{    		
			    	String socksVersion = proxyDetails.getString("socksVersion");
			    		
			    	// A SOCKS version other than "4" or "5" leaves the session without a proxy.
			    	if("4".equalsIgnoreCase(socksVersion))
			    	{
			    		ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost.get(), _proxyPort.get());
			    		jschSession.setProxy(jschSOCKS4Proxy);					
			    	}
			    	else if("5".equalsIgnoreCase(socksVersion))
			    	{
			    		ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost.get(), _proxyPort.get());
			    		
			    		if(proxyUser != null && proxyUser.trim().length() != 0)
						{
							jschSOCKS5Proxy.setUserPasswd(proxyUser, proxyPasswd);
						}
			    		jschSession.setProxy(jschSOCKS5Proxy);	    		
			    	}		    										   		    	
			    }
		    	else //HTTP(S) Proxy
		    	{
		    		ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost.get(), _proxyPort.get());
					// Unlike the SOCKS5 branch, the user name and password are set even when they
					// are blank or null.
					jschHTTPProxy.setUserPasswd(proxyUser, proxyPasswd);
					jschSession.setProxy(jschHTTPProxy);					    		
		    	}		    								   	
		    }
		    else
		    {
		    	throw new IOException (new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "", errArgs ).getLocalizedMessage());
		    }
		}
		else
		{	
			throw new IOException (new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", errArgs ).getLocalizedMessage());
		}		
	}
	
	/**
	 * Dereferences instance without a check, so it must follow a successful initialize. Afterwards
	 * getInstance returns null and initialize can build a new manager.
	 */
	public static void shutdown ()
	{
	    // A reference kept to the old instance then answers false from sftpUserAliasExists.
	    instance.userAliases = null;
	    instance.sftpSvrAliasManager.cleanup();
	    instance.sftpSvrAliasManager = null;
	    instance.cleanupTempDir();
	    instance = null;
	}
	
	
	/**
	 * Deletes each entry of the temp directory recursively; any error, including a null listing,
	 * is caught and ignored.
	 */
	private void cleanupTempDir()
	{
	    try
	    {
            File[] files = this.sftpTempDir.listFiles();
            
            for (File file: files)
            { 
                FileUtil.rmDir(file, true);
            }            
	    }
	    catch(Exception ex)
	    {
	        //Ignore any errors here.
	    }
	}               
	
	 //This gives the existence of an SFTP server alias.
    //This client manager should have been initialized before invoking this method
    public boolean sftpServerAliasExists(String assetName) {
    	// Null after shutdown, so the method returns false instead of throwing.
    	if(sftpSvrAliasManager != null){
    		return sftpSvrAliasManager.serverAliasExists(assetName);
    	}
    	return false;
    }

    //This gives the existence of an SFTP user alias.
    //This client manager should have been initialized before invoking this method
    public boolean sftpUserAliasExists(String assetName) {
    	// Also null after shutdown, so the method returns false.
    	if(userAliases != null){
    		return userAliases.containsKey(assetName);
    	}
    	return false;
    }
	
    /*
     * Lists the server aliases for deployment.
     */
	public IData[] listServerAliasesForDeployment() throws IOException, SFTPClientException {
		// Delegates to the repository, which builds the list used for deployment.
		return sftpSvrAliasManager.listSFTPServerAliasesForDeployment();
	}

	/**
	 * Package-private and returns an absolute path, so callers in this package need not resolve it
	 * against the server root.
	 */
	String getSFTPTempDir() {
		return sftpTempDir.getAbsolutePath();
	}
	
}
