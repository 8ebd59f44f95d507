package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

/**
 * A migrator's console client: it asks the user for the answers (or reloads those of an earlier
 * run), shows them, and hands them to the migrator as its input.
 */
public abstract class CmdAbstractMigratorClient {

    /** Prints the text of the message key, or the text itself when it is no key. */
    protected void displayMessage(String keyOrText) {
        System.out.println(MigrationUtil.formatMessage(keyOrText));
    }

    public abstract void gatherData() throws MigrationException;

    public abstract void confirmData();

    public abstract IData getIData();

    public abstract void setIData(IData data);

    /** Whether the migrator runs. */
    public abstract boolean isSelected();
}
