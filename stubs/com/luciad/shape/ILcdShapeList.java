// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A shape made of other shapes. */
public interface ILcdShapeList extends ILcdShape {
  int getShapeCount();

  ILcdShape getShape(int aIndex);
}
