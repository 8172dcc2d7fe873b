// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/** A point with x, y, z coordinates. */
public interface ILcdPoint extends ILcdShape {
  double getX();

  double getY();

  double getZ();

  ILcd3DEditablePoint cloneAs3DEditablePoint();
}
