// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdBounds;

/** Bounds whose location, width and height can be changed. */
public interface ILcd2DEditableBounds extends ILcdBounds {
  void move2D(double aX, double aY);

  void setWidth(double aWidth);

  void setHeight(double aHeight);
}
