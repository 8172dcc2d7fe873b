// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdBounds;

/** Bounds in lon (x), lat (y) degrees and height (z) metres. */
public class TLcdLonLatHeightBounds extends TLcdXYZBounds {
  public TLcdLonLatHeightBounds() {
  }

  public TLcdLonLatHeightBounds(double aLon, double aLat, double aHeight, double aWidth, double aHeightLat, double aDepth) {
    super(aLon, aLat, aHeight, aWidth, aHeightLat, aDepth);
  }

  public TLcdLonLatHeightBounds(ILcdBounds aBounds) {
    super(aBounds);
  }

  @Override
  public ILcd3DEditableBounds cloneAs3DEditableBounds() {
    return new TLcdLonLatHeightBounds(this);
  }
}
