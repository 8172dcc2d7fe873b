// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdArc;
import com.luciad.shape.ILcdArcBand;
import com.luciad.shape.ILcdCircle;
import com.luciad.shape.ILcdComplexPolygon;
import com.luciad.shape.ILcdEllipse;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.ILcdPolygon;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.util.TLcdOutOfBoundsException;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape handling shared by the path factories: shapes become model points (curved outlines every
 * 5 degrees), the edges between given points are filled in by the subclass, and all points go to the
 * path through the model-to-world transformation.
 */
abstract class PathFactorySupport implements ILcdGLPathFactory {
  private static final double STEP_DEGREES = 5;

  /** Moves aPointSFCT to the model point at aDistance from aCenter, aAngle degrees counter-clockwise from the x axis (east). */
  protected abstract void pointAt(ILcdPoint aCenter, double aDistance, double aAngle, ILcdModelXYZWorldTransformation aTransformation, ILcd3DEditablePoint aPointSFCT);

  /** Adds the model points strictly between aFrom and aTo that the line between them needs. */
  protected abstract void interpolate(ILcdPoint aFrom, ILcdPoint aTo, ILcdModelXYZWorldTransformation aTransformation, List<ILcdPoint> aPointsSFCT);

  public void append(ILcdPointList aPointList, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    appendLine(aPointList, false, aTransformation, aPathSFCT);
  }

  public void append(ILcdPolygon aPolygon, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    appendLine(aPolygon, true, aTransformation, aPathSFCT);
    aPathSFCT.closePolygon();
  }

  public void append(ILcdComplexPolygon aComplexPolygon, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    for (int i = 0; i < aComplexPolygon.getPolygonCount(); i++) {
      append(aComplexPolygon.getPolygon(i), aTransformation, aPathSFCT);
    }
  }

  public void append(ILcdCircle aCircle, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    List<ILcdPoint> points = new ArrayList<ILcdPoint>();
    addEllipse(aCircle.getCenter(), aCircle.getRadius(), aCircle.getRadius(), 0, 0, 360 - STEP_DEGREES, aTransformation, points);
    appendPoints(points, aTransformation, aPathSFCT);
  }

  public void append(ILcdEllipse aEllipse, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    List<ILcdPoint> points = new ArrayList<ILcdPoint>();
    addEllipse(aEllipse.getCenter(), aEllipse.getA(), aEllipse.getB(), aEllipse.getRotAngle(), 0, 360 - STEP_DEGREES, aTransformation, points);
    appendPoints(points, aTransformation, aPathSFCT);
  }

  public void append(ILcdArc aArc, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    List<ILcdPoint> points = new ArrayList<ILcdPoint>();
    addEllipse(aArc.getCenter(), aArc.getA(), aArc.getB(), aArc.getRotAngle(), aArc.getStartAngle(), aArc.getArcAngle(), aTransformation, points);
    appendPoints(points, aTransformation, aPathSFCT);
  }

  public void append(ILcdArcBand aArcBand, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    List<ILcdPoint> points = new ArrayList<ILcdPoint>();
    double start = aArcBand.getStartAngle(), arc = aArcBand.getArcAngle();
    addEllipse(aArcBand.getCenter(), aArcBand.getMaxRadius(), aArcBand.getMaxRadius(), 0, start, arc, aTransformation, points);
    addEllipse(aArcBand.getCenter(), aArcBand.getMinRadius(), aArcBand.getMinRadius(), 0, start + arc, -arc, aTransformation, points);
    appendPoints(points, aTransformation, aPathSFCT);
  }

  /** Adds the ellipse points from aStart over aArc degrees (parametric, from the a axis), both ends included. */
  private void addEllipse(ILcdPoint aCenter, double aA, double aB, double aRotation, double aStart, double aArc,
                          ILcdModelXYZWorldTransformation aTransformation, List<ILcdPoint> aPointsSFCT) {
    int steps = Math.max(1, (int) Math.ceil(Math.abs(aArc) / STEP_DEGREES));
    double rotation = Math.toRadians(aRotation);
    for (int i = 0; i <= steps; i++) {
      double t = Math.toRadians(aStart + aArc * i / steps);
      double x = aA * Math.cos(t), y = aB * Math.sin(t);
      double rx = x * Math.cos(rotation) - y * Math.sin(rotation), ry = x * Math.sin(rotation) + y * Math.cos(rotation);
      TLcdXYZPoint point = new TLcdXYZPoint();
      pointAt(aCenter, Math.hypot(rx, ry), Math.toDegrees(Math.atan2(ry, rx)), aTransformation, point);
      aPointsSFCT.add(point);
    }
  }

  private void appendLine(ILcdPointList aPointList, boolean aClosed, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    List<ILcdPoint> points = new ArrayList<ILcdPoint>();
    int count = aPointList.getPointCount();
    for (int i = 0; i < count; i++) {
      points.add(aPointList.getPoint(i));
      if (i < count - 1 || (aClosed && count > 2)) {
        interpolate(aPointList.getPoint(i), aPointList.getPoint((i + 1) % count), aTransformation, points);
      }
    }
    appendPoints(points, aTransformation, aPathSFCT);
  }

  private void appendPoints(List<ILcdPoint> aModelPoints, ILcdModelXYZWorldTransformation aTransformation, ILcdGLGeneralPath aPathSFCT) {
    TLcdXYZPoint world = new TLcdXYZPoint();
    boolean first = true;
    for (ILcdPoint point : aModelPoints) {
      try {
        aTransformation.modelPoint2worldSFCT(point, world);
      } catch (TLcdOutOfBoundsException e) {
        continue;
      }
      if (first) {
        aPathSFCT.moveTo(world.getX(), world.getY(), world.getZ());
        first = false;
      } else {
        aPathSFCT.lineTo(world.getX(), world.getY(), world.getZ());
      }
    }
  }
}
