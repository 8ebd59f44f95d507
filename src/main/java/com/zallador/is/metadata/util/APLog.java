/*
 * Logging and message-lookup helpers for facility 138. The log methods pass a minor number, the
 * facility and a severity to JournalLogger, and the wrappers fix the level: debug uses DEBUG4 and
 * trace uses DEBUG8. getMessage turns a minor into the key "138.<minor>" and formats the matching
 * APMessageBundle text for the current session's locale. The EXC_ constants give string keys for
 * the exception texts.
 */
package com.zallador.is.metadata.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class APLog
   implements APMessageKeys
{
   public static final String MSG_BUNDLE = "com.zallador.is.metadata.resources.APMessageBundle";
   public static final String EXCEPTION_BUNDLE = "com.zallador.is.metadata.resources.APExceptionBundle";
   /**
    * Prefixes every key built by string() and is passed as the facility on each log call.
    */
   public static final int AP_FAC = 138;

   /**
    * Severity values passed straight to JournalLogger; critical, error, warn and info use 0 to 3.
    */
   public static final int CRITICAL = 0;     // critical
   public static final int ERROR = 1;        // error
   public static final int WARN = 2;         // warn
   public static final int INFO = 3;         // info
   public static final int DEBUG4 = 4;
   public static final int DEBUG5 = 5;
   public static final int DEBUG6 = 6;
   public static final int DEBUG7 = 7;
   public static final int DEBUG8 = 8;
   public static final int DEBUG9 = 9;
   public static final int DEBUG10 = 10;
   public static final int DEBUG11 = 11;
   public static final int DEBUG12 = 12;
   public static final int DEBUG13 = 13;
   public static final int DEBUG14 = 14;

   /**
    * The EXC_ initializers below consume this counter in textual order and receive 9111 through
    * 9119. EXC_NO_STORE, the sixth, is therefore "9116", the same minor as ISS_0138_9116.
    * Inserting or reordering a constant shifts every key after it.
    */
   private static int excNum = 9111;
   public static final String EXC_MESSAGE = String.valueOf(excNum++);
   public static final String EXC_MESSAGEIID = String.valueOf(excNum++);
   public static final String EXC_CANNOT_PUBLISH_DURING_LOAD = String.valueOf(excNum++);
   public static final String EXC_OPERATION_ALREADY_IN_PROGRESS = String.valueOf(excNum++);
   public static final String EXC_INSUFFICIENT_CONFIGURATION = String.valueOf(excNum++);
   public static final String EXC_NO_STORE = String.valueOf(excNum++);
   public static final String CANT_CREATE_CTX = String.valueOf(excNum++);
   public static final String CANT_CLOSE_CONN = String.valueOf(excNum++);
   public static final String CANT_CREATE_CFG = String.valueOf(excNum++);

   /**
    * For example, string(100) gives "138.100", the key form APMessageBundle publishes.
    */
   static public String string(int msg)
   {
      return AP_FAC + "." + msg;
   }

   /**
    * Only the Message's minor number is passed; its component and major are dropped.
    */
   static public void log(int sev, Message message, Object... args)
   {
      JournalLogger.log(message.getID().getMinor(), AP_FAC, sev, args);
   }

   public static void log(int sev, int minor, Object... args) {
      JournalLogger.log(minor, AP_FAC, sev, args);
   }

   public static void critical(int minor, Object... args) {
      log(CRITICAL, minor, args);
   }

   public static void error(int minor, Object... args) {
      log(ERROR, minor, args);
   }

   public static void warn(int minor, Object... args) {
      log(WARN, minor, args);
   }

   public static void info(Message message, Object... args) {
      log(INFO, message, args);
   }

   public static void info(int minor, Object... args) {
      log(INFO, minor, args);
   }

   public static void debug(Object... args) {
      debug(2, args);
   }

   public static void debug(int minor, Object... args) {
      log(DEBUG4, minor, args);
   }

   public static void trace(Object... args) {
      trace(2, args);
   }

   public static void trace(int minor, Object... args) {
      log(DEBUG8, minor, args);
   }

	/**
	 * Looks up by minor only, and facility 138 supplies the major part of the key.
	 */
	public static String getMessage(Message message, Object... args)
	{
		return getLocalizedMessage(MSG_BUNDLE, string(message.getID().getMinor()), args);
	}

	public static String getMessage(int minor, Object... args)
	{
		return getLocalizedMessage(MSG_BUNDLE, string(minor), args);
	}

   /**
    * @param msgBundle name of the resource bundle
    * @param msgKey  message key to resolve in the resource bundle
    * @param args optional message object replacement array
    * @return localized message
    */
   protected static String getLocalizedMessage(String msgBundle, String msgKey, Object... args) {
      // The locale comes from the current invoke session, so the same key can format differently
      // for different callers.
      Session session = InvokeState.getCurrentSession();
      Locale locale = session.getLocale();
      ResourceBundle bundle = ResourceBundle.getBundle(msgBundle, locale);
      if (bundle != null) {
         // ResourceBundle.getObject throws MissingResourceException for an unknown key rather than
         // returning null.
         String format = (String)bundle.getObject(msgKey);
         if (format != null) {
            MessageFormat mformat = new MessageFormat(format);
            // Fills {0}, {1} and so on from args; ERROR_0 with the argument "x" gives "ERROR: x".
            return mformat.format(args);
         }
      }
      return null;
   }
}
