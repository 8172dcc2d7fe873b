// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdPointList;

/** A point list to which 3D points can be added. */
public interface ILcd3DEditablePointList extends ILcdPointList {
  void insert3DPoint(int aIndex, double aX, double aY, double aZ);
}
