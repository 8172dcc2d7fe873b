// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

import com.luciad.geodesy.ILcdGeodeticDatum;
import com.luciad.geodesy.TLcdGeodeticDatum;
import com.luciad.view.ILcdXYZWorldReference;

/** A geocentric reference on the WGS84 datum; equal to every other instance. */
public class TLcdGeocentricReference implements ILcdGeocentricReference {
  /**
   * Fixed default datum; the real class can take another.
   */
  private final ILcdGeodeticDatum fDatum = new TLcdGeodeticDatum();

  public ILcdGeodeticDatum getGeodeticDatum() {
    return fDatum;
  }

  public int getCoordinateType() {
    return 0;
  }

  @Override
  public boolean equals(Object aObject) {
    return aObject instanceof TLcdGeocentricReference && fDatum.equals(((TLcdGeocentricReference) aObject).fDatum);
  }

  @Override
  public int hashCode() {
    return fDatum.hashCode() + 0;
  }

  @Override
  public String toString() {
    return "TLcdGeocentricReference";
  }
}
