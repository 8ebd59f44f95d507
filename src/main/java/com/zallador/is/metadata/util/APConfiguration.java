package com.zallador.is.metadata.util;

import com.zallador.is.util.IDataConfiguration;
import com.zallador.lang.StringExt;
import com.zallador.net.NetUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class APConfiguration extends IDataConfiguration {

   public static final String LIBRARY_USERNAME = "library_username";
   public static final String LIBRARY_PASSWORD = "library_password";
   public static final String LIBRARY_URL = "library_url";
   public static final String IS_HOSTNAME = "is_hostname";

   // Field Keys used internally
   public static final String IS_HOST = "is_host";          // this host's IP address
   public static final String IS_DIRECTORY = "is_directory";        // embedded IS home directory
   public static final String IS_IDENTIFIER = "is_identifier";       // IS unique identifier read from configuration file

   private Boolean _csafEnabled;

   public static boolean isCSAFEnabled() {
      return getInstance().csafEnabled();
   }

   private static APConfiguration _instance = null;
   public static synchronized APConfiguration getInstance()
   {
      if (_instance == null)
         _instance = new APConfiguration();
      return _instance;
   }

   /**
    * Only the first getInstance call creates the instance; a later call with a file returns the
    * existing one and ignores the file.
    */
   public static synchronized APConfiguration getInstance(File file)
   {
      if (_instance == null)
         _instance = new APConfiguration(file);
      return _instance;
   }

   /**
    * CSAF is on when IS_CSAF_ENABLED is unset or anything but exactly "false"; the match is
    * case-sensitive, so "FALSE" enables it.
    */
   protected APConfiguration()
   {
      super("WmAssetPublisher", "assetpublisher.cnf");
      // default from env variable, can be overridden via setCSAFEnabled()
      String csafVar = System.getenv("IS_CSAF_ENABLED");
      // enabled unless the variable is explicitly "false"
      _csafEnabled = !"false".equals(csafVar);
      read();
   }

   protected APConfiguration(File file)
   {
      super(file);
      // default from env variable, can be overridden via setCSAFEnabled()
      String csafVar = System.getenv("IS_CSAF_ENABLED");
      // enabled unless the variable is explicitly "false"
      _csafEnabled = !"false".equals(csafVar);
      read();
   }

   public void setCSAFEnabled(boolean csafEnabled) {
      _csafEnabled = csafEnabled;
   }

   /**
    * Never null: both constructors set the field, so unboxing cannot fail.
    */
   public boolean csafEnabled() {
      return _csafEnabled;
   }


   public String getPasswordSuffix()
   {
      return ".ap";
   }


   /**
    * Null clears the property, since System.setProperty rejects a null value.
    */
   protected void setSystemProperty(String property, String value)
   {
      if (value == null)
         System.clearProperty(property);
      else
         System.setProperty(property, value);
   }



   // The following methods represent the fields stored in the connection file


   public boolean setLibraryURL(String url)
   {
      return setField(LIBRARY_URL, url);
   }


   public String getLibraryURL()
   {
      return getStringField(LIBRARY_URL);
   }


   public String getLibraryPassword()
   {
      return getPasswordField(LIBRARY_PASSWORD);
   }


   public boolean setLibraryPassword(String password)
   {
      return setPasswordField(LIBRARY_PASSWORD, password);
   }


   public String getLibraryUsername()
   {
      return getStringField(LIBRARY_USERNAME);
   }


   public boolean setLibraryUsername(String username)
   {
      return setField(LIBRARY_USERNAME, username);
   }

   public String getHostName()
   {
      return getStringField(IS_HOSTNAME);
   }


   public boolean setHostName(String host)
   {
      return setField(IS_HOSTNAME, host);
   }



   public String getIdentifier()
   {
      return getStringField(IS_IDENTIFIER);
   }


   @Override
   public void readFile()
   {
      super.readFile();

      // create a unique identifier for this instance of the Integration Server if the stored identifier was not found,
      // the stored directory does not match the current home directory of the IS, or the host address changed
      String hostName = getStringField(IS_HOSTNAME);
      String identifier = getStringField(IS_IDENTIFIER);
      String host = NetUtil.getUniqueIPAddress().getHostAddress();
      String directory = Server.getResources().getRootDir().getAbsolutePath();
      String oldDirectory = getStringField(IS_DIRECTORY);
      String oldHost = getStringField(IS_HOST);
      // IP changes force a new identifier only when a host name is configured; with an empty
      // is_hostname a moved address keeps the old one.
      if (StringExt.isEmpty(identifier) ||
          !directory.equals(oldDirectory) ||
          (hostName != null && hostName.length() != 0 && !host.equals(oldHost)))
      {
         // IS_HOST is not set here; it is overwritten after this block in every case.
         identifier = UUID.randomUUID().toString();
         setField(IS_IDENTIFIER, identifier);
         setField(IS_DIRECTORY, directory);
      }

      // save this host's identity
      setField(IS_HOST, host);

      // A failed write is swallowed: the new identifier and host exist only in memory for this
      // run, and the file keeps its old values.
      try
      {
         // write identifier and host info
         write();
      }
      catch (IOException ex)
      {
         // ignore
      }
   }



   /**
    * Defaults for a fresh file: a new UUID, this host and directory, and an empty library user and
    * URL; no password entry is created.
    */
   @Override
   public void initData()
   {
      String directory = Server.getResources().getRootDir().getAbsolutePath();
      String host = NetUtil.getUniqueIPAddress().getHostAddress();
      String hostName = NetUtil.getUniqueIPAddressName();
      String identifier = UUID.randomUUID().toString();
      IData idata = IDataFactory.create(
                                       new Object[][] {
                                                      { IS_HOST, host },
                                                      { IS_HOSTNAME, hostName},
                                                      { IS_DIRECTORY, directory },
                                                      { IS_IDENTIFIER, identifier },
                                                      { LIBRARY_USERNAME, "" },
                                                      { LIBRARY_URL, "" },
                                                      });
      setIData(idata);
   }
}
