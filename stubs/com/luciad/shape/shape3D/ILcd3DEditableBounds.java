// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.ILcd2DEditableBounds;

/** Bounds whose location, width, height and depth can be changed. */
public interface ILcd3DEditableBounds extends ILcd2DEditableBounds {
  void move3D(double aX, double aY, double aZ);

  void move3D(ILcdPoint aPoint);

  void setDepth(double aDepth);

  void translate3D(double aDX, double aDY, double aDZ);

  void setToIncludePoint3D(double aX, double aY, double aZ);

  void setToIncludePoint3D(ILcdPoint aPoint);

  void setTo3DUnion(ILcdBounds aBounds);
}
