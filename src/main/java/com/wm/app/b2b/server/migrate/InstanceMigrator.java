/*
 * Makes sure the target instance exists and carries the same optional packages as the source
 * server; the instance is named after the last segment of the destination directory. migrate first
 * calls checkInstanceExists. That returns true only when both the instance directory and its
 * IS_<name> profile directory exist, and it ends the process when just one of them does. If
 * neither exists, createInstance runs the Ant target "create". updatePackages then compares the
 * source's Wm-prefixed, non-core package directories with the target's package repository and the
 * instance, and runs the Ant target "update" for those still to install. Both targets run through
 * executeAntTarget.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class InstanceMigrator extends MigrationBase {

	public InstanceMigrator() {
	}

	public void migrate(IData input) throws Exception {
		
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		String instanceName = targetDir.getName();
		
		String migratorName = migratorBean.getName();
		
		boolean instanceExists = checkInstanceExists(instanceName);
		
		if(!instanceExists) {
			createInstance(instanceName);
		}
		
		updatePackages(instanceName);
		
		// This line is reached only if neither the existence check nor an Ant target exited the
		// process.
		MigrationEvent event = new MigrationEvent(migratorName, instanceName, MigrationUtil.formatMessage("instanceMigratorSuccessfulMsg", instanceName));
		MigrationApp.addMigrationEvent(event);	
	}
	
	private void createInstance(String name) {
		
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		// The license key is looked up in the default instance's config directory, and
		// license.file is passed only when that file exists.
		File defaultInstanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), "default");
		File configDir = DirectoryProvider.getConfigDir(defaultInstanceDir);
		File licenseFile = new File(configDir, "licenseKey.xml");
		String licensePath = new File(configDir, "licenseKey.xml").getAbsolutePath();
		
		MigrationUtil.recordMessage("\n");
		MigrationUtil.recordMessage("instanceMigratorCreateInstanceMsg", name);
		
		HashMap<String, String> propertyMap = new HashMap<>();
		propertyMap.put("instance.name", name);
		if (licenseFile.exists()) {
			propertyMap.put("license.file", licensePath);
		}
		
		executeAntTarget("create", propertyMap);
		
		MigrationUtil.recordMessage("instanceMigratorInstanceSuccessMsg", name);
		
	}
	
	private boolean checkInstanceExists(String instanceName) {
		
		String profileName = "IS_" + instanceName;
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		String migratorName = migratorBean.getName();
		File targetDir = new File(installationData.getDestDir());
		File instanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), instanceName);
		File profilesDir = new File(DirectoryProvider.getInstallRootDir(targetDir), "profiles");
		File instanceProfileDir = new File(profilesDir, profileName);
		
		boolean instanceProfileExists = instanceProfileDir.exists();
		boolean instanceExists = instanceDir.exists();
		
		if(instanceProfileExists & instanceExists) {
			MigrationUtil.recordMessage("instanceMigratorInstanceExistsMsg", instanceName);
			return true;
			
		}
		// Only one of the two exists here. A half-present instance is recorded as an error and the
		// JVM exits with status 1, so migrate never continues.
		if (instanceProfileExists || instanceExists) {
			MigrationEvent event = new MigrationEvent(migratorName, instanceName, MigrationUtil.formatMessage("instanceMigratorInstanceExistsErrMsg", new Object[] {instanceName} ), false, null, null);
			MigrationApp.addMigrationEvent(event);
			MigrationUtil.recordError("instanceMigratorInstanceExistsErrMsg", instanceName);
			System.exit(1);
		}
		
		return false;
	}
	
	private void updatePackages(String instanceName) {
		
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData =  ufp.getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		File targetPkgDir = DirectoryProvider.getPackageDir(targetDir);
		File targetISRootPkgDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(targetDir));
		File srcDir = new File(installationData.getSrcDir());
		File srcPackagesDir = DirectoryProvider.getPackageDir(srcDir);
		
		// The filter below drops these names, plus any name not starting with "Wm" and any plain
		// file.
		String[] corePkgArray = {"WmART","WmARTExtDC","WmAssetPublisher", "WmFlatFile", "WmISExtDC", "WmPublic", "WmRoot", "WmTomcat", "WmVCS", "WmXSLT", "WmWin32"};
		List<String> corePkgList = Arrays.asList(corePkgArray);
			
		FilenameFilter dirFilter = new FilenameFilter() { 
			@Override
			public boolean accept(File d, String name) { 
				File dir = new File(d, name);
				if (dir.isDirectory()) {
					return name.startsWith("Wm") && !corePkgList.contains(name); 
				} else {
					return false;
				}
			} 
		};
		
		// File.list returns null when the source package directory is missing or unreadable, and
		// that case is treated as having no packages.
		String[] srcWmPackageList = srcPackagesDir.list(dirFilter);
		
		if (srcWmPackageList == null || srcWmPackageList.length == 0) {
			return; // no packages
		}
		
		List<String> targetRepoWmPackageList = Arrays.asList(targetISRootPkgDir.list(dirFilter));
		
		List<String> targetInstalledWmPackages = Arrays.asList(targetPkgDir.list(dirFilter));

		List<String>targetInstallPkgs = new ArrayList<>();
		List<String>notInTargetPkgList = new ArrayList<>();
		
		// Example: the source has WmA and WmB, the repository holds only WmA, and the instance has
		// none installed. targetInstallPkgs becomes [WmA] and notInTargetPkgList becomes [WmB]. A
		// package already installed in the instance goes into neither list.
		for (String pkgName: srcWmPackageList) {

			if (targetRepoWmPackageList.contains(pkgName)) {	
				if(!(targetInstalledWmPackages.contains(pkgName))) {
					targetInstallPkgs.add(pkgName);
				} 
			} else {
				notInTargetPkgList.add(pkgName);
			}
		}
		
		if (!(notInTargetPkgList.isEmpty())) {	
			MigrationUtil.recordMessage("instanceMigratorNoPkgsTarget", notInTargetPkgList.toString());
		}
		
		// Packages missing from the repository are only reported, and when nothing is left to
		// install, Ant is not run.
		if (targetInstallPkgs.isEmpty()) {
			return;
		} 
		
		// Builds a comma-separated value with no trailing comma, such as "WmA,WmC", for the
		// package.list property.
		String pkgs = "";
		for (String pkgName: targetInstallPkgs) {
			if(!pkgs.isEmpty()) {
				pkgs += ",";
			}
			pkgs += pkgName;
		}
		
		MigrationUtil.recordMessage("instanceMigratorNoInstallPkgs", pkgs);
		HashMap<String, String> propertyMap = new HashMap<>();
		propertyMap.put("instance.name", instanceName);
		propertyMap.put("package.list", pkgs);
		
		executeAntTarget("update", propertyMap);
		MigrationUtil.recordMessage("instanceMigratorInstallSuccess");
		
	}

	private void executeAntTarget(String targetName, HashMap<String, String> propertyMap) {

		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData installationData = ufp.getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		// The destination directory is taken to sit directly inside the instances directory. Its
		// parent holds is_instance.xml and is passed as instances.dir.
		File targetInstancesDir = targetDir.getParentFile().getAbsoluteFile();
		File buildFile = new File(targetInstancesDir, "is_instance.xml");
		String migratorName = migratorBean.getName();
		
		try {
			
			Project p = new Project();
			
			// These are user properties, set before init and parse, which Ant does not let the
			// build file override.
			p.setUserProperty("ant.file", buildFile.getAbsolutePath());
			p.setUserProperty("instances.dir", targetInstancesDir.getAbsolutePath());
			p.setUserProperty("platform.installDir", DirectoryProvider.getInstallRootDir(targetDir).getAbsolutePath());
			
			// Caller entries are applied after the fixed ones, so a map key such as instances.dir
			// would replace the computed value.
			if (propertyMap != null && !propertyMap.isEmpty()) {
				for (String key : propertyMap.keySet()) {
					p.setUserProperty(key, propertyMap.get(key));
				}
			}
			
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, buildFile);
			p.executeTarget(targetName);
			
		} catch (BuildException ex) {
			
			// A build failure in either target is recorded as an error event and ends the JVM with
			// status 1, so callers never see the exception.
			String description = MigrationUtil.formatMessage("instanceMigratorScriptTarget", targetName);
			
			MigrationEvent event = new MigrationEvent(migratorName, description, MigrationUtil.formatMessage("instanceMigratorErrExecutingMsg", new Object[] { description, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
			
			MigrationApp.addMigrationEvent(event);		
			MigrationUtil.recordError("instanceMigratorErrExecutingMsg", new Object[] { description, ex.getLocalizedMessage() }, ex);
			System.exit(1);
			
		}
	}
}
