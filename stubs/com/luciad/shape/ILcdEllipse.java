// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/**
 * An ellipse: a center, semi-axes a and b (metres for lon/lat shapes), and the angle of the a axis in
 * degrees counter-clockwise from the x axis (east).
 */
public interface ILcdEllipse extends ILcdShape {
  ILcdPoint getCenter();

  double getA();

  double getB();

  double getRotAngle();
}
