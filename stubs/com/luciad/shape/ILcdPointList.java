// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** An indexed sequence of points. */
public interface ILcdPointList {
  int getPointCount();

  ILcdPoint getPoint(int aIndex);
}
