/*
 * Registers the metadata exception texts and serves them as a resource bundle keyed by minor
 * number alone. Each public Message constant is appended to the shared MESSAGES list during static
 * initialization. getContents then turns that list into key/text pairs, so ISS.0138.9116 is served
 * under "9116", which is the key APException builds from a Message.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.metadata.util.APLog;
import com.zallador.is.metadata.util.Message;
import com.zallador.is.metadata.util.MessageList;
import com.wm.util.B2BListResourceBundle;

public class APExceptionBundle
extends B2BListResourceBundle
{
  /**
   * Must stay declared above the constants: static initializers run in textual order, and
   * addMessage would otherwise find MESSAGES still null.
   */
  private static MessageList MESSAGES = new MessageList();

  public static final Message ISS_0138_9111 = addMessage("ISS.0138.9111", "{0}");
  public static final Message ISS_0138_9112 = addMessage("ISS.0138.9112", "({0}) {1}");
  public static final Message ISS_0138_9113 = addMessage("ISS.0138.9113", "Cannot publish packages during load or unload");
  public static final Message ISS_0138_9114 = addMessage("ISS.0138.9114", "Operation already in progress");
  public static final Message ISS_0138_9115 = addMessage("ISS.0138.9115", "Insufficient connection parameters set in configuration");
  public static final Message ISS_0138_9116 = addMessage("ISS.0138.9116", "No connection to metadata store");
  public static final Message ISS_0138_9117 = addMessage("ISS.0138.9117", "Could not create Session Context");
  public static final Message ISS_0138_9118 = addMessage("ISS.0138.9118", "Could not close connection to registry");
  public static final Message ISS_0138_9119 = addMessage("ISS.0138.9119", "Could not create Configuration");

  /**
   * Fixes the component to ISS; the full-id overload instead takes it from the text before the
   * first dot.
   */
  public static Message addMessage(int major, int minor, String text)
  {
    return MESSAGES.addMessage("ISS", major, minor, text);
  }

  public static Message addMessage(String fullId, String text)
  {
    return MESSAGES.addMessage(fullId, text);
  }

  public String getProdGroup()
  {
    return "ISS";
  }

  public String getProdComponent()
  {
    return "";
  }

  public int getFacility()
  {
    return APLog.AP_FAC;
  }

  @Override
  public Object[][] getContents()
  {
    return MESSAGES.toExceptionContents();
  }
}
