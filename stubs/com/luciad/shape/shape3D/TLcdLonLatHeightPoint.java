// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdPoint;

/** A point in lon (x), lat (y) degrees and height (z) metres. */
public class TLcdLonLatHeightPoint extends TLcdXYZPoint {
  public TLcdLonLatHeightPoint() {
  }

  public TLcdLonLatHeightPoint(double aLon, double aLat, double aHeight) {
    super(aLon, aLat, aHeight);
  }

  public TLcdLonLatHeightPoint(ILcdPoint aPoint) {
    super(aPoint);
  }

  @Override
  public ILcd3DEditablePoint cloneAs3DEditablePoint() {
    return new TLcdLonLatHeightPoint(this);
  }
}
