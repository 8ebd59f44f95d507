/*
 * Builds the server's default configuration as a sorted map of property names to string values,
 * and can write that map out as the server configuration file. A static table of name/value pairs
 * is copied into a TreeMap. A few encoding-related entries are then overridden when the JVM's
 * os.name property matches one checked value. Finally, a SAML resolver URL is filled in from a
 * port-parameters XML file found relative to the server's root directory. saveDefault chains these
 * steps: it creates a Resources object for a directory, gathers the defaults through it, and
 * stores them to the file that Resources resolves for the fixed configuration file name.
 */
package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Provides the default server properties and writes them to the server
 * configuration file, server.cnf.
 */
public class ServerConfiguration {

    /**
     * Name of the server configuration file, sans directory location.
     */
    private static final String SERVER_CONFIG_FILENAME = "server.cnf";

    /**
     * Shared value for settings whose default is an empty string. Such entries still end up as
     * keys with an empty value, because getDefaults drops only null values, not empty ones.
     */
    private static final String DEFAULT_VALUE_EMPTY = "";
    /**
     * Shared text for boolean settings that default to off, so that many table rows reuse one
     * literal.
     */
    private static final String DEFAULT_VALUE_FALSE = "false";
    /**
     * Shared text for boolean settings that default to on. Some rows spell booleans inline or
     * through String.valueOf(true), which produces the same text, so all forms are stored
     * identically.
     */
    private static final String DEFAULT_VALUE_TRUE = "true";

    /**
     * Hardcoded default property values.
     */
    @SuppressWarnings("deprecation")
    private static final String[][] DEFAULTS = {
            {"watt.config.systemProperties", "mail.imap.partialfetch=true"},
            {"watt.core.datatype.usejavaregex", "false"},
            {"watt.core.template.enableSecureUrlRedirection", DEFAULT_VALUE_TRUE},
            {"watt.core.validation.maxErrors", "1"},
            {"watt.core.validation.ignoreContent", DEFAULT_VALUE_FALSE},
            {"watt.core.validation.validationEnabled", DEFAULT_VALUE_TRUE},
            {"watt.core.datatype.patternMatcherPool.minSize", "10"},
            {"watt.core.datatype.patternMatcherPool.maxSize", "50"},
            {"watt.core.datatype.patternMatcherPool.delayFill", DEFAULT_VALUE_FALSE},
            {"watt.core.schema.validateIncomingXSD", DEFAULT_VALUE_TRUE},
            {"watt.core.template.enableFilterHtml", DEFAULT_VALUE_TRUE},
            {"watt.core.brokerCoder.wireFormat", "3"},
            {"watt.core.brokerTypeCoder.verbose", DEFAULT_VALUE_FALSE},
            {"watt.core.generatedTypeName.localName.prefix", "__"},
            {"watt.core.generatedTypeName.namespaceName.authority", "localhost"},
            {"watt.core.schema.generateSubstitutionGroups", DEFAULT_VALUE_FALSE},
            {"watt.core.schema.generateAllTypeDocuments", DEFAULT_VALUE_FALSE},
            {"watt.core.schema.createSchema.omitXSDAny", DEFAULT_VALUE_TRUE},
            {"watt.core.template.compatibleScope", DEFAULT_VALUE_FALSE},
            {"watt.core.validation.multipleRoot", DEFAULT_VALUE_TRUE},
            {"watt.core.xmlreader", DEFAULT_VALUE_EMPTY},
            {"watt.core.xsd.useGeneratedURIForCreateXSD", DEFAULT_VALUE_FALSE},
            {"watt.core.xsd.useGeneratedURIForNonRPC", DEFAULT_VALUE_TRUE},
            {"watt.core.xml.allowedExternalEntities", DEFAULT_VALUE_EMPTY},
            {"watt.core.xml.expandGeneralEntities", DEFAULT_VALUE_TRUE},
            {"watt.core.validation.w3cConformant", DEFAULT_VALUE_FALSE},
            {"watt.core.validation.skipMandatoryFields", DEFAULT_VALUE_FALSE},
	    {"watt.debug.layout", "legacy"},
            {"watt.debug.logfile", "logs/server.log"},
            {"watt.debug.level", "Info"},
            {"watt.debug2.logstringfile", "lib\\logstr.txt"},
            {"watt.server.control.controlledDeliverToTriggers.pctMaxThreshold", "90"},
            {"watt.server.createPackage.ignorePattern", DEFAULT_VALUE_EMPTY},
            {"watt.server.date.suppressPatternError", DEFAULT_VALUE_FALSE},
            {"watt.server.email.from", DEFAULT_VALUE_EMPTY},
            {"watt.server.fileEncoding", DEFAULT_VALUE_EMPTY},
            {"watt.server.xml.encoding", DEFAULT_VALUE_EMPTY},
            {"watt.server.logEncoding", "UTF-8"},
            {"watt.server.netEncoding", "UTF-8"},
            {"watt.server.ftp.usecommandip", DEFAULT_VALUE_FALSE},
            {"watt.server.logs.dateStampTimeZone", DEFAULT_VALUE_EMPTY},
            {"watt.server.noAccessURL", DEFAULT_VALUE_EMPTY},
            {"watt.server.noObjectURL", DEFAULT_VALUE_EMPTY},
            {"watt.server.SoapRPC.useSecondaryType", DEFAULT_VALUE_FALSE},
            {"watt.server.storage.addKeyToStoreIfNotPresent", DEFAULT_VALUE_FALSE},
            {"watt.server.ns.synchronized", DEFAULT_VALUE_FALSE},
            {"watt.server.key", DEFAULT_VALUE_EMPTY},
            {"watt.server.port", "5555"},
            {"watt.server.licenses", "1"},
            {"watt.server.ns.dependencyManager", DEFAULT_VALUE_TRUE},
            {"watt.server.stats.pollTime", "60"},
            {"watt.server.stats.avgTime", "10"},
            {"watt.server.stats.logfile", "logs/stats.log"},
            {"watt.server.smtpServer", DEFAULT_VALUE_EMPTY},
            {"watt.server.statsLogRotateInterval", "1440"},
            {"watt.server.smtpServerPort", DEFAULT_VALUE_EMPTY},
            {"watt.server.smtpTransportSecurity", DEFAULT_VALUE_EMPTY},
            {"watt.server.smtpTrustStoreAlias", DEFAULT_VALUE_EMPTY},
            {"watt.server.ssl.trustStoreAlias", DEFAULT_VALUE_EMPTY},
            {"watt.server.ssl.keyStoreAlias", DEFAULT_VALUE_EMPTY},
            {"watt.server.errorMail", DEFAULT_VALUE_EMPTY},
            {"watt.server.serviceMail", DEFAULT_VALUE_EMPTY},
            {"watt.server.txMail", DEFAULT_VALUE_EMPTY},
            {"watt.server.tx.heuristicFailRetry", DEFAULT_VALUE_TRUE},
            {"watt.server.tx.sweepTime", "60"},
            {"watt.server.tx.cluster.lockTimeoutMillis", "100"},
            {"watt.server.tx.cluster.lockBreakSecs", "120"},
            {"watt.server.clientTimeout", "10"},
            {"watt.server.cache.flushMins", "10"},
            {"watt.server.cache.gcMins", "60"},
            {"watt.server.defaultContentHandler", DEFAULT_VALUE_TRUE},
            {"watt.server.requestCerts", DEFAULT_VALUE_FALSE},
            {"watt.server.ftpConnect.message", DEFAULT_VALUE_TRUE},
            {"watt.server.ftpLogin.message", DEFAULT_VALUE_TRUE},
            {"watt.server.ftpSystem.message", DEFAULT_VALUE_TRUE},
            {"watt.server.userFtpRootDir", "userFtpRoot"},
            {"watt.server.login.userFtpDir", DEFAULT_VALUE_FALSE},
            {"watt.server.serverlogQueueSize", "8192"},
            {"watt.server.email.waitForServiceCompletion", DEFAULT_VALUE_FALSE},
            {"watt.server.illegalNSChars", "?'- #&@^!%*:$./\\`;,~+=)(|}{][><\""},
            {"watt.server.illegalUserChars", "\"\\<&"},
            {"watt.server.enablePasswordChange", DEFAULT_VALUE_TRUE},
            {"watt.server.password.minLength", "8"},
            {"watt.server.password.minUpperChars", "2"},
            {"watt.server.password.minLowerChars", "2"},
            {"watt.server.password.minDigits", "1"},
            {"watt.server.password.minSpecialChars", "1"},
            {"watt.server.threadPool", "75"},
            {"watt.server.threadPoolMin", "10"},
            {"watt.server.thread.aging.limit", "60"},
            {"watt.server.thread.usage.limit", "1000"},
            {"watt.server.compile", "javac -classpath {0} -d {1} {2}"},
            {"watt.server.compile.unicode", "javac -encoding Unicode -classpath {0} -d {1} {2}"},
            {"watt.server.compile.readFromStdErr", DEFAULT_VALUE_TRUE},
            {"watt.server.email.charset", "utf-8"},
            {"watt.server.SOAP.directive", "soap"},
            {"watt.server.SOAP.validateSOAPMessage", DEFAULT_VALUE_TRUE},
            {"watt.server.SOAP.useMultiReference", DEFAULT_VALUE_TRUE},
            {"watt.server.SOAP.hideEPRHostInFault", DEFAULT_VALUE_FALSE},
            {"watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT},
            {"watt.server.log.queued", DEFAULT_VALUE_TRUE},
            {"watt.server.control.maxPersist", "500000"},
            {"watt.server.control.maxPublishOnSuccess", "50000"},
            {"watt.server.diagnostic.logperiod", new Integer(6).toString()},
            {"watt.server.diagnostic.tabular", DEFAULT_VALUE_TRUE},
            // client pool defaults: (1 instance/multiclient)
            {"watt.server.broker.producer.multiclient", "1"},
            {"watt.server.broker.replyConsumer.fetchSize", "5"},
            {"watt.server.broker.replyConsumer.multiclient", "1"},
            {"watt.server.broker.replyConsumer.sweeperInterval", "30000"},
            {"watt.server.brokerTransport.dur", "60"},  
                {"watt.server.brokerTransport.max", "60"},  
                {"watt.server.brokerTransport.ret", "3"},
            {"watt.server.idr.reaperInterval", "10"},
            {"watt.server.invoke.maxRetryPeriod", String.valueOf(15000)},
            {"watt.server.tspace.location",DEFAULT_VALUE_EMPTY},
            {"watt.server.tspace.max",String.valueOf(52428800)}, // default: 50MB = 52428800
            {"watt.server.ldap.doNotBind",DEFAULT_VALUE_FALSE},
            {"watt.server.ldap.extendedMessages", DEFAULT_VALUE_FALSE},
            {"watt.server.ldap.extendedProps", DEFAULT_VALUE_EMPTY},
            {"watt.server.allowDirective", DEFAULT_VALUE_EMPTY},
            {"watt.server.BrokerDocSync.LockRetries", "5"},
            {"watt.server.cache.prefetchUser", "Administrator"},
            {"watt.server.cgi.cache", DEFAULT_VALUE_FALSE},
            {"watt.server.cgi.unicode", DEFAULT_VALUE_FALSE},
            {"watt.server.checkAclsInternally", DEFAULT_VALUE_FALSE},
            {"watt.server.cluster.aware", DEFAULT_VALUE_FALSE},
            {"watt.server.cluster.SessTimeout", "60"},
            {"watt.server.cluster.action.errorOnStartup", "standalone"},
            {"watt.server.cluster.aliasList", DEFAULT_VALUE_EMPTY},
            {"watt.server.compile.exitOnError", DEFAULT_VALUE_FALSE},
            {"watt.server.content.type.default", "application/octet-stream"},
            {"watt.server.content.type.mappings", "text/* text/xml"},
            {"watt.server.control.controlledDeliverToTriggers.delayIncrementInterval", "2000"},
            {"watt.server.control.controlledDeliverToTriggers.delays", "500,2000,3000,3500,4000,4500,5000"},
            {"watt.server.control.freeMemoryThreshold", "5"},
            {"watt.server.control.memorySensorInterval", "30000"},
            {"watt.server.control.serverThreadThreshold", "15"},
            {"watt.server.control.threadSensorInterval", "2000"},
            {"watt.server.control.triggerInputControl.delayIncrementInterval", "10000"},
            {"watt.server.control.triggerInputControl.delays", "500,1000,1500,5000"},
            {"watt.server.cron.jobWait", "30000"},
            {"watt.server.cronCatchup", DEFAULT_VALUE_FALSE},
            {"watt.server.cronMaxThreads", "5"},
                {"watt.server.cronMinThreads", "2"},
            {"watt.server.data.revertToBasic", DEFAULT_VALUE_FALSE},
            {"watt.server.db.blocktimeout", "-1"},
            {"watt.server.db.connectionCache", "session"},
            {"watt.server.db.maintainminimum", DEFAULT_VALUE_FALSE},
            {"watt.server.db.provider", DEFAULT_VALUE_EMPTY},
            {"watt.server.db.share.ISInternal", DEFAULT_VALUE_FALSE},
            {"watt.server.db.testSQL", DEFAULT_VALUE_EMPTY},
            {"watt.server.debugFIPS", DEFAULT_VALUE_FALSE},
            {"watt.server.defaultCountry", "US"},
            {"watt.server.defaultLanguage", "en"},
            {"watt.server.defaultPackage", "Default"},
            {"watt.server.dispatcher.comms.brokerPing", "1800000"},
            {"watt.server.dispatcher.comms.brokerPollingInterval", "10000"},
            {"watt.server.dispatcher.comms.connectionShareLimit", "5"},
            {"watt.server.dispatcher.exactlyOnce", "on"},
            {"watt.server.dispatcher.join.reaperDelay", "1800000"},
            {"watt.server.displayDirectories", DEFAULT_VALUE_TRUE},
            {"watt.server.email.processReplyEmails", DEFAULT_VALUE_FALSE},
            {"watt.server.email.processReturnedEmails", DEFAULT_VALUE_FALSE},
            {"watt.server.emailPortQueue", DEFAULT_VALUE_EMPTY},
            {"watt.server.event.audit.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.exception.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.gd.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.replication.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.session.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.stat.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.tx.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.jmsDeliveryError.async", DEFAULT_VALUE_TRUE},
            {"watt.server.event.jmsRetrievalError.async", DEFAULT_VALUE_TRUE},
            {"watt.server.eventAgentAcl", "Default"},
            {"watt.server.eventAgentPort", "5055"},
            {"watt.server.eventAgentPortEnabled", DEFAULT_VALUE_FALSE},
            {"watt.server.eventHandlerUser","Administrator"},
            {"watt.server.eventMgr.maxThreads", "5"},
                {"watt.server.eventMgr.minThreads", "2"},
            {"watt.server.extendedSettingsList", DEFAULT_VALUE_EMPTY},
            {"watt.server.facList", DEFAULT_VALUE_EMPTY},
            {"watt.server.ftp.listingFileAge", "60"},
            {"watt.server.ftpPort", DEFAULT_VALUE_EMPTY},
            {"watt.server.getFile.checkReadAllowed", DEFAULT_VALUE_TRUE},
            {"watt.server.hideRuntimeEnvironment", DEFAULT_VALUE_EMPTY},
            {"watt.server.hostMap", DEFAULT_VALUE_EMPTY},
            {"watt.server.http.listRequestVars", "asNeeded"},
            {"watt.server.http.securityRealm","Integration Server"},
            {"watt.server.http.authorizationEncoding", "UTF-8"},
            {"watt.server.http.returnException", DEFAULT_VALUE_TRUE},
            {"watt.server.http.allowOptions", DEFAULT_VALUE_TRUE},
            {"watt.server.http.useAcceptHeader", DEFAULT_VALUE_TRUE},
            {"watt.server.http.jsonFormat", "parsed"},
            {"watt.server.http.xmlFormat", "node"},
            {"watt.server.http.x-frame-options", "SAMEORIGIN"},
            {"watt.server.http.preserveUriReservedChars", DEFAULT_VALUE_TRUE},
            {"watt.server.httplog", DEFAULT_VALUE_FALSE},
            {"watt.server.I18NLogging", DEFAULT_VALUE_TRUE},
            {"watt.server.indoubtresolver.triggerColumnSize","36"},
            {"watt.server.indoubtresolver.uuidColumnSize","96"},
            {"watt.server.invokeDirective", "invoke"},
            {"watt.server.json.allowUnquotedFieldNames", DEFAULT_VALUE_FALSE},
            {"watt.server.json.decodeIntegerAsLong", DEFAULT_VALUE_TRUE},
            {"watt.server.json.decodeRealAsDouble", DEFAULT_VALUE_TRUE},
            {"watt.server.json.optimizeForUniqueKeys", DEFAULT_VALUE_TRUE},
            {"watt.server.json.prettyPrint", DEFAULT_VALUE_FALSE},
            {"watt.server.json.quoteFieldNames", DEFAULT_VALUE_TRUE},
            {"watt.server.java.unicode", DEFAULT_VALUE_FALSE},
            {"watt.server.jca.connectionPool.thresholdWaitingRequest", "0"},
            {"watt.server.jca.transaction.writeRecoveryRecord", DEFAULT_VALUE_TRUE},
            {"watt.server.jca.transaction.rollbackOnWriteFailure", DEFAULT_VALUE_TRUE},
            {"watt.server.jdbc.derby.commitTolerance", "150"},
            {"watt.server.jdbc.defaultDriver", DEFAULT_VALUE_EMPTY},
            {"watt.server.jdbc.driverList", DEFAULT_VALUE_EMPTY},
            {"watt.server.jdbc.loginTimeout", "60"},
            {"watt.server.jdbc.moreResults", DEFAULT_VALUE_FALSE},
            {"watt.server.jdbc.statementCache", DEFAULT_VALUE_FALSE},
            {"watt.server.jdbcLogFile", "logs/jdbc.log"},
            {"watt.server.jdbcLogging", "off"},
            {"watt.server.jdbc.datadirect.spy.default", "SpyAttributes=(log=(file)logs/spy/${pool_alias_name}.log;logTName=yes;timestamp=yes)"},
            {"watt.server.jdbc.datadirect.snoop.default", "ddtdbg.ProtocolTraceEnable=true;ddtdbg.ProtocolTraceMaxline=16;ddtdbg.ProtocolTraceLocation=logs/snoop/${pool_alias_name}.log;ddtdbg.ProtocolTraceShowTime=true"},
            {"watt.server.jms.connection.retryPeriod", "20"},
            {"watt.server.jms.connection.monitorPeriod", "45"},
            {"watt.server.jms.connection.pingPeriod", "300"},
            {"watt.server.jms.connection.pingDestination", DEFAULT_VALUE_EMPTY},
            {"watt.server.jms.connection.update.blockingTime", "1000"},
            {"watt.server.jms.connection.update.restartDelay", "500"},
            {"watt.server.jms.csq.batchProcessingSize", "25"},
            {"watt.server.jms.debugTrace", DEFAULT_VALUE_FALSE},
            {"watt.server.jms.trigger.concurrent.consecutiveMessageThreshold", "0"},
            {"watt.server.jms.trigger.extendedDelay.delays", "0, 1000, 2000, 3000"},
            {"watt.server.jms.trigger.extendedDelay.delayIncrementInterval", "0"},
            {"watt.server.jms.trigger.maxDeliveryCount", "100"},
            {"watt.server.jms.trigger.reuseSession", DEFAULT_VALUE_FALSE},
            {"watt.server.jms.trigger.raiseEventOnException", DEFAULT_VALUE_TRUE},
            {"watt.server.jms.trigger.raiseEventOnRetryFailure", DEFAULT_VALUE_TRUE},
            {"watt.server.jms.trigger.stopRequestTimeout", "3"},
            {"watt.server.jms.trigger.monitoringInterval", "60"},
            {"watt.server.jms.trigger.pooledConsumer.timeout", "20000"},
            {"watt.server.jms.trigger.maxPrefetchSize", "10"},
            {"watt.server.jms.trigger.wmjms.clientIDSharing", DEFAULT_VALUE_TRUE},
            {"watt.server.jms.wmjms.lms.readTimeout", "30000"},
            {"watt.server.jms.producer.pooledSession.timeout", String.valueOf(60000)},
            {"watt.server.soapjms.defaultMessageType", "BytesMessage"},
            {"watt.server.jndi.searchresult.maxlimit", "0"},
            {"watt.server.ldap.retryCount", "0"},
            {"watt.server.ldap.retryWait", "0"},
            {"watt.server.ldap.DNescapeChars", "\\/"},
            {"watt.server.ldap.DNescapePairs", DEFAULT_VALUE_EMPTY},
            {"watt.server.ldap.DNescapeURL", DEFAULT_VALUE_FALSE},
            {"watt.server.ldap.DNstripQuotes", DEFAULT_VALUE_TRUE},
            {"watt.server.ldap.cleanContext", DEFAULT_VALUE_FALSE},
            {"watt.server.loginFailureLimit", "5"},
            {"watt.server.ldap.memberInfoInGroups", DEFAULT_VALUE_TRUE},
            {"watt.server.metadata.registry.timeout", "10"},
            {"watt.server.mbean.auditPerCall", DEFAULT_VALUE_FALSE},
            {"watt.server.mon.auth", DEFAULT_VALUE_FALSE},
            {"watt.server.new.http.session.context", DEFAULT_VALUE_FALSE},
            {"watt.server.ns.backupNodes", DEFAULT_VALUE_FALSE},
            {"watt.server.ns.generateServiceManifest", DEFAULT_VALUE_FALSE},
            {"watt.server.ns.hideWmRoot", DEFAULT_VALUE_TRUE},
            {"watt.server.ns.lockingMode", "full"},
            {"watt.server.ns.useServiceManifest", DEFAULT_VALUE_FALSE},
            {"watt.server.oauth.requireHTTPS", DEFAULT_VALUE_TRUE},
            {"watt.server.oauth.authCode.expirySeconds", String.valueOf(600)}, // default: 10min
            {"watt.server.oauth.token.defaultExpirySeconds", String.valueOf(3600)}, // default: 1 hour
            {"watt.server.oauth.authServer.alias","local"},
            {"watt.server.oauth.approvalpage.footer",DEFAULT_VALUE_EMPTY},
            {"watt.server.oauth.approvalpage.header","Resource access approval"},
            {"watt.server.oauth.approvalpage.logo","/WmPublic/images/fw_logo_sag.gif"},
            {"watt.server.oauth.approvalpage.title","Access Approval"},
            {"watt.server.partner",DEFAULT_VALUE_EMPTY},
            {"watt.server.portQueue", "65534"},
            {"watt.server.pubDateTimeFormat.javaSlidingWindow",DEFAULT_VALUE_FALSE},
            {"watt.server.publish.local.rejectOOS",DEFAULT_VALUE_FALSE},
            {"watt.server.publish.useCSQ","always"},
            {"watt.server.publish.usePipelineBrokerEvent",DEFAULT_VALUE_FALSE},
            {"watt.server.publish.validateOnIS","perDoc"},
            {"watt.server.recordToDocument.bufferSize","4096"},
            {"watt.server.deprecatedExceptionLogging",DEFAULT_VALUE_FALSE},
            {"watt.server.RESTDirective", "rest"},
            {"watt.server.requireV3Manifests", DEFAULT_VALUE_TRUE},
            {"watt.server.revInvoke.proxyMapUserCerts",DEFAULT_VALUE_FALSE},
            {"watt.server.serverLogFmt", "{4}  [{6}{7}.{1}.{0,number,0000}] {3}"},
            {"watt.server.SOAP.completeLoad","true"},
            {"watt.server.SOAP.encodeXSIType","true"},
            {"watt.server.SOAP.streamHandlers",DEFAULT_VALUE_EMPTY},
            {"watt.server.SOAP.defaultProtocol","SOAP 1.1 Protocol"},
            {"watt.server.SOAP.MTOMThreshold", "0"},
            {WSConstants.MTOM_STREAMING_ENABLE_KEY, WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE},
            {WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY, WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE},
            {WSConstants.MTOM_STREAMING_THRESHOLD_KEY, WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE},
            {"watt.server.SOAP.request.timeout", "-1"},
            {"watt.server.soapjms.request.timeout", "10"},
            {"watt.server.SOAP.addEmptyHeader","true"},
            {"watt.server.SoapRPC.checkHeaders","true"},
            {"watt.server.storage.lock.maxWait","240000"},
            {"watt.server.storage.lock.maxDuration","180000"},
            {"watt.server.storage.lock.sweepInterval","5"},
            {"watt.server.storage.skipStoreExistCheck","true"},
            {"watt.server.strictAccessExceptionLogging",DEFAULT_VALUE_FALSE},
            {"watt.server.transaction.recovery.abandonTimeout", "5"},
            {"watt.server.transaction.recovery.sleepInterval", "30"},
            {"watt.server.trigger.keepAsBrokerEvent",DEFAULT_VALUE_FALSE},
            {"watt.server.trigger.interruptRetryOnShutdown",String.valueOf(false)},
            {"watt.server.trigger.suspendOnAuditErrorWhen","ErrorPipelineEnabled"},
            {"watt.server.trigger.local.checkTTL",DEFAULT_VALUE_FALSE},
            {"watt.server.trigger.managementUI.excludeList",DEFAULT_VALUE_EMPTY},
            {"watt.server.trigger.monitoringInterval","60"},
            {"watt.server.trigger.preprocess.suspendAndRetryOnError",DEFAULT_VALUE_FALSE},
            {"watt.server.trigger.removeSubscriptionOnReloadOrReinstall",DEFAULT_VALUE_TRUE},
            {"watt.server.trigger.reuseSession",DEFAULT_VALUE_FALSE},
            {"watt.server.tx.cluster.jobPendingWait","60"},
            {"watt.server.typeSynchronizer.verbose",DEFAULT_VALUE_FALSE},
            {"watt.server.ws.71xHandlerChainBehavior",DEFAULT_VALUE_FALSE},
            {"watt.server.ws.defaultNamespace", "http://www.vendor.example/noNamespace/"},
            {"watt.server.ws.defaultPrefix", "webM"},
            {"watt.server.ws.security.timestampPrecisionInMilliseconds", String.valueOf(true)},
            {"watt.server.ws.security.timestampTimeToLive", String.valueOf(300)}, // 5 mins default (seconds)
            {"watt.server.ws.security.timestampMaximumSkew", String.valueOf(300)}, // 5 mins default (seconds)
            {"watt.server.WSDL.debug",DEFAULT_VALUE_FALSE},
            {"watt.server.SOAP.generateNilTags","true"},
            {"watt.server.SOAP.generateRequiredTags","true"},
            {"watt.server.xml.enforceEntityRef","true"},
            {"watt.server.publish.validateOnIS","perDoc"},
            {"watt.server.scheduler.deleteCompletedTasks",DEFAULT_VALUE_TRUE},
            {"watt.server.scheduler.ignoreReferenceValidationErrors",DEFAULT_VALUE_FALSE},
            {"watt.server.scheduler.maxWait","60"},
            {"watt.server.scheduler.threadThrottle","75"},
            {"watt.server.scheduler.logical.hostname",DEFAULT_VALUE_EMPTY},
            {"watt.server.event.security.async",DEFAULT_VALUE_TRUE},
            {"watt.server.optimize.monitoring",DEFAULT_VALUE_FALSE},
            {"watt.server.optimize.jms.server.url",DEFAULT_VALUE_EMPTY},
            {"watt.server.log.maxEntries","35"},
            {"watt.server.log.refreshInterval","90"},
            {"watt.server.log.alertMaxEntries",DEFAULT_VALUE_EMPTY},
            {"watt.server.sync.timeout", "60"},
            {"watt.server.publish.drainCSQInOrder", DEFAULT_VALUE_TRUE},
            {"watt.server.threadKill.enabled", "true"},
            {"watt.server.threadKill.timeout.enabled", "true"},
            {"watt.server.threadKill.interruptThread.enabled", "false"},
            {"watt.server.pipeline.processor", "true"},
            {"watt.server.service.lazyEval", "true"},
            {"watt.server.http.reauth.user-agent.list", "Firefox;MSIE"},
            {"watt.server.suppresscwarn", "true"},
            {"watt.server.audit.displayLogs.convertTime", "true"},
            {"watt.server.audit.logDir", "logs"},
            {"watt.server.audit.dbEncoding", "UTF-8"},
            {"watt.server.audit.schemaName", DEFAULT_VALUE_EMPTY},
            {"watt.server.jms.guaranteedMultisend.alwaysUseTxLogging", DEFAULT_VALUE_FALSE},
            {"watt.server.rg.internalregistration.timeout", "0"},
            {"watt.server.soap.validateResponse", DEFAULT_VALUE_TRUE},
            {"watt.server.classloader.pkgpriority", DEFAULT_VALUE_EMPTY},
            {"watt.server.coder.bincoder.trycontextloaderfirst", DEFAULT_VALUE_FALSE},
            {"watt.server.math.floatOperation.mode", "default"},
            {"watt.server.session.stateful.max", DEFAULT_VALUE_EMPTY},
            {"watt.server.session.stateful.warning", "25"},
            {"watt.server.session.stateful.enableLimit", DEFAULT_VALUE_TRUE},
            {"watt.server.http.header.useHttpOnly", DEFAULT_VALUE_TRUE},
            {"watt.server.http.header.useSecure", DEFAULT_VALUE_TRUE},
            {"watt.server.dispatcher.messageStore.redeliverOriginalMessage", DEFAULT_VALUE_FALSE},
            {"watt.server.jms.trigger.pollingSession.timeout", "30"},
            {"watt.server.jms.trigger.reuseJmsTxSession", DEFAULT_VALUE_TRUE},
            {"watt.server.jms.nirvana.durableSubscriber.includeClientId", DEFAULT_VALUE_TRUE},
            {"watt.server.xml.xmlNodeToDocument.keepDuplicates", DEFAULT_VALUE_TRUE},
            {"watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault", DEFAULT_VALUE_TRUE},
            {"watt.server.jms.csq.maxRedeliveryCount", "5"},
            {"watt.server.mime.decodeHeaders", "none"},
                {"watt.server.serviceUsageDSP.RefreshInterval", "90"},
                {PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS},
                {"watt.server.cachemanager.parallelThreads", Integer.toString(5)},
                {"watt.server.cachemanager.connectTimeout", "60000"},
                {"watt.server.cachemanager.logsDirectory", "logs/tc-client-logs"},
            {"watt.server.jms.trigger.serial.primaryThread.pollingInterval", "500"},
            {"watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval", "1"},
            {"watt.server.jms.trigger.concurrent.primaryThread.pollingInterval", "500"},
            {"watt.server.auth.cache.enabled", DEFAULT_VALUE_TRUE},
            {"watt.server.auth.cache.capacity", "250"},
            {"watt.server.auth.cache.timeout", "300000"},
            {"watt.server.auth.checkWithSession", DEFAULT_VALUE_FALSE},
            {"watt.server.cors.allowedOrigins",DEFAULT_VALUE_EMPTY},
                {"watt.server.cors.enabled",DEFAULT_VALUE_FALSE},
                {"watt.server.cors.supportedMethods","GET,POST,PUT,DELETE,OPTIONS,HEAD"},
                {"watt.server.cors.supportedHeaders",DEFAULT_VALUE_EMPTY},
                {"watt.server.cors.supportsCredentials",DEFAULT_VALUE_FALSE},
                {"watt.server.cors.maxAge", "-1"},
                {"watt.server.cors.host",DEFAULT_VALUE_EMPTY},
                {"watt.server.cors.exposedHeaders",DEFAULT_VALUE_EMPTY},
            {"watt.server.SOAP.useStringforAnyTypewithSimpleValue", DEFAULT_VALUE_FALSE},
            {"watt.server.SOAP.warnOnPartValidation", DEFAULT_VALUE_FALSE},
            {"watt.server.acl.groupScanInterval", "10000"},
            {"watt.server.inetaddress", DEFAULT_VALUE_EMPTY},
            {"watt.server.tspace.timeToLive","0"},
            {"watt.password.encrypt","1"},
            {"watt.security.ssl.keyStoreAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.ssl.keyAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.sign.keyStoreAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.sign.keyAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.decrypt.keyStoreAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.decrypt.keyAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.trustStoreAlias",DEFAULT_VALUE_EMPTY},
            {"watt.security.keyStore.supportedTypes", "JKS, PKCS12"},
            {"watt.security.trustStore.supportedTypes", "JKS"},
            {"watt.security.fips.mode", "false"},
            {"watt.security.cert.wmChainVerifier.trustByDefault",DEFAULT_VALUE_TRUE},
            {"watt.security.cert.wmChainVerifier.enforceExtensionsChecks",DEFAULT_VALUE_FALSE},
            {"watt.security.pub.getFile.checkReadAllowed",DEFAULT_VALUE_FALSE},
            {"watt.security.ope.AllowInternalPasswordAccess", DEFAULT_VALUE_FALSE}, 
            {"watt.security.hw.ncipher.standardPort", DEFAULT_VALUE_EMPTY},
            {"watt.security.ssl.cacheClientSessions", DEFAULT_VALUE_FALSE},
            {"watt.security.ssl.client.ignoreEmptyAuthoritiesList", DEFAULT_VALUE_FALSE},
            {"watt.security.ssl.ignoreExpiredChains", DEFAULT_VALUE_FALSE},
            {"watt.security.ssl.keypurposeverification", DEFAULT_VALUE_FALSE},
            {"watt.security.KeystoreAndTruststore.defaultAliasCreated", DEFAULT_VALUE_FALSE},
            {"watt.ssl.accelerator.provider", DEFAULT_VALUE_EMPTY},
            {"watt.ssl.iaik.debug", DEFAULT_VALUE_FALSE},
            {"watt.ssl.iaik.serverAllowUnboundRenegotiate", DEFAULT_VALUE_FALSE},
            {"watt.ssl.iaik.clientAllowUnboundRenegotiate", DEFAULT_VALUE_FALSE},
            {"watt.ssl.entrust.toolkit.ssl.fragmentblockcipher", DEFAULT_VALUE_TRUE},
            {"watt.net.ftpSweepInterval", "600"},
            {"watt.net.sftpSweepInterval", "600"},
            {"watt.net.maxClientKeepaliveConns","5"},
            {"watt.net.clientKeepaliveTimeout", "180"},
            {"watt.net.socketpool.sweeperInterval", "60"},
            {"watt.net.overrideSystemProxyselector", DEFAULT_VALUE_FALSE},
            {"watt.net.proxy.useNonDefaultProxies", DEFAULT_VALUE_TRUE},
            {"watt.net.proxySkipList","localhost"},
            {"watt.net.ftpConnTimeout", "900000"},
            {"watt.net.ftpDataConnTimeout",  "60000"},
            {"watt.net.ftpDataConn", DEFAULT_VALUE_FALSE},
            {"watt.net.ftpUseCertMap", DEFAULT_VALUE_FALSE},
            {"watt.net.ftpPassivePort.min", DEFAULT_VALUE_EMPTY},
            {"watt.net.ftpPassivePort.max", DEFAULT_VALUE_EMPTY},
            {"watt.net.retries", "0"},
            {"watt.net.timeout", "300"},
            {"watt.net.useCookies", DEFAULT_VALUE_TRUE},
            {"watt.net.maxRedirects", "5"},
            {"watt.net.userAgent", "Mozilla/4.0 [en] (WinNT; I)"},
            {"watt.net.proxy.fallbackToDirectConnection", DEFAULT_VALUE_TRUE},
            {"watt.net.defaultBufferSize", "8096"},
            {"watt.net.email.validateHost", DEFAULT_VALUE_FALSE},
            {"watt.net.encodeToUpperCase", DEFAULT_VALUE_TRUE},
            {"watt.net.ftp.noExtensionKey","ftp_no_extension"},
            {"watt.net.ftp.ignoreErrors", DEFAULT_VALUE_FALSE},
            {"watt.net.ftpClientDataConnTimeout", "30000"},
            {"watt.net.ftpClientTimeout", "600"},
            {"watt.net.ftpClientTimeout", "600"},
            {"watt.net.ftpPassiveLocalAddr", DEFAULT_VALUE_EMPTY},
            {"watt.net.ftpUseDefaultContentHdlr",DEFAULT_VALUE_TRUE},
            {"watt.net.httpChunkSize", "8192"},
            {"watt.net.httpUser", DEFAULT_VALUE_EMPTY},
            {"watt.net.httpPass", DEFAULT_VALUE_EMPTY},
            {"watt.net.localhost", DEFAULT_VALUE_EMPTY},
            {"watt.net.socketProvider", "com.wm.ext.iaik.IaikSecureSocket"},
            {"watt.net.jsse.server.enabledProtocols", "SSLv2Hello,TLSv1,TLSv1.1,TLSv1.2"},
            {"watt.net.jsse.client.enabledProtocols", "TLSv1,TLSv1.1,TLSv1.2"},
            {"watt.net.ssl.client.cipherSuiteList", "default"},
            {"watt.net.ssl.client.handshake.maxVersion", "tls"},
            {"watt.net.ssl.client.handshake.minVersion", "tls"},
            {"watt.net.ssl.client.hostnameverification", DEFAULT_VALUE_TRUE},
            {"watt.net.ssl.client.strongcipheronly", DEFAULT_VALUE_FALSE},
            {"watt.net.ssl.server.cipherSuiteList", "default"},
            {"watt.net.ssl.server.clientHandshakeTimeout", "20000"},
            {"watt.net.ssl.server.handshake.maxVersion", "tls"},
            {"watt.net.ssl.server.handshake.minVersion", "tls"},
            {"watt.net.ssl.server.strongcipheronly", DEFAULT_VALUE_FALSE},
            {"watt.net.webapp.cookies.useRelevantPath", DEFAULT_VALUE_TRUE},
            {"watt.tx.disabled", DEFAULT_VALUE_FALSE},
            {"watt.tx.sweepTime", "60"},
            {"watt.tx.defaultTTLMins", "30"},
            {"watt.tx.retryBackoffTime", "60"},
            {"watt.tx.jobThreads", "5"},
            {"watt.tx.heuristicFailRetry", DEFAULT_VALUE_FALSE},
            {"watt.tx.vm.id", "0"},
            {"watt.broker.sync.enableBrokerSync", DEFAULT_VALUE_TRUE},
            {"watt.broker.sync.forceDispatcherInit", DEFAULT_VALUE_FALSE},
            {"watt.brokerCoder.verbose", DEFAULT_VALUE_FALSE},
            {"watt.art.tmgr.timeout", "-1"},
            {"watt.art.page.size","10"},
            {"watt.art.synchronousNotification.selectExecuteUser", DEFAULT_VALUE_EMPTY},
            {"watt.pkg.art.resourcebundlemanager.verbose", DEFAULT_VALUE_FALSE},
            {"watt.updateManager.versionInfo", DEFAULT_VALUE_EMPTY},
            {"watt.xmlrpc.compressSize", "2147483647"},
            {"watt.xmlrpc.version", "7"},
            {"watt.xslt.debug.facList", DEFAULT_VALUE_EMPTY},
            {"watt.xslt.debug.level", "2"},
            {"watt.xslt.debug.logfile", "packages/WmXSLT/logs/xslt.log"},
            {"watt.server.password.mode", "lax"},
            {"watt.ssh.jsch.logging", "false"},
            {"watt.ssh.jsch.ciphers", "aes256-ctr,aes192-ctr,arcfour,arcfour128,arcfour256"},
            {"watt.cachedirective.exclude.packages", DEFAULT_VALUE_EMPTY},
            {"watt.server.event.nerv.subscribeService.user", "Administrator"},
            {"watt.server.enableHotDeployment", DEFAULT_VALUE_FALSE},
            {"watt.server.hotDeploymentTimeout", Integer.toString(60)},
            {"watt.server.hotDeploymentAutoRecover", DEFAULT_VALUE_FALSE},
    };

    /**
     * Returns a fresh TreeMap on every call, so a caller may add or remove entries without
     * affecting the static table or other callers. The resources argument is used only to find the
     * port-parameters file for the SAML resolver URL; the table rows and the os.name overrides do
     * not depend on it. Keys come out in natural String order regardless of row order in DEFAULTS.
     * For example, watt.art.page.size sorts before watt.broker.sync.enableBrokerSync because the
     * character a sorts before b.
     */
    public static Map<String, String> getDefaults( Resources resources ) {
        // TreeMap keeps keys sorted and holds one entry per name. When a name appears in more than
        // one row, the later row's put replaces the earlier value.
        Map<String, String> defVals = new TreeMap<String, String>();
        // Rows are walked in table order, which matters only for names listed more than once: the
        // last such row decides the stored value.
        for (String[] nv : DEFAULTS) {
            // Index 0 of each row is read as the property name. Every row in the table has exactly
            // two elements, so both indexes exist.
            String name = nv[0];
            // Index 1 is the default value, stored as text even for numeric or boolean settings.
            String value = nv[1];
            // Rows with a null name or value are skipped rather than stored. This covers the rows
            // that take their text from constants defined outside this table (the WSConstants,
            // PackageLoaderFactory and Trace entries), whose values are not fixed here.
            if (name != null && value != null) {
                // For example, watt.net.ftpClientTimeout appears twice with 600, and the second
                // put rewrites the same value. If a repeated name carried a different value, the
                // later row would win without any error.
                defVals.put(name, value);
            }
        }

        // On OS/390 the encodings are set explicitly.
        if (System.getProperty("os.name").equals("OS/390")) {
            // The log encoding follows file.encoding; file and net
            // encodings use ISO-8859-1.
            String fileEncoding = System.getProperty("file.encoding");
            // 8859_1 is Java's alias for the ISO-8859-1 charset. It serves as both the file and
            // network encoding, and is also inserted into the compile command template below.
            String defEncoding = "8859_1";

            // these override the values from DEFAULTS
            defVals.put("watt.server.fileEncoding", defEncoding);
            // Replaces the table's UTF-8 network encoding. These puts must run after the copy
            // loop; if the order were reversed, the table rows would overwrite them.
            defVals.put("watt.server.netEncoding", defEncoding);
            // The log encoding follows the JVM's file.encoding system property instead of the
            // table's UTF-8, so log output uses the JVM's default character set when this branch
            // is taken.
            defVals.put("watt.server.logEncoding", fileEncoding);
            // Replaces the compile command template with one that passes the same ISO-8859-1
            // encoding to javac. The three placeholders keep the same order as the table's default
            // template, so whatever fills {0}, {1} and {2} keeps working without change.
            defVals.put("watt.server.compile", "javac -encoding " + defEncoding + " -classpath {0} -d {1} {2}");
        }

        // Generate the SAML resolver URL only if it is not set
        String samlResolver = defVals.get("watt.server.auth.samlResolver");
        // A missing key, a null value, and a value made only of whitespace all count as unset. The
        // DEFAULTS table has no row for watt.server.auth.samlResolver, so as listed this branch
        // runs on every call and the URL is computed each time.
        if (samlResolver == null || samlResolver.trim().length() == 0){
        	// Reads the host and port from the port-parameters file under the Resources root
        	// directory. If that fails or gives blanks, it falls back to localhost and 8585.
        	// Because this runs only when the key is unset, a value put in the map earlier would
        	// be kept unchanged.
        	samlResolver = getMwSSamlResolverURL(resources);
            // Stores the computed URL in the same map, so callers see it next to the table
            // entries, and saveDefault writes it to the configuration file like any other default.
            defVals.put("watt.server.auth.samlResolver", samlResolver);
        }
        // The map now holds every non-null table row, the os.name overrides when that branch ran,
        // and the resolver URL.
        return defVals;
    }

    /**
     * Saves all default properties to a file, overwriting any previous file.
     *
     * @param dirName The directory used to locate the server configuration
     *   file to be written.
     * @throws IOException Thrown if the write halts due to an error.
     */
    public static void saveDefault( String dirName ) throws IOException {
        // Assigned inside the try. The same object supplies the root directory for the SAML lookup
        // and the location of the file to write.
        Resources res;
        // Filled from the sorted default map. Properties is a hash table and does not keep that
        // order itself, so the order on disk depends on the writer.
        Properties props = new Properties();
        // Resolved by Resources from the fixed file name, so the directory layout under dirName is
        // decided there, not here.
        File cfg;
        // Stays null until the output stream is opened, which lets the finally block tell whether
        // there is anything to close. Any failure in Resources, getDefaults or getConfigFile
        // leaves it null.
        FileOutputStream fos = null;
        // Wraps the Properties object and performs the actual write to the stream.
        SortedPropertiesWriter spw;

        // add the defaults
        try {
            // The second constructor argument is passed as true. Any IOException raised here or in
            // the later steps reaches the caller unchanged through the catch block.
            res = new Resources(dirName, true);
            // Runs the whole default-building path, including the os.name overrides and the SAML
            // resolver lookup, before any file is touched. A failure there leaves the existing
            // configuration file as it was.
            props.putAll(getDefaults(res));
            // The file name is always server.cnf; Resources decides which directory it sits in for
            // the given dirName.
            cfg = res.getConfigFile(SERVER_CONFIG_FILENAME);
            // A FileOutputStream opened without the append flag truncates any existing file. This
            // is why the method replaces, rather than merges with, a previous configuration, and
            // why the old contents are gone as soon as this line succeeds, even if storing then
            // fails.
            fos = new FileOutputStream(cfg);
            // The writer is built over the already-filled Properties object, so every default,
            // including the resolver URL, is present before writing starts.
            spw = new SortedPropertiesWriter(props);
            // store receives the open stream and a fixed header text as its comment argument;
            // formatting and ordering of the entries are left to SortedPropertiesWriter.
            spw.store(fos, "webMethods Integration Server Configuration");
        } catch (IOException ioe) {
            // just rethrow
            throw ioe;
        } finally {
            // Closes the stream whether or not store succeeded. The null check covers exceptions
            // thrown before the stream was created, when there is nothing to close.
            if (fos != null)
                fos.close();
        }
    }

    /* Gets URL for MwS SAML resolver */
	private static String getMwSSamlResolverURL(Resources resources) {
		// Both start null and are always assigned before the return: from the file, from the
		// defaults when a property is blank, or from the catch block.
		String mwshost = null;
		// Kept as text throughout; the port is never parsed as a number, only placed into the URL.
		String mwsport = null;
		// Fallback host, used when the file lacks MwSHost, holds a blank value for it, or cannot
		// be read at all.
		String defaultHost = "localhost";
		// Fallback port, held as a string because it is concatenated into the URL rather than
		// parsed.
		String defaultPort = "8585";

		// One try covers building the path, opening the file and parsing it, so any failure in
		// these steps ends in the same localhost/8585 fallback instead of reaching getDefaults.
		try {
			// The path climbs one level above the root directory and then descends into
			// install/portparams. With / as the separator and a root of /srv/is, it becomes
			// /srv/is/../install/portparams/portparams.xml, left unnormalized for the file system
			// to resolve.
			String portParamsFile = resources.getRootDir().getAbsolutePath()
					+ File.separator + ".." + File.separator + "install"
					+ File.separator + "portparams" + File.separator
					+ "portparams.xml";
			// A local Properties object, separate from the server configuration being built,
			// holding only what the XML file contains.
			Properties props = new Properties();
			// try-with-resources closes the input stream even when loadFromXML throws, before
			// control reaches the outer catch.
			try (FileInputStream fis = new FileInputStream(portParamsFile)) {
				// loadFromXML expects the Java properties XML format. A missing file or malformed
				// content raises an exception, which the outer catch turns into the default host
				// and port.
				props.loadFromXML(fis);
			}

			// A missing MwSHost key makes getProperty return null, which the next check treats the
			// same as a blank value.
			mwshost = props.getProperty("MwSHost");
			// trim() is used only for the test, so a value of only spaces counts as blank. A
			// non-blank value is kept as read, including any surrounding whitespace, because the
			// trimmed copy is not stored.
			if (mwshost == null || mwshost.trim().equals("")) {
				// Replaces only the host; the port is decided separately below.
				mwshost = defaultHost;
			}
			// Port handling mirrors the host, and each value falls back on its own. A file with
			// only MwSHost=hostA gives hostA with port 8585.
			mwsport = props.getProperty("MwSPort");
			// Same blank test as for the host: null, empty, or whitespace-only text selects the
			// default port.
			if (mwsport == null || mwsport.trim().equals("")) {
				// Uses 8585 even when the host came from the file.
				mwsport = defaultPort;
			}
		} catch (Exception e) {
			// fall back to the default host and port
			mwshost = defaultHost;
			// Both values are reset together, so after any exception the result is the localhost
			// and 8585 pair, never a mix of file and default values.
			mwsport = defaultPort;
		}
		// Host and port are joined through IPAddressUtil rather than plain concatenation, then
		// wrapped in the http scheme and the /services/SAML path. With both defaults the helper is
		// called with localhost and 8585. The port text from the file is passed through as read,
		// without parsing.
		return "http://" + IPAddressUtil.concatHostAndPortString(mwshost, mwsport) + "/services/SAML";
	}

}
