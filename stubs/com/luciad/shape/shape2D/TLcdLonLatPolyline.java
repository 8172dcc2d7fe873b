// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPolyline;
import com.luciad.shape.shape3D.TLcd3DEditablePointList;

/** A polyline of lon/lat(/height) points. */
public class TLcdLonLatPolyline extends TLcd3DEditablePointList implements ILcdPolyline {
  public TLcdLonLatPolyline(ILcdPoint... aPoints) {
    super(aPoints);
  }
}
