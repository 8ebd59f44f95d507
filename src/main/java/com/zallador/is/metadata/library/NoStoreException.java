/*
 * Signals that there is no metadata store connection, reporting ISS.0138.9116 through
 * APException's minor-number key.
 */
package com.zallador.is.metadata.library;

import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.resources.APExceptionBundle;

public class NoStoreException
  extends APException
{
  public NoStoreException()
  {
    super(APExceptionBundle.ISS_0138_9116);
  }
}
