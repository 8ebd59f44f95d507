/*
 * Builds a list of config file names relative to the source folder, then migrates each into the
 * same relative path under the destination: server.cnf through a ServerConfWorker, any other file
 * by copying unless the run is an over-install, where it is skipped. Each migrated file is printed
 * and logged as an event. A failure is logged and the user is asked whether to go on.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries the chosen config files (input "migrateConfigs" All/None/Individual, "configs" the
 * chosen relative names) into the new instance. A file that a worker handles (server.cnf) is
 * merged by it; the others are copied, except on an over-install, where they are in place.
 */
public class ConfigMigrator extends MigrationBase {

    /**
     * Compared exactly with each name, so it matches only the form that getRelativeFileName yields
     * or a "configs" key spelled the same way.
     */
    private static final String SERVER_CNF = "config/server.cnf";

    public void migrate(IData input) throws Exception {
        InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File srcDir = new File(data.getSrcDir());
        File destDir = new File(data.getDestDir());
        IDataCursor cursor = input.getCursor();
        String choice = IDataUtil.getString(cursor, "migrateConfigs");
        List<String> names = new ArrayList<>();
        // An over-install lists every file whatever the choice; "None" or an unknown choice leaves
        // the list empty, so nothing is migrated.
        if (MigrationUtil.isAll(choice) || data.isOverInstall()) {
            for (File file : getListOfConfigFiles(srcDir, destDir)) {
                // Relative to srcDir, not to its config folder, so srcDir/config/server.cnf
                // becomes "config/server.cnf" and matches SERVER_CNF.
                names.add(MigrationUtil.getRelativeFileName(srcDir, file));
            }
        } else if (MigrationUtil.isIndividual(choice) && IDataUtil.getIData(cursor, "configs") != null) {
            IDataCursor configs = IDataUtil.getIData(cursor, "configs").getCursor();
            while (configs.next()) {
                names.add(configs.getKey());
            }
        }
        for (String name : names) {
            File src = new File(srcDir, name);
            File dest = new File(destDir, name);
            try {
                if (name.equals(SERVER_CNF)) {
                    IWorker worker = new ServerConfWorker();
                    // preProcess must read the source file and the answers before postProcess
                    // writes the merged result to dest.
                    worker.preProcess(src, input);
                    worker.postProcess(dest);
                } else if (!data.isOverInstall()) {
                    FileUtil.copyTo(src, dest);
                } else {
                    continue;
                }
                MigrationUtil.recordMessage("cfgMigrationFileMigrated", name);
                MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), name,
                        MigrationUtil.formatMessage("cfgMigrationFileMigrated", name)));
            } catch (Exception e) {
                Object[] args = { name, e.getLocalizedMessage() };
                MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), name,
                        MigrationUtil.formatMessage("cfgMigrationErrDuringMigration", args), false, e.getLocalizedMessage(), e));
                MigrationUtil.recordError("cfgMigrationErrDuringMigration", args, e);
                // A "no", or a console that cannot be read, stops at this file; files already
                // migrated stay as they are.
                if (!MigrationUtil.continueOnError(e.getLocalizedMessage())) {
                    return;
                }
            }
        }
    }

    /** The files under the source's config folder, at any depth, by name. */
    public static List<File> getListOfConfigFiles(File srcIsDir, File destIsDir) throws IOException {
        return MigrationUtil.getFilesRecursively(DirectoryProvider.getConfigDir(srcIsDir), "");
    }
}
