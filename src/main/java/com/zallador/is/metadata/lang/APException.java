/*
 * Wraps metadata-layer errors in a localized exception that resolves keys against
 * APExceptionBundle under source id AP. The Message constructors turn a Message into its minor
 * number as the key, which matches the minor-only keys APExceptionBundle.getContents publishes.
 * The Throwable constructor keeps only the deepest cause.
 */
package com.zallador.is.metadata.lang;

import com.zallador.is.metadata.resources.APExceptionBundle;
import com.zallador.is.metadata.util.Message;
import com.wm.util.LocalizedException;

public class APException extends LocalizedException
{
   public static final Class<?> BUNDLE = APExceptionBundle.class;
   public static final String SOURCEID = "AP";

   /**
    * Follows getCause until it returns null, so a chain A caused by B caused by C yields C; a null
    * argument fails on the first getCause call.
    */
   public static Throwable unrollException(Throwable t) {
      Throwable root = t;
      for ( ; ; ) {
         Throwable cause = root.getCause();
         if (cause == null)
            break;
         root = cause;
      }
      return root;
   }

   public APException(String str, Object[] exargs)
   {
      super(BUNDLE, str, SOURCEID,exargs);
   }

   public APException(Throwable cause) {
      super(unrollException(cause));
   }

   public APException(String str) {
      this(str, null);
   } 

   public APException(Message message, Object[] exargs) {
      // Key is the minor number alone, for example ISS_0138_9116 becomes "9116".
      this(String.valueOf(message.getMinor()), exargs);
   }

   public APException(Message message) {
      this(String.valueOf(message.getMinor()), null);
   }

}
