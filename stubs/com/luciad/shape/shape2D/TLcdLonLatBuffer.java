// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.geodesy.TLcdEllipsoidUtil;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdGeoBuffer;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdShape;

/** A geo buffer on the WGS84 ellipsoid around a lon/lat base shape. */
public class TLcdLonLatBuffer implements ILcdGeoBuffer {
  private final ILcdShape fBaseShape;
  private final double fWidth;

  public TLcdLonLatBuffer(ILcdShape aBaseShape, double aWidth) {
    fBaseShape = aBaseShape;
    fWidth = aWidth;
  }

  public ILcdShape getBaseShape() {
    return fBaseShape;
  }

  public double getWidth() {
    return fWidth;
  }

  /** The outer contour of the buffer. */
  public ILcd2DEditablePolygon getContour() {
    return (ILcd2DEditablePolygon) TLcdEllipsoidUtil.computeBufferContour2D(this, TLcdEllipsoid.DEFAULT).getPolygon(0);
  }

  public ILcdBounds getBounds() {
    return getContour().getBounds();
  }

  public ILcdPoint getFocusPoint() {
    return fBaseShape.getFocusPoint();
  }
}
