// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcd3DEditablePointList;

/** A polygon of lon/lat(/height) points. */
public class TLcdLonLatPolygon extends TLcd3DEditablePointList implements ILcd2DEditablePolygon {
  public TLcdLonLatPolygon(ILcdPoint... aPoints) {
    super(aPoints);
  }
}
