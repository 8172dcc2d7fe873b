// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

/** A projected (grid) reference. */
public interface ILcdGridReference extends ILcdGeoReference {
  /** The length of one grid unit in metres. */
  double getUnitOfMeasure();
}
