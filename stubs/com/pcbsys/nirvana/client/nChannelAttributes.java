/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * The settings of a channel: its name, type, time to live and descriptors.
 */
public class nChannelAttributes {

    private String name;
    private byte[][] protobufDescriptorSets;
    private final Properties properties = new Properties();

    public nChannelAttributes() {
    }

    public nChannelAttributes(String name) {
        this.name = name;
    }

    public void setName(String name) throws nIllegalArgumentException {
        this.name = name;
    }

    public String getFullName() {
        return name;
    }

    public byte[][] getProtobufDescriptorSets() {
        return protobufDescriptorSets;
    }

    public void setProtobufDescriptorSets(byte[][] sets) {
        this.protobufDescriptorSets = sets;
    }

    public void setType(int type) {
    }

    public void setTTL(long ttl) {
    }

    public void setClusterWide(boolean clusterWide) {
    }

    public void useJMSEngine(boolean jms) {
    }

    public void setChannelMode(int mode) {
    }

    public Properties getProperties() {
        return properties;
    }

    /** Channel properties. */
    public static class Properties {

        public void setPerformAutomaticMaintenance(boolean on) {
        }
    }
}
