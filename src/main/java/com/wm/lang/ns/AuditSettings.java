package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The audit settings of a service, from the record "audit" of its node: errorAudit ("true" writes
 * an audit record when the service fails) and includePipeline (0 never, 1 on error, 2 always).
 */
public class AuditSettings {

    private final Values data;

    public AuditSettings(IData data) {
        this.data = data == null ? new Values() : Values.use(data);
    }

    public boolean isErrorAuditEnabled() {
        return data.getBoolean("errorAudit");
    }

    public int isDocumentAuditEnabled() {
        return data.getInt("includePipeline");
    }
}
