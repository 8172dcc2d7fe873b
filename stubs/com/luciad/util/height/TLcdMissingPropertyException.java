// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

/** Thrown when a necessary property is not given. */
public class TLcdMissingPropertyException extends Exception {
  public TLcdMissingPropertyException(String aMessage) {
    super(aMessage);
  }
}
