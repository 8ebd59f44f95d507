package com.wm.app.b2b.server.lic;

/**
 * The licence key of the server. No licence key is installed, so no licensed component is granted.
 */
public class KeyInfo {

    private static final ComponentInfo IS = new ComponentInfo();

    public static ComponentInfo getISComponentInfo() {
        return IS;
    }

    /** What the licence key grants to the Integration Server component. */
    public static class ComponentInfo {

        /** The enterprise gateway needs a licence key that grants it; there is none. */
        public boolean isEnterpriseGatewayLicensed() {
            return false;
        }
    }
}
