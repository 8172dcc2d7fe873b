// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/**
 * A corridor along a polyline whose width (metres, across the line) and height (metres, up from the point)
 * are given per point.
 */
public interface ILcdVariableGeoBuffer extends ILcdShape {
  ILcdPolyline getBaseShape();

  double getWidth(int aPointIndex);

  double getHeight(int aPointIndex);
}
