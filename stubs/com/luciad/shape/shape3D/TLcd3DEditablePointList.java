// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import java.util.ArrayList;
import java.util.List;

/** A list of 3D points; the base of the concrete polylines and polygons. */
public class TLcd3DEditablePointList implements ILcd3DEditablePointList {
  private final List<ILcdPoint> fPoints = new ArrayList<ILcdPoint>();

  public TLcd3DEditablePointList(ILcdPoint... aPoints) {
    for (ILcdPoint p : aPoints) {
      insert3DPoint(fPoints.size(), p.getX(), p.getY(), p.getZ());
    }
  }

  public void insert3DPoint(int aIndex, double aX, double aY, double aZ) {
    fPoints.add(aIndex, new TLcdLonLatHeightPoint(aX, aY, aZ));
  }

  public int getPointCount() {
    return fPoints.size();
  }

  public ILcdPoint getPoint(int aIndex) {
    return fPoints.get(aIndex);
  }

  /** The bounds of the points. */
  public ILcdBounds getBounds() {
    TLcdLonLatHeightBounds bounds = new TLcdLonLatHeightBounds();
    bounds.move3D(fPoints.get(0));
    for (ILcdPoint p : fPoints) {
      bounds.setToIncludePoint3D(p);
    }
    return bounds;
  }

  /** The center of the bounds. */
  public ILcdPoint getFocusPoint() {
    return getBounds().getFocusPoint();
  }
}
