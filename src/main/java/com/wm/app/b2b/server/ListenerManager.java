package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.ServerException;
import com.wm.util.StringSet;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ListenerManager manages server-side connection related objects.<P>
 * ListenerManager maintains a list of {@link ListenerFactory} and
 * a list of {@link ServerListenerIf} instances.  It provides
 * capability to load, save, register, unregister, find the listener
 * factories and listeners.<P>
 *
 */
public class ListenerManager extends Manager {

    private static final boolean DEBUG = false;

    public static final String DIAGNOSTIC_PORT_PROPERTY = "watt.server.diagnostic.port";
    public static final String DIAGNOSTIC_DEFAULT_PORT = "9999";
    public static final String DIAGNOSTIC_LISTENER = "Diagnostic";
    public static final String LISTENER_TYPE_KEY = "listenerType";

    public static final String LISTENER_SECTION = "listeners";
    public static final String ACCESS_SECTION = "access";
    private static final String PASSWORD = "password";
    private static final String HANDLE = "handle";
    /**
     * Password handles are built from this prefix and the listener key.
     */
    private static final String HANDLE_PREFIX = "wm.is.admin.listenMgr.";

    /**
     * Factories are keyed by factory key, listeners by listener key.
     */
    private Hashtable<String, ListenerFactory> _factories;
    private Hashtable<String, ServerListenerIf> _listeners;
    protected String _name;
    protected File _configLocation;

    public ListenerManager(String name) {
	this._name = name;
	this.initialize();
    }

    /**
     * Initialize the manager
     * <p>
     *
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void initialize() {
        this._factories = new Hashtable();
        this._listeners = new Hashtable();
    }

    /**
     * Get the name of this Listener Manager
     *
     * @return the name of this Listener Manager
     */
    public synchronized String getName() {
	return(this._name);
    }

    /**
     * Set the ListenerManager configuration file location
     *
     * @param location the ListenerManager configuration file location
     */
    public synchronized void setConfigLocation(File location) {
	this._configLocation = location;
    }

    /**
     * Get the ListenerManager configuration file location
     */
    public synchronized File getConfigLocation() {
	return(this._configLocation);
    }

    /**
     * Get the basic settings for the diagnostic listener from listeners.cnf
     */
    public synchronized IData getDiagnosticListenerSettings() {
	// Get port number from configuration properties and default if necessary
        String diagPort = Main.getDiagnosticPort(); // COMMAND LINE ARGUMENT
	if( diagPort == null ) {
	    diagPort = System.getProperty(DIAGNOSTIC_PORT_PROPERTY, DIAGNOSTIC_DEFAULT_PORT);
	    if( (diagPort == null) || (diagPort.trim().length() == 0) )
		diagPort = DIAGNOSTIC_DEFAULT_PORT;
	}
	// The chosen port is recorded so load() can compare diagnostic entries against it.
	Config.setProperty(DIAGNOSTIC_PORT_PROPERTY, diagPort);

	// Attempt to find diagnostic port settings in listener.cnf file
	try {
	    Values config = this._load(this._configLocation);
	    Values listeners = config == null ? null : (Values)config.get(LISTENER_SECTION);
	    Enumeration e = listeners == null ? new Values().elements() : listeners.elements();
	    while( e.hasMoreElements() ) {
		Values props = (Values)e.nextElement();

		String port = props.getString("port");
		String lsrType = props.getString(LISTENER_TYPE_KEY);
		// The first stored diagnostic entry on the chosen port is returned as is; otherwise the
		// defaults below are built.
		if( DIAGNOSTIC_LISTENER.equals(lsrType) && diagPort.equals(port) )
		    return props;
	    }
	} catch( IOException ioe ) { ioe.printStackTrace(System.out); }

	// Otherwise, build the diagnostic listener with default settings
	String diagProtocol = "HTTP";
	boolean isSSL = false;
	Object[][] diagPortArgs = {
		{"port", diagPort},
                {LISTENER_TYPE_KEY, DIAGNOSTIC_LISTENER},
		{"clientAuth", "none"},
		{"threadPool", "true"},
		{"maxThread", "5"},
		{"minThread", String.valueOf(1)},
		{"threadPriority", Thread.MAX_PRIORITY},
		{"protocol", diagProtocol},
		{"pkg", getName()},
		{"enabled", "true"},
		{"ssl", String.valueOf(isSSL)},
		{"portAlias", "DefaultDiagnostic"},
		{"portDescription", "Default Diagnostic Port"},
	};
	return IDataFactory.create(diagPortArgs);
    }

    /**
     * If listener is a regularinternal listener new config key will be derived and compared with
     * existing one. If values are different then config key in listener cnf file will be updated.
     * Also add/update access cnf file.
     *
     */
    @SuppressWarnings("unchecked")
    private boolean updateListenersCnfFile(Values config) {

        boolean updated = false;
        Values listenerValues = (Values) config.get(LISTENER_SECTION);
        Values accessSettings = getOrCreateAccessSection(config);
        Enumeration e = listenerValues.elements();
        // Get all listeners, check if regularinternal listener
        while (e.hasMoreElements()) {
            Values portRecord = (Values) e.nextElement();
            String lsrType = portRecord.getString(LISTENER_TYPE_KEY);
            String existingKey = portRecord.getString("key");
            // Only regularinternal listeners have their key derived again from protocol, proxy
            // host and port.
            if ("regularinternal".equals(lsrType)) {
                // For regularinternal listener derives config key using listener attributes
                String bindAddress = portRecord.getString("proxyHost");
                String protocol = "HTTP";
                // The protocol is HTTPS when ssl is "true" in any case, otherwise HTTP.
                boolean ssl = Boolean.valueOf(portRecord.getString("ssl")).booleanValue();
                if (ssl) {
                    protocol = "HTTPS";
                }
                String strPort = portRecord.getString("port");
                int intPort = 0;
                if (strPort != null && strPort.length() > 0) {
                    try {
                        // A port that does not parse stays 0 and goes into the key as 0; for
                        // example "5555" gives 5555, while "abc" or an empty value gives 0.
                        intPort = Integer.parseInt(strPort);
                    } catch (Exception ex) {
                    }
                }
                String newKey = ListenerKeyGenerator.getHttpPortKey(protocol, bindAddress, intPort);
                // Compare existing and newly derived key, if different then update
                if (!newKey.equals(existingKey)) {
                    // Decode the password (for update handle_listenMgr_ will be changed)
                    decodePassword(portRecord);
                    // update new key and remove handle from portrecord to be updated
                    portRecord.put("key", newKey);
                    // The handle must be dropped before encodePassword runs, so a new handle is
                    // built from HANDLE_PREFIX and the new key and the password is stored under it
                    // rather than under the handle of the old key.
                    portRecord.remove(HANDLE);

                    // Encode password
                    encodePassword(portRecord);

                    // Update accessSetting cnf file
                    // Get portrecord from accessSettings using old key
                    Values portAccessRecord = accessSettings.getValues(existingKey);
                    // update new key
                    if (portAccessRecord != null) {
                        // The access record keeps its settings and only takes the new key.
                        portAccessRecord.put("key", newKey);
                    }
                    // Delete from the hashtable keyed with old listener key. Add it with new listener key
                    try {
                        Values listenerVals = getListenerValues();
                        // The entry is moved from the old key to the new one; an entry already
                        // stored under the new key is kept and not overwritten.
                        listenerVals.remove(existingKey);
                        if (!listenerVals.containsKey(newKey)) {
                            listenerVals.put(newKey, portRecord);
                        }
                        Values accessVals = getSvcAccessSettings();
                        accessVals.remove(existingKey);
                        if (portAccessRecord != null && !accessVals.containsKey(newKey)) {
                            accessVals.put(newKey, portAccessRecord);
                        }

                        // The file is written with both sections so the access settings are not
                        // lost.
                        Values listenersCnf = new Values();
                        listenersCnf.put(LISTENER_SECTION, listenerVals);
                        listenersCnf.put(ACCESS_SECTION, accessVals);
                        
                        _save(this._configLocation, listenersCnf);
                       
                    } catch (IOException ioe) {
                        JournalLogger.logWarning(6, 70); // MSG:
                        JournalLogger.logDebug(7, 70, // MSG:
                                this._configLocation.getName(), ioe.getMessage());
                    }
                    // This is set even when the write above failed, so load() still reads the file
                    // again.
                    updated = true;
                }
            }
        }
        return updated;
    }
    /**
     * Load the listeners configured in the configuration file
     * <p>
     * @return true if successfully completed; false, if error
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean load() {

       boolean success = false;

        try {
            // get config values for listeners.cnf
            Values config = _load(this._configLocation);
            if (config == null || !config.containsKey(LISTENER_SECTION)) {
                // no current ports are configured
                JournalLogger.logDebugPlus(2, 1, 70, // MSG:
                        this._name);
                return true;
            }
            // update regularinternal listener if required.
            if( updateListenersCnfFile(config) ) {
                // The file was just rewritten with the new keys, so it is read again to keep the
                // loop below from creating listeners under their old keys.
                config = _load(this._configLocation);
                if (config == null || !config.containsKey(LISTENER_SECTION)) {
                    // no current ports are configured
                    JournalLogger.logDebugPlus(2, 1, 70, // MSG:
                            this._name);
                    return true;
                }
            } 

            // get the current port number being used for diagnostic port
            String diagPort = Config.getProperty(DIAGNOSTIC_PORT_PROPERTY);

            Values v = (Values) config.get(LISTENER_SECTION);
            Enumeration e = v.elements();
            while( e.hasMoreElements() ) {
                Values props = (Values)e.nextElement();
                String facKey = props.getString("factoryKey");
                String protocol = props.getString("protocol");
                String port = props.getString("port");
                String lsrType = props.getString(LISTENER_TYPE_KEY);
                // skip diagnostic listeners not on the current diagnostic port
                if( DIAGNOSTIC_LISTENER.equals(lsrType) && !diagPort.equals(port) )
                    continue;

                // need to decode the password value to a clear password
                // so that the value can be passed to the factory to
                // create the listener
                decodePassword(props);

                // try to get factory
                ListenerFactory factory = facKey == null ? null : getFactory(facKey);
                // Factories registered with this manager win; ListenerAdmin is asked only when
                // none is found here.
                if( factory == null ) {
                    factory = ListenerAdmin.getFactory(facKey);
                }
                if( factory == null ) {
                    // unable to find or obtain factory
                    JournalLogger.logDebugPlus(2, 2, 70, // MSG:
                        protocol, port);
                    continue;
                }

                // A factory key ending in HTTPS forces ssl on, whatever the stored ssl value says.
                if (facKey.endsWith("HTTPS")) {
                    props.put("ssl", "true");
                }

                // try to create listener using factory
                ServerListenerIf newListener = null;

                try {
                    newListener = factory.createListener(props);

                    // If the alias of the listener being loaded is not unique then don't load the port.
                    if (!ListenerAdmin.isUniqueAlias(newListener.getPortAlias(), newListener)) {
                        //if dupicate alias found then issue a warning message, don't start the port
                        String[] args = new String[3];
                        args[0] = protocol;
                        args[1] = port;
                        args[2] = newListener.getPortAlias();

                        JournalLogger.logWarning(30, 70, args);
                        // update the package state from available to warning
                        String pkgName=props.getString("pkg");
                        if(pkgName != null ) {
                            Package pkg = PackageManager.getPackage(pkgName);
                            if(pkg != null) {
                                Exception ex = new ServerException(B2BServMsgBundle.class,"70.30",null,args);
                                pkg.getState().setLoadedWithWarning(args[2],ex.getLocalizedMessage());
                            }
                        }
                        //continue to next port
                        continue;
                    }

                    String listenerKey = newListener.getKey();
                    this._listeners.put(listenerKey, newListener);

                    //cache listener nodes access settings
                    Values listenerAccess = getSvcAccessSettings().getValues(listenerKey);
                    cacheSvcAccessForListener(listenerAccess);
                    if (ListenerAdmin.buildListenerPropertyValue(newListener).equals(
                            ListenerAdmin.getPrimaryListenerPropertyValue())) {
                        //primary listener value reflected in the Server Config,
                        //matches with the newly created Listener
                        ListenerAdmin.setPrimaryListener(newListener);
                    }
                } catch( Throwable t ) {
                    // unable to create or configure the listener
                    Object[] args = new Object[3];
                    args[0] = protocol;
                    args[1] = port;
                    args[2] = t.getMessage();
                    JournalLogger.logWarning(3, 70, args); // MSG:
                }
            }
            // success is false only when the file cannot be read or an error escapes the loop;
            // skipped or failed entries still count as success.
            success = true;

        } catch( IOException ioe ) {
            JournalLogger.logWarning(4, 70); // MSG:
            JournalLogger.logDebug(5, 70, // MSG:
                                   this._configLocation.getName(), ioe.getMessage());
        } catch( Exception e ) {
            Server.logError(e.getMessage(), "Listener Manager " + this._name + " encountered unexpected error.");
        }

        return success;
    }

    /**
     * Cache the service nodes access settings for each listener.
     */
    private void cacheSvcAccess(Values config) {

        if( config != null ) {
            // for each listener
            Enumeration<ServerListenerIf> e = this._listeners.elements();
            while( e.hasMoreElements() ) {
                ServerListenerIf l = e.nextElement();
                String listenerKey = l.getKey();
                cacheSvcAccessForListener( config.getValues(listenerKey) );
            }
        } // if( config != null )
    }

    /**
     * Cache the access list for the specified listener.
     *
     * @param listener a values representing one listener's service nodes
     *        access via the access stanza in listener.cnf
     */
    synchronized void cacheSvcAccessForListener(Values listener) {
        if (listener != null) {
            String key = listener.getString("key");
            StringSet nodes = (StringSet) listener.get("nodes");
            String defAccess = (String) listener.get("default");
            // Only the value "exclude" makes the node list an exclusion list; any other value,
            // including null, does not.
            boolean exclude = "exclude".equals(defAccess);
            PortManager.cacheNodes(key, nodes, exclude);
        }
    }

    /**
     * Obtain the access (denied services) stanza corresponding to the given listener key listener.cnf file.
     *
     * @param listenerKey the port uniquely identified by a key.
     * @return access stanza corresponding to the given listener key and in the supplied Values object.
     */
    synchronized Values getPortAccess (String listenerKey) {
        Values access = null;
        // A null or empty key gives null without reading the file.
        if (listenerKey != null && listenerKey.length() != 0) {
            Values config = getSvcAccessSettings();
            access = config.getValues(listenerKey);
        }
        return access;
    }

    /**
     * Obtain the access (denied services) settings from listener.cnf file.
     *
     *
     * @return access map from listener.cnf file.
     */
    private Values getSvcAccessSettings() {
        Values config = null;
        try {
            config = _load(this._configLocation);
        } catch( IOException ioe ) {
            JournalLogger.logWarning(4, 70); // MSG:
            JournalLogger.logDebug(5, 70, // MSG:
                                   this._configLocation.getName(), ioe.getMessage());
        }
        // The result is null when the file cannot be read; a created access section exists only in
        // the loaded copy until saved.
        return getOrCreateAccessSection(config);
    }

    /**
     * Obtain the access(denied services) stanza from listener.cnf file. If the stanza does not
     * exist, create it.
     *
     * @param config contents of listener.cnf file
     * @return access stanza in listener.cnf file.
     */
    private Values getOrCreateAccessSection(Values config) {
        Values access = null;
        if (config != null) {
            access = config.getValues(ACCESS_SECTION);
            if (access == null) {
                access = new Values();
                config.put(ACCESS_SECTION, access);
            }
        }
        // Null only when config itself is null.
        return access;
    }

    /**
     * Delete the service settings for the listener specified by <code>key</code>
     * from the config file.
     * <p>
     * @param key
     * @return true if listener service entry is deleted.
     *
     * @exception IOException if error
     */
    private boolean deleteFromConfigFile(String key) throws IOException {
        boolean status = false;
        try {
            Values listenerVals = getListenerValues();
            listenerVals.remove(key);

            Values accessVals = getSvcAccessSettings();
            accessVals.remove(key);

            Values config = new Values();
            config.put(LISTENER_SECTION, listenerVals);
            config.put(ACCESS_SECTION, accessVals);
            this._save(this._configLocation, config);
            status = true;
        } catch( IOException ioe ) {
            JournalLogger.logWarning(6, 70); // MSG:
            JournalLogger.logDebug(7, 70, // MSG:
                                   this._configLocation.getName(), ioe.getMessage());
        }
        return status;
    }

    /**
     * Save the listener configuration properties
     *
     * @param listener the listener whose settings are to be updated in the configuration file
     * @return true if successfully completed; false, if error
     */
    public synchronized boolean save(ServerListenerIf listener) {
        boolean status = false;

        JournalLogger.logDebugPlus(610, 145, listener.getKey());

        try {
            Values config = new Values();
            Values listenerVals = getListenerValues();
            // Only this listener's entry is replaced; the other entries in the file are written
            // back unchanged.
            listenerVals.remove(listener.getKey());
            Values valueToUpdate = listener.getProperties();
            //Encrypt password before saving
            encodePassword(valueToUpdate);
            listenerVals.put(listener.getKey(), valueToUpdate);
            config.put(LISTENER_SECTION, listenerVals);
            Values accessVals = getSvcAccessSettings();
            config.put(ACCESS_SECTION, accessVals);

            // create parent if does not exist
            File parent = new File(this._configLocation.getParent());
            if( !parent.exists() )
                parent.mkdirs();

            _save(this._configLocation, config);
            // Access lists are cached again only after the write succeeds.
            cacheSvcAccess(accessVals);
            status = true;
        } catch( IOException ioe ) {
            JournalLogger.logWarning(6, 70); // MSG:
            JournalLogger.logDebug(7, 70, // MSG:
                                   this._configLocation.getName(), ioe.getMessage());
        }
        return status;
    }

    /**
     * Save the listener configuration properties
     *
     * @return true if successfully completed; false, if error
     */
    @Override
    public synchronized boolean save() {
        boolean status = false;

        try {
            Values config = new Values();
            Values listenerVals = getListenerValues();
            // Holding the table's own lock keeps other Hashtable calls from changing it while the
            // listeners are copied.
            synchronized (this._listeners) {
                Enumeration<ServerListenerIf> e = this._listeners.elements();
                while( e.hasMoreElements() ) {
                    ServerListenerIf l = e.nextElement();
                    Values lval = l.getProperties();
                    // encode the password to prevent the plain clear text to be stored
                    encodePassword(lval);
                    // In-memory listeners replace their entries in the file; entries for keys not
                    // held in memory are kept.
                    listenerVals.put(l.getKey(), lval);
                }
            }
            config.put(LISTENER_SECTION, listenerVals);
            Values accessVals = getSvcAccessSettings();
            config.put(ACCESS_SECTION, accessVals);

            // create parent if does not exist
            File parent = new File(this._configLocation.getParent());
            if( !parent.exists() )
                parent.mkdirs();

            _save(this._configLocation, config);
            cacheSvcAccess(accessVals);
            status = true;
        } catch( IOException ioe ) {
            JournalLogger.logWarning(6, 70); // MSG:
            JournalLogger.logDebug(7, 70, // MSG:
                                   this._configLocation.getName(), ioe.getMessage());
        }
        return status;
    }

    /**
     * Retrieve the listener settings from the config file. If there are no settings, return an empty listener
     * Values object
     * <p>
     * @return the Values object with the listener settings
     *
     * @exception IOException if there is a problem trying to load the configuration file
     */
    private Values getListenerValues() throws IOException {
      Values config = _load(this._configLocation);
      Values listeners = null;

      if (config != null) {
          listeners = config.getValues(LISTENER_SECTION);
      }
      // if the listener config section does not exist, create it
      if (listeners == null) {
        listeners = new Values();
      }
      return listeners;
    }

    /**
     * Update the access (denied services) settings for the specified listener to the listener.cnf file if the listener exists.
     * By exists it is meant the listenermanager contains the specified listener.
     *
     * @param accessCfg the access settings for port.
     */
    public synchronized void saveSvcAccess(Values accessCfg) throws IOException {
        if (accessCfg == null)
            return;

        Values config = _load(this._configLocation);
        if (config == null)
            return;

        String key = accessCfg.getNonEmptyString("key");     // read the port's key
        // Access settings are written only for a key with a registered listener; a null config,
        // missing key or unknown key does nothing.
        if (key != null && getListener(key) != null) {       // is there even a port with the supplied key?
            Values access = getOrCreateAccessSection(config); // get the access config entry from listener.cnf. Create if missing.
            access.put(key, accessCfg);
            _save(this._configLocation, config);              // update endpoint settings
        }
    }

    /**
     * Bootstrap a listener into ListenerManager's list of managed listeners
     * and persist its configuration by adding it to the config file location
     * the ListenerManager instance is configured to use.
     *
     * @param listener the listener to bootstrap
     */
    public synchronized void bootstrapListener(ServerListenerIf listener) {
        try {
	    Values config = this._load(this._configLocation);
	    if( config == null )
	        config = new Values();
	    Values listeners = config.getValues(LISTENER_SECTION);
	    if( listeners == null )
	        listeners = new Values();
	    String listenerKey = listener.getKey();
	    Values props = listener.getProperties();
	    // The password reaches the file only through registerListener's save, which encodes it
	    props.remove(PASSWORD);
	    Object previous = listeners.put(listenerKey, props);
	    config.put(LISTENER_SECTION, listeners);
	    // The record is written before registration; registerListener then saves again. If
	    // registration fails, the record is put back as it was and the failure is logged with the key.
	    this._save(this._configLocation, config);
	    try {
	        registerListener(listener);
	    } catch( Exception e ) {
	        if( previous == null ) listeners.remove(listenerKey); else listeners.put(listenerKey, previous);
	        this._save(this._configLocation, config);
	        throw e;
	    }

            Values listenerAccess = getSvcAccessSettings().getValues(listenerKey); // block for ACCESS
            PortManager.addPort(listenerKey, null, true, false);
            cacheSvcAccessForListener(listenerAccess);

	} catch( Exception e ) {
	    JournalLogger.logWarning(8, 70, listener.getKey());
	}
    }

    /**
     * Register factory with manager for later use in creating ServerListenerIf.
     * <P>
     * @param  factory ListenerFactory to be registered with this Manager
     *
     * @return previous ListenerFactory registered with the same key if exists; null, otherwise
     * @exception Exception key of factory is invalid
     */
    public synchronized ListenerFactory registerFactory(ListenerFactory factory) throws Exception {
        String name = factory.getKey();
        // A null or empty key is rejected; a factory with an existing key replaces the old one,
        // which is returned.
        if( name == null || name.length() == 0 ) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.REG_FACT_WITH_INVALID_KEY, "");
        }
	return _factories.put(name, factory);
    }

    /**
     * Unregister factory with manager.
     * <p>
     * @param name name of ListenerFactory to be removed from this Manager
     *
     * @return ListenerFactory removed; null, otherwise
     */
    public synchronized ListenerFactory unregisterFactory(String name) {
        ListenerFactory fac = null;
        // A null or empty name removes nothing and returns null.
        if( name != null && name.length() > 0 ) {
            fac = this._factories.remove(name);
        }
	return fac;
    }

    /**
     * Retrieve factory from manager
     * <p>
     * @param name name of ListenerFactory in this Manager
     *
     * @return ListenerFactory retrieved; null, otherwise
     */
    public synchronized ListenerFactory getFactory(String name) {
        return this._factories.get(name);
    }

    /**
     * Retrieve listing of all factories
     * <p>
     *
     * @return ListenerFactory[] array of all current ListenerFactories managed; null, if none
     */
    public synchronized ListenerFactory[] listFactories() {
        // Both list methods return null rather than an empty array when nothing is registered.
        if( this._factories.size() == 0 )
            return null;

        int size = this._factories.size();
        ListenerFactory[] list = new ListenerFactory[size];
        int i = 0;
        Enumeration<ListenerFactory> e = this._factories.elements();
        while( e.hasMoreElements() ) {
            list[i] = e.nextElement();
            i++;
        }
        return list;
    }

    /**
     * Register listener with manager.
     * <P>
     * @param  listener ServerListenerIf to be registered with this Manager
     *
     * @exception Exception key of listener is invalid
     */
    public synchronized void registerListener(ServerListenerIf listener) throws Exception {
        String key = listener.getKey();
        // Keys must be non-empty and unique among registered listeners.
        if( key == null || key.length() == 0 ) {
            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.REG_LISTENER_WITH_INVALID_KEY, "");
        }

        Values props = listener.getProperties();
        String lsrType = props.getString(LISTENER_TYPE_KEY);
        if( DIAGNOSTIC_LISTENER.equals(lsrType) ) {
            // The diagnostic port property is updated and persisted before the duplicate checks,
            // so it changes even if registration then throws.
            ListenerManager.updateProperty(DIAGNOSTIC_PORT_PROPERTY, String.valueOf(listener.getPort()));
        }
        
        Enumeration<String> listenerKeys = this._listeners.keys();
        
        while (listenerKeys.hasMoreElements()) {
        	String listenerKey = listenerKeys.nextElement();
        	if (listenerKey.equals(key)) {
                throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "", key);
        	}
        }
        String lstnrClass = listener.getClass().getName();
        // These three listener classes are compared by exact class name and skip the unbound port
        // check.
        if (!"wm.server.net.EMailListener".equals(lstnrClass) && 
        		!"wm.server.net.HTTPRegularInternalListener".equals(lstnrClass) &&
        		!"com.wm.ff.net.FilePollingListener".equals(lstnrClass) ) {
        	
        	String existingKey = unboundPortExists(props);
        	
        	if(existingKey != null) {
        		throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "", existingKey);
        	}        	
        }
    
        this._listeners.put(key, listener);
        boolean success=false;
        // In quiesce mode only this listener's entry is written; otherwise every registered
        // listener is written back.
        if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
            if (save(listener)) {
               success = true;
            }
        } else {
            if (save()) {
                success = true;
            }
        }
        if (!success) {
            // This rolls back the put above so a listener whose settings could not be written is
            // never left registered.
            this._listeners.remove(key);
            JournalLogger.logDebugPlus(2, 9, 70, // MSG:
                    key);

            throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.FAILED_UPDATE_LISTENER_CONFIG, "");
        }
        // A port added at run time opens at once, through the same checks as at start; the
        // others are left as they are.
        startChecked(listener);
    }
    /*
     * Check if a unbound port with same port and similar listener exists
     */ 
    private String unboundPortExists(Values lstnrProps) {
    	
        boolean portFound = false;
        Integer newPort = (Integer)lstnrProps.get("port");
        String bindAddress = (String)lstnrProps.get("bindAddress");
        String listenerType = (String)lstnrProps.get("listenerType");

        Enumeration listKeys = _listeners.keys();

        String currentKey = null;

        while(listKeys.hasMoreElements() ) {
            //Get the current key
            currentKey = (String)listKeys.nextElement();

            //Obtain this listener
            ServerListenerIf listener = this._listeners.get(currentKey);

            Values properties = listener.getProperties();
            Integer currPort = (Integer)properties.get("port");
            //Check ports
            if(newPort.equals(currPort)){
                //Check listener type
                String currListenerType = (String)properties.get("listenerType");
                if(listenerType.equals(currListenerType)){
                 //Check bind address
                 String currPortBindAddress = (String)properties.get("bindAddress");
                // A clash needs the same port and the same listener type, and counts only when
                // either listener has no bind address; two listeners bound to addresses never
                // clash here.
                if(bindAddress == null || currPortBindAddress == null){
                    //It's unbound
                    portFound = true;
                    break;
                 }
   	      	    }
   	    }
        }

        // The key returned is that of the listener already holding the port, which is the one
        // reported in the exception.
        return portFound ? currentKey : null;

    }
    
    /**
     * Unregister listener with manager in memory & on file system
     *
     * @param  listener ServerListenerIf to be unregistered
     * @return true if the listener was removed; false, otherwise
     *
     * @exception Exception if the configuration could not be updated
     */
    public synchronized boolean unregisterListener(ServerListenerIf listener) throws Exception {
        return this.unregisterListener(listener.getKey());
    }

    public static synchronized void saveConfiguration() {
        try {
            Server.saveConfiguration();
        } catch( IOException ioe ) {}
    }

    public static synchronized void updateProperty(String key, String value) {
        // The JVM property is changed and the server configuration written; a write failure is
        // ignored.
        System.setProperty(key, value);
        saveConfiguration();
    }

    public static synchronized void removeProperty(String key) {
        System.clearProperty(key);
        saveConfiguration();
    }

    
    /**
     * Unregister listener with manager in memory & on file system
     *
     * @param  key key of listener to be removed
     * @return true if the listener was removed; false, otherwise
     *
     * @exception Exception if the configuration could not be updated
     */
    public synchronized boolean unregisterListener(String key) throws Exception {
        if( key == null || key.length() == 0 )
            return false;
        ServerListenerIf listener = this._listeners.remove(key);
        if( listener == null ) {
            return false;
        }

        Values props = listener.getProperties();
        String lsrType = props.getString(LISTENER_TYPE_KEY);
        if( DIAGNOSTIC_LISTENER.equals(lsrType) ) {
            ListenerManager.removeProperty(DIAGNOSTIC_PORT_PROPERTY);
        }

        boolean needSave = true;

        // When the last listener is gone, the whole file is deleted instead of rewritten; the
        // entry is rewritten out only if that delete fails or throws.
        if( this._listeners.size() == 0 && this._configLocation.exists() ) {
          try {
            needSave = !this._configLocation.delete();
          } catch(Exception e) {
            needSave = true;
          }
        }

        if(needSave) {
            if( !deleteFromConfigFile(key) ) {
                // The listener is put back in memory so the map still matches the file when the
                // update cannot be written.
                this._listeners.put(key, listener);
                JournalLogger.logDebugPlus(1, 10, 70, // MSG:
                        key);
                throw new LocalizedException(ServerExceptionBundle.class, ServerExceptionBundle.COULD_NOT_UPDATE_CONFIG, "");
            }
            // remove the port from the port manager; it is not in a cluster
            PortManager.deletePort(key, false);
        } else {
            // remove the port from the port manager; it is not in a cluster
            PortManager.deletePort(key, false);
        }
        stopListener(listener);

        return true;
    }

    /**
     * Retrieve listener from manager
     * <P>
     * @param key key of ServerListenerIf in manager
     *
     * @return ServerListenerIf retrieved; null, otherwise
     */
    public synchronized ServerListenerIf getListener(String key) {

        if( key == null || key.length() == 0 )
            return null;
	return this._listeners.get(key);
    }

    /**
     * Retrieve listing of all listeners
     * <P>
     *
     * @return ServerListenerIf[] array of all current listeners managed; null, if none
     */
    public synchronized ServerListenerIf[] listListeners() {
        if( this._listeners.size() == 0 )
            return null;
        synchronized (this._listeners) {
            int size = this._listeners.size();
            ServerListenerIf[] list = new ServerListenerIf[size];
            int i = 0;
            Enumeration<ServerListenerIf> e = this._listeners.elements();
            while( e.hasMoreElements() ) {
                list[i] = e.nextElement();
                i++;
            }
            return list;
        }
    }

    /**
     * Start all managed listeners specified as 'enabled'
     * <P>
     */
    public synchronized void startListeners() {
        if( this._listeners.size() == 0 )
            return;

        JournalLogger.logDebugPlus(3, 11, 70, // MSG:
                this._name);

        if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
            //put the server in quiesce mode
            JournalLogger.logInfo(609, 145, this._name);
        }

        Enumeration<ServerListenerIf> e = this._listeners.elements();
        while( e.hasMoreElements() ) {
            startChecked(e.nextElement());
        }
    }

    /**
     * Start a listener through the licence and quiesce checks
     * <P>
     */
    private void startChecked(ServerListenerIf listener) {
            //disable secure listeners if not licensed.
            if (!(KeyInfo.getISComponentInfo().isEnterpriseGatewayLicensed())) {
                //Start the regularinternal listener only for a Gateway license.
                //Do not start the reverseinvoke internal and public listener only for a Gateway license.
                if (listener instanceof HTTPServerListenerIf) {
                    //disable. Ignored in startListener() as the enabled flag is checked.
                    if (((HTTPServerListenerIf) listener).isRegularInternalListener()
                            || ((HTTPServerListenerIf) listener).isReverseInvokeInternalListener()
                            || ((HTTPServerListenerIf) listener).isReverseInvokeListener()) {
                        listener.setEnabled(false);
                    }
                }

            }
            //during quiesce mode start only the diagnostic port and the quiesce port
             if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
                startListenerQuiesce(listener);
             } else {
                 //start all ports
                 startListener(listener);
             }
    }

    /**
     * Start specified listener if enabled
     * <P>
     */
    public synchronized void startListener(ServerListenerIf listener) {
        try {
            if( listener.isEnabled() ) {
                listener.startListening();
                //Http Listener found therefore listeners are available
                if (listener.getProtocol().toLowerCase().indexOf("http") != -1) {
                    Server.setListenersAvailable(true);
                }
            } else {
                JournalLogger.logDebugPlus(2, 12, 70, // MSG:
                        listener.getKey());
            }
        } catch( ServerListenerException sle ) {
            JournalLogger.logWarning(13, 70, listener.getKey(), sle.getMessage()); // MSG:
        }
    }

    public synchronized void startListenerQuiesce(ServerListenerIf listener) {

        Values props = listener.getProperties();
        String lsrType = props.getString(LISTENER_TYPE_KEY);
        //get quiesce port from quiesce manager
        String quiescePort = QuiesceModeManager.getInstance().getQuiescePort();
        // The quiesce port is compared with the listener key, not with its port number.
        if (DIAGNOSTIC_LISTENER.equals(lsrType)
                || listener.getKey().equals(quiescePort)) {
            startListener(listener);
        } else {
            //disable the listener in quiesce mode
            if (listener.isEnabled()) {
                // Listeners not kept running are disabled in memory so they stay down in quiesce
                // mode.
                listener.setEnabled(false);
            }
            JournalLogger.logDebugPlus(615, 145, // MSG:
                    listener.getKey());
        }
    }

    /**
     * Emerge stop of all managed listeners
     * <P>
     */
    public synchronized void stopListeners() {
        if( this._listeners.size() == 0 )
            return;

        Enumeration<ServerListenerIf> e = this._listeners.elements();
        while( e.hasMoreElements() ) {
            ServerListenerIf listener = e.nextElement();
            stopListener(listener);
        }
    }

    /**
     * Emerge stop of specified listener; errors are ignored
     * <P>
     */
    public synchronized void stopListener(ServerListenerIf listener) {
        try {
            // Stop errors are ignored so one listener cannot keep the others from stopping.
            listener.stopListening();
        } catch( ServerListenerException sle ) {}
    }

    /**
     * Notification of impending shutdown to all managed listeners
     * <P>
     */
    public synchronized void preShutdown() {
        if( this._listeners.size() == 0 )
            return;

        // The default of 9999 matches DIAGNOSTIC_DEFAULT_PORT; any listener on this port number is
        // skipped, whatever its type.
        int diagPort = Integer.getInteger(ListenerManager.DIAGNOSTIC_PORT_PROPERTY, 9999).intValue();

        Enumeration<ServerListenerIf> e = this._listeners.elements();
        while( e.hasMoreElements() ) {
            ServerListenerIf listener = e.nextElement();
            // the diagnostic listener is not notified
            if( listener.getPort() == diagPort )
                continue;
            listener.preShutdown();
        }
    }

	/**
	 * Decrypt the password from the 'Values' object and set it as the password
	 * value within the supplied values object. The password will passed on to
	 * the Listener factory, which creates a listener with the specified
	 * password within. This is usually done while loading a listener
	 * 
	 * @param values
	 *            - The values object which contains the password
	 */
    private static void decodePassword(Values values) {
        //If the ListenerManager is a user-created listener, then a handle will not be present
        //Splitting this, so that if is user-created listener, then it will have an encoded pwd which will be decrypted
        String password = values.getString(PASSWORD);
        String handle = values.getString(HANDLE);

        // Without a handle the password in the record is an encoded value; with a handle the
        // password is fetched from the outbound password manager.
        if (handle == null) {
            // Handle is missing - encoded password is present
            if (password != null) {
                values.remove(PASSWORD); // Remove the encoded password, as this is not manageable
                com.wm.util.Password pwd = new com.wm.util.Password(null);
                pwd.setPasswd(password); // This, will set the encoded pwd
                password = pwd.getClearPasswd(); // Decode the password
            }
        } else {
            WmSecureString secPw = null;
            try {
                secPw = OutboundPasswordManager.retrievePassword(handle);
                if (secPw != null) {
                    password = secPw.toString();
                }
            } catch (PasswordManagerException pme) {
                // When retrieval fails the record keeps whatever password value it already had.
                Server.logError(pme.getMessage(), "Listener Manager unable to retrieve password for " + handle);
            }
        }

        if (password != null) {
            // The clear password ends up under PASSWORD for the factory; a null result leaves the
            // record without one in the handle-less case.
            values.put(PASSWORD, password);
        }
    }
	/**
	 * Remove the clear password from the 'Values' object and store it in the
	 * outbound password manager under the listener's handle, adding the
	 * handle to the values object if it is not yet present. This is usually
	 * done while saving a listener.
	 * 
	 * @param values
	 *            - The values object which contains the password
	 */
    private static void encodePassword(Values values) {
        if (values.containsKey(PASSWORD)) {
            String clr_pwd = values.getString(PASSWORD);
            // The clear password is always removed once the key is present, so it never reaches
            // the file even if storing fails below.
            values.remove(PASSWORD); // Remove the clear password

            if (clr_pwd == null) {
                // No Password
                return;
            }
            // An existing handle is reused; otherwise one is derived from the record's key and
            // added so a later decodePassword can find the password.
            String handle = null;
            if (values.containsKey(HANDLE)) {
                // Handle is already present
                handle = values.getString(HANDLE);
            } else {
                handle = extractHandle(values);
                values.put(HANDLE, handle);
            }

            WmSecureString secPw = new WmSecureString(clr_pwd);
            try {
                OutboundPasswordManager.storePassword(handle, secPw);
            } catch (PasswordManagerException pme) {
                // On failure the record has a handle but the password was not stored, and the
                // record no longer holds it.
                Server.logError(pme.getMessage(), "Listener Manager unable to store password for " + handle);
            }
        }
    }
    
    /**
     * Derive a handle for this key
     *
     * @param inKey the String key from which to derive the handle
     */
    public static synchronized String keyToHandle(String inKey) {
        // The handle is HANDLE_PREFIX followed by the key, so a record keeps its password only
        // while its key is unchanged.
        return Strings.cat(HANDLE_PREFIX, inKey);
    }

    /**
     * Derive a handle for this port entry
     *
     * @param values the port entry whose 'key' is used to derive the handle
     */
    private static String extractHandle(Values values) {
        return keyToHandle(values.getString("key"));
    }
    
    private static void debug(String msg) {
      System.err.println("<ListenerManager>: " + msg);
    }

}
