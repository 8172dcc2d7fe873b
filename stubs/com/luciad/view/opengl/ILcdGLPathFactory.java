// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdArc;
import com.luciad.shape.ILcdArcBand;
import com.luciad.shape.ILcdCircle;
import com.luciad.shape.ILcdComplexPolygon;
import com.luciad.shape.ILcdEllipse;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.ILcdPolygon;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;

/**
 * Appends the outline of a shape to a path as a new subpath of world points (model points that cannot
 * be transformed are left out). Polygons are closed; the other outlines are left open.
 */
public interface ILcdGLPathFactory {
  /** The points, as an open line. */
  void append(ILcdPointList aPointList, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  void append(ILcdPolygon aPolygon, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  /** Each polygon as a closed subpath. */
  void append(ILcdComplexPolygon aComplexPolygon, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  void append(ILcdCircle aCircle, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  void append(ILcdEllipse aEllipse, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  void append(ILcdArc aArc, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);

  /** The outer arc, then the inner arc back. */
  void append(ILcdArcBand aArcBand, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT);
}
