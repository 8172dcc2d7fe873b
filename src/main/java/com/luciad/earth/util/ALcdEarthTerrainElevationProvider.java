package com.luciad.earth.util;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdPoint;

/**
 * Gives the elevation of the terrain at a point.
 */
public abstract class ALcdEarthTerrainElevationProvider {

  /**
   * Returns the terrain elevation in metres at the given point.
   *
   * @param aPoint       the point, of which only x and y are used
   * @param aReference   the reference of the point
   * @param aResolution  the desired sample spacing, in units of the reference
   * @return the elevation at the point
   */
  public abstract double retrieveElevationAt(ILcdPoint aPoint, ILcdGeoReference aReference, double aResolution);
}
