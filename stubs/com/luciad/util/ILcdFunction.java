// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** A function applied to objects; returns false to stop. */
public interface ILcdFunction {
  boolean applyOn(Object aObject);
}
