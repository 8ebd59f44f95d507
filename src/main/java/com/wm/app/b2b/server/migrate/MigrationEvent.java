package com.wm.app.b2b.server.migrate;

/**
 * One result of a migrator, printed when the run ends: what was migrated and how it went (the
 * cause of a failure is shown by its text).
 */
public class MigrationEvent {

    private final String migrator;
    private final String subject;
    private final String message;
    private final boolean ok;
    private final String errText;

    public MigrationEvent(String migrator, String subject, String message) {
        this(migrator, subject, message, true);
    }

    public MigrationEvent(String migrator, String subject, String message, boolean ok) {
        this(migrator, subject, message, ok, null, null);
    }

    public MigrationEvent(String migrator, String subject, String message, boolean ok, String errText, Throwable cause) {
        this.migrator = migrator;
        this.subject = subject;
        this.message = message;
        this.ok = ok;
        this.errText = errText;
    }

    /** One line: the outcome, the migrator, the subject, the message and the error text it lacks. */
    public String toString() {
        return (ok ? "OK    " : "ERROR ") + migrator + ": " + subject + ": " + message
                + (errText == null || message.contains(errText) ? "" : " (" + errText + ")");
    }
}
