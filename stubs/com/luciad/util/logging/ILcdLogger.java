// A small working replacement of the outside library, written for this project.
package com.luciad.util.logging;

/** A logger; the optional object of a message is a Throwable to log or a value to append. */
public interface ILcdLogger {
  boolean isDebugEnabled();

  boolean isTraceEnabled();

  void trace(String aMessage);

  void trace(String aMessage, Object aObject);

  void debug(String aMessage);

  void debug(String aMessage, Object aObject);

  /** Logs a message about aSource with a Throwable. */
  void debug(String aMessage, Object aSource, Throwable aThrowable);

  void warn(String aMessage);

  void warn(String aMessage, Object aObject);

  void error(String aMessage);
}
