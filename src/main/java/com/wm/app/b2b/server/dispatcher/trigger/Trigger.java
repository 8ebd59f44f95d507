package com.wm.app.b2b.server.dispatcher.trigger;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.Listener;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Filter;
import com.wm.msg.Hint;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The broker trigger implementation.
 */
public class Trigger extends NSBrokerLocalTrigger implements HotDeploymentLifecycleHandler
{
   private static final boolean _debugLog = Config.getBooleanProperty(false,"watt.qa.trigger.debug");

   public static final String JOIN_MESSAGE_CACHE_CONTEXT = "JoinMessageCache";
   public static final String JOIN_TRIGGER_STATE_CONTEXT = "JoinTriggerState";
   public static final String STATE = "state";
   public static final String NAME = "name";
   public static final String TIMESTAMP = "timestamp";
   public static final String TIMEOUT = "timeout";
   public static final String SERVERID = "serverid";
   public static final String VIRTUALDOCUMENT = "virtualdoc";
   /**
    * Status values kept in the join state under STATE. 0, set by createTriggerState, means reset.
    */
   public static final int PENDING_STATE = 1;
   public static final int PROCESSING_STATE = 2;
   public static final int COMPLETE_STATE = 3;
   public static final int FINISH_STATE = 4;
   private static RuntimeConfiguration _rt = DispatchFacade.getRuntimeConfiguration();

   public static enum ErrorType {
      RUNTIME,
      ALIAS_DOES_NOT_EXIST,
      PDT_DOES_NOT_EXIST,
      INVALID
   };

   /**
    * null means no error is known.
    */
   private ErrorType _errorType = null;

   private ConnectionAlias _alias = null;

   /**
    * Gets the connection alias object on which this trigger processes events.  Note that for Broker triggers (i.e. non-UM)
    * this value may be null.
    * @return The connection alias object on which this trigger processes events.
    */
   public ConnectionAlias getConnectionAlias()
   {
      return _alias;
   }

   /**
    * Gets the connection alias name associated with this trigger
    * @return The connection alias name associated with this trigger
    */
   public String getConnectionAliasName()
   {
      if (_alias == null)
         return (null);
      else
         return (_alias.getName());
   }

   /**
    * Sets the connection alias object of this trigger.
    * @param alias The connection alias object
    */
   public void setConnectionAlias(ConnectionAlias alias)
   {
      _alias = alias;
   }

   /**
    * Returns true if this trigger is not associated with a UM connection alias.
    * @return true if this trigger is not a UM trigger
    */
   public boolean isBrokerLocalTrigger()
   {
      return (!isUMTrigger());
   }

   /**
    * Returns true if this trigger is associated with a UM connection alias.
    * @return true if this trigger is associated with a UM connection alias
    */
   public boolean isUMTrigger()
   {
      if ( (_alias != null) && (_alias.getType().equals(ConnectionAlias.TYPE.UM)) )
         return true;
      else
         return false;
   }

   /**
    * @return String display value of the trigger type
    */
   public String getTypeDisplayValue()
   {
      String value = null;
      // An alias reported as missing shows as empty. Otherwise the default alias's type is shown,
      // "LOCAL" when there is no default, or "UNKNOWN" when the lookup fails.
      if (_alias == null)
      {
         if ( (getErrorType() != null) && (getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) )
         {
            value = "";
         }
         else
         {
            try
            {
               ConnectionAlias a = _rt.getDefaultConnectionAlias();
               value = (a == null)?"LOCAL":a.getType().name();
            }
            catch (MessagingSubsystemException e)
            {
               value = "UNKNOWN";
               JournalLogger.logError(9998, 153, e);
            }
         }
      }
      else
      {
         value = _alias.getType().name();
      }
      return value;
   }

   /**
    * @return String display value of the connection alias
    */
   public String getConnectionAliasDisplayValue()
   {
      String value = null;
      if (_alias == null)
      {
         if ( (getErrorType() != null) && (getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) )
         {
            value = "";
         }
         else
         {
            try
            {
               ConnectionAlias a = _rt.getDefaultConnectionAlias();
               value = (a == null)?"":a.getName() + "*"; // mark with * to indicate trigger is using default alias
            }
            catch (MessagingSubsystemException e)
            {
               value = "UNKNOWN";
               JournalLogger.logError(9998, 153, e);
            }
         }
      }
      else
      {
         value = _alias.getName();
      }
      return value;
   }

   /**
    * One coder shared by all triggers.
    */
   private static MessageCoder _umCoder = MessageCoder.createMessageCoder();

   /**
   * Return the static UM Message coder.
   */
   public MessageCoder getUMMessageCoder()
   {
     return _umCoder;
   }

   private NSName tempResourceMonitoringSvcName = null;

   protected TriggerManager manager;
   protected ProcessingState processState;

   /**
    * Lock protecting ANDJoin processing.
    */
   private Object andJoinLock = new Object();

   /**
    * Creates a trigger instance.
    *
    * @param ns the namespace in which the trigger lives
    * @param data constructor parameters.  See the constructor.
    */
   public static Trigger getInstance( Namespace ns, IData data )
   {
      Trigger t = new Trigger(ns, data);
      t.setNamespace(ns);
      return t;
   }

   /**
    * Creates a trigger instance without namespace and data.
    */
   public static Trigger getInstance()
   {
      return getInstance(null, null);
   }

   public static Trigger getInstance(IData data)
   {
      return getInstance(null, data);
   }

   public static Trigger getInstance(NSPackage pkg, NSName name, ICondition[] conditions)
   {
      // Builds an empty trigger, then sets its package, name and conditions.
      Trigger t = getInstance(null, null);
      t.setPackage(pkg);
      t.setNSName(name);
      t.setConditions(conditions);
      return t;
   }

   /**
    * Constructor
    *
    * @param ns the namespace in which the trigger lives
    * @param data the trigger's node data
    */
   private Trigger( Namespace ns, IData data )
   {
      super(ns, data);
      init();
   }

   /**
    * Initializes the trigger and its processing state, once.
    */
   protected void init()
   {
      // init may be reached more than once, but processState is created only the first time.
      if ( initialized )
         return;

      super.init();

      // Created after super.init() so it starts with the delivery and execute flags as
      // initialized.
      processState = new ProcessingState(this);
      processState.setDeliveryEnabled(getDeliveryEnabled());
      processState.setExecuteEnabled(getExecuteEnabled());

      initialized = true;
   }

   /**
    * Returns the trigger's node data as an IData object.
    *
    * @return internal IData representation of the trigger
    */
   public IData getAsData()
   {
      IData data = super.getAsData();
      // 1. if local trigger
      // 2. and has an alias
      // remove the 'executeUser' value from the data
      if (data != null && _alias != null && isBrokerLocalTrigger())
      {
         IDataCursor ic = data.getCursor();
         IData triggerData = IDataUtil.getIData(ic, "trigger");
         if (triggerData != null)
         {
            ic = triggerData.getCursor();

            String s = IDataUtil.getString(ic, "executeUser");
            if (s != null)
            {
               IDataUtil.remove(ic, "executeUser");
            }
         }
      }
      return data;
   }

   /**
    * Override the default implementation to update the state of the
    * processing state flag
    */
   public void setDeliveryEnabled(boolean b)
   {
      super.setDeliveryEnabled(b);
      processState.setDeliveryEnabled(b);
   }

   /**
    * Override the default implementation to update the state of the
    * processing state flag
    */
   public void setExecuteEnabled(boolean b)
   {
      super.setExecuteEnabled(b);
      processState.setExecuteEnabled(b);
   }

   public void setManager( TriggerManager manager )
   {
      this.manager = manager;
   }

   /**
    * @return the name of the user the trigger's services run as: its executeUser, else the trigger user
    */
   public String getExecuteUser()
   {
      String user = super.getExecuteUser();
      User triggerUser = TriggerManager.getTriggerUser();
      return (user == null || user.isEmpty()) && triggerUser != null ? triggerUser.getName() : user;
   }

   /**
    * @return default resource monitoring svc name, unless temporarily overridden
    */
   public NSName getResourceMonitoringSvcName()
   {
      if (tempResourceMonitoringSvcName != null)
      {
         return tempResourceMonitoringSvcName;
      }
      return super.getResourceMonitoringSvcName();
   }

   public void overrideResourceMonitoringSvcName(NSName newResourceMonitoringSvcName)
   {
      // Until reset, getResourceMonitoringSvcName returns this name instead of the configured one.
      tempResourceMonitoringSvcName = newResourceMonitoringSvcName;
   }

   public void resetResourceMonitoringSvcName()
   {
      tempResourceMonitoringSvcName = null;
   }

   /**
    * Check if any condition is satisfied by this message.
    *
    * @param msg
    * @return true if message is relavent to this trigger
    */
   boolean hasInterest( IMessage msg )
           throws InvalidDocumentException, CommException
   {
      boolean result = false;

      // decode the data before testing the conditions
      for (int i = 0; i < conditions.length && !result; i++)
      {
         // The message is decoded before each condition is tested, and the loop stops at the first
         // match.
         String coderId = ((DispatcherMessage)msg).getCoderId();
         if (coderId != null)
         {
            IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager (
                 coderId).getDispatcherMessageCoder ();
              coder.decodeToIData((DispatcherMessage) msg, false);
         }
         else
         {
            BrokerEventCoder.decodeToIData((DispatcherMessage) msg, false);
         }
         if ( conditions[i].isSatisfied(msg, getBrokerCollationLocale()) )
         {
            result = true;
         }
      }
      return result;
   }


   /**
    * Resolve the service to be invoked when a trigger can be invoked
    * by more than one IS service.
    *
    * @param msg the message to be processed
    *
    * @return the service name of the first satisfied condition, or null
    */
   public NSName resolveServiceName( IMessage msg )
   {
       NSName result = null;

     // find the first service 
     for ( int i = 0; i < conditions.length; i++ )
     {

        // Evaluated without the broker collation locale, unlike processMessage. The first matching
        // condition wins.
        if ( conditions[i].isSatisfied(msg) )
        {
           result = conditions[i].getServiceName();
           break;
        }
     }

     return result;
   }

   /**
    * Check if any condition is satisfied by this message.  If so, invoke
    * the service attached to the condition.
    *
    * @param msg
    * @return true if message is relavent to this trigger
    * @exception throws Exception if object can't be processed
    */
   public boolean processMessage( IMessage msg )
           throws Exception
   {
      boolean result = false;
      boolean svcInvokedOrDrop = false;

      for ( int i = 0; i < conditions.length; i++ )
      {
         result = false;
         List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[i].getMessageTypeFilterPairs();
         for(MessageTypeFilterPair messageTypeFilterPair : messageTypeFilterPairs){
            if(messageTypeFilterPair.getMessageType().equals(msg.getType())){
               Filter filter = messageTypeFilterPair.getFilter();
               // With the dead-letter-queue hint, a matching document type alone satisfies the
               // condition; the filter is not evaluated.
               if(filter.processHint(Hint.DeadLetterQueue_TRUE)){
                  result = true;
                  break;
               }
               // Unless the filter carries the IncludeDeliver hint, a message whose envelope holds
               // a destId also matches without evaluating the filter.
               if(!filter.processHint(Hint.IncludeDeliver_TRUE)){
                  if(checkIfDelivered(msg)){
                     result = true;
                     break;
                  }
               }
            }
         }
         if(!result){
            result = conditions[i].isSatisfied(msg, getBrokerCollationLocale());
         }
         if ( result )
         {
            // Only the first condition that is satisfied and handled is acted on; the loop then
            // stops.
            if ("simple".equals(conditions[i].getType()))
            {
               invokeService(conditions[i], createPipeline(msg));
            
              svcInvokedOrDrop = true;
            }
            else if ("join".equals(conditions[i].getType()))
            {
               switch (((JoinCondition)conditions[i]).getJoinType())
               {
                  case 1:  // AND join
                     processANDJoin(conditions[i], msg);
                     svcInvokedOrDrop = true;
                     break;
                  case 2:  // XOR join
                     processXORJoin(conditions[i], msg);
                     svcInvokedOrDrop = true;
                     break;
                  // Join type 3 invokes the service right away with just this message, like a
                  // simple condition.
                  case 3:
                     invokeService(conditions[i], createPipeline(msg));
                     svcInvokedOrDrop = true;
                     break;
                  default:
                     result = false;  // dropped document
                     break;
               }
            }
            
            // A satisfied condition of another type, or a dropped join, does not stop the loop, so
            // later conditions are still tried.
            if (svcInvokedOrDrop)
               break;
         }
      }

      if ( !result )
      {
         // this will catch the NO_INTEREST and MSG_DROPPED cases for
         // join triggers
         JournalLogger.logDebug(61, 98,
                 new Object[]{getNSName(), msg.getType(), getActivationKey(msg)});
      }

      // The result reflects only the last condition evaluated.
      return result;
   }
   private IData createPipeline(IMessage msg)
   {
      IData inputs = IDataFactory.create();
      IDataCursor inputsCr = inputs.getCursor();
      // The pipeline has one entry, keyed by the document type name and holding the message data.
      inputsCr.insertAfter(msg.getType(),(IData)msg.getData());
      inputsCr.destroy();
      return inputs;
   }

   /**
    * Invoke the service associated with a condition.
    *
    * @param condition
    * @param inputs
    */
   private void invokeService( ICondition condition, IData inputs )
           throws Exception
   {
      InvokeManager invokeManager = InvokeManager.getDefault();
      NSName svc = condition.getServiceName();
      BaseService bsvc = Namespace.getService(svc);

      if (bsvc == null)
      {
         throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                 UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
      }

      // Without a default InvokeManager the service is looked up but not invoked, and no error is
      // raised.
      if (invokeManager != null)
      {
         AuditRuntimeInfo ari = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
         try
         {
            invokeManager.invoke(svc, inputs, ari);
         }
         catch ( Exception re )
         {
            // The error is wrapped only when audit logging also failed and TriggerManager requires
            // suspension. Other failures propagate unchanged.
            if ( (ari.getAuditLoggingError() != null) &&
                    (TriggerManager.isSuspensionRequired(re, bsvc)) )
            {
               // reset the exception to allow the trigger to suspend
               throw new ISUnrecoverableRuntimeException(re, ari.getAuditLoggingError());
            }
            throw re;
         }
      }
   }

   /**
    * Handles a rejected message for a join trigger: regardless of the
    * current join state, the trigger state of the message's activation
    * is set to finished.  Non-join triggers ignore the message.
    *
    * @param msg
    */
   public void rejectMessage( IMessage msg )
           throws Exception
   {
      Values state = null;
      String key = null;
      boolean isJoinTrigger = false;

      if (this.conditions != null)
      {
         for (int i = 0; i < conditions.length; i++)
         {
            if ("join".equals(conditions[i].getType()))
            {
               isJoinTrigger = true;
               break;
            }
         }
      }

      if (!isJoinTrigger)
         return;

      try
      {
         // Without an activation no state key can be built, so the rejection is ignored.
         key = getTriggerStateKey(msg);
      }
      catch (CommException ce)
      {
         // dont need to look; nothing anyone can really do...
         return;
      }

      // A fresh reset state is offered to the store first, then the stored state is read back.
      checkForState(key);
      state = null;

      if (JoinDBUtil.triggerStateExists(key))
         state = JoinDBUtil.getTriggerState(key);


      if (state != null)
      {
         int status = state.getInt(STATE);

         if (status == PROCESSING_STATE)
         {
            JoinDBUtil.getTriggerDoc(key);
         }
      }

      // regardless of status, just finish out the trigger
      setStateFinished(key);

   }

   /**
    * Stores a fresh trigger state marked as finished.
    *
    * @param key Trigger state Key
    */
   private void setStateFinished( String key )
           throws Exception
   {
      // A whole new state is built, so document ids recorded in the old state are not carried
      // over, and the timestamp restarts at the current time.
      Values state = createTriggerState();
      state.put(STATE, FINISH_STATE);

      JoinDBUtil.putTriggerState(key, null, state);
   }

   /**
    * Processes an XOR Join condition.
    *
    * This methods gets the key based on the activation ID from the message.  It retreives the state
    * values which contains the timeout, status, timestamp, and name.  If the state is null, a new
    * reset state is created and inserted.
    *
    * If the status is either reset or finished, we switch the status to processing and invoke the service.
    * If the status is processing, the service is only invoked for the virtual document.
    * If the status is pending or complete, the service is invoked only when the trigger has timed out.
    *
    * @param condition
    * @param msg
    * @throws Exception
    */
   private boolean processXORJoin( ICondition condition, IMessage msg ) throws Exception
   {
      boolean inProcess = false;
      boolean invokeSvc = false;
      Values state = null;

      String key;

      // XOR join: the first document of an activation invokes the service, and the rest are
      // acknowledged or dropped until the join times out. Unlike the AND join, this runs without
      // andJoinLock.
      key = getTriggerStateKey(msg);

      try
      {
         state = JoinDBUtil.getTriggerState(key);

         // With no stored state, a reset (0) state is inserted so the branch below treats the
         // message as a new activation.
         if (null == state)
         {
            state = createTriggerState();
            JoinDBUtil.insertTriggerState(key, null, state);
         }
      }
      catch (Exception e)
      {
         throw e;
      }

      int status = state.getInt(STATE);

      // Reset or FINISH starts a new activation, and this message becomes the virtual document.
      if ((status == 0) || (status == FINISH_STATE))
      {
         //this is a new one.  turn it to in process and set up the vdoc id.
         //invoke service
         state = createTriggerState();
         state.put(STATE, PROCESSING_STATE);
         state.put(VIRTUALDOCUMENT, msg.getMsgID());
         invokeSvc = true;
      }
      else if (status == PROCESSING_STATE)
      {
         //compare virtual id doc with current msg.  If matches... invoke service
         String vdocid = state.getString(VIRTUALDOCUMENT);
         inProcess = true;
         if ((null != vdocid) && vdocid.equals(msg.getMsgID()))
         {
            JournalLogger.logDebug(3, 106,
                    "XOR", key);
            invokeSvc = true;
         }
         else
         {
            //drop...
            JournalLogger.logDebug(8, 106,
                    key, msg.getType());

         }
      }
      else if (status == PENDING_STATE)
      {
         //we are still waiting for some docs... if the trigger HAS timedout we
         //delete the associated docs, set state to processing and invoke the service

         if (isTriggerTimedOut(state))
         {

            // Only a timed-out PENDING state is replaced here. A PENDING state within its timeout
            // invokes nothing, and the method returns false.
            String activationKey = getActivationKey(msg);
            String triggerName = getNSName().getFullName();
            JournalLogger.logDebug(10, 106, 
                                   new String[]{activationKey, triggerName});

            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(msg.getType(), msg.getMsgID());
            state.put(VIRTUALDOCUMENT, msg.getMsgID());
            JoinDBUtil.deleteTriggerDoc(key);

            invokeSvc = true;
         }

      }
      else if (status == COMPLETE_STATE)
      {
         //if the trigger has expired... start a new one with this current document
         if (isTriggerTimedOut(state))
         {
            String activationKey = getActivationKey(msg);
            String triggerName = getNSName().getFullName();
            JournalLogger.logDebug(10, 106, 
                                   new String[]{activationKey, triggerName});

            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(msg.getType(), msg.getMsgID());
            state.put(VIRTUALDOCUMENT, msg.getMsgID());
            JoinDBUtil.deleteTriggerDoc(key);

            invokeSvc = true;
         }
         else
         {
            inProcess = true;  // so ack doc but don't invoke service.
            JournalLogger.logDebug(5, 106, key,
                    msg.getType());
         }
      }

      if (invokeSvc)
      {
         // PROCESSING with this message's id is stored before the service runs, so other documents
         // of the activation arriving meanwhile are acknowledged without invoking.
         JoinDBUtil.putTriggerState(key, msg.getType(), state);

         invokeService(condition, createPipeline(msg));
         //means done...
         JoinDBUtil.deleteTriggerDoc(key);
         // The state is re-read after the service returns. If it was removed meanwhile, nothing is
         // marked COMPLETE and inProcess keeps its earlier value. A COMPLETE state keeps later
         // documents from invoking until the timeout.
         state = JoinDBUtil.getTriggerState(key);
         if (state != null)
         {
            state.put(STATE, COMPLETE_STATE);
            JoinDBUtil.putTriggerState(key, msg.getType(), state);
            inProcess = false; //So the msg gets ack'ed.
         }
      }
      // true when the service ran or the document belonged to an activation already in progress.
      return invokeSvc || inProcess;
   }


   /**
    * Gets the activation ID of the message: from the envelope of a
    * DispatcherMessage, or from a UMMessage directly.
    *
    * @param msg
    * @return activation ID of the message
    * @throws Exception
    */
   private String getActivationKey( IMessage msg )
           throws Exception
   {
      String activation = null;

      if (msg instanceof DispatcherMessage)
      {
         IData data = null;
         String coderId = ((DispatcherMessage)msg).getCoderId();
         if (coderId != null)
         {
            IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager (
                 coderId).getDispatcherMessageCoder ();
            //decode the envelope of the data
            data = coder.decodeToIData((DispatcherMessage) msg, true);
         }
         else
         {
        //decode the envelope of the data
           data = BrokerEventCoder.decodeToIData((DispatcherMessage) msg, true);
         }
         IDataCursor cursor = null;
         //get the environment element
         cursor = data.getCursor();
         IData envelope = (IData) IDataUtil.get(cursor, "_env");
         cursor.destroy();
         //get the activation from the envelope
         cursor = envelope.getCursor();
         activation = (String) IDataUtil.get(cursor, "activation");
         cursor.destroy();
         // A DispatcherMessage without an activation cannot take part in a join, so it is rejected
         // here. A UMMessage activation is returned as is, even when null.
         if (null == activation)
         {
            JournalLogger.logDebug(9, 106, msg.getType());
            throw new CommException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "", msg.getType());
         }
      }
      else if (msg instanceof UMMessage)
      {
         activation = ((UMMessage)msg).getActivationID();
      }
      return activation;
   }

   /**
    * Create key based on activation ID and trigger name.
    *
    * @param msg
    * @return String
    * @throws Exception
    */
   private String getTriggerStateKey( IMessage msg ) throws Exception
   {

      String activation = getActivationKey(msg);
      String triggerName = getNSName().getFullName();
      // Example: trigger "orders:joinT" with activation "A1" gives the key "orders:joinT:A1", so
      // activations are kept apart per trigger.
      return triggerName + ":" + activation;
   }

   /**
    * Creates a Values object to init a trigger state.
    *
    * @return Values  values object containing a reset state (0), name, timestamp, timeout and server id
    */
   private Values createTriggerState()
   {
      // 0 is the reset status, distinct from PENDING_STATE through FINISH_STATE. TIMESTAMP is the
      // creation time in milliseconds and starts the join timeout.
      Values state = new Values();
      state.put(STATE, 0);
      state.put(NAME, getNSName().getFullName());
      state.put(TIMESTAMP, System.currentTimeMillis());
      state.put(TIMEOUT, getJoinTimeout());
      state.put(SERVERID, AuditLogManager.getAuditServerId());
      return state;
   }

   /**
    * Adds a fresh trigger state for the key.
    *
    * @param key
    */
   private void checkForState( String key ) throws Exception
   {
      JoinDBUtil.addTriggerState(key, null, createTriggerState());
   }

   /**
    * Process an AND Join condition.
    * The first thing we make sure is that there is a state object for that activation.
    * If there is no state, we add one.
    *
    * @param condition
    * @param msg
    * @throws Exception
    */
   private boolean processANDJoin( ICondition condition, IMessage msg )
           throws Exception
   {

      boolean inProcess = false;
      boolean invokeSvc = false;
      boolean dropDoc = false;
      boolean updatedoc = false;
      boolean updatestate = false;
      Values docs = null;
      Values state = null;

      String key;

      key = getTriggerStateKey(msg);

      //This is a lock across the entire andJoinProcessing
        synchronized (andJoinLock) {
            // Every AND-join read and write of join state for this trigger happens inside the
            // andJoinLock block, so two messages of one activation cannot both see the same stored
            // status. The service is invoked after the block, so the lock is not held while it
            // runs.
            state = JoinDBUtil.getTriggerState(key);
            int status = -1;

            if (state != null) {
                status = state.getInt(STATE);
                // Status 0 (reset) means another caller has just inserted the state and not yet
                // moved it on. Poll for up to about 3 seconds; if it is still 0 the message is
                // handled as a new activation below.
                if (status == 0) {
                    // state is reset, wait for status change
                    status = waitForStatusChange(key);
                }
            } else {
                state = createTriggerState();
                // The status is re-read from the store rather than taken from the local state,
                // because the stored row may belong to another caller that inserted it first.
                boolean isNew = JoinDBUtil.addTriggerState(key, null, state);
                status = JoinDBUtil.getTriggerState(key).getInt(STATE);
                // A reset state that this call did not insert is still being set up elsewhere, so
                // wait for it as above.
                if ((status == 0) && !isNew) {
                    status = waitForStatusChange(key);
                    // something holds the state, so wait for status change
                }
            }

            // New activation: the first document opens a PENDING state with an empty virtual
            // document id, and its values are cached under its document type.
            if ((status == 0) || (status == FINISH_STATE)) {
                //this is a new one...
                //create state as pending, put doc
                //set virtual doc to ""
                state = createTriggerState();
                state.put(STATE, PENDING_STATE);
                state.put(msg.getType(), msg.getMsgID());
                state.put(VIRTUALDOCUMENT, "");

                docs = new Values();
                docs.put(msg.getType(), msg.getValues());
                updatedoc = true;
                updatestate = true;
            } else if (status == PROCESSING_STATE) {
                // In PROCESSING only the message recorded as the virtual document can fire the
                // service. Any other message is acknowledged without invoking (inProcess) and
                // logged.
                String vdocid = state.getString(VIRTUALDOCUMENT);
                inProcess = true;
                if ((null != vdocid) && vdocid.equals(msg.getMsgID())) {
                    docs = JoinDBUtil.getTriggerDoc(key);
                    if (null != docs) {
                        // Fires only when exactly one document type is still missing from the
                        // cache, i.e. this message completes the join.
                        if (1 == lastDoc(docs, key, state, condition)) {
                            invokeSvc = true;
                        }
                    }
                    JournalLogger.logDebug(3, 106, "AND", key);
                } else {
                    JournalLogger.logDebug(6, 106, key, msg.getType());
                }
            } else if (status == PENDING_STATE) {
                boolean gotdoc = false;

                if (!isTriggerTimedOut(state)) {
                    docs = JoinDBUtil.getTriggerDoc(key);
                    if (docs != null) {
                        // gotdoc marks a second copy of a document type already cached for this
                        // activation.
                        gotdoc = docs.get(msg.getType()) != null;
                    }

                    // lastDoc counts cached types only, not this message. For a join on A, B and C
                    // with only A cached it returns 2, so B is cached and acknowledged. With A and
                    // B cached it returns 1, and C completes the join.
                    if (docs != null && (lastDoc(docs, key, state, condition) > 1)) {
                        //more than one document is still missing - insert the doc then ack..
                        if (!gotdoc) {  //must check for duplicate message
                            docs.put(msg.getType(), msg.getValues());
                            state.put(msg.getType(), msg.getMsgID());
                            updatedoc = true;
                            updatestate = true;
                        } else {  //dup doc, drop it
                            JournalLogger.logDebug(4, 106, msg.getType(), key);
                            dropDoc = true;
                        }
                    } else if (!gotdoc) {  //this is the last item
                        // there is a possible timing hole when on the last message received, if the state goes to processing and then
                        // pending just after doc couldn't be found, and before put doc below.  so here we just prolong getting the doc,
                        // so it will be there by the time the put is executed.
                        if (docs == null) {
                            long currentTime = System.currentTimeMillis();
                            // Polls every 100 ms for at most 2000 ms, about 20 reads. docs may
                            // still be null after the wait.
                            long finalTime = currentTime + 2000; // 2 secs

                            while (currentTime < finalTime) {
                                Thread.sleep(100);

                                docs = JoinDBUtil.getTriggerDoc(key);
                                if (docs != null) {
                                    break;
                                }
                                currentTime = System.currentTimeMillis();
                            }
                        }
                        // The last document becomes the virtual document, and the state turns
                        // PROCESSING before the lock is released. Later messages of this
                        // activation then see PROCESSING and are only acknowledged.
                        state.put(VIRTUALDOCUMENT, msg.getMsgID());
                        state.put(STATE, PROCESSING_STATE);
                        invokeSvc = true;
                    } else {
                        // A duplicate of a cached type while at most one type is missing is only
                        // logged. It is neither cached nor marked dropped, so the method returns
                        // false.
                        JournalLogger.logDebug(4, 106, msg.getType(), key);
                    }
                } else {
                    //the pending state has timed out: replace the stale state
                    //with a new pending state holding this doc
                    String activationKey = getActivationKey(msg);
                    String triggerName = getNSName().getFullName();

                    JournalLogger.logDebug(10, 106,
                            new String[]{activationKey, triggerName});

                    // so delete the content of the old one.
                    JoinDBUtil.deleteTriggerState(key);
                    // The timed-out activation restarts with this message as its only document.
                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(msg.getType(), msg.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");

                    docs = new Values();
                    docs.put(msg.getType(), msg.getValues());
                    updatedoc = true;
                    updatestate = true;
                }
            } else if (status == COMPLETE_STATE) {
                //pitch doc
                if (!isTriggerTimedOut(state)) {
                    // A COMPLETE activation within its timeout has already been served, so late
                    // documents are dropped. dropDoc makes the method return true.
                    dropDoc = true;
                    JournalLogger.logDebug(7, 106, key, msg.getType());
                } else {
                    // After the timeout a COMPLETE activation is reused: its cached docs are
                    // deleted and a new PENDING state starts from this message.
                    String activationKey = getActivationKey(msg);
                    String triggerName = getNSName().getFullName();
                    JournalLogger.logDebug(10, 106,
                            new String[]{activationKey, triggerName});

                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(msg.getType(), msg.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");

                    docs = new Values();
                    docs.put(msg.getType(), msg.getValues());
                    JoinDBUtil.deleteTriggerDoc(key);
                    updatedoc = true;
                    updatestate = true;
                }
            }

            // The state is written before the docs, and only when a branch changed something. A
            // PROCESSING state written here is what makes other documents of the activation wait
            // or be ignored.
            if (invokeSvc || updatestate) {
                JoinDBUtil.putTriggerState(key, msg.getType(), state);
            }
            if (updatedoc) {
                JoinDBUtil.putTriggerDoc(key, msg.getType(), docs);
            }
        }

        // After the service returns, the cached docs are removed and, if the state row still
        // exists, replaced by a FINISH state, so the next message with this activation starts a
        // new join.
        if (invokeSvc) {
            IMessage jmsg = createJoinMessage(condition, docs, msg);
            invokeService(condition, (IData) jmsg.getData());
            JoinDBUtil.deleteTriggerDoc(key);
            if (JoinDBUtil.triggerStateExists(key))
                setStateFinished(key);
        }
        // true means the message was consumed: invoked, taken while PROCESSING, or dropped as
        // late. processMessage does not read this value.
        return invokeSvc || inProcess || dropDoc;
    }
   
   private int waitForStatusChange(String key) throws SQLException
   {
      boolean isProcessing = true;
      int status = 0;
      
      long currentTime = System.currentTimeMillis();
      // Polls every 100 ms for at most 3000 ms, about 30 reads. Returns 0 if the state is still
      // reset at the end.
      long finalTime = currentTime + 3000; // 3 secs

      while (currentTime < finalTime && isProcessing)
      {
         try {
             // An interrupt is ignored, and polling continues until the deadline.
             Thread.sleep(100); // wait around for 3 seconds.  the state had better change...
         } catch (InterruptedException i) {}  // so what...

         // Requires the state row to exist while waiting; it is read fresh on every poll.
         status = JoinDBUtil.getTriggerState(key).getInt(STATE);
         if (status != 0)  // state is no longer reset
            isProcessing = false;
         else
            currentTime = System.currentTimeMillis();
      }
      return status;
   }

    /**
    * Checks if the trigger is timedout by refrencing state, its timestamp,
    * and the timeout value set on it.
    *
    * @param state Values the Values coontaining info about trigger state
    * @return boolean  true if timedout false if not
    */
    private boolean isTriggerTimedOut(Values state) {
        long to = state.getLong(TIMEOUT);

        //If time out is set to -1, then we don't timeout.
        if (to == -1L) {
            return (false);
        }

        // TIMEOUT is added to a millisecond timestamp, so it is read as milliseconds. With
        // TIMESTAMP 10000 and TIMEOUT 5000, ttl is -1 at time 14999 (not timed out) and 0 at time
        // 15000 (timed out).
        long stime = state.getLong(TIMESTAMP);
        long ttl = (System.currentTimeMillis() - (stime + to));

        return ttl >= 0L;
    }

    /**
    * Counts the document types of the join condition that are still missing
    * from the cached docs.
    *
    * @param docs Values the cached docs
    * @param key String  the join trigger key
    * @param state Values the Values coontaining info about trigger state
    * @param condition the join condition
    * @return int  the number of document types not yet cached
    */
    private int lastDoc(Values docs, String key, Values state,
                                ICondition condition) throws Exception {

        //initialize the counter
        int remaining = 0;

        //get doctypes from join condition
        String[] doctypes = ((JoinCondition) condition).getDocumentArray();

        remaining = doctypes.length;

        //loop through the docs and decrement count for each cached document
        for (int i = 0; i < doctypes.length; i++) {

            Object id = null;

            // catch the exception if a concurrency issue arises, ie one that
            // slipped by the trigger lock handling. don't fail the trigger
            // because of this.
            try {
                // A failed lookup counts the type as still missing instead of failing the message.
                id = docs.get(doctypes[i]);
            } catch (Exception e) { /* do nothing */ }

            if (id != null)  // means a doc was pulled from 'cache'
                remaining--;
        }
        return remaining;
    }

   /**
    * Takes the Values and Message object and creates an IMessage for service invocation.
    *
    * This method creates the default constructed DispatcherMessage and inserts the message
    * type in the keyset.  It also inserts the message data for the passed in message.
    *
    * @param condition ICondition  the join condition
    * @param docs Values  the cached docs values objects
    * @param msg IMessage the last msg that satisfied the condition
    * @return IMessage the message to be passed to the service
    */
    private IMessage createJoinMessage( ICondition condition, Values docs, IMessage msg )
   {
      IData data = IDataFactory.create();
      IData header = IDataFactory.create();    
      DispatcherMessage result = new DispatcherMessage( header, "join", data, null );
      IDataCursor cursor = ((IData) result.getData()).getCursor();
      String[] doctypes = ((JoinCondition)condition).getDocumentArray();

      for (int i = 0; i < doctypes.length; i++)
      {

         // Cached types without values are left out of the service input.
         Values val = docs.getValues(doctypes[i]);
         if (val != null)
         {
            DispatcherMessage message = new DispatcherMessage(null);
            message.setValues(val);
            IDataUtil.put( cursor, doctypes[i], (IData)message.getData() );
         }
      }
      // The completing message is put last under its own type, so it replaces any cached entry of
      // the same type.
      IDataUtil.put( cursor, msg.getType(), (IData)msg.getData() );
      cursor.destroy();
      return result;
   }

   public Object getMessageStore()
   {
      return processState.messageStore;
   }

   public void setMessageStore( Object ims )
   {
      processState.messageStore = ims;
   }

   public ProcessingState getProcessingState()
   {
      return processState;
   }

   public void setProcessingState( ProcessingState ps )
   {
      processState = ps;
   }


   /**
    * Lazy creation of session.
    */
   private Session session;

   public synchronized Session getSession()
   {
      if ( session == null )
      {
         try
         {
            SessionManager ssnMgr = SessionManager.create();
            // The Long.MAX_VALUE timeout and the keep flag hold the session for the trigger's
            // lifetime. On failure it stays null, the error is logged, and the next call tries
            // again.
            session = ssnMgr.createContext(Long.MAX_VALUE, getNSName().getFullName());
            session.setKeepSession();
            session.setTriggerSessionType(Session.TriggerSessionType.Reusable);
            iContext ic = iContext.getDefault();
            session.setIContext(ic);
         }
         catch ( Exception e )
         {
            JournalLogger.logCritical(9998, 98, e);
         }
      }

      return session;
   }


   /**
    * Register a trigger.
    *
    * @return true
    */
   public boolean register()
   {
      if ( manager != null )
      {
         manager.registerTrigger(this);
         // The hot deployment listener covers every service the trigger can call: condition
         // services, the resource monitoring service and the resolver service. With none of them,
         // no listener is registered.
         Set<String> nodeNames = new HashSet<String>();
         ICondition[] conds = getConditions();
         if(null != conds)
         {
            for (ICondition c : conds)
            {
               if(null != c.getServiceName())
                  nodeNames.add(c.getServiceName().toString());
            }
         }
         NSName resMSvc = getResourceMonitoringSvcName();
         if(null != resMSvc)
         {
            nodeNames.add(resMSvc.toString());
         }
         NSName dResSvc = getResolverServiceName();
         if(null != dResSvc)
         {
            nodeNames.add(dResSvc.toString());
         }
         if(nodeNames.size() > 0) {
            HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, this);
            JournalLogger.logDebugPlus(2, 403, 134, getName());
          }
      }

      return true;
   }

   /**
    * Unsubscribe the UM listener of this trigger.
    */
   public void unsubscribe()
   {
      if (_umListener != null)
      {
         _umListener.unsubscribe();
      }
   }

   /**
    * Unregister a trigger.
    */
   public boolean unregister()
   {
      if ( manager != null )
         manager.unregisterTrigger(this);

      return true;
   }

   public Object deepClone() {
      Trigger newTrigger = null;
      try {
         IData data = getAsData();
         newTrigger = (Trigger) PackageManager.createNode(
             (com.wm.app.b2b.server.Package) getPackage(),
                getNSName(), Values.use(data));
      } catch ( Exception e ) {
         Server.logError(e);
      }
      return newTrigger;
   }


   public void setValues( Values vals )
   {
      if ( vals != null )
         setFromData(vals.getIData());
   }


   /**
    * Set the trigger's fields from data.
    *
    * @param data
    */
   public void setFromData( IData data )
   {
      super.setFromData(data);

      processState.setDeliveryEnabled(getDeliveryEnabled());
      processState.setExecuteEnabled(getExecuteEnabled());
      if ( isBatchTransportAck() )
         processState.setTriggerBatchACK(new TriggerBatchACK(getNSName().getFullName(),
                 getTransportAckSize()));

      // Concurrent triggers always get ordering mode 0 and serial ones mode 1, whatever the data
      // says.
      if ( allowsConcurrent() )
      {
         if ( getOrderingMode() != 0 )
            setOrderingMode(0);
      }
      else
      {
         if ( getOrderingMode() != 1 )
            setOrderingMode(1);
      }

      try
      {
        // nodeData keeps its own copy, which the persist methods edit and write back. If copying
        // fails, the previous nodeData remains.
        nodeData = IDataUtil.deepClone (data);
      }
      catch (IOException ioe)
      {
         Server.logError(ioe);
      }    

      // re-register the hot deployment listener of the registered trigger
      // with the current service names
      TriggerManager tm = TriggerManager.getDefault();
      if(null != tm)
      {
         // The listener is re-registered on the instance the manager holds, which may be a
         // different object than this one, using this object's service names.
         Trigger t = tm.getTrigger(getName());
         if(null != t)
         {
            Set<String> nodeNames = new HashSet<String>();
                       // un-register trigger
             HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(t);
             JournalLogger.logDebugPlus(2, 404, 134, getName());
             ICondition[] conditions = getConditions();
             if(null != conditions)
             {
               for(ICondition condition : conditions)
               {
                  if(null != condition.getServiceName())
                      nodeNames.add(condition.getServiceName().toString());
               }
             }
             NSName resMSvc = getResourceMonitoringSvcName();
             if(null != resMSvc)
             {
             nodeNames.add(resMSvc.toString());
             }
             NSName dResSvc = getResolverServiceName();
             if(null != dResSvc)
             {
           nodeNames.add(dResSvc.toString());
             }
             if(nodeNames.size() > 0) { // register triggers
               HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, t);
               JournalLogger.logDebugPlus(2, 403, 134, getName());
             }
         }
      }
   }


   /**
    * Indicate whether some other object is "equal to" this one.
    */
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass () != o.getClass ()) return false;

      Trigger trigger = (Trigger) o;
      
      if (this.getNSName() == trigger.getNSName())
         return true;
      else
         return false;
   }


   /**
    * Returns a hash code value for the object.
    */
   public int hashCode()
   {
      return getNSName ().getFullName ().hashCode ();
  }

  /**
   * Called when the internal NSName changes due to a package or node rename
   */
  public boolean nodeChanged(NSName oldName, NSName newName)
  {
     boolean ret = super.nodeChanged(oldName, newName);

     // Unregister the old trigger and register the renamed trigger.
     unregister();
     // Re-applying the flags pushes them into processState before the trigger registers again
     // under its new name.
     setExecuteEnabled( getExecuteEnabled() );
     setDeliveryEnabled ( getDeliveryEnabled() );
     register();

     return ret;
  }

   /**
    * Determine the collation locale of the default broker transport.
    */

   protected java.util.Locale getBrokerCollationLocale()
   {
      TransportFactory tf = CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
      if (tf != null && tf instanceof BrokerTransportFactory)
      {
         BrokerTransportFactory btf = (BrokerTransportFactory)tf;
         BrokerTransport bt = (BrokerTransport)btf.getDefaultTransport(); 
         if (bt != null)
            return bt.getBrokerCollationLocale(); 
      }
      // Falls back to the root locale when no broker transport is available.
      return new java.util.Locale("","");
   }


    /**
     * Persist the Retrieval Suspended state
     *
     * @param  suspendFlag boolean
     * @exception Exception can occur while updating node
     */
    protected void persistRetrievalSuspended(boolean suspendFlag)
        throws Exception {
        // Nothing is written when the stored flag already matches.
        if (suspendFlag == isRetrievalSuspended())
            return;

        // All persist methods lock nodeData, so their edits and writes do not interleave. nodeData
        // must contain a "trigger" entry.
        synchronized(nodeData) {
        
           IDataCursor dc = nodeData.getCursor();
           if (!dc.first("trigger")) 
              throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
    
           IData localInfo = (IData)dc.getValue();
           dc.destroy();
           dc = localInfo.getCursor();
           // Stored as the string "true" or "false".
           IDataUtil.put(dc, "retrievalSuspended", String.valueOf (suspendFlag));
           dc.destroy();     
   
           updateNode();
       }
    }

    /**
     * Persist the Processing Suspended state 
     *
     * @param  suspendFlag boolean
     * @exception Exception can occur while updating node
     */
    protected void persistProcessingSuspended(boolean suspendFlag)
        throws Exception {
        if (suspendFlag == isProcessingSuspended())
            return;

        synchronized(nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) 
               throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
    
            IData localInfo = (IData)dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();
            IDataUtil.put(dc, "processingSuspended",  String.valueOf (suspendFlag));
            dc.destroy();                 

            updateNode();
        }
    }

    /**
     * Persist the queue capacity, refill level and max execution threads
     *
     * @param queueCapacity String
     * @param queueRefillLevel String
     * @param maxExecutionThreads String
     * @exception NSException can occur while updating node
     */
    public void persistRunTimeProperties(String queueCapacity,
        String queueRefillLevel, String maxExecutionThreads)
                throws NSException {
      synchronized(nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) 
               throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
    
            IData localInfo = (IData)dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();

            // Null or empty arguments leave the stored setting unchanged.
            if(queueCapacity != null && queueCapacity.length() > 0)
                IDataUtil.put(dc, "docsPrefetchMax", queueCapacity);
            if(queueRefillLevel != null && queueRefillLevel.length() > 0)
                IDataUtil.put(dc, "docsPrefetchMin", queueRefillLevel);
            if(maxExecutionThreads != null && maxExecutionThreads.length() > 0)
                IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
            dc.destroy();                 

            updateNode();
      }
    }

    private IData nodeData;

    private void updateNode()
    {
         // Get "store" for the package that we use
         // Persist this node
         com.wm.app.b2b.server.Package pkg = PackageManager.getPackage ( getPackage().getName() );
         PackageStore pkgStore = pkg.getStore();
         // Writes the whole nodeData back as this node's description in the package store.
         pkgStore.updateDescription(getNSName ( ), nodeData );
    }
    /*
     * Checks envelope of the message.
     * if envelope not null, check for destId key and if found
     * then return isDelivered as true.
     */
     private boolean checkIfDelivered(IMessage message) {
        boolean isDelivered = false;
        IData msgData = (IData) message.getData();
        IDataCursor cursor = msgData.getCursor();
        String key = null;
        IData envData = null;
        // Only a top-level "_env" entry is examined, and any non-null destId in it counts as
        // delivered.
        while(cursor.next()){
           key = cursor.getKey();
           if(key.equals("_env")){
              envData = (IData)cursor.getValue();
              break;
           }
        }
        if(envData != null){
           IDataCursor envCursor =  envData.getCursor();
           while(envCursor.next()){
              String envKey = envCursor.getKey();
              if(envKey.equals("destId")){
                 Object destId = envCursor.getValue();
                 if(destId != null){
                    isDelivered = true;
                 }
              }
           }
        }
        return isDelivered;
     }

  public String getName()
  {
    return this.getNSName().getFullName();
  }

  public boolean isEnabled()
  {
    return true;
  }

  /**
   * Returns the additional principals of a trigger on a UM connection alias,
   * or an empty array otherwise.
   */
  public String[] getAdditionalPrincipals()
  {
    if ( (_alias != null) && (_alias instanceof UMConnectionAlias) )
    {
      return getAdditionalPrincipals((UMConnectionAlias)_alias);
    }
    else
      return new String[0];
  }

  public String[] getAdditionalPrincipals(UMConnectionAlias alias)
  {
      String triggerID = createPrincipleTriggerString(alias);
      String triggerHostID = createPrincipleTriggerHostString();
      String defaultID = alias.getDefaultClientID();
      String defaultHostID = alias.getDefaultHostID();
    // The order is default host ID, trigger ID, trigger host ID, default client ID.
    return new String[]{defaultHostID, triggerID, triggerHostID, defaultID };
  }

  /** This method creates trigger name in the format of [prefix_]triggername
   */
  private String createPrincipleTriggerString(UMConnectionAlias alias)
  {
    String nameStr;
    if ( (alias.getPrefix() == null) || (alias.getPrefix().length() < 1) )
    {
      nameStr = getName();
    }
    else
    {
      // Example: prefix "IS1" and name "orders:joinT" give "IS1_orders_joinT" after encoding.
      nameStr = alias.getPrefix()+"_"+getName();
    }

    return encodedName(nameStr);
  }

  /** This method creates trigger name in the format of [hostname_]triggername
   */

  private String createPrincipleTriggerHostString()
  {
    String hostID = Configurator.getHostId();
    if ((hostID == null) || (hostID.length() < 1))
    {
      hostID = getName();
    }
    else
    {
      // Example: host "h1" and name "orders:joinT" give "h1_orders_joinT". A null or empty host ID
      // uses the name alone.
      hostID = hostID+"_"+getName();
    }
    return encodedName(hostID);
  }


  /** This method encodes the principal name - replaces '.' and ':' in the name string with '_'
   */
  private String encodedName(String nameStr)
  {
    char[] sArray = nameStr.toCharArray();
    int count = 0;
     for ( int i = 0; i < sArray.length; i++)
     {
       if ((sArray[i] == ':') || (sArray[i] == '.'))
         count++;
     }

     char[] dArray = new char[sArray.length + count];
     int index = 0;

     for ( int j =0; j< sArray.length; j++)
     {
       if ((sArray[j] == ':') || (sArray[j] == '.'))
         dArray[j+index] = '_';
       else
         dArray[j+index] = sArray[j];
     }
     return new String(dArray).trim();
  }

  //==========================================================================

   private Listener _umListener = null;

  /**
   * Last error seen. Initialized to null.
   * <p>
   * Can be used as <b>error details</b> for unexpected errors
   * or as a <b>causing error</b> when
   * a trigger is disabled by an exception.
   * <p>
   * A value of null implys that no error has occured
   * <em>since the last time the value was reset</em>.
   */
  private Throwable _lastError = null;

  private boolean suspendOnHotDeploy = false;

   public Throwable getLastError()
   {
      return _lastError;
   }

  /** Clears the last error and the error type.
   */
  public void resetError()
  {
    _lastError = null;
    _errorType = null;
  }

   public void setLastError(Throwable e, ErrorType errorType)
   {
      _lastError = e;
      _errorType = errorType;
   }

   /**
    * Return ErrorType. Indicates currently known ErrorType.
    * null indicates no error.
    */
   public ErrorType getErrorType()
   {
      return (_errorType);
   }

  /** Set ErrorType.
   */
  public void setErrorType(ErrorType errorType)
  {
    _errorType = errorType;
  }

   /**
    * Returns true only if there is a UM listener and it is running
    */
   public boolean isUMConsumerStarted()
   {
      if ( (_umListener != null) && (_umListener.isRunning()) )
         return (true);
      else
         return (false);
   }

   public void prepareToStopUMTrigger()
    {
   	   if (_umListener != null)
   	      _umListener.prepareToStop();
    }
    
   public void stopUMTrigger(boolean force)
   {
      if ( _debugLog )
         JournalLogger.logInfo(998, 153, "[Trigger001] stopUMTrigger force= "+force+", hasListener= "+(_umListener != null)+", name= "+getName());
      if ( _umListener != null )
      {
         // force passes 1000 to the listener instead of 3000.
         if (force)
         {
            _umListener.stop(1000);
         }
         else
         {
            _umListener.stop(3000);  
         }
      }
   }

  /**
   * Starts the UMTrigger when the alias is connected and enabled.
   * @param alias The alias (instead of setting it in Trigger.setConnectionAlias)
   * @param threadPool An Exec thread pool to submit delegate threads to
   * @throws Exception
   */
   void startUMTrigger(UMConnectionAlias alias, ControlledTriggerSvcThreadPool threadPool) throws Exception
   {
      if ( _debugLog )
         JournalLogger.logInfo(998, 153, "[Trigger002] startUMTrigger isConnected= "+alias.isConnected()+", isEnabled= "+alias.isEnabled()+", hasListener= "+(_umListener != null)+", name= "+getName());
      // Nothing starts, and no error is raised, unless the alias is both connected and enabled.
      if ( alias.isConnected() && alias.isEnabled() )
      {
         // A listener that is stopped or stopping may be replaced; a running one raises
         // TRIGGER_ALREADY_RUNNING.
         if ( (_umListener != null) && (!_umListener.isStoppedOrStopping()) )
         {
            MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.TRIGGER_ALREADY_RUNNING, getName());
            if ( _debugLog )
               JournalLogger.logInfo(998, 153, "[Trigger003] startUMTrigger failed: "+mse);
            throw mse;
         }
         else
         {
            try
            {
          // The field is set before the pool runs the listener, so it refers to the new listener
          // even if runTarget fails.
          _umListener = new Listener(alias, this, threadPool);
               threadPool.runTarget(_umListener);
               
               // Upon success, reset the last error.
               resetError();
              
               JournalLogger.logDebugPlus(2, 66, 153, getName());
            }
            catch (Exception ex)
            {
               setLastError(ex, ErrorType.RUNTIME);
               throw ex;
            }
            catch (Throwable t)
            {
               setLastError(t, ErrorType.RUNTIME);
               t.printStackTrace();
               Server.logError( t );
               // Non-Exception throwables are logged and rethrown wrapped in an Exception.
               throw new Exception("Trigger.startTrigger: " + t);
            }
         }
      }
   }

   boolean isUMTriggerRetrievalSuspended()
   {
      // Requires a listener; call only after startUMTrigger has created one.
      return (_umListener.isRetrievalSuspended());
   }

   void suspendUMTriggerRetrieval() throws MessagingSubsystemException
   {
      if (_umListener != null)
      {
         _umListener.suspendRetrieval();
      }
   }

   void resumeUMTriggerRetrieval() throws MessagingSubsystemException
   {
      if (_umListener != null)
      {
         _umListener.resumeRetrieval();
      }
   }

   boolean isUMTriggerProcessingSuspended()
   {
      // Requires a listener; call only after startUMTrigger has created one.
      return (_umListener.isProcessingSuspended());
   }

   void suspendUMTriggerProcessing()
   {
      if ( _umListener != null )
      {
         _umListener.suspendProcessing();
      }
   }

   void resumeUMTriggerProcessing()
   {
      if ( _umListener != null )
      {
         _umListener.resumeProcessing();
      }
   }

   /**
    * Returns the current value of the "active" count
    * on the Trigger Listener.
    * @return int The "active" count on the Trigger Listener, 0 without a listener.
    */
   int getUMTriggerActive()
   {
      int active = 0;
      if (_umListener != null)
         active = _umListener.getActive();
      return (active);
   }

   /**
    * Returns size of queue of trigger listener.
    * @return int Size of queue of trigger listener.
    */
   int getUMTriggerQueueSize()
   {
      int size = 0;
      if (_umListener != null)
         size = _umListener.getQueueSize();
      return (size);
   }

   /**
    * @return true if trigger has a dependency on the specified
    * publishable record name.
    */
   public boolean hasDependency(String publishableRecordName)
   {
      ICondition[] c = getConditions();
      if ((c != null) && (publishableRecordName != null))
      {
         for (ICondition condition : c)
         {
            List<String> list = condition.getSubscriptionEntries();
            if (list.contains(publishableRecordName))
               return true;
         }
      }
      return false;
   }

   public void setThrottledQueueCapacity(int percentage)
   {
      if (_umListener != null)
         _umListener.setThrottledQueueCapacity(percentage);
   }

   /**
    * @return the alias associated with this Trigger
    */
   public String findAliasName()
      throws CommException
   {
      ICondition[] conditions = getConditions();
      if ((conditions == null) || (conditions.length == 0))
         return null;
      String aliasName = null;
      if (conditions != null)
      {
         for (ICondition condition : conditions)
         {
            List list = condition.getMessageTypes();
            for (Object obj : list)
            {
               String msgType = (String)obj;
               // The pdt value in each context item is the PDT name.
               NSName pdt = NSName.create( msgType );
               if (pdt == null)
                  throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");

               NSNode node = Namespace.current().getNode(pdt);
               if ((node == null) || (!(node instanceof NSRecord)))
               {
                  String pdtName = (pdt == null?"NULL":pdt.getFullName());
                  throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD,"", pdtName);
               }
               EventDescription ed = ((NSRecord)node).getEventDescription();
               if (ed == null)
                  throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD,"", pdt.toString());

               String currentAliasName = ed.getConnectionAliasName();
               if ( (aliasName == null) || (!aliasName.equals(currentAliasName)) )
               {
                  // differing aliases are not rejected; the last one found is used
               }
               // The last document type's alias wins when the types name different aliases.
               aliasName = currentAliasName;
            }
         }
      }
      if (aliasName == null)
      {
         // "snull" is returned when no document type names an alias.
         aliasName = "snull";
      }
      return aliasName;
   }

   public List<UMChannelFilterPair> findUMChannelFilterPairs()
      throws CommException
   {
      ICondition[] conditions = getConditions();
      // null when there are no conditions; an empty list when the conditions have no subscription
      // entries.
      if ((conditions == null) || (conditions.length == 0))
         return null;
      List<UMChannelFilterPair> list = new ArrayList<UMChannelFilterPair>();
      if (conditions != null)
      {
         for (ICondition condition : conditions)
         {
            List<MessageTypeFilterPair> l = condition.getSubscriptionEntryFilterPairs();
            for(MessageTypeFilterPair mtfp : l){
               String msgType = mtfp.getMessageType();
               // The pdt value in each context item is the PDT name.
               NSName pdt = NSName.create( msgType );
               if (pdt == null)
                  throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");

               NSNode node = Namespace.current().getNode(pdt);
               if ((node == null) || (!(node instanceof NSRecord)))
               {
                  String pdtName = (pdt == null?"NULL":pdt.getFullName());
                  throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD,"", pdtName);
               }

               EventDescription ed = ((NSRecord)node).getEventDescription();
               if ( (ed == null) || (ed.getBrokerEventTypeName() == null) )
               {
                  throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD,"", pdt.toString());
               }

               // Get the channel name from the event description
               Name channelName = ed.getBrokerEventTypeName();
               if ( channelName == null )
               {  // might be pdt not in sync with UM
                  throw new MessagingSubsystemException(new Exception("pdt "+node.getNSName().getFullName()+" is not in sync with UM. Event Type Name = "+ed.getBrokerEventTypeName().toString()));
               }
               String umFilter = mtfp.getUMFilter();
               // One pair per subscription entry, in condition order. The channel is the broker
               // event type name.
               list.add(new UMChannelFilterPair(channelName.toString(), umFilter, pdt.getFullName().toString()));
            }
         }
      }
      return list;
   }

   public String[] findUMChannels()
      throws CommException
   {
      ICondition[] conditions = getConditions();
      if ((conditions == null) || (conditions.length == 0))
         return null;
      ArrayList<String> channelArray = new ArrayList<String>();
      String[] channels = null;
      if (conditions != null)
      {
         for (ICondition condition : conditions)
         {
            List<String> list = condition.getSubscriptionEntries();
            for (String msgType : list)
            {
               // The pdt value in each context item is the PDT name.
               NSName pdt = NSName.create( msgType );
               if (pdt == null)
                  throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");

               NSNode node = Namespace.current().getNode(pdt);
               if ((node == null) || (!(node instanceof NSRecord)))
               {
                  String pdtName = (pdt == null?"NULL":pdt.getFullName());
                  throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD,"", pdtName);
               }

               EventDescription ed = ((NSRecord)node).getEventDescription();
               if ( (ed == null) || (ed.getBrokerEventTypeName() == null) )
               {
                  throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD,"", pdt.toString());
               }

               // Get the channel name from the event description
               Name channelName = ed.getBrokerEventTypeName();
               if ( channelName == null )
               {  // might be pdt not in sync with UM
                  throw new MessagingSubsystemException(new Exception("pdt "+node.getNSName().getFullName()+" is not in sync with UM. Event Type Name = "+ed.getBrokerEventTypeName().toString()));
               }
               String edName = ed.getBrokerEventTypeName().toString();
               channelArray.add(edName);
            }
         }
      }
      // null rather than an empty array when no channels were found.
      if (!(channelArray.isEmpty()))
         channels = channelArray.toArray(new String[channelArray.size()]);

      return channels;
   }

  //========================== hot deployment ===========================

  public void hotDeploymentStarted()
  {
    try
    {
      TriggerFacade facade = new TriggerFacade(getName());
      // Skipped when retrieval is already temporarily suspended, so the end and cancel handlers
      // resume only what this method suspended.
      if(!facade.isRetrievalSuspendedTemp())
      {
        facade.setRetrievalSuspended(true, true);
        checkEvents(facade, "true");
        // Notify Resource Monitor if enabled.
        notifyTriggerResourceMonitor(this.getName(), "true", "false");
        JournalLogger.logDebugPlus(2, 400, 134, getName());
        // Waits with no upper bound, polling every 100 ms, until the volatile queue is empty.
        while (facade.getTriggerRunTimeStatus().getVolatileQueueCount() > 0)
        {
          java.lang.Thread.sleep(100);
        }
        suspendOnHotDeploy = true;
      }
    }
    catch (Exception e)
    {
      // If a step fails before suspendOnHotDeploy is set, hotDeploymentEnded does not resume
      // retrieval.
      JournalLogger.logDebugPlus(2, 405, 134, "Start::"+e.getMessage(), getName());
    }
  }


  public void hotDeploymentEnded()
  {
    try
    {
      if(suspendOnHotDeploy)
      {
        TriggerFacade facade = new TriggerFacade(getName());
        facade.setRetrievalSuspended(false, true);
        JournalLogger.logDebugPlus(2,
            401, 134, getName());
        suspendOnHotDeploy = false;
      }
    }
    catch (Exception e)
    {
      JournalLogger.logDebugPlus(2, 405, 134, "End::"+e.getMessage(), getName());
    }
  }

  public void hotDeploymentCancelled()
  {
    try
    {
      if(suspendOnHotDeploy)
      {
        TriggerFacade facade = new TriggerFacade(getName());
        facade.setRetrievalSuspended(false, true);
        JournalLogger.logDebugPlus(2,
            402, 134, getName());
        suspendOnHotDeploy = false;
      }
    }
    catch (Exception e)
    {
      JournalLogger.logDebugPlus(2, 405, 134, "Cancel::"+e.getMessage(), getName());
    }
  }

  private void checkEvents(TriggerFacade facade, String retrievalSuspend)
  {
    if(facade.isBrokerLocalTrigger())
    {
      BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
      NSName triggerNSName = NSName.create(facade.getTriggerName());
      String brokerClientId = btf.resolveTriggerName(triggerNSName);
      BrokerTransport brokerTransport = (BrokerTransport) btf.getTransport(brokerClientId);
      BrokerClient bClient = brokerTransport.getBrokerClient();
      if("true".equals(retrievalSuspend))
      {
        // The pending get is cancelled while holding the client's monitor. A failed cancel is
        // ignored, and the suspended flag is still set.
        synchronized(bClient)
        {
          try
          {
             bClient.cancelGetEvents();
          }
          catch(BrokerException e)
          {
            // ignored
          }
          brokerTransport.setGet_events_suspended(true);
        }
      }
      else
      {
        brokerTransport.setGet_events_suspended(false);
      }
    }
  }

  private void notifyTriggerResourceMonitor(String triggerName,
      String retrievalSuspend, String processingSuspend)
  {
    if(!TriggerResourceMonitor.isInitialized())
      return;

    TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();

    if(trm.size() < 1)
      return;
    
    // Both flags "false" removes the trigger from the monitor. One "false" removes it only if
    // neither suspension is active. Both "true" changes nothing.
    if("false".equals(retrievalSuspend) && "false".equals(processingSuspend))
    {
      trm.removeTrigger(triggerName);
    }
    else
    {
      if("false".equals(retrievalSuspend) || "false".equals(processingSuspend))
      {
        try  // remove the trigger if neither retrieval nor processing is suspended
        {
          TriggerFacade facade = new TriggerFacade(triggerName);
          if(!facade.isProcessingSuspendedTemp() && !facade.isRetrievalSuspendedTemp())
          {
                    trm.removeTrigger(triggerName);
          }
        } // end of inner try
        catch(Exception ex)
        {
          JournalLogger.logError(9998, 98, ex);
        }

      }
    }
  }

}
