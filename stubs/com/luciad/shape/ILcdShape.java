// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A shape: bounded, with a focus point. */
public interface ILcdShape extends ILcdBounded {
  ILcdPoint getFocusPoint();
}
