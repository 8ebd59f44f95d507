package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MigratorAppDataProviderImpl extends DefaultMigratorAppDataProvider {

	private static final String DEFAULT_PRODUCT_NAME = "Integration Server";

	public MigratorAppDataProviderImpl() {

	}

	/**
	 * Return the name of the application
	 */
	public String getAppName() {
		return DEFAULT_PRODUCT_NAME;
	}

	/**
	 * Return the display name of the application for use in the GUI
	 */
	public String getAppDisplayName() {
		return DEFAULT_PRODUCT_NAME;
	}

	/**
	 * For an instance directory, the version is read from two levels up, e.g.
	 * ".../IntegrationServer/instances/default" becomes ".../IntegrationServer". Returns null when
	 * reading fails.
	 */
	public String getVersion(String dir) {
	
		if (!dir.endsWith("IntegrationServer") && dir.contains("instances")) {
			File isHomeDir = new File(dir);
			dir = isHomeDir.getParentFile().getParent();
		}

		try {
			return MigrationUtil.getVersion(dir);
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Return an input stream to where the MigratorAppDataProvider can read the
	 * application info properties
	 * 
	 * @return InputStream that contains the migrator application configuration
	 *         data
	 * @throws MigrationException
	 *             if an error occurs
	 */
	public InputStream getMigratorsConfig() throws MigrationException {
		// Returns null rather than throwing when the resource is not on the classpath.
		return MigratorAppDataProviderImpl.class
				.getResourceAsStream("/com/wm/app/b2b/server/migrate/migrators.cnf");
	}


	@Override
	public boolean isValidProductSrcDir(String path) {
		// try reading the version. If the version is null or empty
		// then it is not a valid product dir
		boolean isValid = false;
		// A directory is valid only if the base check passes and a non-empty version can be read;
		// any exception makes it invalid.
		try {
			
			if (super.isValidProductSrcDir(path)) {
				String version = getVersion(path);
				isValid = (version != null) && !version.isEmpty();
			}
		} catch (Exception ex) {
			// ignore
		}
		return isValid;
	}

}
