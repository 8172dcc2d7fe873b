// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** Thrown when a point cannot be expressed in a reference. */
public class TLcdOutOfBoundsException extends Exception {
  public TLcdOutOfBoundsException(String aMessage) {
    super(aMessage);
  }
}
