// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.ILcd2DEditablePoint;

/** A point whose x, y and z can be changed. */
public interface ILcd3DEditablePoint extends ILcd2DEditablePoint {
  void move3D(double aX, double aY, double aZ);

  void move3D(ILcdPoint aPoint);

  void translate3D(double aDX, double aDY, double aDZ);
}
