/*
 * Manages one named connection to a UM realm. It reads its settings from an IData record, opens a
 * single shared session with reconnect and async-error callbacks, and hands that session to
 * producers, request-reply and channel administration. startConnection and stopConnection move a
 * runtime state through STARTING, STARTED, RECONNECTING, STOPPING and STOPPED, and observers are
 * notified on start and stop. Reconnect progress is tracked by two attempt counters, a reset
 * timestamp and a latched semaphore. The reconnect handler resets these on disconnect and posts
 * them on reconnect or stop, so threads waiting in canSend or waitForReconnect wake up. Channel
 * creation uses a separate admin realm node and can attach protobuf descriptors compiled from the
 * matching document type.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nIllegalChannelMode;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nSessionPausedException;
import com.pcbsys.nirvana.client.nUnexpectedResponseException;
import com.pcbsys.nirvana.client.nUnknownRemoteRealmException;
import com.pcbsys.nirvana.nAdminAPI.nACL;
import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nChannelACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueue;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.coder.ProtoBufException;
import com.wm.util.coder.ProtobufUtil;
import com.wm.util.synch.LatchedSemaphore;

import java.util.Arrays;
import java.util.Observer;

/**
 * UM flavour of ConnectionAlias. Its fields hold persisted settings (realm string, retry limit,
 * publish wait, prefix, auth) and runtime state (primary session, retry counters, latch, state).
 */
public class UMConnectionAlias extends ConnectionAlias {
    protected boolean _enabled;
    private String _rnameString;
    /**
     * Upper bound on tryAgain callbacks, and on repeated disconnects while reconnecting, before
     * the alias stops itself; setFromData defaults it to 5.
     */
    private int _tryAgainMaxAttempts;
    /**
     * Defaults to 30000 when absent from the data; here it is only stored, returned and written
     * back out by getAsData.
     */
    private int _publishWaitTime;
    private String _prefix;
    private RequestReplyHandler _requestReplyHandler = null;
    private ClientSideQueue _csq;
    private nSession _primarySession = null;
    /**
     * -1 means no reconnect cycle is active; resetTryAgain sets it to 0 and each tryAgain callback
     * adds one.
     */
    private int _tryAgainAttempt;
    /**
     * Counts disconnect callbacks that arrive while already RECONNECTING; -1 outside a reconnect
     * cycle.
     */
    private int _clusterTryAgainAttempt;
    /**
     * Holds -1 whenever no cycle is pending, and canStart only does its age check when the value
     * is positive.
     */
    long _timeOfLastReset;//keep track of the last time the tryAgain reset happened so we can know if its been too long
    /**
     * semReset is called when a disconnect opens a reconnect cycle and semPost whenever a cycle
     * ends, and waitForTryAgain waits on it with the caller's wait time.
     */
    private LatchedSemaphore _tryAgainLatch;
    /**
     * Shared by startConnection and closeSessions, so a session cannot be closed while it is being
     * created and its listener started.
     */
    private Object _startStopLock;
    private final ReconnectHandler _reconnectHandler;
    private final AsyncExceptionListener _asyncExceptionListener;
    private boolean _isClientPrefixShared = false;
    private boolean _enableRequestReply = true;
    private ConnectionAlias.RUNTIME_STATE _state = ConnectionAlias.RUNTIME_STATE.STOPPED;
    /**
     * Built from host id and prefix, e.g. host h1 and prefix p give h1_p_RequestReplyClient;
     * rebuilt at each start that has request-reply enabled.
     */
    private String _requestReplyClientID;
    private String _umUser;
    private String _umPwd;
    private String _clientAuth;
    
    /**
     * Counters start at -1 (no reconnect in progress), and the handlers exist before init runs,
     * because init may create the client-side queue with this alias.
     */
    protected UMConnectionAlias(IData data) throws Exception {
        _tryAgainAttempt = -1;
        _clusterTryAgainAttempt = -1;
        _timeOfLastReset = -1;
        _startStopLock = new Object();
        _tryAgainLatch = new LatchedSemaphore(true);
        _reconnectHandler = new ReconnectHandler();
        _asyncExceptionListener = new AsyncExceptionListener();
        // The handler is always created; getRequestReplyHandler still refuses it when
        // request-reply is turned off in the settings.
        _requestReplyHandler = new RequestReplyHandler(this);
        init(data);
    }
    
    @Override
	void init(IData data) throws Exception{
    	super.init(data);
    	
		IDataCursor dataCur = data.getCursor();
    	this._clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
		this._umUser = IDataUtil.getString(dataCur, "umUser");
		this._umPwd = IDataUtil.getString(dataCur, "umPassword");
		
		// retrieve password if value is set to mask
		if (_umPwd != null && _umPwd.equals("*****")) {			
			// The stored password is looked up by _name, so the alias name has to be set before
			// this point.
			this._umPwd = UMClientAuthSettings.retrievePassword(this._name);
		}    	

    	// Validation gets its own IData holding only auth type, user, unmasked password and alias
    	// name. A failure thrown here aborts init before the client-side queue is created.
    	IData basicAuthSettings =  prepareBasicAuthIData(data);
    	UMClientAuthSettings.validateAndSaveAuthSettings(basicAuthSettings);
    	
        // Deletes the password entry from the caller's data once it has been copied into _umPwd,
        // so the record passed in no longer carries it.
        if (dataCur.first("umPassword")) {
        	dataCur.delete();
        }
        
        dataCur.destroy();
        
        // With no factory, _csq stays null; getCSQCount then reports 0 and the reconnected
        // callback skips restarting the queue task.
        ClientSideQueueFactory csqFactory = DispatchFacade.getClientSideQueueFactory();
        if (csqFactory != null) {
            this._csq = csqFactory.create(this);
         }
        else {
          	JournalLogger.logCritical(999,153,"CSQ not created because CSQ Factory not found. The CSQ feature cannot be used at this time.");
        }
        _requestReplyClientID = Configurator.getHostId() + '_' + this.getPrefix() + "_RequestReplyClient";
    }

	/**
	 * Builds a fresh IData for UMClientAuthSettings rather than passing the whole alias record.
	 * The password is unmasked the same way as in init, so validation sees the stored value. The
	 * input data is only read.
	 */
	private IData prepareBasicAuthIData(IData data) {
		IData basicAuthProps = IDataFactory.create();
		IDataCursor bapCur = basicAuthProps.getCursor();
		IDataCursor dataCur = data.getCursor();		
		
		IDataUtil.put(bapCur, "clientAuthType", IDataUtil.getString(dataCur, "clientAuthType"));
		IDataUtil.put(bapCur, "umUser", IDataUtil.getString(dataCur, "umUser"));
		String pwd = IDataUtil.getString(dataCur, "umPassword");
		
		// retrieve password if value is set to mask
		if (pwd != null && pwd.equals("*****")) {			
			pwd = UMClientAuthSettings.retrievePassword(this._name);
		}		
		
		IDataUtil.put(bapCur, "umPassword", pwd);
		IDataUtil.put(bapCur, "alias", this._name);
		
		dataCur.destroy();
		bapCur.destroy();
		
		return basicAuthProps;
	}

	public String getRequestReplyClientID() {
        return _requestReplyClientID;
     }
    
    /**
     * The request-reply channel is the client id under wm/is/, e.g. wm/is/h1_p_RequestReplyClient.
     */
    public String getRequestReplyChannelName() {
        return "wm/is/" + _requestReplyClientID;
    }
   
    /**
     * Prefix p gives p_DefaultClient here and wm/is/p_DefaultClient from getDefaultChannelName;
     * getDefaultHostID uses the host id in place of the prefix.
     */
    public String getDefaultClientID(){
        return this.getPrefix()+"_DefaultClient";
    }
    
    public String getDefaultHostID(){
        return Configurator.getHostId()+"_DefaultClient";
    }
    
    public String getDefaultChannelName(){
        return "wm/is/"+getDefaultClientID();
    }
    
	@Override
	public void updateFromData(IData data) throws MessagingSubsystemException {
		setFromData(data);
    	IDataCursor dataCur = data.getCursor();
    	UMClientAuthSettings.validateAndSaveAuthSettings( prepareBasicAuthIData(data));
    	this._clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
		this._umUser = IDataUtil.getString(dataCur, "umUser");
		this._umPwd = IDataUtil.getString(dataCur, "umPassword");
		
	    if (dataCur.first("umPassword")) {
	       	dataCur.delete();
	    }
	        
	    dataCur.destroy();
	
		if (_umPwd != null && _umPwd.equals("*****")) {			
			this._umPwd = UMClientAuthSettings.retrievePassword(this._name);
		}    	
	}   
    
	@Override
    protected void setFromData(IData data) throws MessagingSubsystemException {
    	IDataCursor cr = data.getCursor();
    	this._rnameString = IDataUtil.getString(cr, "um_rname");
    	this._enabled = IDataUtil.getBoolean(cr, "enabled", false);
        this._tryAgainMaxAttempts = IDataUtil.getInt(cr, "um_tryAgainMaxAttempts", 5);
        this._publishWaitTime = IDataUtil.getInt(cr, "um_publishWaitTime", 30000);
        this._prefix = IDataUtil.getString(cr, "CLIENTPREFIX");

        // True only for the strings true or on; a missing value or any other text gives false.
        String cp = IDataUtil.getString(cr, "isClientPrefixShared");
        if (cp != null && (cp.equals("true") || cp.equals("on"))) {
            _isClientPrefixShared = true;
        } else {
            _isClientPrefixShared = false;
        }

        // Defaults the other way: a missing value keeps request-reply on, and only a present value
        // other than true or on turns it off, e.g. "false" or "yes" disables it.
        String rp = IDataUtil.getString(cr, "enableRequestReply");
        if (rp != null && !(rp.equals("true") || rp.equals("on"))) {
            _enableRequestReply = false;
        } else {
            _enableRequestReply = true;
        }

        // The realm string is required. The fields above are already assigned when this throws,
        // and the base setFromData is then not reached.
        if (this._rnameString == null || this._rnameString.length() < 1) {
          throw new MessagingSubsystemException( MessagingBundle.MISSING_REQUIRED_PARAMETER, "rname");
        }

        super.setFromData(data);
    }

    @Override
    public IData getAsData(boolean includeRuntimeData) {
        IData data = super.getAsData(includeRuntimeData);
        // A missing prefix is filled from the global client prefix and kept in the field, so
        // producing the data also fixes the prefix for later calls.
        if (this._prefix == null) {
            this._prefix = Configurator.getClientPrefix();
        }
        if (data != null) {
            IDataCursor cr = data.getCursor();
            IDataUtil.put(cr, "um_rname", this._rnameString);
            IDataUtil.put(cr, "enabled", String.valueOf(this._enabled));
            IDataUtil.put(cr, "um_tryAgainMaxAttempts", String.valueOf(this._tryAgainMaxAttempts));
            IDataUtil.put(cr, "um_publishWaitTime", String.valueOf(this._publishWaitTime));
            IDataUtil.put(cr, "CLIENTPREFIX", this._prefix);
            IDataUtil.put(cr, "isClientPrefixShared", String.valueOf(this._isClientPrefixShared));
            IDataUtil.put(cr, "enableRequestReply", String.valueOf(this._enableRequestReply));
            IDataUtil.put(cr, "umUser", ClientAuthType.BASIC.toString().equals(this._clientAuth) ? this._umUser : null);
            IDataUtil.put(cr, "clientAuthType", this._clientAuth);
            IDataUtil.put(cr, "umPassword", this._umPwd != null && this._umPwd.length() > 0 && ClientAuthType.BASIC.toString().equals(this._clientAuth) ? "*****" : null);
            cr.destroy();
        }

        return data;
    }

    /**
     * Checks the settings flag before the object, so a disabled alias throws even though the
     * handler always exists.
     */
    public RequestReplyHandler getRequestReplyHandler() throws MessagingSubsystemException  {
        if (!shouldEnableRequestReply())
        throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NOT_CONFIGURED, getName());
        if (_requestReplyHandler == null)
            throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NULL, getName());
        return _requestReplyHandler;
    }

    @Override
    public ConnectionAlias.TYPE getType() {
       return ConnectionAlias.TYPE.UM;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        debug("alias " + this.getName() + " set to " + (enabled ? "enabled" : "disabled"));
        this._enabled = enabled;
        this._failedAttempts = 0;
    }
    
    public String getRnameString(){
    	return this._rnameString;
    }
   
    @Override
    public boolean isEnabled() {
    	return this._enabled;
    }

    public boolean isClientPrefixShared(){
     return this._isClientPrefixShared;
   }

    public boolean shouldEnableRequestReply() {
      return _enableRequestReply;
     }

    public void setTryAgainMaxAttempts(int tryAgainMaxAttempts) {
    	this._tryAgainMaxAttempts = tryAgainMaxAttempts;
    }

    public int getTryAgainMaxAttempts() {
    	return this._tryAgainMaxAttempts;
    }
    
    public void setPublishWaitTime(int publishWaitTime) {
    	this._publishWaitTime = publishWaitTime;
    }

    public int getPublishWaitTime() {
        return this._publishWaitTime;
    }

    public void setPrefix(String prefix) {
    	this._prefix = prefix;    	
    }
    
    public String getPrefix() {
        return this._prefix;
    }

    @Override
    public boolean isConnected() {
        boolean connected = false;
        if (this._primarySession != null && !this._state.equals(ConnectionAlias.RUNTIME_STATE.STARTING)&&!this._state.equals(ConnectionAlias.RUNTIME_STATE.RECONNECTING))
            connected = this._primarySession.isConnected();
        return connected;
    }

    public boolean isAuthTypeBasic() {
        return this._clientAuth != null && ClientAuthType.BASIC.toString().equals(_clientAuth );
    }
    
    public String getUser() {
        return this._umUser;
    }

    @Override
    public boolean canStart() {
        boolean connected = this.isConnected();
        debug("Checking if alias should be started (connected = " + connected + ").");
        if (!connected && (this._tryAgainAttempt > -1 || this._clusterTryAgainAttempt > -1)){
                // A cycle older than 30000 ms is abandoned: e.g. a reset at time t and a call at
                // t+31000 clear the counters and release waiters. This call still returns false;
                // the next one can start.
                if(this._timeOfLastReset >0){
                    long timeSinceLastReset = System.currentTimeMillis()-this._timeOfLastReset;
                    if(timeSinceLastReset>30000){
                        this.postTryAgain();
                    }
                }
            connected = true;
        }
        return !connected;
    }

    /**
     * When not connected and a cycle is pending, waits on the latch with waitTime and then
     * rechecks. With waitTime 0, or no cycle, it returns the current state at once.
     */
    public boolean canSend(int waitTime) {
        boolean connected = this.isConnected();
        if (!connected && waitTime > 0 && (this._tryAgainAttempt > -1 || this._clusterTryAgainAttempt > -1)) {
        		JournalLogger.log(8, 153, new String[] {this.getName(), String.valueOf(waitTime)});                
                try {
                    this.waitForTryAgain(waitTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; the connection is still
                    // rechecked below.
                    Thread.currentThread().interrupt();
                }
            connected = this.isConnected();
        }
        return connected;
    }
      
    /**
     * Returns false only when the alias is stopping or stopped. Otherwise it may wait on the latch
     * during a tryAgain cycle and then returns true whatever the connection state, so callers must
     * check isConnected themselves. Unlike canSend, it ignores the cluster counter.
     */
    public boolean waitForReconnect(int waitTime){
        if(this._state.equals(ConnectionAlias.RUNTIME_STATE.STOPPED)||this._state.equals(ConnectionAlias.RUNTIME_STATE.STOPPING))
            return false;

        if (!this.isConnected() && waitTime > 0 && this._tryAgainAttempt > -1) {
            JournalLogger.logDebugPlus(2, 83, 153,new String[] {this.getName(), String.valueOf(waitTime)});
            try {
                this.waitForTryAgain(waitTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return true;
    }

    public ClientSideQueue getOutboundCSQ() {
        return this._csq;
    }

    @Override
    public long getCSQCount() {
       if (this._csq != null) return this._csq.getMessageCount();
       else return 0;
    }

    @Override
	protected void startConnection() throws MessagingSubsystemException {
		if (!isConnected() && this.isEnabled()){
		
			if(ClientAuthType.BASIC.toString().equals(this._clientAuth) && (this._umUser == null || this._umUser.length() == 0 
					|| this._umPwd == null || this._umPwd.length() == 0)){
				throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);
			}
			
            this._state = RUNTIME_STATE.STARTING;
            // Clears any earlier reconnect cycle and releases waiters before the new session is
            // opened.
            postTryAgain();
            try {
                synchronized (this._startStopLock) {
                    this._primarySession = createSession(this._rnameString);

                    if(this.shouldEnableRequestReply()){
                    	// Rebuilt at each start, so a prefix changed since init shows up in the
                    	// request-reply client and channel names.
                    	_requestReplyClientID = Configurator.getHostId() + '_' + this.getPrefix() + "_RequestReplyClient";
                        _requestReplyHandler.startListener();
                    }
                }
            } catch (MessagingSubsystemException e) {
            	setLastError(e);
            	this._state = RUNTIME_STATE.STOPPED;
                closeSessions();
                postTryAgain();
                throw e;
            }
            // On success the last error and failed-attempt count are cleared, and observers
            // receive STARTED.
            this._state = RUNTIME_STATE.STARTED;
            setLastError(null);
            super.setFailedAttempts(0);
            JournalLogger.logInfo(7, 153, this.getName());
            super.setChanged();
            super.notifyObservers(ConnectionAlias.RUNTIME_STATE.STARTED);
        }
    }
    
    @Override
    public void addObserver(Observer o) {
    	super.addObserver(o);
    }
    
    @Override
    public void deleteObserver(Observer o) {
    	super.deleteObserver(o);
    }
    
    /**
     * The primary session has no extra threading and uses this alias's own reconnect and
     * async-error handlers.
     */
    private nSession createSession(String realmDetails) throws MessagingSubsystemException {
        return this.createSession(realmDetails,0,_reconnectHandler,_asyncExceptionListener);
    }
    
    /**
     * Builds attributes from the realm string and creates the session through the factory, passing
     * credentials only for BASIC auth with both user and password set, then initialises it. Errors
     * in attribute or factory setup become MessagingSubsystemException.
     */
    private nSession createSession(String realmDetails, int threadCount,ReconnectHandler reconnectHandler, AsyncExceptionListener asyncExceptionListener) throws MessagingSubsystemException {
		nSession session = null;
		/* Construct a new session attributes object for the given realm details */
		nSessionAttributes sa = null;
		try {
			sa = new nSessionAttributes(realmDetails, 0L);
		} catch (Exception ex) {
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, new String[] { this.getName(), ex.toString() });
		}

		try {
			/*
			 * Use the factory to create a proper nSession object.
			 * If a handler exists use it when creating the session.  Pass in the reconnect handler and authentication mode if any.
			 * If no handler exists then use the old constructor
			 */
			if (reconnectHandler != null) {
				if( ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null){
					session = nSessionFactory.create(sa,reconnectHandler,this._umUser,this._umPwd);
				}
				else {
					session = nSessionFactory.create(sa,reconnectHandler);
				}
			} else {
				if( ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null){
					session = nSessionFactory.create(sa,this._umUser,this._umPwd);
				}
				else {
					session = nSessionFactory.create(sa);
				}
			}
			// A null listener, or a thread count of 0 as passed by the one-argument overload,
			// leaves that feature off.
			if(asyncExceptionListener!= null) {
				session.addAsyncExceptionListener(asyncExceptionListener);
			}
			if(threadCount>0){
				session.enableThreading(threadCount);
			}
		} catch (Exception e) {
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
		}

		try {
			/* Try and connect to the realm */
			session.init(true);
			debug("UM session created and initialized [ID = " + session.getId() + "]");
		} catch (nSecurityException sec) {
			session.close();
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString());
		} catch (nRealmUnreachableException rue) {
			session.close();
			throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, rue.toString());
		} catch (nSessionNotConnectedException snce) {
			session.close();
			throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, snce.toString());
		} catch (nSessionAlreadyInitialisedException ex) {
			JournalLogger.logDebugPlus(1, 47, 153);
		}

		return session;
	}

    /**
     * Returns the shared primary session rather than a new one. It refuses unless the state is
     * exactly STARTED, so producers get ResourceUnavailableException during STARTING or
     * RECONNECTING.
     */
    public nSession getProducerSession() throws MessagingSubsystemException, ResourceUnavailableException  {
        if(!this._state.equals(ConnectionAlias.RUNTIME_STATE.STARTED))
            throw new ResourceUnavailableException(new Exception("cannot create multiplexed session - alias is not started. State = " + this._state.name()));

        if (this._primarySession == null)
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_CREATE_MP_SESSION_NULL);

        return this._primarySession;
    }

    @Override
	protected synchronized void stopConnection() {
    	_state = RUNTIME_STATE.STOPPING;
        // Releases any thread waiting in canSend or waitForReconnect, so it goes back and rechecks
        // the connection.
        postTryAgain();
        closeSessions();
        JournalLogger.logInfo(6, 153, this.getName());
        if(this._requestReplyHandler!=null){
            _requestReplyHandler.stopListener();
        }
        super.setChanged();
        super.notifyObservers(ConnectionAlias.RUNTIME_STATE.STOPPED);
        this._state = RUNTIME_STATE.STOPPED;
    }
      
    /**
     * Close errors are logged at debug level and swallowed, so the stop and failed-start paths
     * carry on. _primarySession is not cleared, so isConnected afterwards depends on the closed
     * session's own status.
     */
    private void closeSessions() {
        synchronized (_startStopLock) {
            try {
                if (_primarySession != null) {
                    _primarySession.close();
                }
            } catch (Exception e) {
                JournalLogger.logDebugPlus(2, 22, 153,new String[] { "prime", this.getName(), e.toString() });
            }
        }
    }
        
    /**
     * Client-library callbacks drive the reconnect cycle. The first disconnect after a start opens
     * the cycle, later disconnects while RECONNECTING count toward the limit, each tryAgain counts
     * toward the same limit, and reconnected closes the cycle.
     */
    private class ReconnectHandler implements nReconnectHandler {
    	@Override
        public void disconnected(nSession session) {
            JournalLogger.logError(998, 153, "--- nReconnectHandler.disconnected: state = " + _state.toString() +"; clusterTryAgainAttempt = " + _clusterTryAgainAttempt);
            // Disconnects during STARTING are ignored; a failed start is handled by
            // startConnection's own error path.
            if (_state.equals(ConnectionAlias.RUNTIME_STATE.STARTING)) {
                return;
            }
            if (_state.equals(ConnectionAlias.RUNTIME_STATE.RECONNECTING)) {
            	// With limit 5, the counter is 0 after the opening disconnect, and the sixth
            	// further disconnect makes it 6, which stops the alias.
            	_clusterTryAgainAttempt++;
            	if (_clusterTryAgainAttempt > getTryAgainMaxAttempts()) {
            		JournalLogger.logError(998, 153, "UM connection alias " + getName() + " was unable to reconnect to a cluster quorum. UM connection alias will now be stopped. IS will continue to attempt to restart the UM connection alias.");
            		stopConnection();
            	}
            }
            else {
               	// First disconnect: record the error, switch to RECONNECTING so isConnected
               	// reports false, and open the cycle, which resets the latch for senders to wait
               	// on.
               	JournalLogger.logError(49,153, new String[] {getName(), String.valueOf(getTryAgainMaxAttempts())});

                setLastError(new MessagingSubsystemException(MessagingBundle.DISCONNECTED_FROM_UM_EX, String.valueOf(getTryAgainMaxAttempts())));

                _state = ConnectionAlias.RUNTIME_STATE.RECONNECTING;

                resetTryAgain();
            }

        }

    	@Override
        public void reconnected(nSession session) {
            JournalLogger.logInfo(50, 153, UMConnectionAlias.this.getName());
            _state = RUNTIME_STATE.STARTED;
            setLastError(null);
            postTryAgain();
            if (_csq != null) {
                _csq.startTask();
            }
            }

    	@Override
        public boolean tryAgain(nSession session) {
            _tryAgainAttempt++;
            if (_tryAgainAttempt > getTryAgainMaxAttempts()) {
                JournalLogger.logInfo(60, 153, new String[] { getName(), String.valueOf(getTryAgainMaxAttempts()) });
                stopConnection();
                return false;
            }
            JournalLogger.logInfo(59, 153, new String[] { getName(), String.valueOf(_tryAgainAttempt), String.valueOf(getTryAgainMaxAttempts()) });
            return true;
        }
    }
    
    /**
     * Asynchronous client errors are only written to the server error log; they do not change the
     * alias state.
     */
    private class AsyncExceptionListener implements nAsyncExceptionListener
    {
    	@Override
        public void handleException(nBaseClientException e) {
            // log the error
            Server.logError(e);
        }
    }

    /**
     * Ends a reconnect cycle: -1 in all three fields is the no-cycle marker tested by canStart,
     * canSend and waitForReconnect, and the post wakes waiters.
     */
    private void postTryAgain() {
       _timeOfLastReset = -1;
       _tryAgainAttempt = -1;
       _clusterTryAgainAttempt = -1;
        _tryAgainLatch.semPost();
    }
   
    /**
     * Opens a cycle at attempt 0 and stamps the time used by canStart's 30000 ms check, then
     * resets the latch for later waiters.
     */
    private void resetTryAgain() {
    	_timeOfLastReset = System.currentTimeMillis();
    	_tryAgainAttempt = 0;
    	_clusterTryAgainAttempt = 0;
        _tryAgainLatch.semReset();
    }
   
    private void waitForTryAgain(int waitTime) throws InterruptedException {
        _tryAgainLatch.semWait(waitTime);
    }

    public nChannel lookupChannel(String channelName) throws MessagingSubsystemException, ResourceUnavailableException {
        return lookupChannel(_primarySession, channelName);
    }
    

    /**
     * Converts :: separators to /, then finds the channel through the given session. A paused or
     * unconnected session maps to ResourceUnavailableException and other lookup failures to
     * MessagingSubsystemException. The descriptor check afterwards only logs and never fails the
     * lookup.
     */
    public nChannel lookupChannel(nSession session, String channelName) throws MessagingSubsystemException, ResourceUnavailableException {
	        // Our channel names have special characters which need to be replaced
	        // before we match up an event definition
	        String name = formatChannelName(channelName);
	
	        // Create an nChannelAttributes object and set the channel name from the event definition
	        nChannelAttributes nca = new nChannelAttributes();
	        
	        nChannel myChannel;
	        try {
	          nca.setName(name);
		        
	            myChannel = null;
	        } catch (nIllegalArgumentException e) {
	            throw new MessagingSubsystemException(e);
	        }
	
	        // lookup a reference to the channel on behalf of the session
	        try {
	            myChannel = session.findChannel(nca);
	        } catch (nChannelNotFoundException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nSessionPausedException e) {
	            throw new ResourceUnavailableException(e);
	        } catch (nUnknownRemoteRealmException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nSecurityException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nSessionNotConnectedException e) {
	            throw new ResourceUnavailableException(e);
	        } catch (nIllegalArgumentException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nUnexpectedResponseException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nRequestTimedOutException e) {
	            throw new MessagingSubsystemException(e);
	        } catch (nIllegalChannelMode e) {
	            throw new MessagingSubsystemException(e);
	        }
	
	        
	        /*
	         * Fetch the channel attributes from the found channel to check whether
	         * protobuf descriptor sets are present.
	         */
	       
	        debug("Channel Lookup channel:" + channelName); 
	        // Attributes are read back from the found channel, so the log reflects what the server
	        // holds.
	        nca = myChannel.getChannelAttributes();
	        try
	        {
		        byte[][] desc = nca.getProtobufDescriptorSets();
		        if (desc != null)
		        {
		        	debug("Got Descriptor channel:" + channelName);
		        }
		        else
		        {

		        	debug("Did Not Get Descriptor channel:" + channelName);
		        }
	        }
	        catch (Throwable ex)
	        {
	        	ex.printStackTrace();
	        }
	        return myChannel;
	}
    
    /**
     * Every :: becomes /, e.g. wm::is::pkg::Doc gives wm/is/pkg/Doc; single colons are left alone.
     */
    public String formatChannelName(String eventName) {
      	return eventName.replace("::","/");
    }

    /**
     * Reverse mapping for names under wm/is/: drop the prefix, turn the last / into : and the
     * remaining ones into dots. E.g. wm/is/a/b/Doc gives a/b then a/b:Doc then a.b:Doc. Names
     * without the prefix pass null to NSName.create.
     */
    public NSName channelNameToDocTypeName(String channelName) {
       String formattedName = null;
       if (channelName.startsWith("wm/is/")) {
         formattedName = channelName.substring(6);
       }

       if (formattedName != null) {
         int sep = formattedName.lastIndexOf("/");
         if (sep != -1) {
           formattedName = formattedName.substring(0, sep) + ':' + formattedName.substring(sep + 1);
           formattedName = formattedName.replace('/', '.');
         }
       }
      debug("channelNameToDocType channel:" + channelName + " Doctype:" + formattedName);
      return NSName.create(formattedName);
    }

	/**
	 * The channel name and TTL come from the event description; a null description throws rather
	 * than returning false.
	 */
	public boolean createChannel(EventDescription ed) throws MessagingSubsystemException {
		if (ed == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "UMConnectionAlias#createChannel.ed");
        }

		String channelName = ed.getBrokerEventTypeName().toString();
		int ttl = ed.getTimeToLive();
		
		return createChannel(channelName, ttl);
	}
	
    /**
     * Returns true when a new channel was made. When the channel already exists it returns false,
     * after recreating it if its protobuf descriptor differs. All admin work goes through a
     * separate realm node that is closed in finally.
     */
    protected boolean createChannel(String channelName, long ttl) throws MessagingSubsystemException {
    	debug("Create UM Channel:" + channelName); 
    	byte[][] descriptors = null;
    	String formattedChannelName = formatChannelName(channelName);
        boolean isCreated = false;
        nRealmNode node=null;
        nChannelAttributes channelAttributes = null;
        nACL channelAcl = null;
        
        try {
      	  	
        	// Finds the document type behind the channel so its protobuf descriptors can be
        	// attached.
        	NSName nsrName = channelNameToDocTypeName(formattedChannelName);
            NSNode nsr = Namespace.current().getNode(nsrName);
            if ((nsr instanceof com.wm.lang.ns.NSRecord)) {
            	// Compiles descriptors when protobuf is not disabled and none are cached yet; a
            	// compile error aborts creation.
            	if (!((NSRecord)nsr).isDisableProtoBuf() && ((NSRecord)nsr).getProtoBufDescriptorBytes() == null) {
            		debug("Compiling protobuf for:" + channelName); 
            		try {
            			String protobufString = ProtobufUtil.doctypeToProtobuf((NSRecord)nsr);
            			if (protobufString != null) {
            				ProtobufUtil.compileProto((NSRecord)nsr, protobufString);
            			}
            		} catch (ProtoBufException ex) {
            			throw new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED,
            					new String[]{"create channel", ex.toString()});
            		}
            	}
            
            	if (((NSRecord)nsr).isProtobuf()) {
            		byte[] bytes = ((NSRecord)nsr).getProtoBufDescriptorBytes();
            		if (bytes != null) {
            			// Only one descriptor set is sent; slot 0 is then replaced by the record's
            			// own byte array.
            			descriptors = new byte[1][bytes.length];
            			descriptors[0] = bytes;
            		}
            	}
            }

        	// The admin node follows the same credential rule as createSession: BASIC with both
        	// user and password set.
        	nSessionAttributes sessionAttributes = new nSessionAttributes(this._rnameString);
        	
        	if( ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null){
        		node = new nRealmNode(sessionAttributes,this._umUser,this._umPwd);
        	}
        	else {
        		node = new nRealmNode(sessionAttributes);
        	}
            // Waits for the realm namespace with a 60000 limit before creating anything.
            node.waitForEntireNameSpace(60000);

            channelAcl = this.createNirvanaAcl();

            channelAttributes = new nChannelAttributes(formattedChannelName);

            channelAttributes.setType(3);
            channelAttributes.setTTL(ttl);
            channelAttributes.setClusterWide(true);  // Set the channel to be a cluster wide channel
            channelAttributes.useJMSEngine(true); // Indicate that this channel can be used as a JMS channel
            channelAttributes.setChannelMode(100);
            channelAttributes.getProperties().setPerformAutomaticMaintenance(true);  // Indicate that the channel will implement TTL automatically

            if (descriptors != null) {
            	channelAttributes.setProtobufDescriptorSets(descriptors);
                debug("Channel set Protobuf Descriptors:" + channelName);
            }

            try {
            	node.createChannel(channelAttributes, 0L, channelAcl); //Create the channel
            } catch (nSecurityException e) {
            	  // A cluster-wide create refused on security grounds is retried once as local; a
            	  // second failure goes to the outer handlers.
            	  channelAttributes.setClusterWide(false);
            	  node.createChannel(channelAttributes, 0L, channelAcl); //Retry as a non cluster wide channel
            }
            
            isCreated = true;
            return isCreated;
        
        
        } catch (nChannelAlreadyExistsException ncaee) {
        // With no descriptors, an existing channel is left as it is. Otherwise its first
        // descriptor set is compared byte for byte with the new one, and on a mismatch the channel
        // is deleted and recreated with the attributes and ACL built above. The lookup uses the
        // producer session, so this branch needs the alias STARTED.
        try
        {
        	// Recreate the existing channel only if its descriptor differs
        	debug("Existing Channel Found During Create:" + formattedChannelName); 
		     if (descriptors != null)
		     { 
		    	  	   nSession session = this.getProducerSession();
		               nChannel existingChannel = lookupChannel(session, channelName);
		               nChannelAttributes existingNca = existingChannel.getChannelAttributes();
		    	  	   byte[][] existingDesc = existingNca.getProtobufDescriptorSets();
		    	  	   if ((existingDesc != null) && (Arrays.equals(existingDesc[0], descriptors[0]))) // make sure descriptor byte id same
		    	  	   {
		    	  		   //Channel exists with same protobuf
				           debug("Matching Descriptor definition found, skipping recreate:" + channelName); 

		    	  	   }
		    	  	   else
		    	  	   {
		    	  		debug("Deleting existing Channel:" + formattedChannelName); 
					    	// deleteChannel returns false without deleting when the primary
					    	// session is missing or disconnected; the create below is still
					    	// attempted.
					    	deleteChannel(formattedChannelName);
					    	debug("Creating Again existing Channel:" + formattedChannelName); 
					    	node.createChannel(channelAttributes, 0L, channelAcl); //Create the channel
		    	  	   }
		     }
        } catch (Throwable ex) {
        	debug("Error recreating existing Channel:" + formattedChannelName); 
        	throw new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED,
        			new String[]{"create channel", ex.toString()});
        }
        
        } catch (Throwable e) {
        	// Rethrows MessagingSubsystemException unchanged, including ones from the
        	// already-exists branch, and wraps anything else as a failed admin operation.
        	if (e instanceof MessagingSubsystemException) {
        		throw (MessagingSubsystemException)e;
        	}
            	throw new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED,
                    new String[]{"create channel", e.toString()});
        } finally {
          // Closing here covers the success, already-exists and failure paths alike.
          if (node != null) {
              node.close();
          }
        }
        // Reached only through the already-exists branch, so the value returned is false.
        return isCreated;
    }

    /**
     * The subject is the BASIC user, or the JVM's user.name property otherwise, with @* appended,
     * e.g. user app gives app@*.
     */
    private nACL createNirvanaAcl() throws nBaseAdminException {
        //grant permission to the user the alias connects as, from any host
        String subject = (ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null
                ? this._umUser : System.getProperty("user.name")) + "@*";
        return createNirvanaAcl(subject);
    }

    private nACL createNirvanaAcl(String subject) throws nBaseAdminException {
        //create the ACL that controls access to the UM server's channel
        nACL channelAcl = nLeafNode.createACL();

        // grants full privileges to the given subject
        nChannelACLEntry entry = new nChannelACLEntry(subject);
        entry.setFullPrivileges(true);
        channelAcl.add(entry);

        return channelAcl;
    }

    public boolean deleteChannel(EventDescription ed)throws MessagingSubsystemException {
		if (ed == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "UMConnectionAlias#deleteChannel.ed");
        }

		// Formatting here means the private overload always receives a / separated name.
		String channelName = formatChannelName(ed.getBrokerEventTypeName().toString());
		
		return deleteChannel(channelName);
    }

    /**
     * Needs a connected primary session, otherwise returns false. It first tries a cluster-wide
     * delete and falls back to local after a security refusal. Any other error becomes
     * MessagingSubsystemException.
     */
    private boolean deleteChannel(String channelName) throws MessagingSubsystemException {
        if (_primarySession != null && _primarySession.isConnected() ) {
            try {
              nChannelAttributes channelAttributes = new nChannelAttributes(channelName);
              channelAttributes.setClusterWide(true);
              try {
            	  _primarySession.deleteChannel(channelAttributes);
            	  return true;
              } catch (nChannelNotFoundException e) {

              } catch (nSecurityException e) {
            	                // no rights to delete the channel cluster-wide, so retry the delete locally
                  try {
                    channelAttributes.setClusterWide(false);
                    _primarySession.deleteChannel(channelAttributes);
                    return true;
                  } catch (nChannelNotFoundException e2) {
                    // channel doesn't exist either locally or cluster-wide
                    e2.printStackTrace();
                 }
              }
              // Reached when the channel was not found in either attempt.
              return false;
            } catch (Throwable e) {
            	throw new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED,
            			new String[]{"delete channel", e.toString()});
            }
        }
        return false;
    }
    
    /**
     * Returns the channel's existing named object or creates a shared one; a not-found lookup is
     * expected and falls through to creation. The trigger only supplies the name used in logs.
     */
    public nNamedObject registerNamedObject(nChannel channel, String nameStr, Trigger trigger) throws MessagingSubsystemException {
        nNamedObject nameObj = null;
        String name = trigger == null ? "IS named object" : trigger.getName();
        try {
            nameObj = channel.getNamedObject(nameStr);
        } catch (nNameDoesNotExistException e) {
            // created below
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
        if (nameObj == null) {
            try {
                // Creation is attempted only when the lookup returned nothing. An
                // unexpected-response failure gets one retry below, and other client errors are
                // wrapped.
                nameObj = channel.createSharedNamedObject(nameStr, true, true, -1L);
                JournalLogger.logDebugPlus(2, 95, 153, new String[] { name, nameStr, channel.getName() });
            } catch (nUnexpectedResponseException e) {
                // retry with the second flag turned off
                try {
                    nameObj = channel.createSharedNamedObject(nameStr, true, false, -1L);
                    JournalLogger.logDebugPlus(2, 95, 153, new String[] { name, nameStr, channel.getName() });
                } catch (nBaseClientException e2) {
                    throw new MessagingSubsystemException(e2);
                }
            } catch (nBaseClientException e) {
                throw new MessagingSubsystemException(e);
            }
        }
        return nameObj;
    }
    
	/**
	 * Uses a short-lived session of its own, built with the alias's handlers, so the primary
	 * session is untouched. A missing name is ignored, other errors are logged rather than thrown,
	 * and the session is closed in finally.
	 */
	public void removeNamedObject(String realmDetails, String channelName, String nameStr) {
        nChannel channel = null;
        nSession tempSession = null;
        try {
            tempSession = createSession(realmDetails);
            channel = lookupChannel(tempSession, channelName);
            channel.delNamedObject(nameStr);
            JournalLogger.logInfo(104, 153, new String[] { nameStr, channelName, getName() });
        } catch(nNameDoesNotExistException e){
        	//ignore
        }catch (Throwable e) {
            JournalLogger.logError(105, 153, new String[] { nameStr, channelName, getName(), e.toString() });
        } finally {
            if (tempSession != null)
                tempSession.close();
        }
    }
	
	/**
	 * Checks the debug level first and adds the class prefix, so disabled debug logging costs only
	 * the level check.
	 */
	private void debug(String msg) {
		boolean debug = JournalLogger.isLogEnabledDebugPlus(1, 1, 154);
		if (debug) {
			JournalLogger.logDebugPlus(1, 1, 154, "UMConnectionAlias - " + msg);
		}
	}
}
