/*
 * Keeps one registry of triggers keyed by namespace name and routes incoming messages to the
 * message stores of the triggers that want them. init() creates the single instance and resolves
 * the user that triggers run as. start() rebuilds subscriptions and stores for enabled triggers,
 * starts every dispatcher and posts the arrival latches; shutDown() stops dispatchers before it
 * shuts down the trigger stores. registerTrigger resolves a trigger's connection alias and then
 * takes one of two paths: the UM path (control objects, then startUMTrigger) or the path that
 * builds stores, transport and document subscriptions in messageMap, which the deliver methods
 * read by message type. A nested observer starts, stops or refreshes UM triggers when their alias
 * changes state, and the reregister methods cycle triggers tied to a changed document type, error
 * type or alias.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinManager;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TriggerManager
{
	private static final boolean _debug = false;
	/**
	 * Read once at class load; when true, unregisterTrigger writes an info journal line with the
	 * trigger's kind and name.
	 */
	private static final boolean _debugLog = Config.getBooleanProperty(false,
			"watt.qa.triggerManager.debug");

	/**
	 * User name that init() looks up when the processor properties hold no TRIGGERUSER value.
	 */
	public static final String DEFAULT_TRIGGER_USER = "Administrator";

	/**
	 * Lifecycle values held in _state: NOT_STARTED until init(), INIT after it, STARTED once
	 * start() runs, and SHUTDOWN at the end of shutDown().
	 */
	public static final int NOT_STARTED = 0;

	public static final int INIT = 1;

	public static final int STARTED = 2;

	public static final int SHUTDOWN = 3;

	/**
	 * Set only by init(). getDefault() returns null before that, so init() must run before start()
	 * or any instance method is reached.
	 */
	private static TriggerManager Singleton;

	/**
	 * Registered triggers keyed by NSName. Triggers whose alias or document type could not be
	 * resolved are still put here with an error type, so the reregister methods can find and retry
	 * them.
	 */
	protected ConcurrentHashMap triggers = new ConcurrentHashMap(13);

	/**
	 * Maps a message type to the list of triggers subscribed to it. It is handed to
	 * TriggerBuilder.buildDocumentSubscriptions and TriggerDestroyer.destroyTransportComponent and
	 * read by the deliver methods. Lookups lock the map, and walks over a list lock that list.
	 */
	protected HashMap messageMap = new HashMap(13);

	private Vector _triggerOutputDispatchers = new Vector();

	private Vector _inboundDispatchers = new Vector();

	/**
	 * Read once at class load and passed to buildMessageStores on the non-UM registration path.
	 */
	private static boolean _isInboundQueuingOn = Configurator
			.isInboundQueuingOn();

	/**
	 * User that triggers run as, shared process-wide; set by init() and by setTriggerUser.
	 */
	private static User _triggerUser;

	private int _state = NOT_STARTED;

	/**
	 * One observer instance attached to every alias a trigger registers with, so alias state
	 * changes reach ConnectionAliasObserver.update.
	 */
	private ConnectionAliasObserver _aliasObserver;

	private static final String TRIGGER_THREAD_POOL_THROTTLE_PROPERTY = "watt.server.messaging.trigger.threadPoolThrottle";

	private static final int TRIGGER_THREAD_POOL_THROTTLE_DEFAULT = 100;

	private int _threadPoolThrottle;

	private static final String ERROR = "Error";

	private static final String ERROR_PIPELINE_ENABLED = "ErrorPipelineEnabled";

	private static final String NEVER = "Never";

	/**
	 * At most one of these two flags is set, by the static block. Both false means Never or an
	 * unrecognized value, and isSuspensionRequired then returns false.
	 */
	private static boolean checkError = false;

	private static boolean checkPipeline = false;

	/**
	 * Volatile because the loader thread sets it and isSuspensionRequired polls it from other
	 * threads.
	 */
	private static volatile boolean exceptionsLoaded = false;

	/**
	 * Holds class-name Strings at first. The loader thread replaces each one in place with its
	 * Class object; a name that fails to load stays a String.
	 */
	private static final ArrayList suspendingExceptions = new ArrayList();

	/**
	 * Parses the suspension settings once per class load. The default value ErrorPipelineEnabled
	 * sets checkPipeline, Error sets checkError, and Never or any other value leaves both false;
	 * all comparisons ignore case.
	 */
	static
	{
		String when = Config.getProperty(ERROR_PIPELINE_ENABLED,
				"watt.server.trigger.suspendOnAuditErrorWhen");

		if (!(NEVER.equalsIgnoreCase(when)))
		{
			if (ERROR.equalsIgnoreCase(when))
			{
				checkError = true;
			} else if (ERROR_PIPELINE_ENABLED.equalsIgnoreCase(when))
			{
				checkPipeline = true;
			}
		}

		// A comma-separated list of exception class names, with java.lang.Exception as the
		// default. Tokens are trimmed, so a space after a comma is allowed.
		String expTypes = Config.getProperty("java.lang.Exception",
				"watt.server.trigger.suspendOnExceptionTypesOnAuditError");

		// An empty property leaves the list empty, so no exception can match and
		// isSuspensionRequired returns false whenever it is given an exception.
		if (expTypes.length() > 0)
		{
			StringTokenizer tokenizer = new StringTokenizer(expTypes, ",");

			String token = null;

			while (tokenizer.hasMoreTokens())
			{
				token = tokenizer.nextToken().trim();

				suspendingExceptions.add(token);
			}
		}

		// Start a thread to lazy load exception clases
		Thread loader = new Thread(new Runnable()
		{
			// Runs on its own thread: it waits for server startup and then resolves each name
			// through ServerClassLoader.getCurrent(). isSuspensionRequired blocks until this loop
			// finishes.
			public void run()
			{
				Server.waitForStartup();

				for (int i = 0; i < suspendingExceptions.size(); i++)
				{
					if (suspendingExceptions.get(i) instanceof String)
					{
						try
						{
							String clzName = (String) suspendingExceptions
									.get(i);

							// set(i) replaces the entry at the same index, so the list keeps its
							// size and order.
							suspendingExceptions
									.set(i, Class.forName(clzName, true,
											ServerClassLoader.getCurrent()));
						} catch (ClassNotFoundException cle)
						{
							// The unloaded name stays a String, and isSuspensionRequired skips
							// entries that are not a Class.
							Server.logError(cle);
						}
					}
				}

				// Set even when some classes failed to load, so callers waiting in
				// isSuspensionRequired are always released.
				exceptionsLoaded = true;
			}
		}, "User Configured Exception Loader");

		loader.start();
	}

	/**
	 * Dispatchers are copied from every dispatcher manager once, at construction. shutDown() acts
	 * only on this copy; start() starts each manager's own dispatchers.
	 */
	private TriggerManager() throws CommException
	{
		Enumeration e = DispatcherManager.list();
		while (e.hasMoreElements())
		{
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();
			Enumeration de = dm.getTriggerOutputDispatchers();
			while (de.hasMoreElements())
			{
				_triggerOutputDispatchers.add(de.nextElement());
			}
			Enumeration id = dm.getInboundDispatchers();
			while (id.hasMoreElements())
			{
				_inboundDispatchers.add(id.nextElement());
			}
		}

		// Created once here and attached to each resolved alias in registerTrigger.
		_aliasObserver = new ConnectionAliasObserver();

		// The default comes first in Config.getIntProperty, so a missing property gives 100.
		_threadPoolThrottle = Config.getIntProperty(
				TRIGGER_THREAD_POOL_THROTTLE_DEFAULT,
				TRIGGER_THREAD_POOL_THROTTLE_PROPERTY);
	}

	/**
	 * Returns null until init() has run.
	 */
	public static TriggerManager getDefault()
	{
		return Singleton;
	}

	/**
	 * Synchronized. A second call keeps the existing instance but reads the trigger user again and
	 * resets _state to INIT. Any failure while reading the user or initializing ConditionFactory
	 * is wrapped in a CommException and leaves _state as it was.
	 */
	public static synchronized void init() throws CommException
	{
		if (Singleton == null)
			Singleton = new TriggerManager();
		try
		{
			IData processingProps = Configurator.getProcessorProps();
			String executeUser = null;
			if (processingProps != null)
			{
				IDataCursor cr = processingProps.getCursor();
				// Missing processor properties or a missing key both fall back to
				// DEFAULT_TRIGGER_USER.
				executeUser = IDataUtil.getString(cr, "TRIGGERUSER");
			}

			if (executeUser == null)
				executeUser = DEFAULT_TRIGGER_USER;

			_triggerUser = UserManager.getUser(executeUser);
			ConditionFactory.initialize();

			Singleton._state = INIT;
		} catch (Exception e)
		{
			throw new CommException(e);
		}
	}

	/**
	 * Requires init() first. Triggers held back by a missing-document error are cycled before
	 * _state becomes STARTED. Then subscriptions and stores are built for enabled broker-local
	 * triggers, exactly-once data is copied to queues, each manager's inbound and output
	 * dispatchers are started, and the latches are posted. Exceptions inside the try go to the
	 * audit log and are not thrown.
	 */
	public static void start() throws CommException
	{
		// Runs before _state changes to STARTED.
		Singleton.reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);

		try
		{
			// Set before the loop because buildDocumentSubscriptions and startMessageStores both
			// receive _state.
			Singleton._state = STARTED;
			TriggerResourceMonitor.getInstance().start();

			Collection coll = Singleton.triggers.values();

			if (coll != null)
			{
				Iterator it = coll.iterator();

				while (it.hasNext())
				{
					Trigger t = (Trigger) it.next();

					// Only broker-local triggers are handled in this loop; all other triggers are
					// skipped here.
					if (t.isBrokerLocalTrigger())
					{
						ProcessingState state = t.getProcessingState();

						ICondition[] conditions = t.getConditions();

						// A trigger with no conditions, or with delivery or execution disabled,
						// gets no subscriptions and no started stores.
						if (conditions != null && conditions.length != 0
								&& state.isDeliveryEnabled()
								&& state.isExecuteEnabled())
						{
							// Failures are logged per trigger so that one bad trigger does not
							// keep the others from starting.
							try
							{
								TriggerBuilder.buildDocumentSubscriptions(t,
										Singleton._state,
										Singleton.messageMap);
							} catch (Exception e)
							{
								Server.logError(e);
							}

							try
							{
								state.startMessageStores(Singleton._state);
							} catch (CommException ce)
							{
								Server.logError(ce);
							}
						}
					}
				}
			}

			// Runs after the trigger stores are started and before any dispatcher is started.
			if (Configurator.isExactlyOnceSupported())
			{
				MigrationPersistenceManager.copyToQueues();
			}

			// Starts dispatchers from a fresh DispatcherManager.list(), not from the copy the
			// constructor took; inbound dispatchers start before output dispatchers.
			Enumeration e = DispatcherManager.list();
			while (e.hasMoreElements())
			{
				IDispatcherManager dm = (IDispatcherManager) e.nextElement();

				Enumeration id = dm.getInboundDispatchers();
				while (id.hasMoreElements())
				{
					((IInboundDispatcher) id.nextElement()).start();
				}

				Enumeration te = dm.getTriggerOutputDispatchers();
				while (te.hasMoreElements())
				{
					((ITriggerOutputDispatcher) te.nextElement()).start();
				}
			}

			// Posted once everything is started, which releases any waits on message arrival.
			postAllLatches();

		} catch (Exception e)
		{
			AuditLogManager.errorLog(e);
		}
	}

	/**
	 * Stops the resource monitor, then each dispatcher copied at construction (output before
	 * inbound), posts the latches, and only then shuts down the trigger stores. If init() never
	 * ran, the dispatchers are skipped and _state is left alone, but the monitor, latches and
	 * stores are still handled.
	 */
	public static void shutDown() throws CommException
	{
		TriggerResourceMonitor.getInstance().stop();
		if (Singleton != null)
		{
			Enumeration e = Singleton._triggerOutputDispatchers.elements();
			while (e.hasMoreElements())
			{
				ITriggerOutputDispatcher tod = (ITriggerOutputDispatcher) e
						.nextElement();
				tod.stop();
			}

			Enumeration f = Singleton._inboundDispatchers.elements();
			while (f.hasMoreElements())
			{
				IInboundDispatcher id = (IInboundDispatcher) f.nextElement();
				id.stop();
			}
		}

		// Posted after the dispatchers stop, so any thread blocked on a latch is released.
		postAllLatches();

		// Persistence Manager is shut down after the dispatchers are stopped.
		PersistenceManager.shutDownTriggerStores();
		if (Singleton != null)
			Singleton._state = SHUTDOWN;
	}

	/**
	 * A null trigger is ignored. Every exception, including the alias, document and validation
	 * errors thrown again below, ends in the outer catch, so callers never see a failure and must
	 * read what setLastError recorded on the trigger instead.
	 */
	public synchronized void registerTrigger(Trigger trigger)
	{
		try
		{
			if (trigger == null)
				return;

			ConnectionAlias alias = null;

			try
			{
				// If resolution fails, the trigger is still put into the map with
				// PDT_DOES_NOT_EXIST or ALIAS_DOES_NOT_EXIST, the error types the reregister
				// methods look for.
				alias = findConnectionAlias(trigger);

				trigger.setConnectionAlias(alias);
				if (alias != null)
				{
					// Attaches the shared observer so later runtime state changes of this alias
					// reach ConnectionAliasObserver.
					alias.addObserver(_aliasObserver);
					alias.setTriggerDependency(true);
				}
			} catch (InvalidDocumentException ide)
			{
				trigger.setLastError(ide,
						Trigger.ErrorType.PDT_DOES_NOT_EXIST);
				triggers.put(trigger.getNSName(), trigger);
				throw ide;
			} catch (MessagingSubsystemException e)
			{
				trigger.setLastError(e,
						Trigger.ErrorType.ALIAS_DOES_NOT_EXIST);
				triggers.put(trigger.getNSName(), trigger);
				throw e;
			}

			// Added before validation, so a disabled or invalid trigger is still listed and can be
			// found by name.
			triggers.put(trigger.getNSName(), trigger);

			ProcessingState state = trigger.getProcessingState();
			ICondition[] conditions = trigger.getConditions();

			// Triggers without conditions, or with delivery or execution disabled, stop here:
			// registered, but with nothing built.
			if (conditions != null && conditions.length != 0
					&& state.isDeliveryEnabled() && state.isExecuteEnabled())
			{
				try
				{
					validateTrigger(trigger);
				} catch (ServiceException ex)
				{
					// A failed validation is recorded as INVALID before the exception reaches the
					// outer catch.
					trigger.setLastError(ex, Trigger.ErrorType.INVALID);
					throw ex;
				}

				TriggerBuilder builder = new TriggerBuilder(trigger);

				// A UM alias takes the control-object path and starts the trigger on the shared
				// thread pool. Any other alias, or no alias at all, builds message stores,
				// transport and subscriptions.
				if (alias != null
						&& alias.getType().equals(ConnectionAlias.TYPE.UM))
				{
					try
					{
						// Build control objects for UM trigger
						builder.buildControlObjects();

						// Get trigger thread pool for UM trigger
						ControlledTriggerSvcThreadPool threadPool = ControlledTriggerSvcThreadPool
								.getInstance();

						// Start UM trigger
						trigger.startUMTrigger((UMConnectionAlias) alias,
								threadPool);
					} catch (CommException ce)
					{
						// A CommException while starting turns off both execution and delivery, so
						// the trigger stays registered but idle; a ControlException is only
						// logged.
						AuditLogManager.errorLog(ce);
						JournalLogger.logError(55, 98, ce);
						trigger.setExecuteEnabled(false);
						trigger.setDeliveryEnabled(false);
					} catch (ControlException ce)
					{
						AuditLogManager.errorLog(ce);
					}
				} else
				{
					// Stores are built first, then transport and subscriptions; the stores are
					// started only afterwards, with the current _state.
					builder.buildMessageStores(_isInboundQueuingOn);

					try
					{
						builder.buildTransportComponent();
						TriggerBuilder.buildDocumentSubscriptions(trigger,
								_state, messageMap);
					} catch (CommException ce)
					{
					}

					try
					{
						// Starting the stores, building the control objects and posting the
						// latches share one try. A CommException in any of them disables the
						// trigger as in the UM branch.
						state.startMessageStores(_state);
						builder.buildControlObjects();
						postAllLatches();
					} catch (CommException ce)
					{
						AuditLogManager.errorLog(ce);
						JournalLogger.logError(55, 98, ce);
						trigger.setExecuteEnabled(false);
						trigger.setDeliveryEnabled(false);
					} catch (ControlException ce)
					{
						AuditLogManager.errorLog(ce);
					}
				}
			}
		} catch (Exception e)
		{
			AuditLogManager.errorLog(e);
			JournalLogger.logError(55, 98, e);
		}
	}

	/**
	 * Removes a trigger but keeps its data. UM triggers are stopped with stopUMTrigger(true);
	 * other triggers have their message stores destroyed with false. Join state is removed next,
	 * then the map entry. For non-UM triggers the transport component is destroyed last, using
	 * messageMap.
	 */
	public synchronized void unregisterTrigger(Trigger trigger)
	{
		if (trigger == null)
			return;

		TriggerDestroyer td = null;

		if (trigger.isUMTrigger())
		{
			if (_debugLog)
			{
				final String msg = "[TriggerManager001] unregisterTrigger type=UM, name= "
						+ trigger.getName();
				JournalLogger.logInfo(998, 153, msg);
			}

			// Stop UM trigger
			trigger.stopUMTrigger(true);
		} else
		{
			if (_debugLog)
			{
				final String msg = "[TriggerManager002] unregisterTrigger type=Broker, name= "
						+ trigger.getName();
				JournalLogger.logInfo(998, 153, msg);
			}

			td = new TriggerDestroyer(trigger);
			td.destroyMessageStores(false);
		}

		try
		{
			ICondition[] conditions = trigger.getConditions();
			if (conditions != null)
			{
				JoinManager jm = JoinManager.getDefault();
				for (int i = 0; i < conditions.length; i++)
				{
					// deleteJoin receives the whole trigger, and it is called once for each
					// JoinCondition found among the conditions.
					if (conditions[i] instanceof JoinCondition)
					{
						jm.deleteJoin(trigger);
					}
				}
			}
		} catch (Exception ex)
		{
			// A failure during join cleanup is logged and does not stop removal from the map.
			AuditLogManager.errorLog(ex);
		}

		NSName triggerName = trigger.getNSName();
		triggers.remove(triggerName);

		if (td != null)
			td.destroyTransportComponent(false, messageMap);
	}

	/**
	 * Follows the same order as unregisterTrigger but passes true where that method passes false.
	 * It also unsubscribes UM triggers, removes the hot deployment listener and writes a debug
	 * journal entry.
	 */
	public synchronized void deleteTrigger(Trigger trigger)
	{
		if (trigger == null)
			return;

		TriggerDestroyer td = null;

		if (trigger.isUMTrigger())
		{
			// Stop UM trigger
			trigger.stopUMTrigger(true);

			// Unsubscribe UM trigger
			trigger.unsubscribe();
		} else
		{
			td = new TriggerDestroyer(trigger);
			td.destroyMessageStores(true);
		}

		try
		{
			ICondition[] conditions = trigger.getConditions();
			if (conditions != null)
			{
				JoinManager jm = JoinManager.getDefault();
				for (int i = 0; i < conditions.length; i++)
				{
					if (conditions[i] instanceof JoinCondition)
					{
						jm.deleteJoin(trigger);
					}
				}
			}
		} catch (Exception ex)
		{
			AuditLogManager.errorLog(ex);
		}

		NSName triggerName = trigger.getNSName();
		triggers.remove(triggerName);

		HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(
				trigger);

		JournalLogger.logDebugPlus(2, 404, 134, triggerName.toString());

		if (td != null)
		{
			td.destroyTransportComponent(true, messageMap);
		}

		// Broker-local triggers also have their message history destroyed, as the last step.
		if (trigger.isBrokerLocalTrigger())
		{
			td.destroyMessageHistory(true);
		}
	}

	/**
	 * Same as the four-argument form with isVolatile false.
	 */
	public boolean deliverToTriggers(IMessage msg, String msgId, long seqno)
			throws InvalidDocumentException, PersistenceException, CommException
	{
		return deliverToTriggers(msg, msgId, seqno, false);
	}

	/**
	 * Returns true when at least one store accepted the message. Returns false when no trigger
	 * subscribes to the type, none is interested, or every persist failed. Each selected trigger
	 * first passes prepareToDeliver; an OutOfStorageException is thrown only when no trigger at
	 * all could take the message.
	 */
	public boolean deliverToTriggers(IMessage msg, String msgId, long seqno,
			boolean isVolatile) throws InvalidDocumentException,
			PersistenceException, CommException
	{
		// With REJECT_LOCAL_OOS set, delivery uses the variant that keeps the list locked through
		// persistence.
		if (ControlledDeliverToTriggers.REJECT_LOCAL_OOS)
			return synchronizedDeliverToTriggers(msg, msgId, seqno, isVolatile);

		if (msg == null)
			throw new InvalidDocumentException(DispatchExceptionBundle.class,
					DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE, "",
					"null");

		List list;
		// Only the lookup holds the map lock. The list is locked separately below, and persistence
		// runs after both locks are released.
		synchronized (messageMap)
		{
			list = (List) messageMap.get(msg.getType());
		}

		if (list == null || list.size() == 0)
			return false;

		List temp = new ArrayList(list.size());
		List satisfiedTriggers = new ArrayList(list.size());
		OutOfStorageException outOfStorage = null;

		synchronized (list)
		{
			Iterator i = list.iterator();

			while (i.hasNext())
			{
				Trigger current = (Trigger) i.next();

				// Example: with three subscribed triggers, one with delivery disabled, one
				// filtered out by hasInterest and one out of storage, none is selected and that
				// OutOfStorageException is thrown.
				if (current.getProcessingState().isDeliveryEnabled()
						&& current.hasInterest(msg))
				{
					try
					{
						ControlledDeliverToTriggers.getInstance()
								.prepareToDeliver(current, 1);
						temp.add(current.getMessageStore());
						satisfiedTriggers.add(current);
					} catch (OutOfStorageException oos)
					{
						// Kept instead of thrown, so the other triggers still get the message;
						// only the last such exception is kept.
						outOfStorage = oos;
					} catch (ControlException ce)
					{
						// A ControlException ends the whole delivery as a PersistenceException,
						// even after earlier triggers passed prepareToDeliver.
						throw new PersistenceException(ce);
					}
				}
			}
		}

		if (satisfiedTriggers.size() < 1)
		{
			if (outOfStorage != null)
				throw outOfStorage;
		}

		IMessageStore[] deliverTo = (IMessageStore[]) temp
				.toArray(new IMessageStore[0]);
		boolean status = false;
		if (deliverTo.length > 0)
		{
			try
			{
				// One call writes the message to every selected store. If it throws, each store is
				// tried again on its own, so one failing store does not keep the message from the
				// others.
				PersistenceManager.persistToTriggerStores(msgId, seqno, msg,
						deliverTo, isVolatile);
				status = true;
			} catch (Exception pe)
			{
				// Delivery failed; retry each trigger message store
				// individually.
				for (int i = 0; i < deliverTo.length; i++)
				{
					IMessageStore[] tmpStore = new IMessageStore[1];

					tmpStore[0] = deliverTo[i];
					try
					{
						// skip closed stores
						if (tmpStore[0] != null
								&& (!(tmpStore[0] instanceof IMessageStore) || (!tmpStore[0]
										.isClosed())))
						{
							try
							{
								PersistenceManager.persistToTriggerStores(msgId,
										seqno, msg, tmpStore, isVolatile);
								// status becomes true if any single retry succeeds. Failures are
								// journaled only for stores that are still open.
								status = true;
							} catch (Exception epe)
							{
								if (tmpStore[0] != null
										&& (!(tmpStore[0] instanceof IMessageStore) || (!tmpStore[0]
												.isClosed())))
								{
									Object[] args =
									{
											(msg instanceof DispatcherMessage ? ((DispatcherMessage) msg)
													.getType() : "DispatcherDocument"),
											deliverTo[i].getId(), epe };
									JournalLogger.logError(82, 98, args);
								}
							}
						}
					} catch (TSException tse)
					{
						// An isClosed call threw; the error is logged and the loop moves on to the
						// next store.
						Server.logError(tse);
					}
				}
			}
		}

		return status;
	}

	/**
	 * Selects and persists exactly as deliverToTriggers does, but keeps the trigger list locked
	 * through persistence and the retries, so any code locking the same list waits until the
	 * message is stored.
	 */
	public boolean synchronizedDeliverToTriggers(IMessage msg, String msgId,
			long seqno, boolean isVolatile) throws InvalidDocumentException,
			PersistenceException, CommException
	{
		if (msg == null)
			throw new InvalidDocumentException(DispatchExceptionBundle.class,
					DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE, "",
					"null");

		List list;
		synchronized (messageMap)
		{
			list = (List) messageMap.get(msg.getType());
		}

		if (list == null || list.size() == 0)
			return false;

		List temp = new ArrayList(list.size());
		List satisfiedTriggers = new ArrayList(list.size());
		OutOfStorageException outOfStorage = null;

		synchronized (list)
		{
			Iterator iter = list.iterator();

			while (iter.hasNext())
			{
				Trigger current = (Trigger) iter.next();

				if (current.getProcessingState().isDeliveryEnabled()
						&& current.hasInterest(msg))
				{
					try
					{
						ControlledDeliverToTriggers.getInstance()
								.prepareToDeliver(current, 1);
						temp.add(current.getMessageStore());
						satisfiedTriggers.add(current);
					} catch (OutOfStorageException oos)
					{
						outOfStorage = oos;
					} catch (ControlException ce)
					{
						throw new PersistenceException(ce);
					}
				}
			}

			if (satisfiedTriggers.size() < 1)
			{
				if (outOfStorage != null)
					throw outOfStorage;
			}

			IMessageStore[] deliverTo = (IMessageStore[]) temp
					.toArray(new IMessageStore[0]);
			boolean status = false;

			if (deliverTo.length > 0)
			{
				try
				{
					PersistenceManager.persistToTriggerStores(msgId, seqno,
							msg, deliverTo, isVolatile);

					status = true;
				} catch (Exception pe)
				{
					// Delivery failed; retry each trigger message store
					// individually.
					for (int i = 0; i < deliverTo.length; i++)
					{
						IMessageStore[] tmpStore = new IMessageStore[1];

						tmpStore[0] = deliverTo[i];
						try
						{
							// skip closed stores
							if (tmpStore[0] != null
									&& (!(tmpStore[0] instanceof IMessageStore) || (!tmpStore[0]
											.isClosed())))
							{
								try
								{
									PersistenceManager.persistToTriggerStores(
											msgId, seqno, msg, tmpStore, isVolatile);

									status = true;
								} catch (Exception epe)
								{
									if (tmpStore[0] != null
											&& (!(tmpStore[0] instanceof IMessageStore) || (!tmpStore[0]
													.isClosed())))
									{
										Object[] args =
										{
												(msg instanceof DispatcherMessage ? ((DispatcherMessage) msg)
														.getType()
														: "DispatcherDocument"),
												deliverTo[i].getId(), epe };
										JournalLogger.logError(82, 98, args);
									}
								}
							}
						} catch (TSException tse)
						{
							Server.logError(tse);
						}
					}
				}
			}

			return status;
		}
	}

	public static User getTriggerUser()
	{
		// Null until init() has run.
		return _triggerUser;
	}

	/**
	 * Stores the user's name under TRIGGERUSER, the key init() reads, in the processor properties.
	 * A null user clears only the in-memory value and leaves that entry as it was.
	 */
	public static void setTriggerUser(User user)
	{
		_triggerUser = user;
		if (user != null)
		{
			IData processingProps = Configurator.getProcessorProps();
			IDataCursor cr = processingProps.getCursor();
			IDataUtil.put(cr, "TRIGGERUSER", user.getName());
		}
	}

	/**
	 * Throws on the first rule a condition breaks: duplicate condition names, an invalid join, one
	 * message type given two different filters, a type that is not a publishable record in the
	 * namespace, or types that resolve to different connection aliases. A trigger with no
	 * conditions passes. Example: condition A on type X with filter f and condition B on X with
	 * filter g fail with FILTER_MISMATCH.
	 */
	public void validateTrigger(Trigger trigger) throws ServiceException
	{
		HashMap names = new HashMap();
		HashMap pairs = new HashMap();

		String aliasName = null;

		ICondition[] conditions = trigger.getConditions();
		if (conditions == null)
		{
			return;
		}

		for (int i = 0; i < conditions.length; i++)
		{
			// The names map serves as a set of the condition names seen so far.
			if (names.containsKey(conditions[i].getName()))
			{
				throw new ServiceException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES,
						"", new Object[]
						{ trigger.getNSName(), conditions[i].getName() });
			} else
			{
				names.put(conditions[i].getName(), conditions[i].getName());
			}

			if (conditions[i] instanceof JoinCondition)
			{
				if (!JoinManager.getDefault().isValid(trigger,
						(JoinCondition) conditions[i]))
				{
					throw new ServiceException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION,
							"", conditions[i].getName());
				}
			}

			List pairList = conditions[i].getMessageTypeFilterPairs();
			Iterator iter = pairList.listIterator();

			while (iter.hasNext())
			{
				MessageTypeFilterPair curr = (MessageTypeFilterPair) iter
						.next();

				MessageTypeFilterPair stored = (MessageTypeFilterPair) pairs
						.get(curr.getMessageType());
				// The same type with an equal filter in several conditions is accepted; only
				// differing filters fail.
				if (stored != null
						&& !stored.getFilter().equals(curr.getFilter()))
				{
					throw new ServiceException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.INVALID_TRIGGER_FILTER_MISMATCH,
							"", curr.getMessageType());
				} else
				{
					pairs.put(curr.getMessageType(), curr);
				}

				NSName pdt = NSName.create(curr.getMessageType());
				if (pdt == null)
				{
					throw new ServiceException(
							MessagingBundle.class,
							MessagingBundle.MISSING_REQUIRED_PARAMETER,
							"publishable document type");
				}

				Namespace ns = Namespace.current();
				NSNode node = ns.getNode(pdt);
				if (node == null || !(node instanceof NSRecord))
				{
					throw new ServiceException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.NO_PUBRECORD, "",
							pdt.getFullName());
				}
				EventDescription ed = ((NSRecord) node).getEventDescription();
				if (ed == null || ed.getBrokerEventTypeName() == null)
				{
					throw new ServiceException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.NOT_PUB_RECORD, "",
							pdt.toString());
				}

				// check alias name using the runtime config
				String currentAliasName = ed.getConnectionAliasName();
				// A type with no alias of its own counts as the runtime default alias. A type
				// naming the default alias explicitly therefore matches one that names none.
				if (currentAliasName == null || currentAliasName.length() < 1)
				{
					try
					{
						currentAliasName = DispatchFacade
								.getRuntimeConfigurationIfNotNull()
								.getDefaultConnectionAliasName();
					} catch (Throwable t)
					{
						throw new ServiceException(t);
					}
				}

				// The first resolved alias becomes the reference, and every later type must
				// resolve to the same name.
				if (aliasName == null)
				{
					aliasName = currentAliasName;
				} else
				{
					if (!aliasName.equals(currentAliasName))
					{
						throw new ServiceException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.INVALID_TRIGGER_MIXED_ALIASES,
								"", trigger.getNSName().getFullName());
					}
				}
			}
		}
	}

	/**
	 * Post both message arrival latches of each dispatcher manager.
	 */
	public static void postAllLatches()
	{
		Enumeration e = DispatcherManager.list();
		while (e.hasMoreElements())
		{
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();
			dm.getMessageArrivalLatch(true).semPost();
			dm.getMessageArrivalLatch(false).semPost();
		}
	}

	/**
	 * Returns the full names of triggers whose execution is enabled, sorted, so the reregister
	 * methods visit them in name order. Iterating the ConcurrentHashMap does not fail if triggers
	 * are added or removed meanwhile.
	 */
	protected String[] getTriggerListEnabledOnly()
	{
		ArrayList tempList = new ArrayList();

		Iterator i = triggers.entrySet().iterator();

		for (boolean hasNext = i.hasNext(); hasNext; hasNext = i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			Trigger trigger = (Trigger) e.getValue();

			// get all enabled triggers
			if (trigger.getExecuteEnabled() == true)
			{
				tempList.add(trigger.getNSName().getFullName());
			}
		}

		String returnList[] = new String[tempList.size()];

		tempList.toArray(returnList);
		Arrays.sort(returnList);
		return returnList;
	}

	protected Trigger getTrigger(String triggerName)
	{
		// Returns null when no registered trigger has that name.
		return (Trigger) triggers.get(NSName.create(triggerName));
	}

	public boolean doesTriggerExist(String triggerName)
	{
		// Null, empty and unparseable names are rejected first, because
		// ConcurrentHashMap.containsKey throws on a null key.
		if (triggerName == null || triggerName.length() < 1)
			return false;
		NSName name = NSName.create(triggerName);

		if (name == null)
			return false;

		return triggers.containsKey(name);
	}

	/**
	 * Decides from the service's audit settings whether exception e should suspend a trigger. With
	 * checkError the error audit flag decides; with checkPipeline, error audit must be on and
	 * document audit non-zero; otherwise the result is false. Blocks, polling every two seconds,
	 * until the loader thread has finished.
	 */
	public static boolean isSuspensionRequired(Exception e, BaseService bsvc)
	{
		boolean result = false;
		AuditSettings auditSetting = bsvc.getAuditSettings();

		if (checkError)
		{
			result = auditSetting.isErrorAuditEnabled();
		} else if (checkPipeline)
		{
			result = auditSetting.isErrorAuditEnabled()
					&& auditSetting.isDocumentAuditEnabled() != 0;
		}

		// Waits even when result is already false, so a call made before server startup stays here
		// until startup completes and the loader finishes.
		while (exceptionsLoaded != true)
		{
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException e1)
			{
				// An interrupt is printed and the wait continues.
				e1.printStackTrace();
			}
		}

		// A true result from the audit settings is narrowed here. For example, with the default
		// list, any Exception subclass keeps it true. A name that did not load is skipped.
		if (result && null != e)
		{
			result = false;

			for (int i = 0; i < suspendingExceptions.size(); i++)
			{
				if (suspendingExceptions.get(i) instanceof Class
						&& ((Class) suspendingExceptions.get(i)).isInstance(e))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Handles runtime state changes of UM aliases only; other observables and null arguments are
	 * ignored. arg must be a RUNTIME_STATE, or the cast throws ClassCastException.
	 */
	private class ConnectionAliasObserver implements Observer
	{

		public void update(Observable o, Object arg)
		{
			if (o == null || arg == null)
			{
				return;
			}

			if (o instanceof UMConnectionAlias)
			{
				UMConnectionAlias alias = (UMConnectionAlias) o;
				ConnectionAlias.RUNTIME_STATE type = (ConnectionAlias.RUNTIME_STATE) arg;

				// Each trigger is started in its own try, so a failure is journaled and logged and
				// the remaining triggers still start.
				if (type.equals(ConnectionAlias.RUNTIME_STATE.STARTED))
				{
					// find and start all UM triggers that use the alias
					Trigger[] triggers = getUMTriggers(alias);
					if (triggers != null)
					{
						for (int i = 0; i < triggers.length; i++)
						{
							try
							{
								triggers[i]
										.startUMTrigger(
												alias,
												ControlledTriggerSvcThreadPool
														.getInstance());
							} catch (Throwable e)
							{
								JournalLogger.logInfo(998,
										153, new String[]
										{
												"TriggerManager: unable to start trigger "
														+ triggers[i].getName()
														+ ": " + e, });
								Server.logError(e);
							}
						}
					}
				} else if (type.equals(ConnectionAlias.RUNTIME_STATE.STOPPED))
				{
					// find and stop all UM triggers that use the alias
					Trigger[] triggers = getUMTriggers(alias);
					// Every trigger is prepared before any is stopped. These calls pass false to
					// stopUMTrigger, where unregisterTrigger and deleteTrigger pass true.
					if (triggers != null)
					{
						// prepare to stop triggers
						for (int i = 0; i < triggers.length; i++)
						{
							triggers[i].prepareToStopUMTrigger();
						}

						// stop triggers
						for (int i = 0; i < triggers.length; i++)
						{
							triggers[i].stopUMTrigger(false);
						}
					}
				} else if (type.equals(ConnectionAlias.RUNTIME_STATE.DOCUMENT_REMOVED))
				{
					// locate and recalculate doc names of UM triggers
					Trigger[] triggers = getUMTriggers(alias);
					if (triggers != null)
					{
						for (int i = 0; i < triggers.length; i++)
						{
							try
							{
								triggers[i].getDocumentNames(); // recalculate
																// doc names
							} catch (Exception e)
							{
								Server.logError(e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null, never an empty array, when the alias is null or no trigger matches, and the
	 * observer checks for that. Triggers match by alias name, and only UM triggers with execution
	 * enabled are included.
	 */
	private Trigger[] getUMTriggers(ConnectionAlias alias)
	{
		Trigger[] triggers = null;
		if (alias == null)
			return null;

		ArrayList<Trigger> list = new ArrayList<Trigger>();
		// Reads the singleton's map, which is the same map as triggers once init() has run.
		Collection coll = Singleton.triggers.values();

		if (coll != null)
		{
			Iterator it = coll.iterator();

			while (it.hasNext())
			{
				Trigger t = (Trigger) it.next();

				if (t.getConnectionAlias() != null)
				{
					if (t.getConnectionAlias().getName()
							.equals(alias.getName()))
					{
						if (t.isUMTrigger() && t.getExecuteEnabled())
							list.add(t);
					}
				}
			}
		}

		if (!(list.isEmpty()))
			triggers = list.toArray(new Trigger[list.size()]);

		return triggers;
	}

	/**
	 * Takes the alias from the first message type of each condition, walking the conditions in
	 * order. The last condition that has a type decides, even if its own alias name is blank. A
	 * blank or absent name falls back to the runtime default alias. A missing or non-record type
	 * throws InvalidDocumentException, which registerTrigger records as PDT_DOES_NOT_EXIST.
	 */
	public static ConnectionAlias findConnectionAlias(Trigger trigger)
			throws CommException
	{
		ICondition[] conditions = trigger.getConditions();
		String aliasName = null;
		if (conditions != null)
		{
			for (ICondition condition : conditions)
			{
				List list = condition.getMessageTypes();
				Iterator iterator = list.iterator();
				// Only the first message type of a condition is examined; a condition with no
				// types leaves aliasName unchanged.
				if (iterator.hasNext())
				{
					Object obj = iterator.next(); // single msg type condition
													// only
					String msgType = (String) obj;

					NSName pdt = NSName.create(msgType);
					if (pdt == null)
					{
						throw new CommException(
								MessagingBundle.MISSING_REQUIRED_PARAMETER,
								"publishable document type");
					}

					Namespace ns = Namespace.current();
					NSNode node = ns.getNode(pdt);
					if (node == null || !(node instanceof NSRecord))
					{
						throw new InvalidDocumentException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.NO_PUBRECORD, "",
								pdt.getFullName());
					}

					EventDescription ed = ((NSRecord) node)
							.getEventDescription();

					if (ed == null || ed.getBrokerEventTypeName() == null)
					{
						throw new CommException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.NOT_PUB_RECORD, "",
								pdt.toString());
					}

					aliasName = ed.getConnectionAliasName();
				}
			}
		}

		ConnectionAlias alias = null;

		if (aliasName != null && aliasName.length() >= 1)
		{
			alias = DispatchFacade.getRuntimeConfiguration()
					.getConnectionAlias(aliasName);
		} else
		{
			alias = DispatchFacade.getRuntimeConfiguration()
					.getDefaultConnectionAlias();
		}

		return alias;
	}

	/**
	 * Returns true when the alias of the last message type examined, across all conditions in
	 * order, equals aliasName. A null aliasName or no message types gives false. Every type is
	 * checked along the way and throws if it is not a publishable record.
	 */
	public static boolean hasConnectionAliasDependency(
			ICondition[] conditions, String aliasName) throws CommException
	{
		String msgType;

		if (aliasName == null)
			return false;

		String foundAliasName = null;

		if (conditions != null)
		{
			for (ICondition condition : conditions)
			{
				List list = condition.getMessageTypes();
				for (Object obj : list)
				{
					msgType = (String) obj;

					NSName pdt = NSName.create(msgType);
					if (pdt == null)
					{
						throw new CommException(
								MessagingBundle.MISSING_REQUIRED_PARAMETER,
								"publishable document type");
					}

					Namespace ns = Namespace.current();
					NSNode node = ns.getNode(pdt);
					if (node == null || !(node instanceof NSRecord))
					{
						throw new InvalidDocumentException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.NO_PUBRECORD, "",
								pdt.getFullName());
					}

					EventDescription ed = ((NSRecord) node)
							.getEventDescription();

					if (ed == null || ed.getBrokerEventTypeName() == null)
					{
						throw new CommException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.NOT_PUB_RECORD, "",
								pdt.toString());
					}

					String currentAliasName = ed.getConnectionAliasName();
					if (foundAliasName == null
							|| !foundAliasName.equals(currentAliasName))
						;
					foundAliasName = currentAliasName;
				}
			}
		}

		if (foundAliasName != null && foundAliasName.equals(aliasName))
			return true;

		return false;
	}

	/**
	 * Passes a null error type, so every enabled dependent trigger is cycled whatever its error
	 * state.
	 */
	public synchronized void reregisterAssociatedTriggers(
			String publishableRecordName)
	{
		reregisterAssociatedTriggers(publishableRecordName, null);
	}

	/**
	 * Reads the allowReregister property on every call, default true; false only journals the
	 * request. Each enabled trigger that depends on the name, and is in errorType when one is
	 * given, has its error reset and is unregistered, enabled and registered again.
	 */
	public synchronized void reregisterAssociatedTriggers(
			String publishableRecordName, Trigger.ErrorType errorType)
	{
		final boolean allowReregister = Config.getBooleanProperty(true,
				"watt.qa.triggerManager.allowReregister");

		if (!allowReregister)
		{
			JournalLogger
					.logInfo(
							998,
							153,
							"[TriggerManager] suppressing re-register on publishable docuemnt type change: name = "
									+ publishableRecordName + ", errorType = "
									+ errorType);
			return;
		}

		// Works from a sorted snapshot of names, so register and unregister calls inside the loop
		// do not disturb the iteration.
		String enabledTriggers[] = getTriggerListEnabledOnly();
		Trigger t = null;
		if ((enabledTriggers != null) && (enabledTriggers.length > 0))
		{
			for (int i = 0; i < enabledTriggers.length; i++)
			{
				t = getTrigger(enabledTriggers[i]);

				// check for reregister
				if ((t != null) && t.hasDependency(publishableRecordName)
						&& (t.getExecuteEnabled() == true)
						&& (errorType == null || errorType.equals(t
								.getErrorType())))
				{
					JournalLogger.logInfo(55,
							153, new String[]
							{ t.getName(), publishableRecordName });

					// The error is reset before registration, so a new failure during register()
					// is the only error left on the trigger.
					t.resetError();
					t.unregister();
					t.setDeliveryEnabled(true);
					t.setExecuteEnabled(true);
					t.register();
				}
			}
		}
    }

	// this method checks all triggers against the list of NSRecords for a
	// match
	// and returns an array of triggers that match one or more of the NSRecords.
	public synchronized Trigger[] findAssociatedTriggers(NSRecord[] pdts)
	{
		// Returns null only when pdts is null, and an empty array when nothing matches. The inner
		// loop stops at a trigger's first matching record, so each trigger appears once. A record
		// without an NSName is checked as a null name.
		Trigger trigger;
		String dtname;
		ArrayList associatedTriggers = new ArrayList();

		if (pdts == null)
			return null;

		Iterator i = triggers.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			trigger = (Trigger) e.getValue();

			for (int j = 0; j < pdts.length; j++)
			{
				dtname = (pdts[j].getNSName() != null ? pdts[j].getNSName()
						.toString() : null);
				if (trigger.hasDependency(dtname))
				{
					if (associatedTriggers.contains(trigger))
						break;

					associatedTriggers.add(trigger);
					break;
				}
			}
		}

		return (Trigger[]) (associatedTriggers.toArray(new Trigger[associatedTriggers
				.size()]));
	}

	// re-registers each trigger that depends on any of the given publishable
	// document types once
	public synchronized void reregisterAssociatedTriggers(String[] pdtNames,
			Trigger.ErrorType errorType)
	{
		// Builds a map from each dependent trigger to a comma-joined list of the names it matched,
		// then cycles each trigger once. Example: for names X and Y and a trigger T that depends
		// on both, dependentMap holds T with "X, Y", and T is re-registered one time.
		final boolean allowReregister = Config.getBooleanProperty(true,
				"watt.qa.triggerManager.allowReregister");

		if (!allowReregister)
		{
			if (pdtNames == null)
			{
				JournalLogger
						.logInfo(998, 153,
								"[TriggerManager] suppressing re-register on multi publishable docuemnt type changes: name = NULL, errorType = "
										+ errorType);
			} else
			{
				for (int i = 0; i < pdtNames.length; i++)
					JournalLogger
							.logInfo(998, 153,
									"[TriggerManager] suppressing re-register on multi publishable docuemnt type changes: name["
											+ i
											+ "] = "
											+ pdtNames[i]
											+ ", errorType = " + errorType);
			}
			return;
		}

		// A null array does nothing once the property check has passed.
		if (pdtNames == null)
			return;

		HashMap dependentMap = new HashMap();
		String enabledTriggers[] = getTriggerListEnabledOnly();
		Trigger t = null;

		if ((enabledTriggers != null) && (enabledTriggers.length > 0))
		{
			// find all of the triggers that are dependent upon the name array
			for (String name : pdtNames)
			{
				for (int i = 0; i < enabledTriggers.length; i++)
				{
					t = getTrigger(enabledTriggers[i]);
					// check for discovered dependencies
					if ((t != null) && t.hasDependency(name))
					{
						// do we already have one?
						String str = (String) dependentMap.get(t);
						str = (str == null ? name : str + ", " + name);
						dependentMap.put(t, str);
					}
				}
			}
		}

		/*
		 * Now that we have a set of dependents, go through the list and re-reg.
		 */
		Set<Map.Entry<Trigger, String>> s = dependentMap.entrySet();
		if (s != null)
		{
			Iterator<Map.Entry<Trigger, String>> i = s.iterator();
			while (i.hasNext())
			{
				Map.Entry<Trigger, String> e = i.next();
				// fetch trigger
				t = e.getKey();

				// A null errorType matches any error state; otherwise only triggers in that error
				// state are cycled.
				if ((t != null) && (t.getExecuteEnabled() == true)
						&& (errorType == null || errorType.equals(t
								.getErrorType())))
				{
					JournalLogger
							.logInfo(55,
									153,
									new String[]
									{ t.getName(),
											e.getValue() });

					t.resetError();
					t.unregister();

					t.setDeliveryEnabled(true);
					t.setExecuteEnabled(true);
					t.register();
				}
			}
		}
	}

	// reregisters triggers that are in a particular error state
	public synchronized void reregisterAssociatedTriggers(
			Trigger.ErrorType errorType)
	{
		// A null errorType does nothing. Otherwise every enabled trigger currently in that error
		// state is cycled; start() calls this with PDT_DOES_NOT_EXIST.
		final boolean allowReregister = Config.getBooleanProperty(true,
				"watt.qa.triggerManager.allowReregister");

		if (!allowReregister)
		{
			JournalLogger.logInfo(998, 153,
					"[TriggerManager] suppressing re-register after error: errorType = "
							+ errorType);
			return;
		}

		if (errorType == null)
			return;

		String enabledTriggers[] = getTriggerListEnabledOnly();
		Trigger t = null;
		if ((enabledTriggers != null) && (enabledTriggers.length > 0))
		{
			for (int i = 0; i < enabledTriggers.length; i++)
			{
				t = getTrigger(enabledTriggers[i]);

				// check for reregister
				if ((t != null) && (t.getExecuteEnabled() == true)
						&& errorType.equals(t.getErrorType()))
				{
					JournalLogger.logDebugPlus(2,
							65, 153,
							new String[]
							{ t.getName(), errorType.toString() });

					t.resetError();
					t.unregister();
					t.setDeliveryEnabled(true);
					t.setExecuteEnabled(true);
					t.register();
				}
			}
		}
	}

	// reregisters triggers that are associated with the given alias
	// and in 'Alias does not exist' error state
	public synchronized void reregisterAssociatedTriggers(ConnectionAlias alias)
	{
		// Considers only enabled triggers in the ALIAS_DOES_NOT_EXIST state. Their error is reset
		// before the dependency check, so a trigger whose conditions do not point at this alias,
		// or whose check throws, loses its error without being registered again. This overload
		// calls register() without unregister() and leaves the enable flags alone.
		final boolean allowReregister = Config.getBooleanProperty(true,
				"watt.qa.triggerManager.allowReregister");

		if (!allowReregister)
		{
			JournalLogger.logInfo(998, 153,
					"[TriggerManager] suppressing re-register on alias change: alias = "
							+ (alias != null ? alias.getName() : null));
			return;
		}

		if (alias == null)
			return;

		String aliasName = alias.getName();

		String enabledTriggers[] = getTriggerListEnabledOnly();
		Trigger t = null;
		if ((enabledTriggers != null) && (enabledTriggers.length > 0))
		{
			for (int i = 0; i < enabledTriggers.length; i++)
			{
				t = getTrigger(enabledTriggers[i]);

				if ((t != null)
						&& (t.getExecuteEnabled() == true)
						&& ((t.getErrorType() != null) && (t.getErrorType()
								.equals(Trigger.ErrorType.ALIAS_DOES_NOT_EXIST))))
				{
					t.resetError();
					try
					{
						ICondition[] conditions = t.getConditions();
						if (hasConnectionAliasDependency(conditions, aliasName))
						{
							JournalLogger.logInfo(56,
									153, new String[]
									{ t.getName(), aliasName });

							t.register();
						}
					} catch (CommException e)
					{
						JournalLogger.logInfo(44,
								153, new String[]
								{ t.getName(), e.toString() });
					}
				}
			}
		}
	}

	public synchronized void throttleDocumentRetrieval(int percentage)
	{
		// Applies the percentage to UM triggers only; other triggers keep their capacity. The
		// value is passed on as given, with no range check here.
		Iterator i = triggers.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			Trigger trigger = (Trigger) e.getValue();

			if (trigger.isUMTrigger())
				trigger.setThrottledQueueCapacity(percentage);
		}
	}
}
