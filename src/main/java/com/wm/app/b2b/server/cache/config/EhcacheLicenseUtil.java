/*
 * Finds the license key file and scans it for capability and expiration lines, caching the outcome
 * in static flags. init() takes the path from a system property or a default file under the common
 * config directory and publishes it as the library's license path property. It then delegates to
 * init(String), which reads the file line by line. The getters return what the last scan left, or
 * false and "" before any scan.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class EhcacheLicenseUtil {

	private static boolean isBigMemoryLicensed = false;
	private static boolean isTSALicensed = false;
	private static String expirationDate ="";
	/**
	 * Set only after a full read of an existing file, so a missing file leaves it false and a
	 * later init() tries again.
	 */
	protected static boolean isInitialized= false;

    public static final String WATT_TC_LICENSE_FILE_PROP = "watt.server.terracotta.license.path";
    public static final String TC_LICENSE_FILE_PROP = "org.terracotta.license.path";

    /****** File and Properties management *******/

    public static String getDefaultLicenseFile() {
        Resources resource = Server.getResources();
        String tcLicenseFile = "terracotta-license.key";
        // Without server resources, the bare name is returned and File resolves it against the
        // working directory.
        if (resource != null) {
            return new File(resource.getCommonConfDir(), tcLicenseFile).getAbsolutePath();
        }
        return tcLicenseFile;
    }
    
    public static void init() throws IOException
    {
    	if(!isInitialized) {
    		String licensePath = System.getProperty(WATT_TC_LICENSE_FILE_PROP);
	    	if ((licensePath == null) || (licensePath.length() == 0)){
	        	licensePath = getDefaultLicenseFile();
	        	File keyFile = new File(licensePath);
				// Only an existing default file is recorded in the server Config; the system
				// property below is set to the path either way.
				if (keyFile.exists()) {
					Config.setProperty(WATT_TC_LICENSE_FILE_PROP, licensePath);
				}
	        }
	    	System.setProperty(TC_LICENSE_FILE_PROP, licensePath);
	    	init(licensePath);
    	}
    }
    
    
    protected static void init(String licenseFile) throws IOException
    {
    	if(licenseFile!=null && licenseFile.trim().length()>0 ){
			if(!isInitialized) {
				// Reset before the existence check, so a call on a missing file leaves both flags
				// false and the expiration date null.
				isBigMemoryLicensed = false;
				isTSALicensed = false;
				expirationDate = null;

				File file =  new File(licenseFile);
				if(file.exists()){
					BufferedReader bufReader = null;
					String lineRead = null;
					try
					{
						FileReader reader = new FileReader(file);
						bufReader = new BufferedReader(reader);
						while((lineRead = bufReader.readLine()) != null)
						{
							if(lineRead.startsWith("Capabilities:")){
								lineRead = lineRead.substring("Capabilities:".length());
								// Example: "Capabilities: ehcache offheap, server array x" yields
								// tokens " ehcache offheap" and " server array x"; after trimming,
								// the first sets the off-heap flag and the second starts with
								// "server array" and sets the TSA flag.
								StringTokenizer tokens = new StringTokenizer(lineRead,",");
								while(tokens.hasMoreTokens()){
									String token = tokens.nextToken();
									if("ehcache offheap".equals(token.trim())){
										isBigMemoryLicensed = true;
									} else if (token.trim().startsWith("server array")) {
										isTSALicensed = true;
									}
								}
							}else if(lineRead.startsWith("Expiration Date:")){
								// If the prefix appears on several lines, the last one wins.
								expirationDate = lineRead.substring("Expiration Date:".length()).trim();
							}

						}
						isInitialized=true;
					}
					finally
					{
						// The reader is closed even when readLine throws; the IOException still
						// reaches the caller and isInitialized stays false.
						if(bufReader != null)
							bufReader.close();
					}
				}
			}
    	}
    }

    public static boolean isBigMemoryLicensed(){
		return isBigMemoryLicensed;
	}

	public static String getExpirationDate(){
		return expirationDate;
	}

	public static boolean isTSALicensed() {
        return isTSALicensed;
    }

   /**
    * Points the server at a fixed installation directory, runs init() and prints the three
    * results.
    */
   public static void main(String[] args) throws Exception {
        String dir = "D:\\esb_822\\server\\product";
        Resources res = new Resources(dir , false);
        Server.setResources(res);
        init();
        System.out.println("isBigMemoryLicensed : " + EhcacheLicenseUtil.isBigMemoryLicensed());
        System.out.println("getExpirationDate : " + EhcacheLicenseUtil.getExpirationDate());
        System.out.println("isTSALicensed : " + EhcacheLicenseUtil.isTSALicensed());
    }
}
