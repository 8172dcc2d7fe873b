// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdShape;

/** A base shape extruded between two heights. */
public interface ILcdExtrudedShape extends ILcdShape {
  ILcdShape getBaseShape();

  double getMinimumZ();

  double getMaximumZ();
}
