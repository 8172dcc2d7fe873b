// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;

/** Gives heights at points of its geo reference. */
public interface ILcdHeightProvider {
  /** The height at the point, NaN where none is known. */
  double retrieveHeightAt(ILcdPoint aPoint);

  /** The bounds, in the geo reference, where heights may be known. */
  ILcdBounds getBounds();

  ILcdGeoReference getGeoReference();
}
