/*
 * Supplies log and UI message texts through a ListResourceBundle whose keys have the form
 * major.minor, the same form APLog.string builds from facility 138. Each Message constant is
 * registered into MESSAGES as the class initializes, and getContents converts that list. The
 * readable aliases at the end point to the same Message objects and do not register new ones.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.metadata.util.APLog;
import com.zallador.is.metadata.util.Message;
import com.zallador.is.metadata.util.MessageList;

import java.util.ListResourceBundle;

public class APMessageBundle
  extends ListResourceBundle
{
  private static final Object[][] CONTENTS = {

      {APLog.string(APLog.CRITICAL), "-----------------------------"},
      {APLog.string(APLog.ERROR),"ERROR: {0}"},
      {APLog.string(APLog.WARN),"{0}"},

      {APLog.string(50),"Asset Publisher package initializing"},
      {APLog.string(51),"Asset Publisher package shutting down"},

      {APLog.string(100),"no recent event"},
      {APLog.string(150),"error retrieving adapter connection data: {0}"},
      {APLog.string(151),"defaulting to base service"},
      {APLog.string(152),"defaulting to NS service"},
      {APLog.string(153),"unknown node type {0}"},

      {APLog.string(200),"Configuration"},
      {APLog.string(250),"Assets retracted"},
      {APLog.string(300),"Settings changed successfully."},
      {APLog.string(350),"Test of CentraSite connection failed."},
      {APLog.string(351),"Test of CentraSite connection was successful."},
      {APLog.string(400),"Packages published"},
      {APLog.string(450),"Publish initiated for packages"},
   };


  /**
   * Must stay above the ISS_0138_ constants, because static initializers run in textual order and
   * each addMessage call needs this list to exist already.
   */
  private static MessageList MESSAGES = new MessageList();

  /**
   * MessageList parses "ISS.0138.0001" as major 138 and minor 1, so the bundle key is "138.1" and
   * the value is the MessageFormat pattern "ERROR: {0}".
   */
  public static final Message ISS_0138_0001 = addMessage("ISS.0138.0001", "ERROR: {0}");
  public static final Message ISS_0138_0002 = addMessage("ISS.0138.0002", "{0}");

  public static final Message ISS_0138_0050 = addMessage("ISS.0138.0050", "Asset Publisher package initializing");
  public static final Message ISS_0138_0051 = addMessage("ISS.0138.0051", "Asset Publisher package shutting down");

  public static final Message ISS_0138_0100 = addMessage("ISS.0138.0100", "no recent event");
  public static final Message ISS_0138_0150 = addMessage("ISS.0138.0150", "error retrieving adapter connection data: {0}");
  public static final Message ISS_0138_0151 = addMessage("ISS.0138.0151", "defaulting to base service");
  public static final Message ISS_0138_0152 = addMessage("ISS.0138.0152", "defaulting to NS service");
  public static final Message ISS_0138_0153 = addMessage("ISS.0138.0153", "unknown node type {0}");

  public static final Message ISS_0138_0200 = addMessage("ISS.0138.0200", "Configuration");
  public static final Message ISS_0138_0250 = addMessage("ISS.0138.0250", "Assets retracted");

  public static final Message ISS_0138_0300 = addMessage("ISS.0138.0300", "Settings changed successfully.");
  public static final Message ISS_0138_0350 = addMessage("ISS.0138.0350", "Test of CentraSite connection failed.");
  public static final Message ISS_0138_0351 = addMessage("ISS.0138.0351", "Test of CentraSite connection was successful.");

  public static final Message ISS_0138_0400 = addMessage("ISS.0138.0400", "Packages published");
  public static final Message ISS_0138_0450 = addMessage("ISS.0138.0450", "Publish initiated for packages");


  /**
   * Component is fixed to ISS, so addMessage(138, 50, text) produces the same id as
   * "ISS.0138.0050".
   */
  public static Message addMessage(int major, int minor, String text)
  {
    return MESSAGES.addMessage("ISS", major, minor, text);
  }

  public static Message addMessage(String fullId, String text)
  {
    return MESSAGES.addMessage(fullId, text);
  }

  /**
   * Built with the major included, so NO_RECENT_EVENT is returned under key "138.100";
   * APLog.getMessage(NO_RECENT_EVENT) looks up exactly that key.
   */
  public Object[][] getContents()
  {
    return MESSAGES.toMessageContents();
  }

  /**
   * Aliases only copy references, so they add no bundle entries and are the same objects as their
   * ISS_0138_ constants.
   */
  public static final Message ERROR_0 = ISS_0138_0001;
  public static final Message MSG_0 = ISS_0138_0002;
  public static final Message ASSET_PUBLISHER_PACKAGE_INITIALIZING = ISS_0138_0050;
  public static final Message ASSET_PUBLISHER_PACKAGE_SHUTTING_DOWN = ISS_0138_0051;
  public static final Message NO_RECENT_EVENT = ISS_0138_0100;
  public static final Message ERROR_RETRIEVING_ADAPTER_CONNECTION_DATA_0 = ISS_0138_0150;
  public static final Message DEFAULTING_TO_BASE_SERVICE = ISS_0138_0151;
  public static final Message DEFAULTING_TO_NS_SERVICE = ISS_0138_0152;
  public static final Message UNKNOWN_NODE_TYPE_0 = ISS_0138_0153;

  public static final Message CONFIGURATION = ISS_0138_0200;
  public static final Message ASSETS_RETRACTED = ISS_0138_0250;

  public static final Message SETTINGS_CHANGED_SUCCESSFULLY = ISS_0138_0300;
  public static final Message TEST_OF_CENTRASITE_CONNECTION_FAILED = ISS_0138_0350;
  public static final Message TEST_OF_CENTRASITE_CONNECTION_WAS_SUCCESSFUL = ISS_0138_0351;

  public static final Message PACKAGES_PUBLISHED = ISS_0138_0400;
  public static final Message PUBLISH_INITIATED_FOR_PACKAGES = ISS_0138_0450;
  /**
   * Same Message object as PUBLISH_INITIATED_FOR_PACKAGES, so both names resolve to key "138.450".
   */
  public static final Message AP_PUBLISH_INITIATED_FOR_PACKAGES = ISS_0138_0450;

}
