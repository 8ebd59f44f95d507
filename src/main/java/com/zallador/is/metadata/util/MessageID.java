/*
 * Identifies a message by component, major and minor, built either from those parts or by
 * splitting an id such as "ISS.0138.0050" at its dots into ISS, 138 and 50.
 */
package com.zallador.is.metadata.util;

public class MessageID
{
  private final String component;
  private final Integer major;
  private final Integer minor;

  public MessageID(String component, int major, int minor)
  {
    this.component = component;
    this.major = Integer.valueOf(major);
    this.minor = Integer.valueOf(minor);
  }

  public MessageID(String fullId)
  {
    // Fewer than three dot-separated parts throws ArrayIndexOutOfBoundsException, a non-numeric
    // part throws NumberFormatException, and extra parts are ignored.
    String[] elements = fullId.split("\\.");
    this.component = elements[0];
    this.major = Integer.valueOf(elements[1]);
    this.minor = Integer.valueOf(elements[2]);
  }

  public String getComponent()
  {
    return this.component;
  }

  public int getMajor()
  {
    return this.major.intValue();
  }

  public int getMinor()
  {
    return this.minor.intValue();
  }

  /**
   * No separators are added, so ISS/138/9116 prints as "ISS1389116"; toFormattedString zero-pads
   * to restore "ISS.0138.9116".
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(this.component);
    sb.append(String.valueOf(this.major));
    sb.append(String.valueOf(this.minor));
    return sb.toString();
  }

  public String toFormattedString()
  {
    return String.format("%s.%04d.%04d", new Object[] { this.component, this.major, this.minor });
  }
}
