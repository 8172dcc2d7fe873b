// A small working replacement of the outside library, written for this project.
package com.luciad.transformation;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.util.TLcdOutOfBoundsException;

/** Transforms points from a source model reference to a destination model reference. */
public interface ILcdModelModelTransformation {
  void sourcePoint2destinationSFCT(ILcdPoint aSourcePoint, ILcd3DEditablePoint aDestinationPointSFCT) throws TLcdOutOfBoundsException;
}
