// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

import com.luciad.geodesy.ILcdGeodeticDatum;
import com.luciad.model.ILcdModelReference;

/** A reference tied to the earth through a geodetic datum. */
public interface ILcdGeoReference extends ILcdModelReference {
  ILcdGeodeticDatum getGeodeticDatum();

  /** 1 for geodetic (lon, lat, height) coordinates, 0 for cartesian ones. */
  int getCoordinateType();
}
