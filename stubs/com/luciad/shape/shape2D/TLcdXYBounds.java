// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.shape3D.TLcdXYZBounds;

/** Bounds in a cartesian x, y plane (depth 0). */
public class TLcdXYBounds extends TLcdXYZBounds {
  public TLcdXYBounds() {
  }

  public TLcdXYBounds(double aX, double aY, double aWidth, double aHeight) {
    super(aX, aY, 0, aWidth, aHeight, 0);
  }
}
