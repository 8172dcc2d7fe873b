// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A shape made of a list of points. */
public interface ILcdPolypoint extends ILcdShape, ILcdPointList {
}
