package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web service endpoint alias: its name, its alias type (consumer, provider or message
 * addressing), its transport (HTTP, HTTPS or JMS) and its message, addressing and reliable
 * messaging settings. The settings are kept in the data form the alias files hold.
 */
public class WSEndpoint {

    /** The three kinds of alias; each kind has its own files and password handles. */
    public enum WSEndpointAliasType { CONSUMER, PROVIDER, MESSAGE_ADDRESSING }

    public static final WSEndpointAliasType CONSUMER = WSEndpointAliasType.CONSUMER;
    public static final WSEndpointAliasType PROVIDER = WSEndpointAliasType.PROVIDER;
    public static final WSEndpointAliasType MESSAGE_ADDRESSING = WSEndpointAliasType.MESSAGE_ADDRESSING;

    private final String aliasName;
    private final String description;
    private final WSEndpointAliasType aliasType;
    private final TransportInfo transportInfo;
    private final MessageInfo messageInfo;
    private final MessageAddressingProperties messageAddressingProperties;
    private final ReliableMessagingConfiguration reliableMessagingConfiguration;
    private final String executeACL;

    WSEndpoint(String aliasName, String description, WSEndpointAliasType aliasType, TransportInfo transportInfo,
            MessageInfo messageInfo, MessageAddressingProperties messageAddressingProperties,
            ReliableMessagingConfiguration reliableMessagingConfiguration, String executeACL) {
        this.aliasName = aliasName;
        this.description = description;
        this.aliasType = aliasType;
        this.transportInfo = transportInfo;
        this.messageInfo = messageInfo;
        this.messageAddressingProperties = messageAddressingProperties;
        this.reliableMessagingConfiguration = reliableMessagingConfiguration;
        this.executeACL = executeACL;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getDescription() {
        return description;
    }

    public WSEndpointAliasType getAliasType() {
        return aliasType;
    }

    public boolean isConsumerAlias() {
        return aliasType == CONSUMER;
    }

    public boolean isProviderAlias() {
        return aliasType == PROVIDER;
    }

    public boolean isMessageAddressingAlias() {
        return aliasType == MESSAGE_ADDRESSING;
    }

    public TransportInfo getTransportInfo() {
        return transportInfo;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public MessageAddressingProperties getMessageAddressingProperties() {
        return messageAddressingProperties;
    }

    public ReliableMessagingConfiguration getReliableMessagingConfiguration() {
        return reliableMessagingConfiguration;
    }

    public String getExecuteACL() {
        return executeACL;
    }

    /** A copy of the pairs of data (none when data is null). */
    static Values copy(IData data) {
        Values v = new Values();
        IDataUtil.copy(data, v);
        return v;
    }

    /** The transport of an alias and its settings; the data form is the same for every alias type. */
    public static class TransportInfo {

        public enum TransportType { HTTP, HTTPS, JMS }

        public static final TransportType JMS = TransportType.JMS;

        private final TransportType transportType;
        final Values data;

        protected TransportInfo(TransportType transportType, IData data) {
            this.transportType = transportType;
            this.data = copy(data);
        }

        public TransportType getTransportType() {
            return transportType;
        }

        public boolean isTransportTypeHTTP() {
            return transportType == TransportType.HTTP;
        }

        public boolean isTransportTypeHTTPS() {
            return transportType == TransportType.HTTPS;
        }

        public boolean isTransportTypeJMS() {
            return transportType == TransportType.JMS;
        }

        public IData getAsData(WSEndpointAliasType aliasType) {
            return copy(data);
        }
    }

    /** HTTP or HTTPS settings: "user" and "password" among them. */
    public static class HTTPTransportInfo extends TransportInfo {

        public HTTPTransportInfo(TransportType transportType, IData data) {
            super(transportType, data);
        }

        public String getUser() {
            return data.getString("user");
        }

        public String getPassword() {
            return data.getString("password");
        }

        public void setPassword(String password) {
            data.put("password", password);
        }
    }

    /** JMS settings: "connectionAliasName", "destinationName", "destinationType" among them. */
    public static class JMSEndpointInfo extends TransportInfo {

        public JMSEndpointInfo(IData data) {
            super(TransportType.JMS, data);
        }
    }

    /**
     * The message settings: "user", "password", and for Kerberos ("kerberos" true) the client
     * principal and its "clientPassword".
     */
    public static class MessageInfo {

        private final Values data;

        public MessageInfo(IData data) {
            this.data = copy(data);
        }

        public String getUser() {
            return data.getString("user");
        }

        public String getPassword() {
            return data.getString("password");
        }

        public void setPassword(String password) {
            data.put("password", password);
        }

        public boolean isKerberos() {
            return data.getBoolean("kerberos");
        }

        public String getClientPrincipalPwd() {
            return data.getString("clientPassword");
        }

        public void setClientPrincipalPwd(String password) {
            data.put("clientPassword", password);
        }

        public String getKeyStoreAlias() {
            return data.getString("keyStoreAlias");
        }

        public String getTrustStoreAlias() {
            return data.getString("trustStoreAlias");
        }

        public String getPartnerPublicKeyFileName() {
            return data.getString("partnerPublicKeyFileName");
        }

        public String getJaasContext() {
            return data.getString("jaasContext");
        }

        public String getClientPrincipal() {
            return data.getString("clientPrincipal");
        }

        public String getServicePrincipalName() {
            return data.getString("servicePrincipalName");
        }

        public String getServicePrincipalNameForm() {
            return data.getString("servicePrincipalNameForm");
        }

        public IData getAsData(WSEndpointAliasType aliasType) {
            return copy(data);
        }
    }

    /**
     * The message addressing settings. For a provider, "responseMap" lists {address, alias,
     * transportType}: the message addressing alias that sends the responses for each address; the
     * alias manager resolves them into the response-to map.
     */
    public static class MessageAddressingProperties {

        private final Values data;
        private final Map<String, WSEndpoint> responseToMap = new LinkedHashMap<>();

        public MessageAddressingProperties(IData data) {
            this.data = copy(data);
        }

        public Map<String, WSEndpoint> getResponseToMap() {
            return responseToMap;
        }

        public IData getAsData(WSEndpointAliasType aliasType) {
            return copy(data);
        }
    }
}
