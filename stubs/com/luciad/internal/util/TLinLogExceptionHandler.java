// A small working replacement of the outside library, written for this project.
package com.luciad.internal.util;

import com.luciad.util.ILcdExceptionHandler;
import com.luciad.util.logging.ILcdLogger;

/** Logs the exceptions it gets as warnings, with a fixed message. */
public class TLinLogExceptionHandler implements ILcdExceptionHandler {
  private final ILcdLogger fLogger;
  private final String fMessage;

  public TLinLogExceptionHandler(ILcdLogger aLogger, String aMessage) {
    fLogger = aLogger;
    fMessage = aMessage;
  }

  public void handleException(Exception aException) {
    fLogger.warn(fMessage, aException);
  }
}
