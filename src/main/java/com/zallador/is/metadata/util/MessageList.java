/*
 * Accumulates Message objects in insertion order and converts them into the two-column Object[][]
 * that ListResourceBundle.getContents returns. The same list can produce major.minor keys for
 * message bundles or minor-only keys for exception bundles.
 */
package com.zallador.is.metadata.util;

import java.util.ArrayList;
import java.util.List;

public class MessageList
{
  private final List<Message> messages = new ArrayList<>();

  public Message addMessage(String component, int major, int minor, String text)
  {
    Message msg = new Message(new MessageID(component, major, minor), text);

    // Ids are not checked for duplicates, so adding the same id twice yields two entries with the
    // same key.
    this.messages.add(msg);
    return msg;
  }

  public Message addMessage(String fullId, String text)
  {
    String[] components = fullId.split("\\.");
    return addMessage(components[0], Integer.valueOf(components[1]).intValue(), Integer.valueOf(components[2]).intValue(), text);
  }

  public Object[][] toMessageContents()
  {
    return toContents(true);
  }

  public Object[][] toExceptionContents()
  {
    return toContents(false);
  }

  /**
   * ISS.0138.0050 becomes "138.50" with includeMajor and "50" without it; the leading zeros are
   * lost because the numbers were parsed as ints.
   */
  private Object[][] toContents(boolean includeMajor)
  {
    List<Object[]> contents = new ArrayList<>();
    for (Message msg : this.messages)
    {
      StringBuilder sb = new StringBuilder();
      if (includeMajor)
      {
        sb.append(String.valueOf(msg.getID().getMajor()));
        sb.append('.');
      }
      sb.append(String.valueOf(msg.getID().getMinor()));
      contents.add(new Object[] { sb.toString(), msg.getText() });
    }
    return contents.toArray(new Object[contents.size()][]);
  }
}
