// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPolyline;
import com.luciad.shape.ILcdShape;

/**
 * A corridor on the WGS84 ellipsoid along a lon/lat polyline: its contour lies the width (metres) to either
 * side of the points, and it reaches the height (metres) below and above them.
 */
public class TLcdLonLatHeightBuffer implements ILcdShape {
  private final ILcdPolyline fBaseShape;
  private final double fWidth, fHeight;

  public TLcdLonLatHeightBuffer(ILcdPolyline aBaseShape, double aWidth, double aHeight) {
    fBaseShape = aBaseShape;
    fWidth = aWidth;
    fHeight = aHeight;
  }

  /** The number of points of the base polyline. */
  public int getPointCount() {
    return fBaseShape.getPointCount();
  }

  public double getHeight() {
    return fHeight;
  }

  /**
   * The contour: the left side points (along the line direction at each point) from the first to the last
   * point, then the right side points from the last to the first, so that points i and 2n-1-i are opposite.
   */
  public ILcd3DEditablePointList getContour() {
    int n = fBaseShape.getPointCount();
    TLcd3DEditablePointList contour = new TLcd3DEditablePointList();
    TLcdLonLatHeightPoint p = new TLcdLonLatHeightPoint();
    for (int side = 0; side < 2; side++) {
      for (int k = 0; k < n; k++) {
        int i = side == 0 ? k : n - 1 - k;
        ILcdPoint point = fBaseShape.getPoint(i);
        double azimuth = TLcdEllipsoid.DEFAULT.forwardAzimuth2D(fBaseShape.getPoint(Math.max(i - 1, 0)), fBaseShape.getPoint(Math.min(i + 1, n - 1)));
        TLcdEllipsoid.DEFAULT.geodesicPointSFCT(point, fWidth, azimuth + (side == 0 ? -90 : 90), p);
        contour.insert3DPoint(contour.getPointCount(), p.getX(), p.getY(), p.getZ());
      }
    }
    return contour;
  }

  public ILcdBounds getBounds() {
    ILcd3DEditableBounds bounds = new TLcdLonLatHeightBounds(((TLcd3DEditablePointList) getContour()).getBounds());
    bounds.translate3D(0, 0, -fHeight);
    bounds.setDepth(bounds.getDepth() + 2 * fHeight);
    return bounds;
  }

  public ILcdPoint getFocusPoint() {
    return fBaseShape.getFocusPoint();
  }
}
