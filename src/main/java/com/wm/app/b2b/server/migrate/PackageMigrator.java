/*
 * Copies server packages from the source installation's package directory into the destination's,
 * driven by the migratePackages choice in the input. A none choice or an over-install copies
 * nothing and records at most a message. The all choice takes every package MigrationUtil lists
 * under the source. The individual choice treats each key of the packages IData as a directory
 * name in the source package directory. Each copy is reported as a migration event, and after a
 * failure MigrationUtil.continueOnError decides whether the remaining packages are still
 * processed.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageMigrator extends MigrationBase {
    public static final String MIGRATE_PACKAGES_PARAM = "migratePackages";
    public static final String PACKAGES_PARAM = "packages";

    public PackageMigrator() {
    }

    public void migrate(IData input) throws MigrationException {
        UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
        InstallationData installationData = ufp.getInstallationData();
        String choice = IDataUtil.getString(input.getCursor(), MIGRATE_PACKAGES_PARAM);

        // The none check comes before the over-install check, so an over-install with none
        // selected records no message.
        if (MigrationUtil.isNone(choice)) {
            // nothing to migrate
            return;
        }
        if (installationData.isOverInstall()) {
            // there should be no package migration here.
            MigrationUtil.recordMessage("pkgMigrationNoPackageMigrationForOverInstall");
            return;
        }

        String srcDir = installationData.getSrcDir();
        String destDir = installationData.getDestDir();

        File srcISDir = new File(srcDir);
        File destISDir = new File(destDir);

        File srcPackageDir = DirectoryProvider.getPackageDir(srcISDir);
        File destPackageDir = DirectoryProvider.getPackageDir(destISDir);
        List<File> packages = new ArrayList<File>();

        // A choice matching neither all nor individual leaves the list empty, which leads to the
        // no-packages message below.
        if (MigrationUtil.isAll(choice)) {
            MigrationUtil.recordMessage("pkgMigrationAllSelected");
            packages = MigrationUtil.getListOfPackages(srcISDir);
        } else if (MigrationUtil.isIndividual(choice)) {
            MigrationUtil.recordMessage("pkgMigrationIndividualSelected");
            IData packagesIData = IDataUtil.getIData(input.getCursor(), PACKAGES_PARAM);

            packages = new ArrayList<File>();
            IDataCursor cursor = packagesIData.getCursor();
            // Only the keys of the packages document are read, and their values are ignored.
            while (cursor.next()) {
                String packageName = cursor.getKey();
                packages.add(new File(srcPackageDir, packageName));
            }
        }
        File destPackage = null;
        String migratorName = migratorBean.getName();

        if (packages.size() == 0) {
            MigrationUtil.recordMessage("pkgMigrationNoPackagesToMigrate");
        } else {
            for (File srcPackage : packages) {
                // The destination keeps the source directory name, so each package lands under the
                // same name in the destination package directory.
                destPackage = new File(destPackageDir, srcPackage.getName());
                String packageName = srcPackage.getName();

                try {
                    MigrationUtil.recordMessage("\n");
                    MigrationUtil.recordMessage("pkgMigrationStart", packageName);
                    FileUtil.copyTo(srcPackage, destPackage);

                    MigrationUtil.recordMessage("pkgMigrationSuccessful", packageName);

                    // create the migration event and add it to the app.
                    MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(),
                            MigrationUtil.formatMessage("pkgMigrationSuccessful", packageName));
                    MigrationApp.addMigrationEvent(event);
                } catch (Throwable e) {
                    MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(),
                            MigrationUtil.formatMessage("pkgMigrationErrDuringPkgMigration", new Object[] { packageName, e.getLocalizedMessage() }),
                            false, e.getLocalizedMessage(), e);
                    MigrationApp.addMigrationEvent(event);
                    MigrationUtil.recordError("pkgMigrationErrDuringPkgMigration", new Object[] { packageName, e.getLocalizedMessage() }, e);
                    boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                    if (!continueOnError) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the exception-package list from the file named by the first argument, or from a fixed
     * default path, and prints it.
     */
    public static void main(String[] args) throws Exception {
        File f = new File("c:\\temp");

        File jdbcDir = new File(f, "jdbc/driver");
        File packagesFile = new File(args.length > 0 ? args[0] : "c:\\temp\\packagesExceptions.cnf");

        List<String> packages = MigrationUtil.getExceptionPackages(packagesFile);
        System.out.println("*** Packages... " + packages);
    }
}
