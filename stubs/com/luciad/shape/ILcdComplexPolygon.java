// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** An area bounded by several polygons (odd-even rule: inner polygons are holes). */
public interface ILcdComplexPolygon extends ILcdShape {
  int getPolygonCount();

  ILcdPolygon getPolygon(int aIndex);
}
