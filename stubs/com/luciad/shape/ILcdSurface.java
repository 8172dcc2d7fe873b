// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

import java.util.List;

/** An area bounded by an exterior ring, with holes bounded by interior rings. */
public interface ILcdSurface extends ILcdShape {
  ILcdRing getExteriorRing();

  List<? extends ILcdRing> getInteriorRings();
}
