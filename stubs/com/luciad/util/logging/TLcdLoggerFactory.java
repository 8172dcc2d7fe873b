// A small working replacement of the outside library, written for this project.
package com.luciad.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates loggers that write to java.util.logging. */
public class TLcdLoggerFactory {
  private TLcdLoggerFactory() {
  }

  public static ILcdLogger getLogger(Class aClass) {
    return getLogger(aClass.getName());
  }

  public static ILcdLogger getLogger(String aName) {
    return new JulLogger(Logger.getLogger(aName));
  }

  private static class JulLogger implements ILcdLogger {
    private final Logger fLogger;

    JulLogger(Logger aLogger) {
      fLogger = aLogger;
    }

    public boolean isDebugEnabled() {
      return fLogger.isLoggable(Level.FINE);
    }

    public boolean isTraceEnabled() {
      return fLogger.isLoggable(Level.FINEST);
    }

    public void trace(String aMessage) {
      log(Level.FINEST, aMessage, null);
    }

    public void trace(String aMessage, Object aObject) {
      log(Level.FINEST, aMessage, aObject);
    }

    public void debug(String aMessage) {
      log(Level.FINE, aMessage, null);
    }

    public void debug(String aMessage, Object aObject) {
      log(Level.FINE, aMessage, aObject);
    }

    public void debug(String aMessage, Object aSource, Throwable aThrowable) {
      fLogger.log(Level.FINE, aMessage + " [" + aSource + "]", aThrowable);
    }

    public void warn(String aMessage) {
      log(Level.WARNING, aMessage, null);
    }

    public void warn(String aMessage, Object aObject) {
      log(Level.WARNING, aMessage, aObject);
    }

    public void error(String aMessage) {
      log(Level.SEVERE, aMessage, null);
    }

    private void log(Level aLevel, String aMessage, Object aObject) {
      if (aObject instanceof Throwable) {
        fLogger.log(aLevel, aMessage, (Throwable) aObject);
      } else {
        fLogger.log(aLevel, aObject == null ? aMessage : aMessage + " [" + aObject + "]");
      }
    }
  }
}
