package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Observable;

/**
 * A messaging connection alias: a named connection to a messaging provider, started and stopped
 * through start and stop. Observers (the trigger manager) are told its RUNTIME_STATE changes. Its
 * data holds "aliasName" and the settings of its type.
 */
@SuppressWarnings("deprecation")
public abstract class ConnectionAlias extends Observable {

    public enum TYPE {
        UM
    }

    public enum RUNTIME_STATE {
        STOPPED, STARTING, STARTED, STOPPING, RECONNECTING, DOCUMENT_REMOVED
    }

    protected String _name;
    protected int _failedAttempts;
    private Throwable lastError;
    private boolean triggerDependency;

    protected ConnectionAlias() {
    }

    /** Takes the name and the settings from the alias's data. */
    void init(IData data) throws Exception {
        IDataCursor c = data.getCursor();
        _name = IDataUtil.getString(c, "aliasName");
        c.destroy();
        setFromData(data);
    }

    public String getName() {
        return _name;
    }

    public abstract TYPE getType();

    public abstract void updateFromData(IData data) throws MessagingSubsystemException;

    /** Reads the settings of the alias's type; the base keeps only the name. */
    protected void setFromData(IData data) throws MessagingSubsystemException {
    }

    public IData getAsData(boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", _name);
        c.destroy();
        return data;
    }

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isEnabled();

    public abstract boolean isConnected();

    public abstract boolean canStart();

    public abstract long getCSQCount();

    protected abstract void startConnection() throws MessagingSubsystemException;

    protected abstract void stopConnection();

    /** Connects the alias unless it is connected or reconnecting; observers are told STARTED. */
    public void start() throws MessagingSubsystemException {
        if (canStart()) {
            startConnection();
        }
    }

    /** Disconnects the alias; observers are told STOPPED. */
    public void stop() {
        stopConnection();
    }

    public void setLastError(Throwable t) {
        lastError = t;
    }

    public void setFailedAttempts(int n) {
        _failedAttempts = n;
    }

    /** Whether triggers depend on the alias. */
    public void setTriggerDependency(boolean b) {
        triggerDependency = b;
    }
}
