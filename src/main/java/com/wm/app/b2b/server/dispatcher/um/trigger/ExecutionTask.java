package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ProtobufMessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * The main Thread pool will execute instances of this class to asynchronously
 * handle the processing of 1 message. 
 */
public class ExecutionTask implements Runnable 
{

	/**
	 * Read once when the class loads, so changing the property takes effect only for classes
	 * loaded afterwards. When false, every message gets its own session, which is deleted after
	 * processing.
	 */
	private static boolean _reuseSession = Config.getBooleanProperty(false, "watt.server.messaging.trigger.reuseSession");
	private static RedeliveryCountInDoubtResolver _inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance(); 
	protected UMConnectionAlias _alias;
	protected nConsumeEvent _event;
	protected Trigger _trigger;
	private Session  _serverSession;
	private UMMessage _umMessage;
	
	private String _pdtName          = null;
	private ControlledTriggerSvcThreadPool _threadPool;
	private TriggerOutputControl _toc;
	private static SessionManager _ssnMgr;
	private static final boolean _suspendOnError = Config.getBooleanProperty(false, "watt.server.trigger.preprocess.suspendAndRetryOnError");
	protected boolean _debugTrace;
	/**
	 * Enables trace messages for exhaustive trigger debugging.
	 */
	public static final String DEBUG_TRACE_PROPERTY = "watt.server.messaging.debugTrace";
	
	/**
     * Construct a ExecutionTask for this trigger to handle in a thread.
     */
	protected ExecutionTask (UMConnectionAlias alias, nConsumeEvent event, String pdtName,
			Trigger t, TriggerOutputControl toc, ControlledTriggerSvcThreadPool threadPool, boolean debugTrace) throws CommException
	{
		// With no document type name given, it is derived from the event's channel. For example,
		// "/orders/New" becomes "orders::New" and is then resolved in the registry.
		if(pdtName == null)
		{
			String chName = event.getChannelName();
			// A null or empty channel name fails the constructor before any field is set.
			if(chName == null || chName.length() < 1)
			{
				throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR, 
						new String[] {t.getName(), "ExecutionTask cound not find channel name."}); 
			}
			//Remove the leading '/' from channelname.
			if(chName.startsWith("/"))
			{
				// Strip the leading slash so the encoded name does not start with "::".
				chName = chName.substring(1);
			}
			
			//Replace / with :: to resolve correct name.
			String encodedChName =  chName.replace("/","::");
			
			NSName n = EventTypeRegistry.current().resolve(Name.create(encodedChName));
			if (n == null)
	    	{
	    		throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR,  
	    				new String[] {t.getName(), "Event Type " + chName + " cannot be resolved to a publishable document type."});
	    	}
			//get pdt name.
	    	pdtName  = n.getFullName();
		}
		_pdtName = pdtName;
		_alias = alias;
		_event = event;
		_trigger =  t;
		_threadPool = threadPool;
		_toc = toc;
		// Boolean(String) is true only for "true", ignoring case, so an unset property gives
		// false. The per-trigger key, such as "watt.server.messaging.debugTrace.T1", is checked
		// only when the global key is not true.
		_debugTrace = (new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY))).booleanValue();
		if (!_debugTrace) {
		    String local = DEBUG_TRACE_PROPERTY + "." + t.getName();
		    _debugTrace = (new Boolean(System.getProperty(local))).booleanValue();
		}
	}

	/**
	 * thread.run, processes the single message of this task.
	 */
	public void run() {
		try {
			String currentThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(currentThreadName + " - Trigger ExecutionTask - " + this._trigger.getName());
			processMessage();
		}
		finally {
			// Runs even if processing throws, so the pool and output control are always told this
			// task finished.
			_threadPool.onComplete();
			_toc.onComplete();
		}
	}

	/**
	 * This method handles the bulk of the processing involved in executing trigger messages.
	 * 
	 * Note: can get here through nConsumeEvent or nProtobufEvent.
	 *
	 */
	private void processMessage(){
		// A null event is neither processed nor acked, but run() still releases its slot.
		if (_event == null) {
			return;
		}

		boolean shouldAck = true;
		boolean shouldProcess = true;
		boolean preprocessOk = false;
		boolean processOk = false;
		boolean suspendTrigger = false;

		try {

			// 1. do pre processing.
			// 2. do processing (user level).
			// 3. do post processing.
			try {
				// False means the in-doubt check rejected the message. It is then acked without
				// being processed.
				preprocessOk = preprocess(_event);
				if(!preprocessOk) {
					shouldAck = true;
					shouldProcess = false;
				}
				if (_debugTrace) {
					// message ID, delivery count, preprocessOk, shouldAck, shouldProcess, suspendTrigger
					JournalLogger.logDebugPlus(4,
							998,
							153,
							"(PreProcessing-Done) MsgId='" + (_umMessage==null?"NULL":_umMessage.getMsgID()) + "', "
									+ "RedeliveredCount='"+ (_umMessage==null?"NULL":_umMessage.getDeliveryCount()) + ", "
									+ "preprocessOk='"+preprocessOk+"', "
									+ "shouldAck='"+shouldAck+"', "
									+ "shouldProcess='"+shouldProcess+"', "
									+ "suspendTrigger="+suspendTrigger+"'");
				}
			}
			catch(MessagingCoderException jmsce) {
				// Acked only when suspend-on-error is off, as other preprocessing failures are; with
				// it on, the event is rolled back and decoded again once the trigger resumes.
				JournalLogger.logCritical(89, 153, _trigger.getName(), jmsce);
				// If decoding throws, _umMessage stays null, and postprocess asks the event
				// whether it is persistent.
				shouldAck = !_suspendOnError;
				shouldProcess = false;
				suspendTrigger = true;
			}
			catch (ISRuntimeException rte) {
				JournalLogger.logError(41, 153, _trigger.getName(), rte);
				// Acks only when suspend-on-error is off. Otherwise the message is rolled back.
				shouldAck = handlePreProcessingRTE(_umMessage, rte);
				shouldProcess = false;
				suspendTrigger = true;
			}
			catch (Throwable ex) {
				JournalLogger.logError(41, 153, _trigger.getName(), ex);
				shouldAck = true;
				shouldProcess=false;
				handlePreProcessingException(_umMessage, ex);
			}
			// Both flags are needed: exceptions clear shouldProcess, and a rejected duplicate
			// clears preprocessOk.
			if(shouldProcess && preprocessOk) {
				if(_umMessage != null) {
					try {
						// processOk stays false on any exception, so postprocess skips in-doubt
						// completion for failed messages.
						process(_umMessage);
						processOk = true;
						if (_debugTrace) {
							// message ID, preprocessOk, shouldAck, shouldProcess, suspendTrigger
							JournalLogger.logDebugPlus(4,
									998,
									153,
									"(Processing-Done) MsgId='" + (_umMessage==null?"NULL":_umMessage.getMsgID()) + "', "
											+ "preprocessOk='"+preprocessOk + "', "
											+ "shouldAck='"+shouldAck+"', "
											+ "shouldProcess='"+shouldProcess+"', "
											+ "suspendTrigger='"+suspendTrigger+"'");

						}
					}
					// user level process.
					catch (ISRuntimeException rte) {
						JournalLogger.logError(42, 153, _trigger.getName(), rte);
						shouldAck = handleProcessingRTE(_umMessage, rte);
					}
					catch (RetryInterruptedException rie) {
						// A retry was interrupted; nothing to do here.
					}
					catch (Throwable ex) {
						JournalLogger.logError(42, 153, _trigger.getName(), ex);
						shouldAck = true;
						handleProcessingException(_umMessage, ex);
					}

				}
			}
			try {
				// Always runs, even after a preprocessing failure, so every message is either
				// acked or rolled back. _umMessage may be null here.
				postprocess(_umMessage, _event, processOk, shouldAck);
				if (_debugTrace) {
					// message ID, preprocessOk, processOk, shouldAck, shouldProcess, suspendTrigger
					JournalLogger.logDebugPlus(4,
							998,
							153,
							"(PostProcessing-Done) MsgId='" + (_umMessage==null?"NULL":_umMessage.getMsgID()) + "', "
									+ "preprocessOk='"+preprocessOk+"', "
									+ "processOk='"+processOk+"', "
									+ "shouldAck='"+shouldAck+"', "
									+ "shouldProcess='"+shouldProcess+"', "
									+ "suspendTrigger='"+suspendTrigger+"'");
				}
			}
			catch (Throwable t) {
				// A postprocessing failure is only logged, so session cleanup still runs.
				JournalLogger.logError(43, 153, _trigger.getName(), t);
			}
			// Suspension happens after the ack or rollback has been sent.
			if(_suspendOnError) {
				if(suspendTrigger) {
					suspendThisTrigger();
				}
			}
		} finally {
			// Only per-execution sessions are deleted. A reused trigger session stays open.
			if (!_reuseSession) {

				if (_serverSession != null) {
					try {
						getSessionManager().deleteContext(_serverSession.getSessionID());
						_serverSession = null;
					} catch (Exception e) {
						JournalLogger.logError(9998, 134, e);
					}
				}
			}
		}
	}

	/**
	 * Must run on a ServerThread, otherwise the cast throws. It sets the invoke state, user, retry
	 * settings, envelope and session for the message.
	 */
	protected void setup(UMMessage umMessage) {
		InvokeState iState = null;
		// the current thread serves this message.
		ServerThread svr_thread = (com.wm.app.b2b.server.ServerThread) Thread.currentThread();

		// need invokestate and other info for this thread
		iState = new InvokeState();
		svr_thread.setInvokeState(iState);

		// set execute user on message
		iState.setUser(new User(_trigger.getExecuteUser()));

		// set max Retry and retry delay
		iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
		iState.setRetryDelay(_trigger.getRedeliveryDelay());

		//mark as trigger service call,
		iState.setFromTrigger(true);

		//sets ProtocolInfo for user.
		iState.setProtocolInfoIf(getProtocolInfoIf(umMessage));

		// incoming envelope.
		//this would be the _env at root level of the document.
		IData data = umMessage.getIData();
		if(data != null) {
			IDataCursor dataCr = data.getCursor();
			IData env = IDataUtil.getIData(dataCr, "_env");
			if(env != null) {
				iState.setIncomingMsgEnvelope(env);
			}
		}
		// Setup the users session
		if (_reuseSession) {
			// get session for this trigger.
			_serverSession = _trigger.getSession();
		} else {
			// get a new session.
				String name = _trigger.getName()+umMessage.getMsgID();

				try{
					// Each per-execution session is named after the trigger name plus the message
					// ID. If creation fails, the error is logged and the invoke state gets
					// whatever _serverSession holds.
					_serverSession = getSessionManager().createContext(Long.MAX_VALUE, name);
					_serverSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
				}catch(Exception e){
					JournalLogger.logCritical(999, 153, "unable to retrieve IS session: " + e);
				}
		}		
		// set session on invokeState.
		iState.setSession(_serverSession);

	}

	/**
	 * Order matters: decode, then setup, then the duplicate check, so the check runs with the
	 * message's invoke state in place.
	 */
	protected boolean preprocess(nConsumeEvent event) throws ISRuntimeException, MessagingCoderException
	{
		/*
		 * Decode the message, then set up session, invokeState...
		 */
		MessageCoder coder = (event instanceof nProtobufEvent) ? new ProtobufMessageCoder() : _trigger.getUMMessageCoder();
		_umMessage = coder.decode(event,_pdtName);
		
		setup(_umMessage);
		
		return checkForDuplicates(_umMessage);
	}

	protected void process(UMMessage umMessage) throws Exception, ISRuntimeException {

		_trigger.processMessage(umMessage);
	}

	/**
	 * success decides only whether the in-doubt entry is completed or removed. ack decides between
	 * ack and rollback.
	 */
	protected void postprocess(UMMessage umMessage, nConsumeEvent event, boolean success, boolean ack) throws Exception{
		
		if (success) {
			completeInDoubtResolver(umMessage, ack);
		}

		/*
		 * Acknowledge manually unless auto-acknowledge is used.
		 */
		if(!isAutoAcknowledge()) {
			// A transport ack size below 2 acks synchronously. For example, size 1 is synchronous
			// and size 5 is not.
			boolean synchronousAck=( _trigger.getTransportAckSize() < 2);
			// A non-persistent message is acked even when ack is false; one whose decode failed
			// is persistent as its event is.
			if(ack == true || !(umMessage == null ? event.isPersistant() : isPersistent(umMessage))) {
				// non persistent messages are always acked.
				try{
					event.ack(synchronousAck, false);
				}catch(NoSuchMethodException nsm){
					JournalLogger.logCritical(79, 153);
					// Rethrown after logging. processMessage catches and logs it.
					throw nsm;
				}
				if (_debugTrace) {
					JournalLogger.logDebugPlus(2,
							45,
							153, _trigger.getName());
				}
			}
			else {
				// nack or no ack.
				try{
					event.rollback(true, false);
					// log the rollback.
					JournalLogger.logInfo(46, 153, _trigger.getName());
				}
				catch(NoSuchMethodException nsm){
					JournalLogger.logCritical(79, 153);
					throw nsm;
				}

			}
		}
	} 

	/**
	 * Only persistence messages are tracked for restartability.
	 * If the message is successfully processed, update the db accordingly so that IDR is handled properly.
	 * 
	 * @param umMessage
	 * @param ack
	 */
	private void completeInDoubtResolver(UMMessage umMessage, boolean ack) {
		// History entries are kept only for persistent messages, and only when both in-doubt
		// detection and history resolution are on.
		if (umMessage != null
				&& _trigger.getInDoubtDetection()
				&& _trigger.getResolveWithHistory()
				&& isPersistent(umMessage)) {

			// On ack, we need to complete the process.
			// Otherwise, remove the registration as we do not want to complete the message 
			if (ack) {

				try {
					ackInDoubtResolver(umMessage);
				}
				catch (Exception ex) {
					JournalLogger.logError(84, 153, ex);
				}
			}
			else {
				// remove the entry.
				try {
					removeInDoubtResolverEntry(umMessage);
				}
				catch (Exception ex) {
					JournalLogger.logError(85, 153, ex);
				}
			}
		}
	}
	
	private void ackInDoubtResolver(UMMessage umMessage) throws InDoubtException {
		HashMap<String, String> information = new HashMap<String,String>();
		information.put("TRIG_NAME", _trigger.getUniqueId());
		information.put("TRIG_DISP_NAME", _trigger.getName());
		// The expiry is an absolute time in milliseconds. For example, a TTL of 3600000 expires
		// one hour from now.
		long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
		information.put("EXP_TIME", String.valueOf(expTime));
		_inDoubtResolver.markComplete(umMessage, information);
	}

	private void removeInDoubtResolverEntry(UMMessage umMessage) throws SQLException, InDoubtException {
		// delete the db entry through the JDBCHandler.
		MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
		jdbcHandler.deleteUUID(_trigger.getUniqueId(), umMessage.getMsgID());
	}

	
	private boolean isAutoAcknowledge() {
		// Always false, so postprocess always takes the manual ack or rollback path.
		return false;
	}

	private boolean isPersistent(UMMessage umMessage) {
		// A null message counts as non-persistent.
		return (umMessage == null ? false : (umMessage.getEventDescription().getStorageType() == 1));
	}

	/**
	 * Checks the message against the in-doubt resolver.
	 * 
	 * @param umMessage
	 * @return false if the message must not be processed
	 * @throws ISRuntimeException if the in-doubt resolution fails
	 */
	private boolean checkForDuplicates(UMMessage umMessage) throws ISRuntimeException {
		boolean status = true;
		
		if (umMessage != null
				&& _trigger.getInDoubtDetection()
				&& isPersistent(umMessage)) {
			HashMap<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("TRIG_NAME", _trigger.getUniqueId());
			conditions.put("TRIG_DISP_NAME", _trigger.getName());
			conditions.put("UUID", umMessage.getMsgID());
			// convert delivery count/redelivered into a red. count for IDR
			String redCount = "0";
			// A message that is redelivered with delivery count 3 is reported as ">0". A first
			// delivery is reported as "0".
			if (umMessage.isRedelivered() && umMessage.getDeliveryCount() > 0) {
				redCount = ">0";
			}
			conditions.put("RED_COUNT", redCount);
			if (_trigger.getResolveWithHistory()) {
				conditions.put("MSG_HIST", "Y");
				conditions.put("TBL_VAL", null);
			} else {
				conditions.put("MSG_HIST", "N");
			}
			if (_trigger.getResolverServiceName() != null) {
				conditions.put("RES_SVC", "Y");
				conditions.put("SVC_EXEC", null);
				conditions.put("R_S_NAME", _trigger.getResolverServiceName().getFullName());
			} else {
				conditions.put("RES_SVC", "N");
			}
			conditions.put("TPT", WmMessagingProtocolInfoImpl.SubProtocol.UM);
			// The transport name is the alias prefix followed by the trigger name.
			conditions.put("TPT_NAME", this._alias.getPrefix()+ _trigger.getName());
			long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
			conditions.put("EXP_TIME", String.valueOf(expTime));
			status = _inDoubtResolver.resolveDocument(umMessage, conditions);
		}
		return status;
	}


	/**
	 * Method invoked when a RTE occurs during the preprocessing stage of the message.
	 * 
	 * Wrapped causes handled separately:
	 * - ConnectionException
	 * - SQLException (with History DB)
	 * 
	 * When suspend on error is not configured, the method returns "true" to acknowledge the message. 
	 * 
	 * @param umMessage
	 * @param rte
	 * @return whether the message should be acknowledged
	 */
	private boolean handlePreProcessingRTE(UMMessage umMessage, ISRuntimeException rte) {
		// With suspend-on-error off, every preprocessing runtime failure acks the message.
		if (_suspendOnError) {
			// Determine the type:
			Throwable wrappedException = rte.getWrappedException();
			if (wrappedException instanceof ConnectionException) {
				JournalLogger.logError(86, 153,
						new String[] {_trigger.getName(), wrappedException.toString() });
			} else if (wrappedException instanceof SQLException) {
				JournalLogger.logError(87, 153,
						new String[] {_trigger.getName(), wrappedException.toString() });
				// For database failures, the monitoring service is switched to the history
				// database monitor before the trigger is registered.
				_trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
				TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
				try {
					trm.addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
				}
			} else {
				// any other failure:
				if (_trigger.getResourceMonitoringSvcName() != null) {
					TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
					try {
						trm.addTrigger(_trigger);
					} catch (Exception ex) {
						JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
					}
				}
			}
			// in ALL cases for preprocessing, the interaction with the broker needs to be aborted.
			return false;
		} else {
			// A false result above leads to a rollback in postprocess.
			return true;
		}		
	}
	
	private void handlePreProcessingException(UMMessage umMessage, Throwable ex) {
		// All variable errors will just suspend the trigger if so configured.
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}
	
	/**
	 * Handle a RTE thrown during the processing of the message.
	 * 
	 * @param umMessage
	 * @param rte
	 * @return whether the message should be acknowledged
	 */
	private boolean handleProcessingRTE(final UMMessage umMessage, ISRuntimeException rte) {
		// Before the trigger's last delivery attempt a transient error only rolls the event back, for
		// redelivery.
		if (!(rte instanceof ISUnrecoverableRuntimeException)
				&& umMessage.getDeliveryCount() + 1 < _trigger.getMaxDeliveryAttempts()) {
			return false;
		}
		// Action 1 suspends the trigger and withholds the ack. Any other action acks, and suspends
		// only when serial suspend-on-error is set.
		if (_trigger.getRedeliveryFailureAction() == 1) {
			// wm IS trigger.
			suspendThisTrigger();

			if (_trigger.getResourceMonitoringSvcName() != null) {
				TriggerResourceMonitor trm;
				try {
					trm = TriggerResourceMonitor.getInstance();
					trm.addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
				}
			}
			// resources failed. The message must not be acknowledged and the trigger is marked for suspension.
			return false;
		} else {
			if (_trigger.getSerialSuspendOnError()) {
				suspendThisTrigger();
			}
			return true;
		}
	}

	/**
	 * Handle a throwable thrown during the processing of the message.
	 * 
	 * @param umMessage
	 * @param ex
	 */
	private void handleProcessingException(UMMessage umMessage, Throwable ex) {
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}
	/**
	 * Obtain the shared session manager, creating it on first use.
	 * 
	 * @return the session manager
	 */
	private SessionManager getSessionManager() throws Exception{
		// Created on first use and shared by all tasks through the static field.
		if (_ssnMgr == null) {
			_ssnMgr = SessionManager.create();
		}
		return _ssnMgr;
	}

	/**
	 * Suspend the trigger: message retrieval and message processing.
	 */
	private void suspendThisTrigger() {
		try {
			TriggerFacade facade = new TriggerFacade(this._trigger);
			// Both processing and retrieval are suspended. A failure is logged rather than thrown,
			// so the caller's cleanup continues.
			facade.setProcessingSuspended(true, false, true);
			facade.setRetrievalSuspended(true, false, true);
		} catch (Throwable t) {
			Server.logError(t);
			JournalLogger.logCritical(999, 153, "unable to suspend trigger: " + t);
		}
	}

	/**
	 * Builds the ProtocolInfo for the message.
	 * @return info
	 */
	private ProtocolInfoIf getProtocolInfoIf(UMMessage umMessage) {
		String replyTo = null;
		// With no reply-to name in the header, replyTo stays null.
		if (umMessage.getMessage().getHeader().getReplyToName()!=null) {
			replyTo = new String(umMessage.getMessage().getHeader().getReplyToName());
		}
		return new WmMessagingProtocolInfoImpl(WmMessagingProtocolInfoImpl.SubProtocol.UM, _alias.getName(), _trigger.getName(),
				_pdtName, umMessage.getDeliveryCount(), replyTo);
	}
	
	/**
	 * Returns if the system property for error handling is set.
	 * @return
	 */
	public static boolean isSuspendOnError() {
		return _suspendOnError;
	}
	
}
