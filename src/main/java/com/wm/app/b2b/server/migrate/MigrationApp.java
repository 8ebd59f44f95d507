package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.cmd.CmdAbstractMigratorClient;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The offline migration tool: {@code MigrationApp -srcDir DIR -destDir DIR [-answers FILE]}
 * carries the old server in srcDir into the new instance in destDir (the same folder for an
 * over-install). For each migrator of migrators.cnf in order, its console client asks for the
 * answers, or reloads those of an earlier run from the answers file, and shows them; the migrator
 * runs with them. The answers are written to the answers file and the results printed at the end.
 */
public class MigrationApp {

    private static UserFeedbackProvider userFeedbackProvider;
    private static final List<MigrationEvent> EVENTS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String src = null;
        String dest = null;
        File answersFile = null;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (args[i].equals("-srcDir") && value != null) {
                src = value;
            } else if (args[i].equals("-destDir") && value != null) {
                dest = value;
            } else if (args[i].equals("-answers") && value != null) {
                answersFile = new File(value);
            } else {
                throw new MigrationException(MigrationUtil.formatMessage("migrationUsage"));
            }
        }
        if (src == null || dest == null) {
            throw new MigrationException(MigrationUtil.formatMessage("migrationUsage"));
        }
        File srcDir = new File(src).getAbsoluteFile();
        File destDir = new File(dest).getAbsoluteFile();
        MigratorAppDataProviderImpl provider = new MigratorAppDataProviderImpl();
        if (!provider.isValidProductSrcDir(srcDir.getPath())) {
            throw new MigrationException(MigrationUtil.formatMessage("migrationInvalidSrcDir", srcDir));
        }
        String version = provider.getVersion(srcDir.getPath());
        boolean overInstall = srcDir.getCanonicalFile().equals(destDir.getCanonicalFile());
        userFeedbackProvider = new UserFeedbackProvider(new InstallationData(srcDir.getPath(), destDir.getPath(), version, overInstall));
        EVENTS.clear();
        // the new instance's embedded database, as its server opens it
        System.setProperty(JDBCOfflineConnectionMgr.DERBY_HOME_PROP, new File(destDir, JDBCOfflineConnectionMgr.DERBY_DIR).getPath());
        MigrationUtil.recordMessage("migrationStart", provider.getAppDisplayName(), srcDir, version, destDir);

        IDataXMLCoder coder = new IDataXMLCoder();
        Values earlier = answersFile != null && answersFile.exists() ? coder.readFromFile(answersFile) : new Values();
        Values answers = new Values();
        for (MigratorBean bean : readMigrators(provider.getMigratorsConfig())) {
            try {
                CmdAbstractMigratorClient client = bean.newClient();
                if (earlier.getIData(bean.getName()) != null) {
                    client.setIData(earlier.getIData(bean.getName()));
                } else {
                    client.gatherData();
                }
                client.confirmData();
                IData input = client.getIData();
                answers.put(bean.getName(), input);
                if (answersFile != null) {
                    coder.writeToFile(answersFile, answers);
                }
                MigrationBase migrator = bean.newMigrator();
                if (migrator != null && client.isSelected()) {
                    migrator.migrate(input);
                }
            } catch (Exception e) {
                addMigrationEvent(new MigrationEvent(bean.getName(), bean.getName(),
                        MigrationUtil.formatMessage("migrationFailed", e), false, null, e));
                MigrationUtil.recordError("migrationFailed", new Object[] { e }, e);
            }
        }
        MigrationUtil.recordMessage("migrationResults");
        for (MigrationEvent event : EVENTS) {
            System.out.println(event);
        }
    }

    /** The entries of migrators.cnf (a "migrators" list of records), in their order. */
    private static List<MigratorBean> readMigrators(InputStream in) throws Exception {
        List<MigratorBean> beans = new ArrayList<>();
        try (InputStream cnf = in) {
            for (IData entry : IDataUtil.getIDataArray(new IDataXMLCoder().decode(cnf).getCursor(), "migrators")) {
                beans.add(new MigratorBean(Values.use(entry)));
            }
        }
        beans.sort(Comparator.comparingInt(MigratorBean::getOrder));
        return beans;
    }

    public static UserFeedbackProvider getUserFeedbackProvider() {
        return userFeedbackProvider;
    }

    public static void addMigrationEvent(MigrationEvent event) {
        EVENTS.add(event);
    }
}
