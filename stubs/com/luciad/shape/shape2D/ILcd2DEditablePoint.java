// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdPoint;

/** A point whose x and y can be changed. */
public interface ILcd2DEditablePoint extends ILcdPoint {
  void move2D(double aX, double aY);

  void move2D(ILcdPoint aPoint);

  void translate2D(double aDX, double aDY);
}
