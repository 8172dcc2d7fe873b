// A small working replacement of the outside library, written for this project.
package com.luciad.geodesy;

/** A geodetic datum on an ellipsoid without shift; the default one is WGS84. */
public class TLcdGeodeticDatum implements ILcdGeodeticDatum {
  private final ILcdEllipsoid fEllipsoid;

  public TLcdGeodeticDatum() {
    this(TLcdEllipsoid.DEFAULT);
  }

  public TLcdGeodeticDatum(ILcdEllipsoid aEllipsoid) {
    fEllipsoid = aEllipsoid;
  }

  public ILcdEllipsoid getEllipsoid() {
    return fEllipsoid;
  }

  @Override
  public boolean equals(Object aObject) {
    return aObject instanceof TLcdGeodeticDatum && fEllipsoid.equals(((TLcdGeodeticDatum) aObject).fEllipsoid);
  }

  @Override
  public int hashCode() {
    return fEllipsoid.hashCode();
  }
}
