// A small working replacement of the outside library, written for this project.
package com.luciad.geometry.cartesian;

import com.luciad.shape.ILcdPoint;

/** Cartesian geometry helpers. */
public class TLcdCartesian {
  private TLcdCartesian() {
  }

  public static double distance2D(ILcdPoint aP1, ILcdPoint aP2) {
    return distance2D(aP1.getX(), aP1.getY(), aP2.getX(), aP2.getY());
  }

  public static double distance2D(double aX1, double aY1, double aX2, double aY2) {
    return Math.hypot(aX2 - aX1, aY2 - aY1);
  }
}
