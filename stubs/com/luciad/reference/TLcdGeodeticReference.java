// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

import com.luciad.geodesy.ILcdGeodeticDatum;
import com.luciad.geodesy.TLcdGeodeticDatum;
import com.luciad.view.ILcdXYZWorldReference;

/** A geodetic reference on a datum (WGS84 by default); equal to another one on an equal datum. */
public class TLcdGeodeticReference implements ILcdGeodeticReference, ILcdXYZWorldReference {
  private final ILcdGeodeticDatum fDatum;

  public TLcdGeodeticReference() {
    this(new TLcdGeodeticDatum());
  }

  public TLcdGeodeticReference(ILcdGeodeticDatum aDatum) {
    fDatum = aDatum;
  }

  public ILcdGeodeticDatum getGeodeticDatum() {
    return fDatum;
  }

  public int getCoordinateType() {
    return 1;
  }

  @Override
  public boolean equals(Object aObject) {
    return aObject instanceof TLcdGeodeticReference && fDatum.equals(((TLcdGeodeticReference) aObject).fDatum);
  }

  @Override
  public int hashCode() {
    return fDatum.hashCode() + 1;
  }

  @Override
  public String toString() {
    return "TLcdGeodeticReference";
  }
}
