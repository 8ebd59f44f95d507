package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.util.List;
import java.util.Random;

/**
 * Runnable listener for a Universal Messaging trigger.
 */

public class Listener implements Runnable
{
	/**
	 * maximum wait time - 7 seconds
	 */
	private static final int MAX_WAIT = 7000; //ms

	/**
	 * minimum wait time - 1 second
	 */
	private static final int MIN_WAIT = 1000; //ms

	/**
	 * Full debug logging (i.e., log "currently running")
	 */
	private static final boolean _debugLog = Config.getBooleanProperty(false, "watt.qa.listener.debug");

	/**
	 * Listener state
	 */
	private enum STATE
	{
		INIT,               //Initialized, not started
		RUNNING,            //Started
		RECONNECTING,       //reconnecting
		/**
		 * The consumer loop treats this like a stop and exits, while go() waits on the stop latch.
		 */
		PREPARING_TO_STOP,  //suspend/resume processing while waiting for remaning processors to complete
		STOPPING,
		STOPPED             //Stopped
	}

	/**
	 * Current state of listener
	 */
	private STATE                _state = STATE.INIT;

	/**
	 * Alias for this listener.
	 */
	private UMConnectionAlias    _alias;

	/**
	 * The trigger this listener is doing work for.
	 */
	private Trigger              _trigger;

	/**
	 * The UM session.
	 */
	private nSession             _session;

	/**
	 * nConsumeEvent queue (from UM subscribers)
	 */
	private TriggerQueue         _messageQueue;


	/*
	 * Cached variables.
	 */

	/**
	 * The trigger's rname string.
	 */
	private String               _realmDetails;

	/**
	 * The trigger's channel/filter pairs.
	 */
	private List<UMChannelFilterPair> _channelFilterPairs;

	/**
	 * The ThreadPool.
	 */
	private ControlledTriggerSvcThreadPool _threadPool;

	/**
	 * The TriggerOutputControl.
	 */
	private TriggerOutputControl _toc;


	/*
	 * Listener controls
	 */
	/**
	 * Synchronization lock for stop() method
	 * so no more than one thread attempts to stop the listener
	 */
	private Object               _stopLock = new Object();

	/**
	 * Synchronization latch for suspending/resuming processing.
	 */
	private LatchedSemaphore     _suspendLatch = new LatchedSemaphore(true);// true by default

	/**
	 * Reconnect handler.
	 */
	private ReconnectHandler _reconnectHandler = new ReconnectHandler();

	/**
	 * Async Exception handler.
	 */
	private AsyncExceptionListener _asyncExceptionListener = new AsyncExceptionListener();

	/**
	 * Random number generator for thread sleeps.
	 */
	private Random               _random = new Random();


	/**
	 * Messaging Listener.
	 */
	private MessageListener      _messageListener = null;
	/**
	 * UM Channels to subscribe to.
	 */
	private nChannel[]           _messageListenerChannelAry = null;
	/**
	 * Lock for starting/stopping messageListener.
	 */
	private Object               _messageListenerStartStopLock = new Object();
	/**
	 * Is messageListener subscribed.
	 * Includes more than just messageListener.isRunning();
	 * also makes sure our objects have been created
	 */
	private boolean              _messageListenerRunning = false;


	/**
	 * Is queue throttling active?
	 */
	private boolean _isThrottled = false;

	/**
	 * LatchedSemaphore for stopping messageListener.
	 */
	private LatchedSemaphore _stopLatch = new LatchedSemaphore(true);


	/**
	 * The capacity of the trigger's queue
	 */
	private int _queueCapacity;


	/**
	 * The trigger buffer capacity when throttle is active.
	 */
	private int _throttledQueueCapacity;


	/**
	 * LatchedSemaphore for controlling trigger buffer.
	 */
	private LatchedSemaphore _throttleLatch = new LatchedSemaphore(true);

	/**
	 * Object String Name for this trigger
	 */
	private String _namedObjectString = null;

	public final static String DEBUG_TRACE_PROPERTY =
		"watt.server.messaging.debugTrace";
	protected boolean _debugTrace = new Boolean(
			System.getProperty(DEBUG_TRACE_PROPERTY)).booleanValue();

	public Listener(
			UMConnectionAlias alias,
			Trigger trigger,
			ControlledTriggerSvcThreadPool threadPool)
	throws CommException
	{
		//debug trace
		if (!_debugTrace)
		{
			final String local = DEBUG_TRACE_PROPERTY + '.' + trigger.getName();
			// When the global property is not "true" (case ignored), the per-trigger property
			// "watt.server.messaging.debugTrace.<trigger name>" can still enable tracing. An unset
			// property gives false.
			_debugTrace = new Boolean(System.getProperty(local)).booleanValue();
		}

		_alias = alias;

		_trigger = trigger;

		_threadPool = threadPool;

		//get the trigger output controller
		final TriggerDispatcherStrategy st = TriggerDispatcherStrategy.getInstance();
		try
		{
			_toc = (TriggerOutputControl)st.find(trigger.getName());
		}
		catch (Exception e)
		{
			// Any failure finding the output control is reported as a MessagingSubsystemException,
			// so construction fails.
			throw new MessagingSubsystemException(
					MessagingBundle.TRIGGER_UNEXPECTED_ERROR,
					new String[] {_trigger.getName(), "Internal error: TriggerOutputControl is null."});
		}

		//trigger queue size has to be => 1
		_queueCapacity = _trigger.getMaxDocsPrefetch();
		// _queueCapacity must be set before setThrottledQueueCapacity(), which derives the
		// throttled size from it. A non-positive prefetch is raised to 1.
		if (_queueCapacity < 1)
			_queueCapacity = 1;

		//get the single broker doc retrieval percentage
		//this value sets the throttled capacity
		setThrottledQueueCapacity(
				InboundBrokerDocStrategy.getInstance().getMax());

		//static message queue allows listener's start/stop
		//without depleting UM queue...
		_messageQueue = new TriggerQueue(_queueCapacity);

		//cache additional values
		_realmDetails = _alias.getRnameString();
		_channelFilterPairs = _trigger.findUMChannelFilterPairs();
	}

	public void run()
	{
		//DEBUG
		if (_debugLog)
		{
			String msg = "[Listener001] running listener: " +
			"state= " + _state + ", name= " + _trigger.getName();
			JournalLogger.logInfo(998, 153, msg);
		}

		try
		{
			// Only INIT moves to RUNNING. A listener already stopped stays STOPPED, so the
			// consumer loop exits at once.
			if (_state.equals(STATE.INIT))
			{
				_state = STATE.RUNNING;
			}

			//append the trigger name to the thread name.
			final String currentThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(currentThreadName + " - Trigger - " + _trigger.getName());

			//wait for Server to come up before continuing
			Server.waitForStartup();

			//create the session.
			try
			{
				_session =
					createSession(_realmDetails, 0, _channelFilterPairs.size());
			}
			catch (ResourceUnavailableException e)
			{
				//realm unavailable on first contact; retry with an initial retry count of 2.
				_session =
					createSession(_realmDetails, 2, _channelFilterPairs.size());
			}

			//DEBUG
			if (_debugLog)
			{
				String msg = "[Listener002] session created: " +
				"name= " + _trigger.getName();
				JournalLogger.logInfo(998, 153, msg);
			}

			//create listener
			createListener();

			//construct consumer thread for this thread
			TriggerQueueConsumer tqc = new TriggerQueueConsumer("0");
			//begin processing events
			tqc.consumeAndProcessMessages();
		}
		catch (Throwable e)
		{
			//record the error.
			_state = STATE.STOPPED;
			_trigger.setLastError(e, Trigger.ErrorType.RUNTIME);
			//destroy the listener.
			destroy();

			JournalLogger.logError(
					58,
					153,
					new String[] {_trigger.getName(), e.toString()});
		}
		//regardless we've stopped running.
		finally
		{
			//DEBUG
			if (_debugTrace)
			{
				System.out.println("[MESSAGING DEBUG TRACE] Trigger "+_trigger.getName()+"  is no longer running.");
			}
			// Leaving run() in RUNNING is logged as critical. A normal stop leaves STOPPED, and
			// other states are logged as info.
			if (!_state.equals(STATE.STOPPED))
			{
				String msg = "[Listener000] Trigger " + _trigger.getName()+
				" listener thread stopping with state = " + _state;

				if (_state.equals(STATE.RUNNING))
					JournalLogger.logCritical(998, 153, new String[] {msg});
				else
					JournalLogger.logInfo(998, 153, new String[] {msg});
			}

			// Always reached, so the pool is told of completion however run() ends. run() calls
			// consumeAndProcessMessages() directly rather than TriggerQueueConsumer.run(), so
			// onComplete() is called once.
			_threadPool.onComplete();
		}
	}


	/**
	 * Create and subscribe the nEventListener.
	 * Also, set a flag to indicate that we've compiled our input
	 * @throws CommException
	 */
	private void createListener()
	throws CommException
	{
		//DEBUG
		if (_debugLog)
		{
			String msg = "[Listener003] createListener: " +
			"name= " + _trigger.getName();
			JournalLogger.logInfo(998, 153, msg);
		}

		//just to be safe...
		if ((_channelFilterPairs == null) || _channelFilterPairs.isEmpty())
		{
			throw new MessagingSubsystemException(
					MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#createListener channelFilterPairs");
		}

		synchronized(_messageListenerStartStopLock)
		{
			String channelName;
			//create listener
			_messageListener = new MessageListener();

			//create the channel subscriptions (one per channel).
			_messageListenerChannelAry = new nChannel[_channelFilterPairs.size()];

			//publish our named object
			final String nameStr = createTriggerNamedObjectString();

			for (int i = 0; i < _channelFilterPairs.size(); i++)
			{
				try
				{
					channelName = _channelFilterPairs.get(i).getChannelName();
					String umFilter = _channelFilterPairs.get(i).getUMFilter();

					//DEBUG
					if (_debugLog)
					{
						String msg = "[Listener004] createListener entry: " +
						"name= " + _trigger.getName() + ", channelName= " + channelName +
						", umFilter= " + umFilter;
						JournalLogger.logInfo(998, 153, msg);
					}

					_messageListenerChannelAry[i] = _alias.lookupChannel(_session, channelName);

					//create named object
					final nNamedObject nameObj =
						_alias.registerNamedObject(_messageListenerChannelAry[i],
								nameStr,
								_trigger);

					//extract name that UM uses for naming object
					_namedObjectString = nameObj.getName();

					//DEBUG
					if (_debugLog)
					{
						String msg = "[Listener005] createListener named object entry: " +
						"name= " + _trigger.getName() + ", channelName= " + channelName +
						", nameStr= " + _namedObjectString;
						JournalLogger.logInfo(998, 153, msg);
					}

					// For non-protobuf document types the "_properties." and "_env." prefixes are
					// stripped from the filter. Protobuf filters are passed unchanged. An empty or
					// null filter skips the check.
					if (umFilter != null  && umFilter.length() > 0 )
					{
						if (!isProtobuf(_channelFilterPairs.get(i).getPdtName()))
						{
							umFilter = umFilter.replace("_properties.", "");
							umFilter = umFilter.replace("_env.", "");
						}
					}

					if( _debugLog )
					{
						JournalLogger.logInfo(998, 153, "[Listener010 #####] createListener "
						    + "isSubscribed= " + _messageListenerChannelAry[i].isSubscribed() );
					}

					//start subscription
					_messageListenerChannelAry[i].addSubscriber(_messageListener, nameObj, umFilter, false /*shared*/);

					//DEBUG
					if (_debugLog)
					{
						String msg = "[Listener006] createListener subscriber added: " +
						"name= " + _trigger.getName() + ", channelName= " + channelName +
						", nameStr= " + _namedObjectString;
						JournalLogger.logInfo(998, 153, msg);
					}
				}
				//catastrophic error in setup...roll back by removing any subscriptions already created...
				catch (Throwable e)
				{
					JournalLogger.logError(
							108,
							153,
							new String[] {_trigger.getName(), e.toString()});

					// Rolls back only the subscriptions made before the failing index i. Slot i
					// itself never had a subscriber added.
					if (i > 0)
					{
						for (int j=0; j<i; j++)
						{
							try
							{
								_messageListenerChannelAry[j].removeSubscriber(_messageListener);
								//DEBUG
								if (_debugLog)
								{
									String msg = "[Listener008] createListener subscriber removed because of error: " +
									"name= " + _trigger.getName() + ", channelName= " +
									_messageListenerChannelAry[j].getChannelAttributes().getFullName();
									JournalLogger.logError(
											998,
											153,
											msg);
								}
							}
							//this shouldn't happen.  if it does, its fatal.
							catch (Throwable t)
							{
								JournalLogger.logCritical(
										999,
										153,
										"Unable to remove subscription " +
										_messageListenerChannelAry[j].getName() +
										" after multiple subscriptions were registered:" + t);
							}

							_messageListenerChannelAry[j] = null;
						}

						_messageListener = null;
						_messageListenerRunning = false;
					}

					_messageListenerChannelAry = null;
					throw new MessagingSubsystemException(e);
				}
			}

			//all is well; set our indicator that listener is
			//successfully started
			_messageListenerRunning = true;
		}
	}


	/**
	 * Returns true if this pdt field is protobuf
	 * @param pdtName
	 * @return
	 * @throws MessagingCoderException
	 */
	private boolean isProtobuf(String pdtName) throws MessagingCoderException
	{
		if( pdtName == null )
		{
			throw new MessagingCoderException(
					MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#isProtobuf pdtName is null: " +pdtName);
		}

		final NSName pdt = NSName.create( pdtName );
		final NSNode node = Namespace.current().getNode( pdt );
		// Throws ClassCastException if the node is not an NSRecord. In createListener() that is
		// caught as a Throwable and triggers the rollback.
		return (((NSRecord) node).isProtobuf());
	}


	/**
	 * Suspend the Message Listener
	 *
	 * Synchronized on _messageListenerStartStopLock
	 * @throws nBaseClientException
	 */
	private void stopListener()
	throws nBaseClientException
	{
		synchronized(_messageListenerStartStopLock)
		{
			if ((_messageListenerChannelAry != null) &&
					(_messageListenerChannelAry.length > 0) &&
					(_messageListener != null))
			{
				//Destroy MessageListener so queue processing shuts down
				_messageListener.destroy();

				nBaseClientException removeSubscriberEx = null;

				// Every channel is unsubscribed even if an earlier removal fails. Only the last
				// failure is rethrown, after the listener state has been cleared and the stop
				// latch posted.
				for (int i=0; i < _messageListenerChannelAry.length; i++)
				{
					if (_messageListenerChannelAry[i] != null)
					{
						try
						{
							_messageListenerChannelAry[i].removeSubscriber(_messageListener);
						}
						catch ( nBaseClientException e )
						{
							removeSubscriberEx = e;
							Server.logError(e);
						}
						_messageListenerChannelAry[i] = null;
					}
				}//end loop over messageListenerChannelAry

				_messageListener = null;
				_messageListenerRunning = false;

				_stopLatch.semPost();

				if( removeSubscriberEx != null )
					throw removeSubscriberEx;

			}//end if (messageListenerChannelAry != null...)
		}
	}


	/**
	 * Create a nSession for this session's alias and rname.
	 *
	 * @param realmDetails
	 * @param initialRetryCount
	 * @param channelCount
	 * @return
	 * @throws ResourceUnavailableException
	 * @throws MessagingSubsystemException
	 */
	private nSession createSession(
			String realmDetails,
			int initialRetryCount,
			int channelCount
			)
	throws MessagingSubsystemException, ResourceUnavailableException
	{
		nSession session = null;
		nSessionAttributes sa = null;

		try
		{
			sa = new nSessionAttributes(realmDetails, initialRetryCount);
		}
		catch (Exception ex)
		{
			throw new  MessagingSubsystemException(
					MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES,
					new String[] {_alias.getName(), ex.toString()});
		}

		try
		{
			if ((_alias.isAuthTypeBasic()) && (_alias.getUser() != null))
			{
				// User/password authentication is used only for basic auth with a non-null user.
				// Otherwise the session is created without credentials.
				session = nSessionFactory.create(sa, _reconnectHandler, _alias.getUser(), UMClientAuthSettings.retrievePassword(_alias.getName()));
			}
			else
			{
				session = nSessionFactory.create(sa, _reconnectHandler);
			}
			session.addAsyncExceptionListener(_asyncExceptionListener);

			String[] principals = _trigger.getAdditionalPrincipals(_alias);
			if(principals != null && principals.length > 0)
			{
				// Log the additional principals set for the trigger
				try
				{
					// setAdditionalPrincipals may be absent from the UM client in use.
					// NoSuchMethodError is then ignored and the session goes ahead without extra
					// principals.
					session.setAdditionalPrincipals(principals);

					for(int i=0; i < principals.length; i++)
					{
						JournalLogger.logDebugPlus(2,40,153, new String[]{_trigger.getName(), principals[i]});
					}
				}
				catch (NoSuchMethodError mnf)
				{
					//this method could or could not be available on the server
					//depending on the patch this and the server is running on
				}
			}
		}
		catch (Exception e)
		{
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
		}

		//init that connection
		try
		{
			session.init();
		}
		catch (nSecurityException sec)
		{
			//username, password is bad
			session.close();
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString());
		}
		catch (nRealmUnreachableException rue)
		{
			//couldn't reach rname.
			session.close();
			throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, rue.toString());
		}
		catch (nSessionNotConnectedException snce)
		{
			session.close();
			throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, snce.toString());
		}
		catch (nSessionAlreadyInitialisedException ex)
		{
			//"Session already initialized."
			JournalLogger.logError(47,153);
		}

		return session;
	}


	/**
	 * Returns true if the listener is running.
	 *
	 * @return
	 */
	public boolean isRunning()
	{
		return (_state.equals(STATE.RUNNING));
	}





	/**
	 * Is retrieving suspended?
	 *
	 * @return
	 */
	public boolean isRetrievalSuspended()
	{
		// Reports suspended only with a connected session and no live subscription. A disconnected
		// or missing session gives false.
		if ((_session != null) && (_session.isConnected()) && (!_messageListenerRunning))
			return true;

		return false;
	}


	/**
	 * Suspend UM document retrieval.
	 * Does nothing if session isn't connected (no UM component here)
	 * or if Listener has already been suspended.
	 * @throws MessagingSubsystemException
	 */
	public void suspendRetrieval()
	throws MessagingSubsystemException
	{
		//only stop if we have a connected session
		if ((_session != null) && (_session.isConnected()))
		{
			try
			{
				stopListener();
			}
			catch (nBaseClientException e)
			{
				throw new MessagingSubsystemException(
						MessagingBundle.UNABLE_TO_STOP_LISTENER,
						new String[] {_trigger.getName(), e.toString()});
			}
		}
	}



	/**
	 * Resume Listener.  Throws Exception.
	 * @throws MessagingSubsystemException
	 */
	public void resumeRetrieval()
	throws MessagingSubsystemException
	{
		//let these exceptions propagate.
		if ((_session != null) && (_session.isConnected()) && (!_messageListenerRunning))
		{
			try
			{
				// Recreates the subscriptions on the existing session. _messageQueue is reused, so
				// events already queued are kept.
				createListener();
			}
			catch (CommException e)
			{
				MessagingSubsystemException m = new  MessagingSubsystemException(
						MessagingBundle.UNABLE_TO_RESUME_LISTENER,
						new String[] {_trigger.getName(), e.toString()});
				// Recorded on the trigger before throwing, so the failure stays visible after the
				// exception is handled.
				_trigger.setLastError(m, Trigger.ErrorType.RUNTIME);
				throw (m);
			}
		}
	}




	/**
	 * Is the listener's processing suspended?
	 * @return true if suspended; false if running.
	 */
	public boolean isProcessingSuspended()
	{
		return (!_suspendLatch.isSignaled());
	}


	/**
	 * Suspend the listener.
	 */
	public void suspendProcessing()
	{
		// Closes the latch. Consumers block at semWait() before their next poll until
		// resumeProcessing() or stop() posts it.
		_suspendLatch.semReset();
	}

	/**
	 * Resume listener processing.
	 */
	public void resumeProcessing()
	{
		_suspendLatch.semPost();
	}


	/**
	 * Number of active consumers.
	 * @return
	 */
	public int getActive()
	{
		int active = 0;
		// Returns 0 when there is no output control or it throws ControlException.
		if (_toc != null)
		{
			try
			{
				return _toc.getActive();
			}
			catch (ControlException e)
			{
				Server.logError(e);
			}
		}
		return active;
	}


	/**
	 * Number of docs queued.
	 * @return
	 */
	public int getQueueSize()
	{
		return(_messageQueue.size());
	}

	/**
	 * Is the listener stopped?
	 * @return
	 */
	public boolean isStopped()
	{
		return(_state.equals(STATE.STOPPED));
	}


	/**
	 * Is the listener in a stopped or stopping state?.
	 *
	 * @return true if it the listener is stopped/psing--new messages cannot be retrieved.
	 * false if it the listener is still running--new messages will be retrieved.
	 */
	public boolean isStoppedOrStopping()
	{
		return (_state.equals(STATE.STOPPED) || _state.equals(STATE.STOPPING));
	}


	/**
	 * Move a running listener into the PREPARING_TO_STOP state.
	 */
	public void prepareToStop()
	{
		// Only a RUNNING listener moves to PREPARING_TO_STOP. Other states are left as they are.
		if (_state.equals(STATE.RUNNING))
		{
			_state = STATE.PREPARING_TO_STOP;
		}
	}


	/**
	 * Stop the Listener (default 3sec wait/retries)
	 */
	public void stop()
	{
		stop(3000);// wait/retries default to 3 (seconds)
	}


	/**
	 * Stop the Listener, waiting up to <i>timeout</i> milliseconds
	 * (clamped to 1-7 seconds) before giving up.
	 * @param timeout
	 */
	public void stop(int timeout)
	{
		synchronized(_stopLock)
		{
			// Repeated stops return at once. _stopLock keeps a second caller from running the
			// sequence concurrently.
			if (_state.equals(STATE.STOPPED))
				return;

			//Make our wait amount valid (in seconds)
			int wait = timeout;
			// The timeout is in milliseconds but wait is in whole seconds, clamped to 1..7. For
			// example, 3000 gives 3, 6999 gives 6, 9000 gives 7 and 0 gives 1. The 100 ms pause
			// below is only possible when wait is above 1, so stop(0) and stop(1000) skip it.
			if (wait > MAX_WAIT)
				wait = MAX_WAIT/1000;
			else
				if (wait < MIN_WAIT)
					wait = MIN_WAIT/1000;
				else
					wait = wait/1000;


			//give the waiting thread a chance to check we are not still waiting to
			//complete processing of any messages that we already have on our static queue
			if (wait > 1 && (!isProcessingSuspended()) && _messageQueue.size() > 0)
			{
				//change state so any waiting thread can stop now , it is waiting for the
				//state to change to PREPARING_TO_STOP
				//if this is what they do
				_state = STATE.PREPARING_TO_STOP;
				// A short pause, after setting PREPARING_TO_STOP, so consumers can see the state
				// change before it becomes STOPPING.
				try
				{
					Thread.sleep(100L);
				}
				//interrupted, fall through.
				catch (InterruptedException e){}
			}

			//change state.  this should release any waiting threads.
			_state = STATE.STOPPING;

			//release threads locked in processing.
			_suspendLatch.semPost();

			// One-second sleeps while threads remain active. The default stop() waits at most 3 of
			// them, about 3 seconds.
			for (int i=0; ((isActive()) && (i < wait)); i++)
			{
				try
				{
					Thread.sleep(1000L);
				}
				//interrupted, fall through.
				catch (InterruptedException ex){}
			}

			//have 'em killed
			if (isActive())
			{
				JournalLogger.logWarning(
						57,
						153,
						_trigger.getName(),
						Integer.valueOf(wait));
			}

			//release all resources
			destroy();

			//change state
			_state = STATE.STOPPED;

			//DEBUG
			JournalLogger.logDebugPlus(
					2,
					67,
					153,
					_trigger.getName());
		}
	}


	/**
	 * Are any threads still running?
	 *
	 * @return
	 */
	private boolean isActive()
	{
		boolean active = false;
		try
		{
			active = (_toc.getActive() > 0);
		}
		catch (ControlException e){}

		return active;
	}



	/**
	 * Release all internal resources (UM session, etc.)
	 */
	private void destroy()
	{
		try
		{
			stopListener();
		}
		//shouldn't happen.  but if it does, something is
		//horribly wrong in the UM client
		catch (nBaseClientException e)
		{
			JournalLogger.logCritical(
					999,
					153,
					"Listener.destroy failed: " + e.toString());
			Server.logError(e);
		}
		finally
		{
			//close our session
			if (_session != null)
			{
				_session.close();
			}
		}
	}

	/**
	 * Unsubscribe remote subscriptions (unpublish named objects).
	 */
	public void unsubscribe()
	{
		//leave the shared client prefix alone...
		if (_alias.isClientPrefixShared())
		{
			JournalLogger.logInfo(
					107,
					153);
			return;
		}

		//stop first if we're still running..
		if (!isStoppedOrStopping())
		{
			// Stopping with 1000 ms waits at most 1 second for active threads.
			stop(1000);
		}

		final String nameStr;
		//normally, this is published as the object name
		if (_namedObjectString != null && _namedObjectString.length() > 0)
		{
			nameStr = _namedObjectString;
		}
		//just in case, let's do a quick calculation
		else
		{
			nameStr = createTriggerNamedObjectString();
		}

		if ((_channelFilterPairs == null) || _channelFilterPairs.isEmpty())
		{
			JournalLogger.logInfo(
					105,
					153,
					new String[] {nameStr, "---", _alias.getName(), "Missing required input _channelFilterPairs"});
			return;
		}

		//we only deregister the first channel.
		if (_channelFilterPairs.size() > 0)
		{
			final String channelName = _channelFilterPairs.get(0).getChannelName();

			//first make sure we're connected
			if (!_alias.isConnected())
			{
				JournalLogger.logInfo(
						106,
						153,
						new String[] {nameStr, channelName, _alias.getName()});
			}
			//delete from remote
			else
			{
				nChannel channel = null;
				nSession tempSession = null;

				try
				{
					// A short-lived session with retry count 0 is used, because stop() has already
					// closed the listener's own session.
					tempSession = createSession(_realmDetails, 0, 0);

					//get the channel.
					channel = _alias.lookupChannel(tempSession, channelName);
					try
					{
						// Only the first channel's named object is deleted. A name that no longer
						// exists is ignored without logging.
						channel.delNamedObject(nameStr);
						JournalLogger.logInfo(
								104,
								153,
								new String[] {nameStr, channelName, _alias.getName()});
					}
					//means the named object doesn't exist.
					catch (nNameDoesNotExistException e){}

				}
				catch (Throwable e)
				{
					JournalLogger.logError(
							105,
							153,
							new String[] {nameStr, channelName, _alias.getName(), e.toString()});
				}
				finally
				{
					if (tempSession != null)
					{
						tempSession.close();
					}
				}
			}
		}
	}

	/**
	 *Construct object name from UMConnectionAlias name and trigger name
	 * and encode the result
	 */
	private String createTriggerNamedObjectString()
	{
		//make this object unique by prepending the prefix if one is specified.
		final String nameStr;
		if ((_alias.getPrefix() != null) && (_alias.getPrefix().length() >= 1))
		{
			// With a non-empty prefix, the prefix and trigger name are joined with "##" before
			// encoding.
			nameStr = _alias.getPrefix() + "##" + _trigger.getName();
		}
		else
		{
			nameStr = _trigger.getName();
		}

		return (encodedName(nameStr));
	}

	/**
	 * Replace each ':' and '.' in the name string with "__",
	 * e.g. "example:101" becomes "example__101".
	 * @param nameStr
	 * @return
	 */
	private String encodedName(String nameStr)
	{
		char[] sArray = nameStr.toCharArray();
		int count = 0;
		for(int i=0; i<sArray.length; ++i)
		{
			if (sArray[i] == ':' || sArray[i] == '.')
				++count;
		}

		// The result is one char longer for each ':' or '.', because each becomes two underscores.
		// index counts the extra chars written so far, shifting later chars right. For example,
		// with prefix "p" and trigger "a.b:t", createTriggerNamedObjectString() gives
		// "p##a__b__t".
		char[] dArray = new char[sArray.length + count];
		int index = 0;
		for(int j=0; j<sArray.length; ++j)
		{
			if (sArray[j] == ':' || sArray[j] == '.')
			{
				dArray[j+index] = '_';
				dArray[j+index+1] = '_';
				index++;
			}
			else
			{
				dArray[j+index] = sArray[j];
			}
		}

		// trim() also strips leading and trailing whitespace from the encoded name.
		return (new String(dArray).trim());
	}


	/**
	 * nEventListener
	 */
	class MessageListener implements nEventListener
	{
		boolean continueGoing = true;

		public void go(nConsumeEvent event)
		{
			if (_debugTrace)
			{
				String msg;
				if (_isThrottled)
				{
					msg = " [queueSize: " +
					_messageQueue.size() +
					", queueCapacity: " +
					_queueCapacity +
					"" +
					", throttledCapacity: " +
					_throttledQueueCapacity +
					"]";
				}
				else
				{
					msg = " [queueSize: " +
					_messageQueue.size() +
					", queueCapacity: " +
					_queueCapacity +
					"]";
				}
				JournalLogger.logDebugPlus(
						2,
						998,
						153,
						"[Listener.go] Trigger "+
						_trigger.getName()+
						" received event " +
						event.getEventID()+
						msg
				);
			}

			//wait until event can be accepted
			try
			{
				// put() blocks while the queue is full, holding UM delivery until a consumer takes
				// an event. If interrupted while the listener is RUNNING, it retries once after 1
				// second. It rolls back a persistent event only if that retry is also interrupted.
				_messageQueue.put(event);
			}
			catch (InterruptedException e1)
			{
				//throw it back to UM after being "rolled back".

				if (isRunning())
				{
					// Delay to give a chance for _messageQueue to be
					// cleared
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e2)
					{
					}

					try
					{
						// Retry put operation
						_messageQueue.put(event);
					}
					catch (InterruptedException e3)
					{
						Server.logError(e3);
						JournalLogger.logCritical(999, 153, e3);
						// Rollback is only attempted for persistent events. Non-persistent events
						// get no rollback here.
						if (event.isPersistant())
						{
							try
							{
								event.rollback(true, false);
							}
							catch (Exception e4)
							{
								Server.logError(e4);
								JournalLogger.logCritical(999, 153, e4);
							}
						}
					}
				}
			}

			/*
			 * If we're shutting down, wait on the stop latch.
			 */
			if (_state.equals(STATE.PREPARING_TO_STOP) || _state.equals(STATE.STOPPING))
			{
				try
				{
					// Waits up to 9000 ms (MAX_WAIT plus 2000). That is longer than the 7 seconds
					// stop() can spend waiting for active threads. stopListener() posts
					// _stopLatch, which releases this callback early.
					_stopLatch.semWait((MAX_WAIT+2000));
				}
				catch (InterruptedException e){}
			}
			else
			{
				/*
				 * If we're currently throttling queue capacity, do not accept new events
				 * until a thread indicates that we can continue.
				 */
				if (_isThrottled)
				{
					if (_debugTrace && (_messageQueue.size() >= _throttledQueueCapacity))
					{
						JournalLogger.logDebugPlus(
								4,
								998,
								153,
								"Trigger "+_trigger.getName()+" waiting for throttled queue capacity to become available.");
					}

					// Holds the UM delivery thread while the local queue is at or above the
					// throttled capacity. The consumer posts _throttleLatch after each poll and
					// MessageListener.destroy() clears continueGoing. The 2000 ms timeout rechecks
					// the size even if a post is missed.
					while (continueGoing && (_messageQueue.size() >= _throttledQueueCapacity))
					{
						try
						{
							_throttleLatch.semWait(2000);
						} catch (InterruptedException e)
						{
							if( ! continueGoing )
								break;
						}
					}
				}
			}
		}


		/**
		 * Destroy this listener.
		 */
		void destroy()
		{
			continueGoing = false;
			_throttleLatch.semPost();
		}

	}


	/**
	 * Sets the percentage of the trigger queue used by this trigger.
	 *
	 * @param percentage
	 */
	public void setThrottledQueueCapacity(int percentage)
	{
		// Only 1..99 turns throttling on. Zero, negative values and 100 or more leave the full
		// queue capacity in effect.
		if ((percentage <= 0) || (percentage >= 100))
		{
			_isThrottled = false;
		}
		else
		{
			_isThrottled = true;

			//convert percentage to queue entries
			int value =
				Math.round(((float)percentage / 100f ) * _queueCapacity);
			if (value < 1)
				++value;

			_throttledQueueCapacity = value;

			if (_debugTrace)
				JournalLogger.logDebugPlus(
						2,
						998,
						153,
						"Trigger "+_trigger.getName()+ "setting doc-retrieval throttle to " +
						percentage + "% [capacity = "+_throttledQueueCapacity+"]");
		}
	}

	/**
	 * Polls nConsumeEvent from the trigger queue and dispatches for processing.
	 */
	class TriggerQueueConsumer implements Runnable
	{

		String _id;
		String _pdtName = null;

		TriggerQueueConsumer(String id)
		{
			_id = id;
			// A document type name is passed to ExecutionTask only when the trigger has exactly
			// one channel. With several channels, _pdtName stays null.
			if (_channelFilterPairs.size() == 1)
			{
				_pdtName = _channelFilterPairs.get(0).getPdtName();
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@SuppressWarnings("synthetic-access")
		public void run()
		{
			try
			{
				consumeAndProcessMessages();
			}
			finally
			{
				_threadPool.onComplete();
			}
		}


		/**
		 * Consume from the trigger queue until the listener is
		 * stopped/stopping.
		 */
		void consumeAndProcessMessages()
		{
			while(
					(_state.equals(STATE.RUNNING))
					||
					(_state.equals(STATE.PREPARING_TO_STOP))
			)
			{
				/*
				 * Processing suspended?
				 */
				try
				{
					_suspendLatch.semWait();
				}
				catch (InterruptedException e){}

				//if no longer running, bail now.
				if (!_state.equals(STATE.RUNNING))
					break;

				final nConsumeEvent event;

				/*
				 * take the next event, if any, waiting up to three seconds
				 */
				event = _messageQueue.poll();


				if (event != null)
				{
					//if throttling and a _messageQueue slot available, wake the
					//listener thread to retrieve another event.
					if (_isThrottled)
					{
						if (_debugTrace)
						{
							JournalLogger.logDebugPlus(
									4,
									998,
									153,
									"Trigger "+_trigger.getName()+" notifying of throttled queue availability.");
						}
						// Each event taken frees a slot, so wake a go() call waiting in the
						// throttle loop.
						_throttleLatch.semPost();
					}

					/*
					 * Otherwise, we've consumed an event.
					 */
					if (_debugTrace)
					{
						logPollingInformation(event);
					}//end if (_debugTrace)
					try
					{
						ExecutionTask task =
							new ExecutionTask(
									_alias,
									event,
									_pdtName,
									_trigger,
									_toc,
									_threadPool,
									_debugTrace);

						/*
						 * Last chance for checking concurrency loading before execution.
						 */
						_toc.prepareToExecuteUMTrigger();

						// Failures creating or dispatching the task are logged, and the loop goes
						// on with the next event. The event is not put back on the queue.
						_threadPool.runTarget(task);
					}
					catch (Throwable t)
					{
						JournalLogger.logCritical(
								16,
								153,
								new String[] {_trigger.getName(), t.getLocalizedMessage()});
					}
				}//end if (event...
				else
				{
					if (_debugTrace)
					{
						// Add the toc object to determine why events aren't
						// coming off
						logPollingInformation(null);
					}
				}

			} // While running or Stopping...

			/*
			 * Listener is stopped, clear the _messageQueue.
			 */
			_messageQueue.clear();

			JournalLogger.logDebugPlus(
					2,
					998,
					153,
					"Stopping local consumer for trigger: " +
					_trigger.getNSName().getFullName() + ". queue size: " +
					_messageQueue.size());
		}

		/*
		 * Utility method.  Logs the polling debugging information
		 * to the journal.
		 */
		private void logPollingInformation(nConsumeEvent event)
		{
			/*
			 * Collect the polling information appended to the log message
			 */
			String msg = "";
			try
			{
				msg = " [max:" + _toc.getMax() +
				", min:" + _toc.getMin() + ", " +
				"queueSize: " + _messageQueue.size() +
				", active:" + _toc.getActive() +
				", connected:" + _session.isConnected() +
				"]";
			}
			catch (Throwable t)
			{
				//could throw ControlException
			}

			if (event != null)
			{
				JournalLogger.logInfo(
						998,
						153,
						"Trigger "+ _trigger.getName() +" is processing event "+
						event.getEventID() +" with consumer "+_id + msg);
			}
			//nothing's there..
			else
			{
				JournalLogger.logDebugPlus(
						4,
						998,
						153,
						"Trigger "+_trigger.getName()+" is not processing an event "+
						"with consumer "+_id + msg);
			}

		}
	}


	/**
	 * Reconnect handler for reconnect events.
	 */
	private class ReconnectHandler implements nReconnectHandler
	{

		/*
		 * (non-Javadoc)
		 * @see com.pcbsys.nirvana.client.nReconnectHandler#disconnected(com.pcbsys.nirvana.client.nSession)
		 */
		public void disconnected(nSession session)
		{
			//DEBUG
			if (_debugTrace)
			{
				JournalLogger.logDebugPlus(
						2,
						61,
						153,
						_trigger.getName());
			}

			MessagingSubsystemException e =
				new MessagingSubsystemException(
						MessagingBundle.TRIGGER_DISCONNECTED,
						_trigger.getName());

			_trigger.setLastError(e, Trigger.ErrorType.RUNTIME);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pcbsys.nirvana.client.nReconnectHandler#reconnected(com.pcbsys.nirvana.client.nSession)
		 */
		public void reconnected(nSession session)
		{
			//DEBUG
			if (_debugTrace)
			{
				JournalLogger.logDebugPlus(
						2,
						62,
						153,
						_trigger.getName());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pcbsys.nirvana.client.nReconnectHandler#tryAgain(com.pcbsys.nirvana.client.nSession)
		 */
		public boolean tryAgain(nSession session)
		{
			//how long we wait.
			int waitTime = 60000;

			//DEBUG
			if (_debugTrace)
			{
				JournalLogger.logDebugPlus(
						2,
						63,
						153,
						new String[] {_trigger.getName(), String.valueOf(waitTime)});
			}

			//wait for the alias to reconnect.
			boolean shouldTryAgain = _alias.waitForReconnect(waitTime);

			//alias didn't reconnect; stop the listener.
			if (!shouldTryAgain)
			{
				// stop(0) is clamped to a 1 second wait. The false return is handed back to the UM
				// client from tryAgain().
				stop(0);
			}
			else
			{
				//wait a random time of 100 to 4999 ms
				int randomWaitTime = _random.nextInt(4900) + 100;
				try
				{
					Thread.sleep(randomWaitTime);
				}
				catch (InterruptedException e)
				{
				}
			}

			return shouldTryAgain;
		}
	}


	/**
	 * Async Exception handler.
	 */
	private class AsyncExceptionListener implements nAsyncExceptionListener
	{

		/*
		 * (non-Javadoc)
		 * @see com.pcbsys.nirvana.client.nAsyncExceptionListener#handleException(com.pcbsys.nirvana.client.nBaseClientException)
		 */
		public void handleException(nBaseClientException ex)
		{
			Server.logError(ex);
		}

	}
}
