package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.CmdAbstractMigratorClient;
import com.wm.util.Values;

/**
 * One entry of migrators.cnf: a migrator's name, its class (none for a client whose answers are
 * only handed on), its console client's class and its place in the run.
 */
public class MigratorBean {

    private final String name;
    private final String migratorClass;
    private final String clientClass;
    private final int order;

    MigratorBean(Values entry) {
        name = entry.getString("name");
        migratorClass = entry.getNonEmptyString("migratorClass");
        clientClass = entry.getString("clientClass");
        order = entry.getInt("order");
    }

    public String getName() {
        return name;
    }

    int getOrder() {
        return order;
    }

    /** A new migrator of this entry; null when it has none. */
    MigrationBase newMigrator() throws ReflectiveOperationException {
        if (migratorClass == null) {
            return null;
        }
        MigrationBase migrator = (MigrationBase) Class.forName(migratorClass).getDeclaredConstructor().newInstance();
        migrator.migratorBean = this;
        return migrator;
    }

    CmdAbstractMigratorClient newClient() throws ReflectiveOperationException {
        return (CmdAbstractMigratorClient) Class.forName(clientClass).getDeclaredConstructor().newInstance();
    }
}
