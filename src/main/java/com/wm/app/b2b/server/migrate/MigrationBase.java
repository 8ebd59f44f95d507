package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/**
 * A migrator: carries one part of the old installation into the new one with the answers its
 * console client gathered.
 */
public abstract class MigrationBase {

    /** The migrators.cnf entry this migrator runs for; its name is the source of the events. */
    protected MigratorBean migratorBean;

    public abstract void migrate(IData input) throws Exception;
}
