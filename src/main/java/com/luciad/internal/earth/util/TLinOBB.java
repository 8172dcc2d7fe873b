package com.luciad.internal.earth.util;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * An oriented bounding box: a center, three orthonormal axes and the half extents along them.
 */
public class TLinOBB {

  /**
   * Filled once by the constructor. getCorners hands out this same list, so changing that list
   * changes the box.
   */
  private final List<ILcdPoint> corners = new ArrayList<ILcdPoint>(8);

  /**
   * Creates a box around the given center, with the given unit axes and half extents along them.
   */
  public TLinOBB(ILcdPoint aCenter, Vector3d[] aAxes, double[] aHalfExtents) {
    // Corner i takes the minus or plus side of each axis from bits 0 to 2 of i. For example, i = 5
    // (binary 101) is plus axis 0, minus axis 1, plus axis 2. aAxes and aHalfExtents need at least
    // 3 entries.
    for (int i = 0; i < 8; i++) {
      double x = aCenter.getX();
      double y = aCenter.getY();
      double z = aCenter.getZ();
      for (int a = 0; a < 3; a++) {
        // Bit a of i picks the minus or plus side along axis a.
        double d = ((i >> a) & 1) == 0 ? -aHalfExtents[a] : aHalfExtents[a];
        x += aAxes[a].x * d;
        y += aAxes[a].y * d;
        z += aAxes[a].z * d;
      }
      corners.add(new TLcdXYZPoint(x, y, z));
    }
  }

  /**
   * Returns the eight corners of the box.
   */
  public List<ILcdPoint> getCorners() {
    return corners;
  }
}
