// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import com.luciad.shape.ILcdBounded;
import com.luciad.shape.ILcdBounds;
import com.luciad.util.ILcdFunction;

/** A model of bounded objects that can be queried by 2D bounds. */
public interface ILcd2DBoundsIndexedModel extends ILcdModel, ILcdBounded {
  /**
   * Applies the function to each object whose bounds touch aBounds and are at least aMinSizeX wide or
   * aMinSizeY high (objects of zero size always when aIncludePoints), until the function returns false.
   * Returns the number of objects it was applied to.
   */
  int applyOnInteract2DBounds(ILcdBounds aBounds, boolean aStrictInteract, ILcdFunction aFunction,
                              double aPrecisionX, double aPrecisionY, double aMinSizeX, double aMinSizeY,
                              boolean aIncludePoints);
}
