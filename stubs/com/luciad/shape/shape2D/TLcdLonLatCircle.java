// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdCircle;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdLonLatHeightBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;

/** A circle on the WGS84 ellipsoid: a lon/lat center and a radius in metres. */
public class TLcdLonLatCircle implements ILcdCircle {
  private final ILcdPoint fCenter;
  private final double fRadius;

  public TLcdLonLatCircle(ILcdPoint aCenter, double aRadius) {
    fCenter = aCenter;
    fRadius = aRadius;
  }

  public ILcdPoint getCenter() {
    return fCenter;
  }

  public double getRadius() {
    return fRadius;
  }

  /** The bounds of 360 points on the circle. */
  public ILcdBounds getBounds() {
    TLcdLonLatHeightBounds bounds = new TLcdLonLatHeightBounds();
    bounds.move3D(fCenter);
    TLcdLonLatHeightPoint p = new TLcdLonLatHeightPoint();
    for (int azimuth = 0; azimuth < 360; azimuth++) {
      TLcdEllipsoid.DEFAULT.geodesicPointSFCT(fCenter, fRadius, azimuth, p);
      bounds.setToIncludePoint3D(p);
    }
    return bounds;
  }

  public ILcdPoint getFocusPoint() {
    return fCenter;
  }
}
