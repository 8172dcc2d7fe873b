// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** Receives exceptions that cannot be thrown to a caller. */
public interface ILcdExceptionHandler {
  void handleException(Exception aException);
}
