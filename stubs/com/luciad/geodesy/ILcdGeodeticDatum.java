// A small working replacement of the outside library, written for this project.
package com.luciad.geodesy;

/** A geodetic datum: here only its ellipsoid. */
public interface ILcdGeodeticDatum {
  ILcdEllipsoid getEllipsoid();
}
