// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A circle: a center and a radius (metres for lon/lat shapes). */
public interface ILcdCircle extends ILcdShape {
  ILcdPoint getCenter();

  double getRadius();
}
