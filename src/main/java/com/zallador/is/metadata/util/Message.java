/*
 * Immutable pairing of a MessageID with its text; the component, major and minor getters read
 * straight through to the ID.
 */
package com.zallador.is.metadata.util;

public class Message
{
  private final MessageID id;
  private final String text;

  public Message(MessageID id, String text)
  {
    this.id = id;
    this.text = text;
  }

  public MessageID getID()
  {
    return this.id;
  }

  public String getComponent()
  {
    return this.id.getComponent();
  }

  public int getMajor()
  {
    return this.id.getMajor();
  }

  public int getMinor()
  {
    return this.id.getMinor();
  }

  public String getText()
  {
    return this.text;
  }
}
