// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** The area between two circle arcs around one center, from the start angle over the arc angle (degrees counter-clockwise from east). */
public interface ILcdArcBand extends ILcdShape {
  ILcdPoint getCenter();

  double getMinRadius();

  double getMaxRadius();

  double getStartAngle();

  double getArcAngle();
}
