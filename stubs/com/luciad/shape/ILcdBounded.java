// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** An object with bounds. */
public interface ILcdBounded {
  ILcdBounds getBounds();
}
