// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdComplexPolygon;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPolygon;
import com.luciad.shape.shape3D.TLcdXYZBounds;

/** A complex polygon of the given polygons; inner ones are holes. */
public class TLcdComplexPolygon implements ILcdComplexPolygon {
  private final ILcdPolygon[] fPolygons;

  public TLcdComplexPolygon(ILcdPolygon... aPolygons) {
    fPolygons = aPolygons;
  }

  public int getPolygonCount() {
    return fPolygons.length;
  }

  public ILcdPolygon getPolygon(int aIndex) {
    return fPolygons[aIndex];
  }

  public ILcdBounds getBounds() {
    TLcdXYZBounds bounds = new TLcdXYZBounds(fPolygons[0].getBounds());
    for (ILcdPolygon polygon : fPolygons) {
      bounds.setTo3DUnion(polygon.getBounds());
    }
    return bounds;
  }

  public ILcdPoint getFocusPoint() {
    return getBounds().getFocusPoint();
  }
}
