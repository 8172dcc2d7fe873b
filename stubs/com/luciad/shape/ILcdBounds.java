// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

import com.luciad.shape.shape2D.ILcd2DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;

/** An axis-aligned box: location (minimum corner), width, height and depth. */
public interface ILcdBounds extends ILcdShape {
  ILcdPoint getLocation();

  double getWidth();

  double getHeight();

  double getDepth();

  boolean contains2D(ILcdPoint aPoint);

  boolean contains2D(double aX, double aY);

  ILcd2DEditableBounds cloneAs2DEditableBounds();

  ILcd3DEditableBounds cloneAs3DEditableBounds();
}
