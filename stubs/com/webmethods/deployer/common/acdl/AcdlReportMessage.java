package com.webmethods.deployer.common.acdl;

/**
 * Stand-in for the report message of the deployment tool, which hosts the deployer plug-ins and is
 * not rebuilt here: one line of a deployment report, with its kind, text, the asset it concerns,
 * the asset type and the cause.
 */
public class AcdlReportMessage {

    public enum MessageType { ERROR, INFO }

    private final MessageType type;
    private final String message;
    private final String name;
    private final String assetType;
    private final Throwable cause;

    public AcdlReportMessage(MessageType type, String message, String name, String assetType, Throwable cause) {
        this.type = type;
        this.message = message;
        this.name = name;
        this.assetType = assetType;
        this.cause = cause;
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return type + " " + assetType + " " + name + ": " + message + (cause == null ? "" : " (" + cause + ")");
    }
}
