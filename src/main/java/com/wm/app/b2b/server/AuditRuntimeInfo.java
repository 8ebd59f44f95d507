package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;

/**
 * The audit of one service run by a trigger: which trigger and service, and the error of writing
 * its audit record, if that failed.
 */
public class AuditRuntimeInfo {

    private final Trigger trigger;
    private final BaseService service;
    private volatile Throwable auditLoggingError;

    private AuditRuntimeInfo(Trigger trigger, BaseService service) {
        this.trigger = trigger;
        this.service = service;
    }

    public static AuditRuntimeInfo createAuditRuntimeInfo(Trigger trigger, BaseService service) {
        return new AuditRuntimeInfo(trigger, service);
    }

    /** The failure of writing the audit record, or null. */
    public Throwable getAuditLoggingError() {
        return auditLoggingError;
    }

    public void setAuditLoggingError(Throwable t) {
        auditLoggingError = t;
    }
}
