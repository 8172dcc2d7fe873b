// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

/** Thrown when a required property cannot be used. */
public class TLcdUnsupportedPropertyException extends Exception {
  public TLcdUnsupportedPropertyException(String aMessage) {
    super(aMessage);
  }
}
