package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The client of a migrator that asks nothing: its migrator always runs, with the answers that
 * setIData reloaded from an earlier run (none otherwise).
 */
public class CmdBasicMigratorClient extends CmdAbstractMigratorClient {

    private IData answers = new Values();

    public void gatherData() throws MigrationException {
    }

    public void confirmData() {
    }

    public IData getIData() {
        return answers;
    }

    public void setIData(IData data) {
        answers = data;
    }

    public boolean isSelected() {
        return true;
    }
}
