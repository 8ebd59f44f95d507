/*
 * Collects on the command line which configuration files to migrate and what values a fixed set of
 * server properties should get, and carries those choices as IData. gatherData asks for All, None
 * or Individual, but skips that on over-install. It asks how to set the properties when server.cnf
 * is among the migrated files or the install is an over-install. getIData packs the choice, the
 * chosen file names and the property values, and setIData reads the same keys back. The property
 * values go under KEY_MIGR_CFG_VALS, the key ServerConfWorker reads when writing destination
 * properties.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CmdConfigMigratorClient extends CmdAbstractMigratorClient {
    private String migrationChoice = "All";

    /**
     * Shared key for the property-values map; ServerConfWorker looks the values up by this exact
     * string.
     */
    public static final String KEY_MIGR_CFG_VALS = "migrateCfgPropVals";
    
    /**
     * Compared case-insensitively against New, Existing and Choose to decide how propertyValues is
     * filled.
     */
    private String propertyChoice = "New";
    
    /**
     * Stays null until gatherPropertySettings or setIData fills it, and getIData emits it only
     * when it is non-null.
     */
    private Values propertyValues = null;

    private List<String> configFiles;

    /**
     * Each row holds, at the index constants below, the property name, a new-property flag, the
     * allowed values, the old default and the new default; e.g. the first row's old default is
     * "always" and its new default is "asNeeded".
     */
    private Object[][] propertyDetails = {
        { "watt.server.http.listRequestVars", true, new String []{"always", "asNeeded", "error", "never"}, "always", "asNeeded"},
        { "watt.server.threadKill.timeout.enabled", true, new String []{"true", "false"}, "false", "true"},
        { "watt.server.http.useAcceptHeader", true, new String []{"true", "false"}, "false", "true"},
        { "watt.server.xml.xmlNodeToDocument.keepDuplicates", true, new String []{"true", "false"}, "false", "true"},
        { "watt.server.cluster.action.errorOnStartup", true, new String []{"shutdown", "standalone", "quiesce"}, "shutdown", "standalone"},
    };
    
    private static final int NAME = 0;
    private static final int NEWPROP=1;
    private static final int VALUES=2;
    private static final int OLDDEFAULT=3;
    private static final int NEWDEFAULT=4;
    
    public void confirmData() {
        if (MigrationUtil.isAll(migrationChoice)) {
            displayMessage("cfgMigrationAllSelectedConfirm");
        } else if (MigrationUtil.isNone(migrationChoice)) {
            displayMessage("cfgMigrationNoneSelectedConfirm");
        } else if (configFiles != null) {
            displayMessage("cfgMigrationIndividualSelecteConfirm");
            for (String configName : configFiles) {
                displayMessage(configName);
            }
        }
    }

    /**
     * On over-install the file prompts are skipped and configFiles stays null, yet the property
     * settings are still gathered. Choosing All implies server.cnf is migrated; with Individual,
     * it counts only when a selected file name ends in "server.cnf".
     */
    public void gatherData() throws MigrationException {
        final InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        boolean migratingServerCnf = false;
        try {
        	
        	if (!installationData.isOverInstall()){
        	
        	
            configFiles = new ArrayList<String>();
            migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil
                    .formatMessage("cmdCfgMigrationPromptMigrateConfigs"));

            if (MigrationUtil.isIndividual(migrationChoice)) {
                final File isDir = new File(installationData.getSrcDir());
                final List<File> configs = ConfigMigrator.getListOfConfigFiles(isDir, new File(installationData.getDestDir()));
                for (Iterator<File> i = configs.iterator(); i.hasNext();) {
                    File individualFile = i.next();
                    String fileName = MigrationUtil.getRelativeFileName(isDir, individualFile);
                    boolean migrateFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfig",
                            fileName));
                    if (migrateFile) {
                        configFiles.add(fileName);
                        if (fileName.endsWith("server.cnf")) {
                            migratingServerCnf = true;
                        }
                    }
                }
            } else if (MigrationUtil.isAll(migrationChoice)) {
                migratingServerCnf = true;
                }
            }
            // get property settings if we are migrating config files that contain the properties
            if (migratingServerCnf || installationData.isOverInstall()) {
                gatherPropertySettings();
            }
        } catch (IOException ex) {
            throw new MigrationException(ex);
        }
    }

    /**
     * New and Existing fill every property from the new-default or old-default column without
     * further prompts, while Choose asks once per property. A reply matching none of the three
     * leaves propertyValues empty but non-null, so getIData still emits it.
     */
    private void gatherPropertySettings() throws IOException {
        propertyChoice = MigrationUtil.promptForNewOrExistingOrChoose(
                MigrationUtil.formatMessage("cmdCfgMigrationPromptPropDefaults"));

        propertyValues = new Values();

        if ("New".equalsIgnoreCase(propertyChoice)) {
            for (Object[] propertyDetail : propertyDetails) {
                propertyValues.put((String)propertyDetail[NAME], (String)propertyDetail[NEWDEFAULT]);
            }
        } else if ("Existing".equalsIgnoreCase(propertyChoice)) {
            for (Object[] propertyDetail : propertyDetails) {
                propertyValues.put((String)propertyDetail[NAME], (String)propertyDetail[OLDDEFAULT]);
            }
        } else if ("Choose".equalsIgnoreCase(propertyChoice)) {
            for (Object[] propertyDetail : propertyDetails) {
                getPropertySetting((String)propertyDetail[NAME], (Boolean)propertyDetail[NEWPROP], (String [])propertyDetail[VALUES],
                        (String)propertyDetail[OLDDEFAULT], (String)propertyDetail[NEWDEFAULT]);
            }
        }
    }

    /**
     * Passes the row's allowed values and both defaults to the prompt and stores whatever it
     * returns under the property name.
     */
    private void getPropertySetting(String name, boolean newProp, String [] values, String oldDefault, String newDefault) throws IOException {
        String val = MigrationUtil.promptForPropertySetting(name, newProp, values, oldDefault, newDefault);
        propertyValues.put(name, val);
    }
    
    /**
     * The configs entry is written only for an Individual choice with a non-null list. Each file
     * name is stored as both key and value, and setIData reads back only the values.
     */
    public IData getIData() {
        Values values = new Values();
        values.put("migrateConfigs", migrationChoice);
        if (MigrationUtil.isIndividual(migrationChoice)) {
            Values configsValues = new Values();
            if (configFiles != null) {
                for (String fileName : configFiles) {
                    configsValues.put(fileName, fileName);                    
                }
                values.put("configs", configsValues);
            }
        }
        if (propertyValues != null) {
            values.put(KEY_MIGR_CFG_VALS, propertyValues);
        }
        return values;
    }

    /**
     * Unknown keys are ignored. File names are appended to any existing configFiles list, and the
     * list is created on the first name, so an empty configs entry leaves it null.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            Object value = cursor.getValue();
            if (key.equals("migrateConfigs")) {
                migrationChoice = value.toString();
            } else if (key.equals("configs")) {
                IData configs = (IData) value;
                IDataCursor configsCursor = configs.getCursor();
                while (configsCursor.next()) {
                    if (configFiles == null) {
                        configFiles = new ArrayList<String>();
                    }
                    configFiles.add(configsCursor.getValue().toString());
                }
            } else if (key.equals(KEY_MIGR_CFG_VALS)) {
                propertyValues = (Values) cursor.getValue();
            }
        }
        cursor.destroy();
    }

    /**
     * Individual with no files picked still counts as selected; only None returns false.
     */
    public boolean isSelected() {
        if (MigrationUtil.isNone(migrationChoice)) {
            return false;
        } else {
            return true;
        }
    }

}
