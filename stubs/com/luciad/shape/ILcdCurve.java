// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A line through its points, interpolated as getInterpolation() says ("rhumb", or along geodesics/straight lines otherwise). */
public interface ILcdCurve extends ILcdShape, ILcdPointList {
  String getInterpolation();
}
