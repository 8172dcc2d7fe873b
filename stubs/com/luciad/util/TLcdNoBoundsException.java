// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** Thrown when no bounds can be computed. */
public class TLcdNoBoundsException extends Exception {
  public TLcdNoBoundsException(String aMessage) {
    super(aMessage);
  }
}
