// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

/** A reference of lon, lat in degrees and height in metres above the ellipsoid. */
public interface ILcdGeodeticReference extends ILcdGeoReference {
}
