// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/**
 * A part of an ellipse: from the start angle over the arc angle (degrees counter-clockwise, relative to the
 * a axis, which lies at the rotation angle from the x axis).
 */
public interface ILcdArc extends ILcdShape {
  ILcdPoint getCenter();

  double getA();

  double getB();

  double getRotAngle();

  double getStartAngle();

  double getArcAngle();
}
