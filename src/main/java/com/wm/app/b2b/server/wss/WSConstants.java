/*
 * Names the server properties that turn MTOM streaming of SOAP attachments on, place its cached
 * files and set its threshold, each paired with its default value as text.
 */
package com.wm.app.b2b.server.wss;

public class WSConstants {

    public static final String MTOM_STREAMING_ENABLE_KEY = "watt.server.SOAP.MTOMStreaming.enable";
    public static final String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";
    public static final String MTOM_STREAMING_CACHEDFILES_LOCATION_KEY = "watt.server.SOAP.MTOMStreaming.cachedFiles.location";
    public static final String MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE = "temp";
    public static final String MTOM_STREAMING_THRESHOLD_KEY = "watt.server.SOAP.MTOMStreaming.threshold";
    public static final String MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE = "40000";
}
