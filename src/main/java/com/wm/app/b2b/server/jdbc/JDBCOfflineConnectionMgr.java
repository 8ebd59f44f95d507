package com.wm.app.b2b.server.jdbc;

import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.app.b2b.server.Server;
import com.wm.util.io.Console;
import com.wm.util.security.WmSecureString;

import intersolv.jdbc.SlExtensionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <code>JDBCOfflineConnectionMgr</code> is intended to help an offline tool make JDBC connections. The routine is
 * given a full path to the server directory whereby it pulls all configured JDBC Pool Aliases. The tools that work
 * with these database functions are queried to retrieve all associated JDBC Functional Aliases.
 *
 * <p>
 * In cases where an associated JDBC Functional Alias does not have a JDBC Pool Alias, the user is prompted to fill in
 * the JDBC connection details.
 * </p>
 */
public class JDBCOfflineConnectionMgr {
    /*
     * Constant which refers to the JDBC URL used for Embedded database
     */
    public static String EMBEDDED_URL = "jdbc:derby:embedded;create=true";

    public static final String DERBY_HOME_PROP = "derby.system.home";

    public static final String DERBY_DIR = "db";

    public static final String DERBY_TEST_HOME_PROP = "watt.server.test.dbDir";

    /**
     * These names are compared by exact string in getDBVendor and written into saved
     * configurations.
     */
    static final String ORACLE_DRIVER = "com.wm.dd.jdbc.oracle.OracleDriver";

    static final String SQLSVR_DRIVER = "com.wm.dd.jdbc.sqlserver.SQLServerDriver";

    static final String SYBASE_DRIVER = "com.wm.dd.jdbc.sybase.SybaseDriver";

    static final String DB2_DRIVER = "com.wm.dd.jdbc.db2.DB2Driver";

    static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    // String used to unlock Enterprise features in DataDirect drivers
    static final String OEM_KEY = "webMethods";

    // JDBCOfflineConnectionMgr for each JDBC Functional Alias
    private static Hashtable<String, JDBCOfflineConnectionMgr> _connMgrs = null;

    // Command line is used to prompt user for driver, url, user, password
    private static BufferedReader _input;

    // Path, like d:/sag/IntegrationServer/instances/default
    private static String _serverDir;

    // Use embedded database rather than external (default is false)
    private static boolean _embedded = false;

    // Use Sybase database vendor option to prompt (default is false)
    private static boolean _useSybase = false;

    // Embedded: if database config is embedded, then will be set
    private static Driver _embeddedDriver = null;

    // Embedded: if database config is embedded, then will be set
    private static Connection _embeddedConnection = null;

    // JDBC Pool Alias instance related to JDBC Functional Alias
    private JDBCOfflineConfigData _cfg = null;

    // JDBC Functional Alias name
    private String _alias = null;

    // URL used to connect to database
    private String _url = null;

    // user to log into database with
    private String _user = null;

    // password of user to log into database with
    private String _password = null;

    // database driver name
    private String _drvName = null;

    // loaded driver
    private Driver _driver = null;

    /**
     * This method retrieves all JDBC Pool Aliases configured in the server directory and associates the JDBC Functional
     * Aliases to them. Note that JDBC Functional Alias may not be associated to any JDBC Pool Alias.
     *
     * @param serverDir
     *            full path to the server directory
     * @param embedded
     *            whether or not to use embedded database
     * @param input
     *            reader for prompting
     * @exception Exception
     *                thrown if input couldn't be read or there can't be a connection to the database
     */
    public static void init(String serverDir, boolean embedded, BufferedReader input) throws Exception {
        // Set embedded DB params
        _serverDir = serverDir;
        _embedded = embedded;
        _input = input;
        // True only when the system property equals "true", ignoring case. It changes only the
        // vendor menu text.
        _useSybase = Boolean.getBoolean("watt.server.jdbc.useSybase");

        if (_embedded) {
            // Create database in <server_home>/db
            // driver must be in classpath
            // driver is loaded, but connection is not open
            if (_embeddedDriver == null) {
                // Set java.util.Property derby.system.home
                String dbDirectory = _serverDir + File.separatorChar + DERBY_DIR;
                // Derby reads derby.system.home when its embedded engine boots, so this must be
                // set before the driver class is loaded below. A serverDir of /opt/is gives
                // /opt/is/db.
                System.setProperty(DERBY_HOME_PROP, dbDirectory);

                // The Derby driver must be on the classpath, otherwise Class.forName throws and
                // init fails.
                Class driverClass = Class.forName(DERBY_DRIVER);
                _embeddedDriver = (Driver) driverClass.newInstance();
                DriverManager.registerDriver(_embeddedDriver);
            }

            // Associate the ISInternal functional alias with the embedded database
            java.util.ArrayList<String> funcationalaliasList = new java.util.ArrayList<String>(1);
            funcationalaliasList.add("ISInternal");
            // ISInternal is saved with no user, password or pool alias name.
            JDBCOfflineConfig.saveConfiguration(_serverDir, // server directory location
                    funcationalaliasList, // functional alias
                    DERBY_DRIVER, // driver
                    EMBEDDED_URL, // url
                    null, // user name
                    null, // password
                    null); // jdbc pool alias
        }

        // Create JDBC Pool Alias instance from <serverDir>/config/db.properties
        JDBCOfflineConnectionMgr.createJDBCPoolAliasForISInstance(serverDir);

        // This method will only return JDBC Pool Aliases and the JDBC Functional Aliases related to those JDBC Pool
        // Aliases.
        JDBCOfflineConfig.init(new File(serverDir), false);

        // Loading all JDBC Functional Aliases
        JDBCOfflineConfig.loadAllJDBCFunctions();

        // Make a connection manager for each JDBC Functional Alias
        _connMgrs = new Hashtable<String, JDBCOfflineConnectionMgr>();
        // This runs after db.properties has been turned into a pool alias and all functional
        // aliases are loaded, so each alias found here has a pool alias.
        Enumeration functions = JDBCOfflineConfig.getJDBCFunctions();
        while (functions.hasMoreElements()) {
            JDBCOfflineConfigData cfg = (JDBCOfflineConfigData) functions.nextElement();
            String alias = cfg.getJDBCFunctionConfig().getName();
            // The map is keyed by functional alias name, so a repeated name keeps the last one.
            // cfg is non-null here, so prompt true never causes a prompt.
            _connMgrs.put(alias, new JDBCOfflineConnectionMgr(alias, cfg, true));
        }
    }

    /*
     * Creates JDBC Pool Alias based on the DB configuration used in <SagDirectory>/<InstanceDir>/config/db.properties
     * file and associates all the IS Offline storage JDBC Functional aliases to this JDBC Pool Alias. The file is
     * deleted once its settings have been saved.
     *
     * @param serverDir full path to the server directory
     * @exception IOException if db.properties can't be read
     */
    public static void createJDBCPoolAliasForISInstance(String serverDir) throws java.io.IOException {
        File sDir = new File(serverDir);

        // A missing or non-directory path is rejected before db.properties is looked for.
        if (!sDir.exists() || !sDir.isDirectory()) {
            throw new IllegalArgumentException("serverDir is not a valid directory: " + serverDir);
        }

        File cfgDir = new File(sDir, "config");
        File instanceDBProperties = new File(cfgDir, "db.properties");

        FileInputStream fis = null;
        try {
            // A missing db.properties is not an error; nothing is saved.
            if (!instanceDBProperties.exists()) {
                // Verify db.properties exist else return
                return;
            }

            Properties prop = new Properties();

            // Load all DB related properties from db.Properties
            fis = new FileInputStream(instanceDBProperties);
            prop.load(fis);
            String alias = prop.getProperty("db.alias", "");
            String dbType = prop.getProperty("db.type", "");
            String dbURL = prop.getProperty("db.url", "");
            String username = prop.getProperty("db.username", "");
            String pwd = prop.getProperty("db.password", "");

            // All four values must be non-empty; otherwise nothing is saved and db.properties
            // stays in place. An empty db.alias is still accepted and passed on as the pool alias
            // name.
            if (dbType.length() == 0 || dbURL.length() == 0 || username.length() == 0 || pwd.length() == 0) {
                return;
            }

            String[] functionAliasesToUpdate = { "ISCoreAudit", "ProcessEngine", "ProcessAudit", "DocumentHistory",
                    "ISInternal", "Xref" };

            // Use the driver corresponding to the DB in db.properties file
            String driver = "";
            // Any other db.type leaves the driver as the empty string, which saveConfiguration
            // refuses.
            if (dbType.equalsIgnoreCase("oracle")) {
                driver = JDBCOfflineConnectionMgr.ORACLE_DRIVER;
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                driver = JDBCOfflineConnectionMgr.SQLSVR_DRIVER;
            } else if (dbType.equalsIgnoreCase("db2")) {
                driver = JDBCOfflineConnectionMgr.DB2_DRIVER;
            } else if (dbType.equalsIgnoreCase("sybase")) {
                driver = JDBCOfflineConnectionMgr.SYBASE_DRIVER;
            }

            JDBCOfflineConfig.saveConfiguration(serverDir,
                    new ArrayList<String>(Arrays.asList(functionAliasesToUpdate)), driver, dbURL, username, pwd,
                    alias);
            // The stream is closed before the delete so the file is not held open, and deletion
            // happens only after saveConfiguration returns, so a failed save leaves db.properties
            // for the next run. The second close in finally has no effect on an already closed
            // stream.
            if (null != fis) {
                fis.close();
                instanceDBProperties.delete(); // It is safe to delete db.properties as the data is copied into JDBC
                // Pool and JDBC Functional Alias.
            }
        } finally {
            if (null != fis) {
                fis.close();
            }
        }
    }

    /**
     * Gets the connection manager for the JDBC Functional Alias name. This method prompts if there is no
     * <code>JDBC Functional Alias</code> configured for the given alias.
     *
     * @param alias
     *            name of JDBC Functional Alias
     * @return connection manager for the JDBC Functional Alias
     * @exception Exception
     *                if can't create a connection manager
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias) throws Exception {
        return getConnectionMgr(alias, true);
    }

    /**
     * Gets the connection manager for the JDBC Functional Alias name. Prompts if there is no
     * <code>JDBC Functional Alias</code> configured for the given alias if requested.
     *
     * @param alias
     *            name of the JDBC Functional Alias
     * @param prompt
     *            indicates whether to prompt if there is no <code>JDBC Functional Alias</code> configured for the given
     *            alias
     * @return connection manager for the JDBC Functional Alias
     * @exception Exception
     *                if can't create a connection manager
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias, boolean prompt) throws Exception {
        // An alias not found during init gets a new manager. With prompt false the constructor
        // throws and nothing is cached.
        JDBCOfflineConnectionMgr connMgr = _connMgrs.get(alias);
        if (connMgr == null) {
            // just in case user asks for alias we didn't see in server directory
            connMgr = new JDBCOfflineConnectionMgr(alias, null, prompt);
        }
        // Storing a manager that was already present just replaces it with itself.
        _connMgrs.put(alias, connMgr);

        return connMgr;
    }

    /**
     * Creates a connection manager for the alias; in the embedded case only the embedded driver is used.
     *
     * @param alias
     *            JDBC Functional Alias name
     * @param cfg
     *            JDBCOfflineConfigData instance describing <code>JDBC Functional Alias</code> alias
     * @param prompt
     *            indicates whether to prompt for connection information
     */
    private JDBCOfflineConnectionMgr(String alias, JDBCOfflineConfigData cfg, boolean prompt) throws Exception {
        _alias = alias;

        // In the embedded case cfg and prompt are ignored, the URL, user and password of this
        // manager stay null, and its driver name is the embedded driver's.
        if (_embedded) {
            // Driver and connection created in "init" method
            _driver = _embeddedDriver;
            _drvName = DERBY_DRIVER;
            return;
        }

        if (cfg == null) {
            // User didn't configure database tool or JDBC Functional Alias
            if (!prompt) {
                throw new Exception("Cannot initialize JDBCOfflineConnectionManager. Reason: "
                        + "JDBC Functional Alias '" + alias + "' is not associated with any JDBC Pool Alias.");
            } else {
                // Every tool config file should have a pool defined, but just in case prompt user for parameters
                promptForParameters(alias);
                // The prompted values are saved with no pool alias name, so the next run finds
                // this functional alias already configured.
                java.util.ArrayList<String> funcationalaliasList = new java.util.ArrayList<String>(1);
                funcationalaliasList.add(alias);// alias expected to have an valid JDBC Functional Alias

                JDBCOfflineConfig.saveConfiguration(_serverDir, // server directory location
                        funcationalaliasList, // functional alias
                        _drvName, // driver
                        _url, // url
                        _user, // user name
                        _password, // password
                        null); // jdbc pool alias
            }
        } else {
            // The JDBC Functional Alias has a properly configured JDBC Pool Alias.
            _cfg = cfg;
            _url = cfg.getURL();
            _user = cfg.getUser();
            _password = cfg.getPassword();
            _drvName = cfg.getDriverName();
        }

        // Load driver for this JDBC Functional Alias
        try {
            // Loading the class runs its static registration with DriverManager, which then picks
            // a driver by matching the URL.
            Class.forName(_drvName);
            _driver = DriverManager.getDriver(_url);
        } catch (Exception e) {
            _driver = null;
            Server.logError(e);
        }
    }

    /**
     * Gets connection for this JDBC Functional Alias. If alias was embedded, then a connection to the embedded
     * database is returned.
     *
     * @return JDBC connection to database
     * @exception SQLException if can't create a connection
     */
    public Connection getConnection() throws SQLException {
        if (_driver == null) {
            throw new IllegalStateException("Not initialized.  Must first call JDBCOfflineConnectionMgr.init.");
        }

        // When the last init was embedded, every manager returns the one shared embedded
        // connection and never uses its own URL or user.
        if (_embedded) {
            return getEmbeddedConnection();
        }

        Connection conn = DriverManager.getConnection(_url, _user, _password);
        // DataDirect unlocking takes precedence; the Intersolv call runs only when the DataDirect
        // cast did not apply or its class was absent.
        boolean unlocked = false;
        try {
            // NoClassDefFoundError is caught because the extension classes are resolved only when
            // this check runs and may be missing from the classpath; the connection is then
            // returned without unlocking.
            if (conn instanceof ExtEmbeddedConnection) {
                // For DataDirect drivers
                ((ExtEmbeddedConnection) conn).unlock(OEM_KEY);
                unlocked = true;
            }
        } catch (NoClassDefFoundError e) {
            // Use non-DataDirect driver; try generic unlocking
        }
        try {
            if (!unlocked && conn instanceof SlExtensionInterface) {
                // For Intersolv drivers
                ((SlExtensionInterface) conn).setOemId(OEM_KEY);
            }
        } catch (NoClassDefFoundError e) {
            // Intersolv extension not available; connection is returned as is
        }

        return conn;
    }

    /**
     * Gets the embedded database connection. Returns null if the configuration is not embedded
     *
     * @return Connection to Embedded database
     * @exception SQLException if can't create a connection
     */
    public Connection getEmbeddedConnection() throws SQLException {
        if (_driver == null) {
            throw new IllegalStateException("Not initialized.  Must first call JDBCOfflineConnectionMgr.init.");
        }

        // Not embedded
        if (!_embedded) {
            return null;
        }

        // The embedded connection is opened on first use and then cached for the whole JVM. The
        // test directory property is read only here, so setting it after the first connection has
        // no effect.
        if (_embeddedConnection == null) {
            // Derby database embedded instance is expected to be present under {INSTANCE}/db
            String testDBDir = System.getProperty(DERBY_TEST_HOME_PROP);
            if (null != testDBDir && testDBDir.length() > 0) {
                // This reassigns the shared static URL, so toString and any later reader see the
                // test directory, e.g. "jdbc:derby:/tmp/t;create=true" for a property value of
                // /tmp/t.
                EMBEDDED_URL = "jdbc:derby:" + testDBDir + ";create=true";
            }
            _embeddedConnection = DriverManager.getConnection(EMBEDDED_URL, new Properties());
        }

        return _embeddedConnection;
    }

    /**
     * Gets the database vendor: 0 Derby, 1 Oracle, 2 SQL Server, 3 DB2, 4 Sybase, -1 unknown.
     */
    public int getDBVendor() {
        // The codes do not follow declaration order: DB2 is 3 and Sybase is 4. A driver name
        // matching none of the constants gives -1.
        int dbVendor = -1;

        // The driver name is null when no configuration or prompt has set it.
        if (_drvName == null) {
            throw new IllegalStateException();
        }

        if (_drvName.equals(ORACLE_DRIVER)) {
            dbVendor = 1;
        } else if (_drvName.equals(SQLSVR_DRIVER)) {
            dbVendor = 2;
        } else if (_drvName.equals(SYBASE_DRIVER)) {
            dbVendor = 4;
        } else if (_drvName.equals(DB2_DRIVER)) {
            dbVendor = 3;
        } else if (_drvName.equals(DERBY_DRIVER)) {
            dbVendor = 0;
        }

        return dbVendor;
    }

    /**
     * Prompts user for database parameters that weren't found in the JDBC Pool Alias or in the JDBC Functional Alias
     *
     * @param alias
     *            JDBC Functional Alias
     * @exception IOException
     *                thrown if can't read response from user
     */
    private void promptForParameters(String alias) throws java.io.IOException {
        System.out.println("\nSpecify database connection paramaters for the " + alias + " function.\n");

        // Prompt for confirmation of previously configured driver name
        if (_drvName != null) {
            System.out.println("Use this database driver?: " + _drvName);
            System.out.println("[Y]Yes or [N]No..............................: ");

            String response = null;
            // The loop repeats only on an unrecognized answer. After "Y" the continue re-tests the
            // condition, and since response is non-null the loop ends with the value kept.
            while (response == null) {
                response = _input.readLine();

                if ("Y".equalsIgnoreCase(response)) {
                    continue; // no need to change _drvName
                } else if ("N".equalsIgnoreCase(response)) {
                    _drvName = null; // need to prompt for new _drvName value
                } else {
                    response = null; // bad answer, so prompt again
                }
            }
        }

        // Prompt for driver name
        String dbAbbrev = null;
        // Invalid letters repeat the prompt. "Y" selects Sybase whether or not the Sybase option
        // was shown.
        while (_drvName == null) {
            System.out.println("\nEnter database vendor");

            if (_useSybase) {
                System.out.print("[O]Oracle, [S]SQL Server, [Y]Sybase or [D]DB2: ");
            } else {
                System.out.print("[O]Oracle, [S]SQL Server or [D]DB2...........: ");
            }

            dbAbbrev = _input.readLine();

            if ("O".equalsIgnoreCase(dbAbbrev)) {
                _drvName = ORACLE_DRIVER;
            } else if ("S".equalsIgnoreCase(dbAbbrev)) {
                _drvName = SQLSVR_DRIVER;
            } else if ("Y".equalsIgnoreCase(dbAbbrev)) {
                _drvName = SYBASE_DRIVER;
            } else if ("D".equalsIgnoreCase(dbAbbrev)) {
                _drvName = DB2_DRIVER;
            } else {
                // bad abbreviation suppplied
                // reprompt
                dbAbbrev = null;
            }
        }

        // Prompt for confirmation of previously configured URL
        if (_url != null) {
            System.out.println("Use this database URL?: " + _url);
            System.out.println("[Y]Yes or [N]No..............................: ");

            String response = null;
            while (response == null) {
                response = _input.readLine();

                if ("Y".equalsIgnoreCase(response)) {
                    continue; // no need to change _url
                } else if ("N".equalsIgnoreCase(response)) {
                    _url = null; // need to prompt for new url value
                } else {
                    response = null; // bad answer, so prompt again
                }
            }
        }

        // Prompt for URL
        while (_url == null) {
            System.out.print("Enter URL to connect to database.............: ");
            _url = _input.readLine();
        }

        // Prompt for confirmation of previously configured database user name
        if (_user != null) {
            System.out.println("Use this database user name?: " + _user);
            System.out.println("[Y]Yes or [N]No..............................: ");

            String response = null;
            while (response == null) {
                response = _input.readLine();

                if ("Y".equalsIgnoreCase(response)) {
                    continue; // no need to change _user
                } else if ("N".equalsIgnoreCase(response)) {
                    _user = null; // need to prompt for new _user value
                } else {
                    response = null;// bad answer, so prompt again
                }
            }
        }

        // Prompt for database user name
        while (_user == null) {
            System.out.print("Enter user name to connect to database.......: ");
            _user = _input.readLine();
        }

        // Prompt for confirmation if previously configured password should be used
        if (_password != null) {
            System.out.println("Use the configured database password? ");
            System.out.println("[Y]Yes or [N]No..............................: ");

            String response = null;
            while (response == null) {
                response = _input.readLine();

                if ("Y".equalsIgnoreCase(response)) {
                    continue; // no need to change _password
                } else if ("N".equalsIgnoreCase(response)) {
                    _password = null; // need to prompt for new _password value
                } else {
                    response = null; // bad answer, so prompt again
                }
            }
        }

        // Prompt for password without echoing it
        while (_password == null) {
            String title = "";
            String prompt = "Enter password to connect to database........: ";
            try {
                Console console = Console.get(Console.NO_ECHO);
                WmSecureString secureString = console.readLine(prompt, title);
                _password = secureString.toString();
            } catch (java.io.IOException ioe) {
                // Unable to read password; prompt again
            }

        }

        // Since "NO_ECHO" is used prompt did not move to a new line
        System.out.print("\n");
    }

    /**
     * Prints the connection manager
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("JDBCOfflineConnectionManager: ");

        if (_embedded) {
            sb.append("Embedded Database, ");
            sb.append("Alias=").append(_alias);
            sb.append(", URL=").append(EMBEDDED_URL);
            sb.append(", Driver=").append(DERBY_DRIVER);
            sb.append(", ").append(DERBY_HOME_PROP).append("=").append(_serverDir);
        } else {
            sb.append("Alias=").append(_alias);
            sb.append(", URL=").append(_url);
            sb.append(", User=").append(_user);
            sb.append(", Password=").append(_password == null ? null : "*****");
            sb.append(", Driver=").append(_drvName);
        }

        return sb.toString();
    }
}
