/*
 * Supplies the key and text pairs that MigrationUtil.formatMessage looks up; each {n} in a text is
 * filled by MessageFormat from the n-th argument, counting from zero. A key missing here is not an
 * error: formatMessage returns the key itself, so a misspelled key prints as its raw key text.
 */
package com.wm.app.b2b.server.migrate.resources;

import java.util.ListResourceBundle;

/**
 * The texts of the migration tool's messages and prompts.
 */
public class MigrationBundle extends ListResourceBundle {

    /**
     * Each row is a key, then its text. For example, cfgMigrationErrDuringMigration with the name
     * "config/server.cnf" and the error text "disk full" yields "Error migrating
     * config/server.cnf: disk full". migrationWarning and migrationError wrap text that is already
     * formatted, so recordError of that key prints "ERROR: Error migrating ...".
     * migrationContinueOnError appends ". Continue?", and the prompt then adds " yes/no [yes]: ".
     * MessageFormat treats a single apostrophe as a quote, so a text that needs one must write it
     * twice. It also formats number arguments with the locale's grouping, so a count of 1234
     * prints as "1,234" in an English locale.
     */
    private static final Object[][] CONTENTS = {
            {"migrationUsage", "usage: MigrationApp -srcDir DIR -destDir DIR [-answers FILE]"},
            {"migrationInvalidSrcDir", "{0} is no installation whose version can be read (version.txt)"},
            {"migrationStart", "{0}: migrating {1} (version {2}) to {3}"},
            {"migrationResults", "Results:"},
            {"migrationWarning", "WARNING: {0}"},
            {"migrationError", "ERROR: {0}"},
            {"migrationFailed", "Migration failed: {0}"},
            {"migrationContinueOnError", "{0}. Continue?"},
            {"migrationPropertySetting", "{0} (old default {1}, new default {2})"},
            {"migrationNewPropertySetting", "New setting {0} (old default {1}, new default {2})"},
            {"cfgMigrationFileMigrated", "Migrated {0}"},
            {"cfgMigrationErrDuringMigration", "Error migrating {0}: {1}"},
            {"coreEhcacheMigratorSuccess", "Cache manager settings migrated in {0}"},
            {"coreEhcacheMigratorError", "Error migrating the cache manager settings in {0}: {1}"},
            {"instanceMigratorSuccessfulMsg", "Instance {0} migrated"},
            {"instanceMigratorCreateInstanceMsg", "Creating instance {0}"},
            {"instanceMigratorInstanceSuccessMsg", "Instance {0} created"},
            {"instanceMigratorInstanceExistsMsg", "Instance {0} exists"},
            {"instanceMigratorInstanceExistsErrMsg", "Instance {0} is partly there: its folder and its profile must both exist or both be missing"},
            {"instanceMigratorNoPkgsTarget", "These packages are not in the new installation: {0}"},
            {"instanceMigratorNoInstallPkgs", "Installing packages {0}"},
            {"instanceMigratorInstallSuccess", "Packages installed"},
            {"instanceMigratorScriptTarget", "target {0} of the instance script"},
            {"instanceMigratorErrExecutingMsg", "Error running the {0}: {1}"},
            {"pkgMigrationNoPackageMigrationForOverInstall", "Packages are not migrated on an over-install"},
            {"pkgMigrationAllSelected", "Migrating all packages"},
            {"pkgMigrationIndividualSelected", "Migrating the chosen packages"},
            {"pkgMigrationNoPackagesToMigrate", "No packages to migrate"},
            {"pkgMigrationStart", "Migrating package {0}"},
            {"pkgMigrationSuccessful", "Package {0} migrated"},
            {"pkgMigrationErrDuringPkgMigration", "Error migrating package {0}: {1}"},
            {"scheduledTaskMigratorNoConnectionMgr", "No database for {0}: scheduled tasks are not migrated"},
            {"scheduledTaskMigratorTargetAllChangedToAny", "{0} scheduled tasks that ran on all servers now run on any one server"},
            {"migrateXercesValToServiceLevel", "Moving the Xerces schema validation setting to the web service descriptors"},
            {"migrateXercesValToServiceLevelForOldVer", "Adding the Xerces schema validation setting to the web service descriptors"},
            {"xercesValMigrationError", "Error migrating the Xerces setting of {0}: {1}"},
            {"xercesValMigrationSuccess", "Xerces schema validation setting"},
            {"cfgMigrationAllSelectedConfirm", "All configuration files will be migrated"},
            {"cfgMigrationNoneSelectedConfirm", "No configuration files will be migrated"},
            {"cfgMigrationIndividualSelecteConfirm", "These configuration files will be migrated:"},
            {"cmdCfgMigrationPromptMigrateConfigs", "Migrate the configuration files?"},
            {"cmdCfgMigrationPromptMigrateConfig", "Migrate {0}?"},
            {"cmdCfgMigrationPromptPropDefaults", "Settings whose default changed: take the new defaults, keep the existing ones, or choose each?"},
            {"layeredProductMigrationPrompt", "Migrate {0}?"},
            {"layeredProductsConfirmSelected", "Layered products to migrate:"},
            {"layeredProductsConfirmNotSelected", "Layered products not migrated:"},
    };

    /**
     * ListResourceBundle calls this to build its key lookup, and it gets back the shared array
     * itself; a null key or text in any row makes that loading fail with a NullPointerException.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
