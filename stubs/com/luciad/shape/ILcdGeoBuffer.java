// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** The area within a distance (metres, along geodesics) of a base shape. */
public interface ILcdGeoBuffer extends ILcdShape {
  ILcdShape getBaseShape();

  double getWidth();
}
