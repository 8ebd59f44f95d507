/*
 * Builds JDBC connection settings for functional aliases by reading the XML files kept under
 * config/jdbc of a server directory, and writes new pool settings back there. init must run first:
 * it sets the directory, the error mode, the XML coder and the shared cache, and prepares the
 * scheduler and password administrator. getJDBCConfiguration follows a chain from the function
 * file to its pool alias, then the pool file, the driver alias and the driver file.
 * loadAllJDBCFunctions stores each result in the cache that the getters read. saveConfiguration
 * writes one pool file for a known driver and points each listed function file at that pool.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class JDBCOfflineConfig
{
    private static File srv_dir;
    private static File jdbcDir;
    /**
     * When true, a missing file, a read failure or a missing alias raises an exception; when
     * false, getJDBCConfiguration returns null for the first two kinds of failure instead.
     */
    private static boolean throwExceptions = true;

    private static IDataXMLCoder coder;
    /**
     * Stays null until init runs, so calling any getter before init throws a NullPointerException.
     */
    private static Hashtable<String, JDBCOfflineConfigData> configs = null;

    private static final String MISSINGARG = "{0} is null.";
    private static final String FILENOTFOUND = "Unable to locate database configuration information. File {0} does not exist.";
    /**
     * Both {0} placeholders receive the same function name.
     */
    private static final String BADCONFIG = "The {0} database pool is not configured properly. Make sure that a valid " +
                                            "database pool is assigned to functional alias \"{0}\" and try again.";

    /**
     * The order matters: jdbcDir, coder and configs must be set before any load or getter call,
     * and the password administrator must be ready before a pool password handle can be resolved.
     */
    public static void init(File serverDir, boolean throwEx) throws Exception
    {
        srv_dir = serverDir;
        throwExceptions = throwEx;

        jdbcDir = new File(new File(srv_dir,"config"),"jdbc");
       
        coder = new IDataXMLCoder();
        
        configs = new Hashtable<String, JDBCOfflineConfigData>();

        //Init the scheduler
        Scheduler.init();
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(srv_dir,"config"));
    }

    public static void loadAllJDBCFunctions() throws Exception
    {    	
       	File fnDir = new File(jdbcDir,"function");    	
       	
    	// File.list returns null when the folder is absent or is not a directory.
    	String[] functions = fnDir.list();
    	// A missing or unreadable folder holds no functions
    	if(functions == null) return;

    	for (int i = 0; i < functions.length; i++)
        {
            //only read function files that end in .xml
    	    if(functions[i].endsWith(".xml"))
    	    {
    	    	//Get the jdbc configuration and add it to the hashtable.
    	    	JDBCOfflineConfigData cfg = getJDBCConfiguration(functions[i]);
    	        // A null result is only possible when throwExceptions is false; such functions are
    	        // left out of the cache.
    	        if(cfg != null) 
    	        {
    	            // The last four characters are ".xml", so "orders.xml" is cached under the key
    	            // "orders".
    	            String key = functions[i].substring(0,functions[i].length()-4);
    	            configs.put(key,cfg);
    	        }
    	    }
        }
    }

    /**
     * Resolves function, pool and driver in that order; each step needs the alias read in the step
     * before, so a failure stops the chain early.
     */
    public static JDBCOfflineConfigData getJDBCConfiguration(String function) throws Exception
    {
        //Check to see if input is null
        if((function == null) || (function.length()==0))
        {
            String msg = MessageFormat.format(MISSINGARG, new Object[] {function});
            throw new IllegalArgumentException(msg);
        }

        IJDBCFunctionConfig fc = null;
        IJDBCConnPoolConfig pc = null;
        IJDBCDriverConfig dc = null;

        String driverName = null;
        String url = null;
        String user = null;
        String password = null;

        //Get function configuration data
        String fcFileNm = null;
        // "orders" and "orders.xml" both resolve to the same file function/orders.xml.
        if(function.endsWith(".xml")) fcFileNm = function;
        else fcFileNm = function + ".xml";

        byte[] configBytes = null;
        File fcFile = new File(new File(jdbcDir,"function"),fcFileNm);

        if(!fcFile.exists())
        {
            if(throwExceptions)
            {
                String msg = MessageFormat.format(FILENOTFOUND, new Object[] {fcFile.getAbsolutePath()});
                throw new Exception(msg);
            }
            else fc = null;
        }
        else
        {
            try {
                fc = loadFnConfig(fcFile);
            } catch (java.io.IOException e) {
                if(throwExceptions) throw e;
                else fc = null;
            }
        }
        // Without a function config there is no pool alias to follow.
        if(fc == null) return null;

        //Get pool configuration data
        String pcAlias = fc.getConnPoolAlias();

        // A null pool alias means the function has no pool assigned, which is reported as
        // BADCONFIG rather than as a missing file.
        if(pcAlias != null)
        {
            File pcFile = new File(new File(jdbcDir,"pool"),pcAlias + ".xml");

            if(!pcFile.exists())
            {
                if(throwExceptions)
                {
                    String msg = MessageFormat.format(FILENOTFOUND, new Object[] {pcFile.getAbsolutePath()});
                    throw new Exception(msg);
                }
                else pc = null;
            }
            else
            {
                try {
                    pc = loadPoolConfig(pcFile);
                } catch (java.io.IOException e) {
                    if(throwExceptions) throw e;
                    else pc = null;
                }
            }
        }
        else
        {
            if(throwExceptions)
            {
                String msg = MessageFormat.format(BADCONFIG, new Object[] {function});
                throw new Exception(msg);
            }
            else pc = null;
        }
        // From here on pc is non-null, so the pc check below always passes.
        if(pc == null) return null;

        //Get driver configuration data
        String drvAlias = pc.getDriverAlias();

        // A missing or unreadable driver file does not end the method: with exceptions off, dc
        // stays null and a result with a null driver name is still returned.
        if(drvAlias != null)
        {
            File dcFile = new File(new File(jdbcDir,"driver"),drvAlias + ".xml");

            if(!dcFile.exists())
            {
                if(throwExceptions)
                {
                    String msg = MessageFormat.format(FILENOTFOUND, new Object[] {dcFile.getAbsolutePath()});
                    throw new Exception(msg);
                }
                else dc = null;
            }
            else
            {
                try {
                    dc = loadDriverConfig(dcFile);
                } catch (java.io.IOException e) {
                    if(throwExceptions) throw e;
                    else dc = null;
                }
            }
        }
        else
        {
            if(throwExceptions)
            {
                String msg = MessageFormat.format(BADCONFIG, new Object[] {function});
                throw new Exception(msg);
            }
            else dc = null;
        }

        if(dc != null) driverName = dc.getDriverClass();
        if(pc != null)
        {
            url = pc.getURL();
            user = pc.getUserid();
            password = pc.getPassword();
            // A pool without a plain password is expected to carry a password handle; the cast
            // holds because loadPoolConfig always builds a JDBCConnPoolConfig.
            if(password == null)
            {
                String handle = ((JDBCConnPoolConfig)pc).getPasswordHandle();
                password = retrievePassword(handle);
            }
        }

        JDBCOfflineConfigData cfg = new JDBCOfflineConfigData();
        cfg.setJDBCFunctionConfig(fc);
        cfg.setJDBCPoolConfig(pc);
        cfg.setJDBCDriverConfig(dc);
        cfg.setDriverName(driverName);
        cfg.setURL(url);
        cfg.setUser(user);
        cfg.setPassword(password);
        return cfg;
    }
        
    /**
     * Declares no checked exceptions: an IOException is logged, while a bad driver, a bad server
     * directory or a missing function file ends it with IllegalArgumentException.
     */
    public static void saveConfiguration(
    		String serverDir, ArrayList<String> functionalAliasList, String driver, String url, String uid, String pw, String poolAlias)
    {
    	String poolCfg = poolAlias;
    	String drvAlias = null;
    	
    	// Example: driver "com.wm.dd.jdbc.oracle.OracleDriver" with an empty poolAlias yields pool
    	// name "Oracle_Pool" and the file config/jdbc/pool/Oracle_Pool.xml.
    	if( driver == null || driver.length() == 0 )
    		throw( new IllegalArgumentException("driver is required") );
    	if (driver.equals("com.wm.dd.jdbc.oracle.OracleDriver"))
    	{
    		drvAlias = "DataDirect Connect JDBC Oracle Driver";
    		if( poolCfg == null || poolCfg.length() == 0 )
    			poolCfg = "Oracle_Pool";
    	}
    	else if (driver.equals("com.wm.dd.jdbc.sqlserver.SQLServerDriver"))
    	{
    		drvAlias = "DataDirect Connect JDBC SQL Server Driver";
    		if( poolCfg == null || poolCfg.length() == 0 )
    			poolCfg = "SQL_Server_Pool";
    	}
    	else if (driver.equals("com.wm.dd.jdbc.db2.DB2Driver"))
    	{
    		drvAlias = "DataDirect Connect JDBC DB2 Driver";
    		if( poolCfg == null || poolCfg.length() == 0 )
    			poolCfg = "DB2_Pool";
    	}
    	else if (driver.equals("com.wm.dd.jdbc.sybase.SybaseDriver"))
    	{
    		drvAlias = "DataDirect Connect JDBC Sybase Driver";
    		if( poolCfg == null || poolCfg.length() == 0 )
    			poolCfg = "Sybase_Pool";
    	}
    	else if (driver.equals("org.apache.derby.jdbc.EmbeddedDriver"))
    	{
    		// For the Derby driver, the fixed pool name replaces any poolAlias the caller passed.
    		poolCfg = "Embedded Database Pool";
    		drvAlias = "Embedded Database Driver";
    	}
    	else
    	{
    		throw( new IllegalArgumentException("unrecognized driver: " + driver) );
    	}
    	
    	File sDir = new File(serverDir);
    	if( (!sDir.exists()) || ( !sDir.isDirectory()) )
    		throw(new IllegalArgumentException("serverDir is not a valid directory: " + serverDir));
    	
    	File cfgDir = new File(sDir, "config");
    	// This local jdbcDir is built from the serverDir argument and hides the static field, so
    	// the files written here do not depend on the folder given to init.
    	File jdbcDir = new File(cfgDir, "jdbc");
    	
    	File funcDir = new File(jdbcDir, "function");
    	
    	// UPDATE PASSWORD MANAGER
    	String pwHandle = null;
    	if(pw != null && pw.length() > 0)
    	{
    		// The handle name is derived from the pool name, so saving the same pool again stores
    		// its password under the same handle.
    		pwHandle = "wm.is.admin.jdbc." + poolCfg;
    		WmSecureString secPw = new WmSecureString(pw);
    		
    		try 
    		{
    			// A false result clears the handle, and the pool file then records a null
    			// pswdHandle; after an exception the handle is still written even though the store
    			// failed.
    			if(!OutboundPasswordManager.storePassword(pwHandle,secPw))
    				pwHandle = null;
    		} 
    		catch (PasswordManagerException pme) 
    		{
    			pme.printStackTrace();
    		}
    	}
    	
    	
    	
    	File poolDir = new File(jdbcDir, "pool");
    	// Creates the pool folder, and any missing parents, when needed.
    	poolDir.mkdirs();
    	
    	try	
    	{
    		File pFile = new File(poolDir, poolCfg + ".xml");
    		pFile.createNewFile();
    		// FileWriter truncates the file, so an existing pool file with this name is replaced
    		// completely.
    		FileWriter fw = new FileWriter(pFile, StandardCharsets.UTF_8);
    		PrintWriter out = new PrintWriter(fw);

    		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    		out.println();
    		out.println("<IDataXMLCoder version=\"1.0\">");
    		out.println("  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">");
    		out.println("    <value name=\"alias\">" + escapeXml(poolCfg) + "</value>");
    		// Fixed values: minimum 0 connections, maximum 10, expireTime 60000.
    		out.println("    <number name=\"minConns\" type=\"java.lang.Integer\">0</number>");
    		out.println("    <number name=\"maxConns\" type=\"java.lang.Integer\">10</number>");
    		out.println("    <number name=\"expireTime\" type=\"java.lang.Integer\">60000</number>");
    		out.println("    <value name=\"dbURL\">" + escapeXml(url) + "</value>");
    		if(uid != null && uid.length() != 0)
	    		out.println("    <value name=\"userid\">" + escapeXml(uid) + "</value>");
    		else
    			out.println("    <null name=\"userid\"/>");
    		if(pwHandle != null && pwHandle.length() != 0)
    			out.println("    <value name=\"pswdHandle\">" + escapeXml(pwHandle) + "</value>");
    		else
    			out.println("    <null name=\"pswdHandle\"/>");
    			
    		// drvAlias is not escaped; it is always one of the constant names chosen above.
    		out.println("    <value name=\"driverAlias\">" + drvAlias + "</value>");
    		out.println("    <null name=\"description\"/>");
    		out.println("  </record>");
    		out.println("</IDataXMLCoder>");

    		fw.flush();
    		out.close();
    	}
    	catch(IOException e)
    	{
    		// A failure while writing the pool file is only logged, and the function files are
    		// still updated to point at that pool.
    		Server.logError(e);
    	}
    	
    	
    	// update function config files
    	try 
    	{
			BufferedReader in;
			FileWriter fw;
			PrintWriter out;
			String str;
			Iterator iter;
			ArrayList<String> lines = null;
			File fFile;
			// An alias without a file throws IllegalArgumentException, which the IOException
			// handler does not catch; files for aliases earlier in the list have already been
			// rewritten.
			for( String fn : functionalAliasList )
			{
				lines = new ArrayList<String>();
				fFile = new File(funcDir, fn + ".xml");
				if( !fFile.exists() )
					throw( new IllegalArgumentException("invalid function. no function config file found: " + fn) );
				in = new BufferedReader(new FileReader(fFile, StandardCharsets.UTF_8));
				
				// The whole file is read into memory first, because reopening it for writing below
				// truncates it.
				while( (str = in.readLine()) != null )
				{
					// Every line containing "connPoolAlias" is replaced in full, dropping its
					// original indentation.
					if( str.indexOf("connPoolAlias") > -1 )
						str = "<value name=\"connPoolAlias\">" + escapeXml(poolCfg) + "</value>";	
					lines.add(str);
				}
				in.close();
				fw = new FileWriter(fFile, StandardCharsets.UTF_8);
				out = new PrintWriter(fw);
				
				iter = lines.iterator();
				while( iter.hasNext() )
					out.println(iter.next());
					
				out.flush();
				out.close();
			}
		} 
    	catch (IOException e) 
    	{
    		Server.logError(e);
		}
    }

    // Escapes characters that would break the generated XML element content.
    private static String escapeXml(String s)
    {
        if(s == null) return null;
        // "&" must be replaced first. Otherwise the entities added by the later replacements would
        // be escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    
    
    /**
     * These getters return null for an alias that is not in the cache, including every alias until
     * loadAllJDBCFunctions has run.
     */
    public static IJDBCFunctionConfig getFunctionConfig(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getJDBCFunctionConfig();
        else return null;
    }

    public static IJDBCConnPoolConfig getConnPoolConfig(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getJDBCPoolConfig();
        else return null;
    }
    
    public static IJDBCDriverConfig getDriverConfig(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getJDBCDriverConfig();
        else return null;
    }

    public static String getDriverClassName(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getDriverName();
        else return null;
    }

    public static String getUrl(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getURL();
        else return null;
    }

    public static String getUser(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getUser();
        else return null;
    }

    public static String getPassword(String fn)
    {
        JDBCOfflineConfigData cfg = configs.get(fn);
        if(cfg != null) return cfg.getPassword();
        else return null;
    }

    public static Enumeration getJDBCFunctions()
    {
        // Yields the cached JDBCOfflineConfigData objects, not the alias names.
        return configs.elements();
    }

    /**
     * Returns null when the handle is null or the password manager has nothing stored under it.
     */
    private static String retrievePassword(String inHandle) throws PasswordManagerException
    {
        String returnPw = null;

        WmSecureString secPw = null;

        if(inHandle != null)
        {
            secPw = OutboundPasswordManager.retrievePassword(inHandle);
        }

        if(secPw != null)
        {
           returnPw =  secPw.toString();
        }

        return returnPw;
    }

    private static IJDBCFunctionConfig loadFnConfig(File f) throws java.io.IOException
    {
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        fc.setFromData(getIDataFromXML(f));
        return fc;
    }

    private static IJDBCConnPoolConfig loadPoolConfig(File f) throws java.io.IOException
    {
        JDBCConnPoolConfig pc = new JDBCConnPoolConfig(true);
        pc.setFromData(getIDataFromXML(f));
        return pc;
    }

    private static IJDBCDriverConfig loadDriverConfig(File f) throws java.io.IOException
    {
        JDBCDriverConfig dc = new JDBCDriverConfig();
        dc.setFromData(getIDataFromXML(f));
        return dc;
    }

    /**
     * Reads the whole file into memory and decodes it with the shared coder, which is null until
     * init runs.
     */
    private static IData getIDataFromXML(File f) throws java.io.IOException
    {
        byte[] bytes = Files.readFully(f);
        return coder.decodeFromBytes(bytes);
    }
}
