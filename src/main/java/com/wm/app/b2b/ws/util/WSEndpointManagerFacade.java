/*
 * Keeps one shared WSEndpointManager that stores web service endpoint aliases (consumer, message
 * addressing and provider) per transport, loaded from nine .cnf files in the "endpoints" folder
 * under a config directory. Passwords are kept apart from that store: addEndpoint saves HTTP
 * transport, message and Kerberos client passwords in OutboundPasswordManager under handles built
 * from a prefix, the alias type, the transport type and the alias, and the get and list methods
 * read them back into the endpoints they return. JMS provider aliases are also registered or
 * removed as triggers through JMSTriggerFacade. initializeEndpointManager must run first, because
 * the lookup, list, add, delete and update methods all dereference the static manager, and
 * shutdown clears it again. getEndpointAsIData renders an endpoint as IData with its passwords
 * replaced by a mask and a handle.
 */
package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.JMSTransportListenerInfo;
import com.wm.app.b2b.server.wss.JMSTransportSenderInfo;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WSEndpointManagerFacade {

    /**
     * Event type passed to every security audit log entry written by this class.
     */
    private static final String secEventType = "WEB SERVICES";
    private static final String SUCCESS = "SUCCESS";
    /**
     * Null until initializeEndpointManager runs and again after shutdown; every static method that
     * reaches the store goes through this one instance.
     */
    private static WSEndpointManager endpointManager = null;

    /**
     * The three prefixes start every password handle, which has the form prefix + aliasType + "."
     * + transportType + "." + alias, so one alias gets separate transport, message and Kerberos
     * entries in the password store.
     */
    public static final String DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.transport.";
    public static final String DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.message.";
    public static final String DEFAULT_MESSAGE_KRB_CLIENT_PWD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.message.krb.";

    /**
     * Mask written in place of a non-empty password by getEndpointAsIData, so the rendered data
     * never carries the stored value.
     */
    public static final String PASSWORD_STRING = "*****";
    /**
     * Makes initialization happen once until shutdown; isOffline is remembered so
     * addJMSProviderInfo and addJMSConsumerInfo can skip building JMS settings.
     */
    private static boolean isInitialized = false;
    private static boolean isOffline = false;
    /*
     * Initializes the endpoint manager of the server's config folder by calling
     * initializeEndpointManager(File, boolean)
     */
    public static void initializeEndpointManager() throws ServerException {
        // Online mode: the config folder comes from the running server and the stored JMS endpoint
        // triggers are loaded.
        initializeEndpointManager(Server.getConfDir(), false);
    }

    /* Initializes the endpoint manager */
    public static void initializeEndpointManager(File serverConfigDir,
            boolean offline) throws ServerException {
        // A second call before shutdown does nothing, even with a different folder or offline
        // flag.
        if (!isInitialized) {
            File parentFile = new File(serverConfigDir, "endpoints");

            // One file for each pairing of alias type (consumer, message addressing, provider)
            // with transport (HTTP, HTTPS, JMS).
            endpointManager = WSEndpointManager.createWSEndpointManager(
                    new File(parentFile, "consumerHTTP.cnf"), 
                    new File(parentFile, "consumerHTTPS.cnf"), 
                    new File(parentFile, "consumerJMS.cnf"),
                    new File(parentFile, "messageAddressingHTTP.cnf"), 
                    new File(parentFile, "messageAddressingHTTPS.cnf"),
                    new File(parentFile, "messageAddressingJMS.cnf"),
                    new File(parentFile, "providerHTTP.cnf"), 
                    new File(parentFile, "providerHTTPS.cnf"), 
                    new File(parentFile, "providerJMS.cnf"));
           
            // In offline mode the manager is created but no JMS trigger is loaded.
            if (!offline) {
                List<IData> triggerDataArray = endpointManager
                        .getEndpointTriggersAsData();
                if (triggerDataArray != null && !triggerDataArray.isEmpty()) {
                    Iterator<IData> it = triggerDataArray.iterator();
                    while (it.hasNext()) {
                        // Each trigger is loaded on its own: a failure is written to the journal
                        // and the loop goes on, so one broken trigger does not keep the others
                        // from loading.
                        try {
                            JMSTriggerFacade.dynamicallyLoadTrigger(null, it.next());
                        } catch (Exception ex) {
                            JournalLogger
                                    .logError(
                                            2,
                                            141,
                                            ex.toString());
                        }
                    }
                }
            }
            // The flags are set only after the manager was created; if createWSEndpointManager
            // throws, isInitialized stays false and a later call tries again.
            isInitialized = true;
            isOffline = offline;
        }
    }

    /* Forgets the endpoint manager when the server stops, so that the next start loads its own */
    public static void shutdown() {
        // Until initializeEndpointManager is called again, methods that use the manager will meet
        // a null reference.
        endpointManager = null;
        isInitialized = false;
        isOffline = false;
    }

    /*
     * Returns a Consumer endpoint from the
     * endpointManager
     */
    public static WSEndpoint getConsumerEndpoint(String alias,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return getEndpoint(alias, WSEndpoint.CONSUMER, transportType);
    }

    /* Gets a MessageAddressing endpoint */
    public static WSEndpoint getMessageAddressingEndpoint(String alias,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return getEndpoint(alias, WSEndpoint.MESSAGE_ADDRESSING, transportType);
    }

    /* Gets a Provider endpoint */
    public static WSEndpoint getProviderEndpoint(String alias,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return getEndpoint(alias, WSEndpoint.PROVIDER, transportType);
    }

    /* Returns an endpoint of the specified type */
    public static WSEndpoint getEndpoint(String alias,
            WSEndpoint.WSEndpointAliasType endpointType,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        // A null alias returns null without consulting the manager.
        if (alias == null) {
            return null;
        }

        WSEndpoint endpoint = endpointManager.getEndpoint(alias, endpointType, transportType);

        // Consumer and message addressing endpoints get their stored passwords filled in before
        // they are returned.
        if ((endpoint != null)
                && (endpoint.isConsumerAlias() || endpoint.isMessageAddressingAlias())) {
            populateEndpointWithPasswords(endpoint);
        }
        
        // A provider endpoint is not filled itself, but the addressing endpoints in its
        // response-to map are, so each of them carries its passwords too.
        if ((endpoint != null) && endpoint.isProviderAlias()) {
            WSEndpoint.MessageAddressingProperties messageAddressingProperties =
                endpoint.getMessageAddressingProperties();
            if (messageAddressingProperties != null) {
                Map<String, WSEndpoint> responseToMap =
                        messageAddressingProperties.getResponseToMap();
                if ((responseToMap != null) && !responseToMap.isEmpty()) {
                    for (WSEndpoint addressingEndpoint : responseToMap.values()) {
                        if (addressingEndpoint != null) {
                            populateEndpointWithPasswords(addressingEndpoint);
                        }
                    }
                }
            }
        }
        return endpoint;
    }

    public static boolean endpointExists(String alias,
            WSEndpoint.WSEndpointAliasType endpointType,
            WSEndpoint.TransportInfo.TransportType transportType) {
        // Unlike getEndpoint, this only tests for presence and fills no passwords.
        return (endpointManager.getEndpoint(alias, endpointType, transportType) != null);
    }

    /* Lists the Consumer endpoints */
    public static WSEndpoint[] listConsumerEndpoints(
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return listEndpoints(WSEndpoint.CONSUMER, transportType);
    }

    /*
     * Lists the Message Addressing endpoints
     */
    public static WSEndpoint[] listMessageAddressingEndpoints(
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return listEndpoints(WSEndpoint.MESSAGE_ADDRESSING, transportType);
    }

    /* Lists the Provider endpoints */
    public static WSEndpoint[] listProviderEndpoints(
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return listEndpoints(WSEndpoint.PROVIDER, transportType);
    }

    /**
     * Same result as listMessageAddressingEndpoints.
     */
    public static WSEndpoint[] listMsgAddressingEndpoints(
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        return listEndpoints(WSEndpoint.MESSAGE_ADDRESSING, transportType);
    }

    /* Lists the endpoints of the specified type */
    public static WSEndpoint[] listEndpoints(
            WSEndpoint.WSEndpointAliasType endpointType,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        WSEndpoint[] endpoints = endpointManager.listEndpoints(endpointType,
                transportType);
            // Only consumer and message addressing entries are filled here; provider entries, and
            // the response-to endpoints inside them, are returned as the manager gives them.
            if (endpoints != null && endpoints.length > 0) {
                for (WSEndpoint endpoint : endpoints) {
                    if (endpoint.isConsumerAlias()
                            || endpoint.isMessageAddressingAlias()) {
                        populateEndpointWithPasswords(endpoint);
                    }
                }
            }
        return endpoints;
    }

    /**
     * Adds or replaces an endpoint; a non-null oldAlias that differs from alias renames it. The
     * store is written through the manager, then the new passwords are saved under handles for the
     * new alias, the old alias's handles are removed on rename, and a security audit entry is
     * written when that log is enabled.
     */
    public static WSEndpoint addEndpoint(String alias, String oldAlias,
            String description, WSEndpoint.WSEndpointAliasType endpointType,
            WSEndpoint.TransportInfo tInfo, WSEndpoint.MessageInfo mInfo,
            WSEndpoint.MessageAddressingProperties messageAddressingProperties,
            ReliableMessagingConfiguration rmInfo, String executeACL)
            throws Exception {

        WSEndpoint oldEndpoint = null;
        // The old endpoint is read before the manager changes the store, so its password handles
        // can still be built and removed after the rename.
        if ((oldAlias != null) && !(oldAlias.equals(alias))) {
            oldEndpoint = getEndpoint(oldAlias, endpointType, tInfo.getTransportType());
        }

        // Handles are built from the new alias, so a renamed endpoint keeps its passwords under
        // the new name.
        String transportPasswordHandle = null;
        if (tInfo != null) {
            if (tInfo.isTransportTypeHTTP() || tInfo.isTransportTypeHTTPS()) {
                transportPasswordHandle = generateTransportPasswordHandle(
                    alias, endpointType, tInfo.getTransportType());
            } else if(tInfo.isTransportTypeJMS() && endpointType == WSEndpoint.WSEndpointAliasType.PROVIDER) {
                WSEndpoint.JMSEndpointInfo jmsEndpointInfo = (WSEndpoint.JMSEndpointInfo) tInfo;
                if ((oldAlias != null) && !(oldAlias.equals(alias))) {
                    JMSTriggerFacade.deleteWSEndpointTrigger(oldAlias);
                }
                JMSTriggerFacade.addWSProviderEndpoint(alias, jmsEndpointInfo);
            }
        }

        String messagePasswordHandle = null;
        if (mInfo != null) {
            // The message handle depends on the transport type, so it uses tInfo as well.
            messagePasswordHandle = generateMessagePasswordHandle(alias, endpointType, tInfo.getTransportType());
        }

        // The password and audit steps below run only when the manager returns an endpoint and it
        // is a consumer or message addressing alias.
        WSEndpoint addedEndpoint = endpointManager.addEndpoint(alias, oldAlias, description,
                        endpointType, tInfo, mInfo, messageAddressingProperties,
                        rmInfo, executeACL); 	

        // Consumer or MessageAddressing
        if ((addedEndpoint != null)
                && (addedEndpoint.isConsumerAlias() || addedEndpoint.isMessageAddressingAlias())) {
            if ((oldAlias != null) && !(oldAlias.equals(alias))) {
                // deletePasswords ignores a null endpoint, so a rename from an alias that was not
                // found removes nothing.
                deletePasswords(oldEndpoint);
            }

            if (tInfo != null
                    && (tInfo.isTransportTypeHTTP() || tInfo.isTransportTypeHTTPS())) {
                WSEndpoint.HTTPTransportInfo httpTransportInfo = (WSEndpoint.HTTPTransportInfo) tInfo;
                // A password is saved only when a user is set too; it is also copied onto the
                // returned endpoint, which may not carry it otherwise.
                if ((httpTransportInfo.getUser() != null)
                        && (httpTransportInfo.getPassword() != null)) {
                    OutboundPasswordManager
                        .storePassword(transportPasswordHandle, new WmSecureString(
                                httpTransportInfo.getPassword()));
                    ((WSEndpoint.HTTPTransportInfo) addedEndpoint.getTransportInfo())
                        .setPassword(httpTransportInfo.getPassword());
                }
                // A null password removes the saved one, so clearing the field drops the stored
                // secret; with a password but no user, neither branch runs and any saved value is
                // left as it was.
                if ((httpTransportInfo.getPassword() == null))
                    OutboundPasswordManager
                        .removePassword(transportPasswordHandle);
            }

            if (mInfo != null) {
                if ((mInfo.getUser() != null)
                        && (mInfo.getPassword() != null)) {
                    OutboundPasswordManager.storePassword(
                            messagePasswordHandle, new WmSecureString(mInfo.getPassword()));
                    addedEndpoint.getMessageInfo().setPassword(
                            mInfo.getPassword());
                }
                if ((mInfo.getPassword() == null)) {
                    OutboundPasswordManager
                        .removePassword(messagePasswordHandle);
                }
                String messageKrbPasswordHandle = null;
                // The Kerberos client password follows the same store-or-remove pattern, without
                // needing a user, and only when Kerberos is set.
                if (mInfo.isKerberos()) {
                    messageKrbPasswordHandle = generateMessageKrbClientPasswordHandle(
                        alias, endpointType, tInfo.getTransportType());
                    if (mInfo.getClientPrincipalPwd() != null) {
                        OutboundPasswordManager.storePassword(
                                messageKrbPasswordHandle, new WmSecureString(mInfo.getClientPrincipalPwd()));
                        addedEndpoint.getMessageInfo().setClientPrincipalPwd(
                            mInfo.getClientPrincipalPwd());
                    }
                    if (mInfo.getClientPrincipalPwd() == null) {
                        OutboundPasswordManager.removePassword(messageKrbPasswordHandle);
                    }
                }
            }
            // A non-null oldAlias, even one equal to alias, is logged as an update (event 138)
            // with transport and message details; a null oldAlias is logged as an add (event 137)
            // with just the alias.
            if (AuditLogManager.isSecurityLogEnabled()) {
                if (oldAlias != null) {
                    IData tData = tInfo.getAsData(endpointType);
                    IDataCursor tDataCursor = tData.getCursor();
                    // The password entry is removed from the transport data before it is turned
                    // into log text.
                    if (tDataCursor.first("password"))
                        tDataCursor.delete();
                    tDataCursor.destroy();

                    StringBuffer transportInfo = new StringBuffer(tData.toString());
                    // The message summary names key store, trust store, user, key file and
                    // Kerberos settings, but never the message or client principal password.
                    StringBuffer messageInfo = new StringBuffer(50);

                    if (mInfo != null) {
                        if (mInfo.getKeyStoreAlias() != null)
                            messageInfo.append(" Server Private key KeyStore alias:").append(
                                mInfo.getKeyStoreAlias());
                        if (mInfo.getTrustStoreAlias() != null)
                            messageInfo.append(" TrustStore alias:").append(mInfo.getTrustStoreAlias());
                        if (mInfo.getUser() != null)
                            messageInfo.append(" User Name:").append(mInfo.getUser());
                        if (mInfo.getPartnerPublicKeyFileName() != null)
                            messageInfo.append(" Partner Public Key File Name:").append(
                                mInfo.getPartnerPublicKeyFileName());

                        messageInfo.append(" Set Kerberos Properties:").append(
                            mInfo.isKerberos());

                        if (mInfo.getJaasContext() != null)
                            messageInfo.append(" JAAS Context:").append(
                                mInfo.getJaasContext());
                        if (mInfo.getClientPrincipal() != null)
                            messageInfo.append(" Client Principal:").append(
                                mInfo.getClientPrincipal());
                        if (mInfo.getServicePrincipalName() != null)
                            messageInfo.append(" Service Principal Name:").append(
                                mInfo.getServicePrincipalName());
                        if (mInfo.getServicePrincipalNameForm() != null)
                            messageInfo.append(" Service Principal Name Form:")
                                .append(mInfo.getServicePrincipalNameForm());
                    }

                    AuditLogManager.securityLog(secEventType, "138", SUCCESS,
                        new Object[] { alias, " { " + transportInfo.toString() + " }",
                            " { " + messageInfo.toString() + " }"});
                } else {
                    AuditLogManager.securityLog(secEventType, "137",
                            SUCCESS, new Object[] { alias });
                }
            }
        }

        return addedEndpoint;
    }

    /**
     * Example: with alias "orders", and alias and transport types printing as T and P, this gives
     * "wm.is.admin.WSEndpoint.message.T.P.orders".
     */
    private static String generateMessagePasswordHandle(String alias,
            WSEndpoint.WSEndpointAliasType aliasType,
            WSEndpoint.TransportInfo.TransportType tranType) {
        return DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX + aliasType.toString()
                + "." + tranType.toString() + "." + alias;
    }

    /**
     * Needs an endpoint with non-null transport info, because the transport type is read from it.
     */
    private static String generateMessagePasswordHandle(WSEndpoint endpoint) {
        return generateMessagePasswordHandle(endpoint.getAliasName(),
                endpoint.getAliasType(), endpoint.getTransportInfo()
                        .getTransportType());
    }

    private static String generateTransportPasswordHandle(String alias,
            WSEndpoint.WSEndpointAliasType aliasType,
            WSEndpoint.TransportInfo.TransportType tranType) {
        return DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX + aliasType.toString()
                + "." + tranType.toString() + "." + alias;
    }

    /**
     * Builds the same handle addEndpoint used when saving, provided the endpoint's alias, type and
     * transport match what was passed there.
     */
    private static String generateTransportPasswordHandle(WSEndpoint endpoint) {
        return generateTransportPasswordHandle(endpoint.getAliasName(),
                endpoint.getAliasType(), endpoint.getTransportInfo()
                        .getTransportType());
    }

    /**
     * Kerberos handles use their own prefix, so the client principal password is stored apart from
     * the message password of the same alias.
     */
    private static String generateMessageKrbClientPasswordHandle(String alias,
            WSEndpoint.WSEndpointAliasType aliasType,
            WSEndpoint.TransportInfo.TransportType tranType) {
        return DEFAULT_MESSAGE_KRB_CLIENT_PWD_HANDLE_PREFIX
                + aliasType.toString() + "." + tranType.toString() + "."
                + alias;
    }

    private static String generateMessageKrbClientPasswordHandle(
            WSEndpoint endpoint) {
        return generateMessageKrbClientPasswordHandle(endpoint.getAliasName(),
                endpoint.getAliasType(), endpoint.getTransportInfo()
                        .getTransportType());
    }

    /* Deletes an endpoint */
    public static boolean deleteEndpoint(String alias,
            WSEndpoint.WSEndpointAliasType endpointType,
            WSEndpoint.TransportInfo.TransportType transportType)
            throws Exception {
        // The trigger of a JMS provider alias is removed before the alias is deleted from the
        // store.
        if (transportType == WSEndpoint.TransportInfo.JMS && endpointType == WSEndpoint.WSEndpointAliasType.PROVIDER) {
            JMSTriggerFacade.deleteWSEndpointTrigger(alias);
		}
        /* Issue data store to delete endpoint */
        WSEndpoint deletedEndpoint = endpointManager.deleteEndpoint(alias,
                endpointType, transportType);
        // The manager returns the removed endpoint, or null when none matched; then no password is
        // removed and false is returned, though the audit entry 139 is still written.
        deletePasswords(deletedEndpoint);
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "139", SUCCESS,
                    new Object[] { alias });
        }
        return (deletedEndpoint != null);
    }

    /**
     * Only consumer and message addressing endpoints own stored passwords. The transport handle is
     * removed whenever transport info exists, whatever the transport; the Kerberos handle only
     * when Kerberos is set.
     */
    private static void deletePasswords(WSEndpoint deletedEndpoint)
            throws Exception {
        if (deletedEndpoint != null) {
            String passwordHandle = null;
            if ((deletedEndpoint.isConsumerAlias() || deletedEndpoint
                    .isMessageAddressingAlias())) {
                if (deletedEndpoint.getTransportInfo() != null) {
                    passwordHandle = generateTransportPasswordHandle(deletedEndpoint);
                    OutboundPasswordManager.removePassword(passwordHandle);
                }
                if (deletedEndpoint.getMessageInfo() != null) {
                    passwordHandle = generateMessagePasswordHandle(deletedEndpoint);
                    OutboundPasswordManager.removePassword(passwordHandle);
                    if(deletedEndpoint.getMessageInfo().isKerberos()) {
                        passwordHandle = generateMessageKrbClientPasswordHandle(deletedEndpoint);
                        OutboundPasswordManager.removePassword(passwordHandle);
                    }
                }
            }
        }
    } 

    /**
     * A null endpoint gives an empty IData. Otherwise the keys are alias, description, aliasType
     * and transportInfo, plus messageInfo, messageAddressingProperties and
     * reliableMessagingProperties when present, and executeACL for consumers.
     */
    public static IData getEndpointAsIData(WSEndpoint endpoint) {
        IData endpointData = IDataFactory.create();

        if (endpoint == null)
            return endpointData;

        IDataCursor endpC = endpointData.getCursor();
        endpC.insertAfter("alias", endpoint.getAliasName());

        endpC.insertAfter("description", endpoint.getDescription());
        endpC.insertAfter("aliasType", endpoint.getAliasType());

        if (endpoint.getTransportInfo() != null) {
        	WSEndpoint.TransportInfo transportInfo = endpoint.getTransportInfo();
            IData transportInfoData = transportInfo.getAsData(endpoint.getAliasType());
            
            // A non-blank HTTP password is replaced by the mask and its password store handle is
            // added under "handle"; a blank one such as "  " is left as it is.
            if(transportInfo.isTransportTypeHTTP() || transportInfo.isTransportTypeHTTPS()){
	            String pwd = ((WSEndpoint.HTTPTransportInfo) transportInfo).getPassword();
	            if ((pwd != null) && (pwd.trim().length() != 0)) {
	                IDataCursor transportInfoDataCursor = transportInfoData.getCursor();
	                IDataUtil.put(transportInfoDataCursor, "handle",
	                    generateTransportPasswordHandle(endpoint));
	                transportInfoDataCursor.first("password");
	                transportInfoDataCursor.setValue(PASSWORD_STRING);
	                transportInfoDataCursor.destroy();
	            }	
            }
            
            // JMS settings are added for display; a failure is journaled and the rest of the data
            // is still built and returned.
            if (transportInfo.isTransportTypeJMS()) {
                if (endpoint.isProviderAlias()) {
                    try {
                        addJMSProviderInfo(transportInfoData);
                    } catch (Exception ex) {
                        JournalLogger.logError(1,
                                141,
                                endpoint.getAliasName(),
                                ex.toString());
                    }
                } else {
                    try {
                        addJMSConsumerInfo(transportInfoData);
                    } catch (Exception ex) {
                        JournalLogger.logError(1,
                                141,
                                endpoint.getAliasName(),
                                ex.toString());
                    }
                }
            }
            
            endpC.insertAfter("transportInfo", transportInfoData);
        } else {
            // An empty transportInfo is put in place so the key is present even without transport
            // info.
            endpC.insertAfter("transportInfo", IDataFactory.create());
        }

        WSEndpoint.MessageInfo messageInfo = endpoint.getMessageInfo();
        if (messageInfo != null) {
            IData messageInfoData = messageInfo.getAsData(endpoint.getAliasType());

            String pwd = messageInfo.getPassword();
            // The message password is masked the same way, with its handle under "handle".
            if ((pwd != null) && (pwd.trim().length() != 0)) {
                IDataCursor messageInfoDataCursor = messageInfoData.getCursor();
                IDataUtil.put(messageInfoDataCursor, "handle",
                        generateMessagePasswordHandle(endpoint));
                messageInfoDataCursor.first("password");
                messageInfoDataCursor.setValue(PASSWORD_STRING);
                messageInfoDataCursor.destroy();
            }
            String clntPrncplPwd = messageInfo.getClientPrincipalPwd();
            // The Kerberos client password is masked under "clientPassword" with its handle under
            // "msgKrbHandle"; this test uses isEmpty rather than trim, so a whitespace-only value
            // is masked too.
            if (null != clntPrncplPwd && !clntPrncplPwd.isEmpty()) {
                IDataCursor messageInfoDataCursor = messageInfoData.getCursor();
                IDataUtil.put(messageInfoDataCursor, "msgKrbHandle",
                    generateMessageKrbClientPasswordHandle(endpoint));
                messageInfoDataCursor.first("clientPassword");
                messageInfoDataCursor.setValue(PASSWORD_STRING);
                messageInfoDataCursor.destroy();
            }
            
            endpC.insertAfter("messageInfo", messageInfoData);
        }
        WSEndpoint.MessageAddressingProperties messageAddressingProperties =
            endpoint.getMessageAddressingProperties();
        if (messageAddressingProperties != null)
            endpC.insertAfter("messageAddressingProperties",
                    messageAddressingProperties.getAsData(endpoint.getAliasType()));

        ReliableMessagingConfiguration reliableMessagingProperties = endpoint.getReliableMessagingConfiguration();
        if(reliableMessagingProperties != null)
            endpC.insertAfter("reliableMessagingProperties",
                    reliableMessagingProperties.getIData());

        // The execute ACL is rendered for consumer aliases only.
        if (endpoint.getAliasType() == WSEndpoint.WSEndpointAliasType.CONSUMER) {
            endpC.insertAfter("executeACL", endpoint.getExecuteACL());
        }
        endpC.destroy();

        return endpointData;
    }

    public static void updateJMSEndpointInfo(String alias,
            IData endpointTriggerData) {
        // Passes the trigger data to the manager unchanged, keyed by the alias.
        endpointManager.updateJMSEndpointTrigger(alias, endpointTriggerData);
    }

    /**
     * Rebuilds JMS endpoint info from the rendered data and, unless offline, adds the listener
     * settings under "wsdlInfo"; offline, the data is left unchanged.
     */
    private static void addJMSProviderInfo(IData transportInfoData)
            throws Exception {
        if (transportInfoData != null) {
            WSEndpoint.JMSEndpointInfo endpointTransportInfo = new WSEndpoint.JMSEndpointInfo(
                    transportInfoData);
            if(!isOffline){
                JMSTransportListenerInfo transportInfo = new JMSTransportListenerInfo(endpointTransportInfo);
                IDataCursor ic = transportInfoData.getCursor();
                IDataUtil.put(ic, "wsdlInfo", transportInfo.getSettingsAsData());
                ic.destroy();
            }
        }
    }

    /**
     * Consumer counterpart: adds sender settings under "settingsInfo", and nothing when offline.
     */
    private static void addJMSConsumerInfo(IData transportInfoData)
            throws Exception {
        if (transportInfoData != null) {
            WSEndpoint.JMSEndpointInfo endpointTransportInfo = new WSEndpoint.JMSEndpointInfo(
                    transportInfoData);
            if(!isOffline){
                JMSTransportSenderInfo transportInfo = new JMSTransportSenderInfo(endpointTransportInfo);
                IDataCursor ic = transportInfoData.getCursor();
                IDataUtil.put(ic, "settingsInfo", transportInfo.getSettingsAsData());
                ic.destroy();
            }
        }
    }

    /**
     * Fills only passwords the endpoint lacks: a transport or message password is fetched only
     * when a user is set and the password is null, so a value already present is kept. The
     * Kerberos client password is fetched for consumer aliases with Kerberos set, even when one is
     * present, and a missing stored entry leaves each field as it was.
     */
    private static void populateEndpointWithPasswords(WSEndpoint endpoint)
        throws PasswordManagerException {
        if (endpoint != null) {
            WSEndpoint.TransportInfo transportInfo = endpoint.getTransportInfo();
            if ((endpoint.isConsumerAlias() || endpoint.isMessageAddressingAlias()) &&
                transportInfo != null &&
                (transportInfo.isTransportTypeHTTP() || transportInfo.isTransportTypeHTTPS())) {
                WSEndpoint.HTTPTransportInfo httpTransportInfo =
                    (WSEndpoint.HTTPTransportInfo)transportInfo;
                String user = httpTransportInfo.getUser();
                String passwordStriing = httpTransportInfo.getPassword();
                if ((user != null) && (passwordStriing == null)) {
                    String passwordHandle =
                        generateTransportPasswordHandle(endpoint);
                    WmSecureString password = OutboundPasswordManager.retrievePassword(passwordHandle);
                    if (password != null) {
                        httpTransportInfo.setPassword(password.toString());
                    }
                }
            }
       
           WSEndpoint.MessageInfo messageInfo = endpoint.getMessageInfo();
           if ((endpoint.isConsumerAlias() || endpoint.isMessageAddressingAlias()) && messageInfo != null &&
                messageInfo.getUser() != null &&
                messageInfo.getPassword() == null) {
                String passwordHandle = generateMessagePasswordHandle(endpoint);
                WmSecureString password = OutboundPasswordManager.retrievePassword(passwordHandle);
                if (password != null)
                    messageInfo.setPassword(password.toString());
            }
           if(endpoint.isConsumerAlias() && messageInfo != null && messageInfo.isKerberos()) {
               String passwordHandle = generateMessageKrbClientPasswordHandle(endpoint);
               WmSecureString clientPrincipalPwd = OutboundPasswordManager.retrievePassword(passwordHandle);
               if(clientPrincipalPwd != null)
                   messageInfo.setClientPrincipalPwd(clientPrincipalPwd.toString());
           }
        }
        return;
    }
    
    /**
     * Finds every web service descriptor in the current namespace with a binder whose port alias
     * equals alias and whose transport matches transport, ignoring case, and redeploys each one to
     * Axis.
     */
    public static void redeployWSD(final String alias, final String transport){
        final Namespace ns = Namespace.current();
        final Interface root = ns.getRootNode();
        final List<NSNode> visitor = new LinkedList<>();
        final InterfaceFilter filter = new InterfaceFilter() {
            public boolean recurse(Interface inf) {
                // Descends into every folder so descriptors anywhere in the namespace are checked.
                return true;
            }
            public boolean include(NSNode node) {
                boolean retval = false;
                if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                   final NSWSDescriptor desc = (NSWSDescriptor) node;
                   final WSBinder [] binders = desc.getBinders();
                   // The loop stops at the first matching binder, so a descriptor is collected
                   // once however many binders match.
                   for (int i = 0; (i < binders.length) && (retval == false); i++) {
                    if (alias.equals(binders[i].getPortAlias()) && transport.equalsIgnoreCase(binders[i].getTransportType())) {
                           retval = true;
                        }
                   }
                }
                return retval;
            }
        };
        root.gatherNodes(filter, visitor);
        for (final NSNode node : visitor) {
            // Each descriptor is deployed on its own; a ServiceException is logged and the
            // remaining descriptors are still redeployed.
            try {
                WSStackDeploymentUtils.deployWSDToAxis((NSWSDescriptor)node); 
            } catch (final ServiceException e) {
                Server.logError(e);
                JournalLogger.logError(9998, 141, e.getMessage());
            }
        }
    }
}
