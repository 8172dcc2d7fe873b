/*
 * Clips every contour of a path against a single side of a rectangle and writes the surviving part
 * to outPath. For each new input point, addPoint tests the point and the previous point with
 * isInsideEdge. When the segment crosses the edge line, computeIntersection adds the crossing
 * point, with z interpolated by its distance along the segment. beginContour and endContour reset
 * the per-contour state and finish each written contour with closePolygon or breakLine. isEmpty
 * reports whether anything was written.
 */
package com.luciad.earth.tileset.opengl.shape;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.ALcdGLGeneralPathTraverser;
import com.luciad.view.opengl.ILcdGLGeneralPath;

/**
 * Clipping of a polygon against a single grid edge requires one segment pass. The Traverser
 * translates into outPath all the clipped points.
 */
class EdgeClipPathTraverser extends ALcdGLGeneralPathTraverser {

  /**
   * Both points are reused and overwritten with move3D: prevPoint keeps the last input point of
   * the contour and currPoint receives the new one.
   */
  private TLcdXYZPoint prevPoint;
  private TLcdXYZPoint currPoint;

  private boolean isFirstPoint;

  /**
   * Stays true until the contour's first output point is written, so emitPoint knows whether to
   * use moveTo or lineTo.
   */
  private boolean atContourStart;

  private final ILcdGLGeneralPath outPath;

  /**
   * Only the bound that belongs to clipEdge is read: ymax for TOP_EDGE, xmin for LEFT_EDGE, ymin
   * for BOTTOM_EDGE and xmax for RIGHT_EDGE.
   */
  private final double clipXMin;
  private final double clipYMin;
  private final double clipXMax;
  private final double clipYMax;
  /**
   * Any value other than the four edge constants makes isInsideEdge reject every point, so nothing
   * is written.
   */
  private final int clipEdge;
  private boolean empty = true;
  private final boolean closeShapes;

  /**
   * currEndedOutside is true when the latest crossing went from inside to outside and no inside
   * point has been written since; endContour reads these flags.
   */
  private boolean prevEndedOutside;
  private boolean currEndedOutside;

  // Clipping edges
  public static final int LEFT_EDGE = 0x0;
  public static final int TOP_EDGE = 0x1;
  public static final int RIGHT_EDGE = 0x2;
  public static final int BOTTOM_EDGE = 0x3;

  /**
   * Defaults closeShapes to true.
   */
  public EdgeClipPathTraverser(ILcdGLGeneralPath aOutput, double aX0, double aY0, double aX1, double aY1, int aEdge) {
    this(aOutput, aX0, aY0, aX1, aY1, aEdge, true);
  }

  /**
   * aX0/aY0 is the minimum corner and aX1/aY1 the maximum corner. aClosedShapes decides how a
   * contour ends and whether an inside first point is written straight away.
   */
  public EdgeClipPathTraverser(
      ILcdGLGeneralPath aOutput, double aX0, double aY0, double aX1,
      double aY1, int aEdge, boolean aClosedShapes) {
    super();
    outPath = aOutput;
    clipXMin = aX0;
    clipYMin = aY0;
    clipXMax = aX1;
    clipYMax = aY1;
    clipEdge = aEdge;
    prevPoint = new TLcdXYZPoint();
    currPoint = new TLcdXYZPoint();
    isFirstPoint = true;
    atContourStart = true;
    closeShapes = aClosedShapes;
  }

  protected void beginContour() {
    atContourStart = true;
    isFirstPoint = true;
    // Entering a new contour means you can forget all end conditions from the
    // previous contour. So...
    currEndedOutside = false;
    prevEndedOutside = false;
  }

  /**
   * A contour that wrote no point adds neither closePolygon nor breakLine, so empty contours leave
   * no trace in outPath.
   */
  protected void endContour() {
    if (atContourStart) {
      // Most likely, the previous contour was completely outside of the clipping rectangle,
      // and cannot be written anymore. We can thus safely discard this current contour
      return;
    }
    if (closeShapes || (prevEndedOutside && currEndedOutside)) {
      outPath.closePolygon();
    } else {
      outPath.breakLine();
    }
  }

  private void emitPoint(ILcdPoint aPoint) {
    empty = false;
    if (atContourStart) {
      outPath.moveTo(aPoint.getX(), aPoint.getY(), aPoint.getZ());
      atContourStart = false;
    } else {
      outPath.lineTo(aPoint.getX(), aPoint.getY(), aPoint.getZ());
    }
  }

  /**
   * The cases are chosen by the inside test of the previous and current points. Inside to inside
   * writes the current point; outside to inside writes the crossing and then the current point;
   * inside to outside writes only the crossing; outside to outside writes nothing. Example:
   * LEFT_EDGE with xmin 0, from (-2,0) to (2,4), writes (0,2) and then (2,4).
   */
  protected void addPoint(double aX, double aY, double aZ) {
    if (isFirstPoint) {
      prevPoint.move3D(aX, aY, aZ);
      isFirstPoint = false;
      // With closeShapes, an inside first point is not written here. It reaches the output only if
      // a later input point with the same coordinates arrives as the end of a segment.
      if (!closeShapes && isInsideEdge(prevPoint, clipXMin, clipYMin, clipXMax, clipYMax, clipEdge)) {
        emitPoint(prevPoint);
      }
    } else {
      currPoint.move3D(aX, aY, aZ);

      if (isInsideEdge(currPoint, clipXMin, clipYMin, clipXMax, clipYMax, clipEdge)) {
        // Inside, outside or inside, inside
        if (isInsideEdge(
            prevPoint, clipXMin, clipYMin, clipXMax, clipYMax,
            clipEdge)) {
          emitPoint(currPoint);
          if (!atContourStart) {
            currEndedOutside = false;
          }
        } else {
          ILcd3DEditablePoint intersection = prevPoint.cloneAs3DEditablePoint();
          computeIntersection(
              prevPoint, currPoint, clipXMin, clipYMin, clipXMax, clipYMax,
              clipEdge, intersection);
          emitPoint(intersection);
          emitPoint(currPoint);
          if (!atContourStart) {
            currEndedOutside = false;
          }
        }
      } else {
        // Outside, outside or inside, outside
        if (isInsideEdge(
            prevPoint, clipXMin, clipYMin, clipXMax, clipYMax,
            clipEdge)) {
          ILcd3DEditablePoint intersection = prevPoint.cloneAs3DEditablePoint();
          computeIntersection(
              prevPoint, currPoint, clipXMin, clipYMin, clipXMax, clipYMax,
              clipEdge, intersection);
          emitPoint(intersection);
          if (atContourStart) {
            prevEndedOutside = true;
          } else {
            currEndedOutside = true;
          }
        }
        // outside, outside: nothing is emitted
      }
      // The next segment always starts at this input point, whether or not it was written.
      prevPoint.move3D(currPoint);
    }
  }

  public boolean isEmpty() {
    return empty;
  }

  /**
   * Intersects the infinite line through the two points with the chosen edge line. A vertical
   * segment gives an infinite slope, so for the top and bottom edges ix becomes x0. Example:
   * RIGHT_EDGE with xmax 10, from (8,0) to (12,4): slope 1, so iy = 2 and the crossing is (10,2).
   */
  private void computeIntersection(
      ILcdPoint aP0, ILcdPoint aP1,
      double xmin, double ymin,
      double xmax, double ymax,
      int aEdge, ILcd3DEditablePoint intersectionPoint) {
    double x0 = aP0.getX();
    double y0 = aP0.getY();
    double x1 = aP1.getX();
    double y1 = aP1.getY();

    double slope = (y1 - y0) / (x1 - x0);

    double ix = 0;
    double iy = 0;
    double iz = 0;
    switch (aEdge) {
      case TOP_EDGE:
        // x = x0 + (y - y0)/slope
        ix = x0 + (ymax - y0) / slope;
        iy = ymax;
        break;
      case LEFT_EDGE:
        // y = y0 + (x - x0)*slope
        ix = xmin;
        iy = slope * (xmin - x0) + y0;
        break;
      case BOTTOM_EDGE:
        // x = x0 + (y - y0)/slope
        ix = x0 + (ymin - y0) / slope;
        iy = ymin;
        break;
      case RIGHT_EDGE:
        // y = y0 + (x - x0)*slope
        ix = xmax;
        iy = slope * (xmax - x0) + y0;
        break;
      default:
        break;
    }

    // Compute z from clipped point
    double w = segmentRatio(x0, y0, x1, y1, ix, iy);
    iz = aP0.getZ() + w * (aP1.getZ() - aP0.getZ());

    intersectionPoint.move3D(ix, iy, iz);
  }

  /**
   * Returns the crossing's distance from the first point divided by the segment length, taken as
   * the square root of the ratio of squared distances; for a point on the segment it lies in
   * [0,1].
   */
  private double segmentRatio(double x0, double y0, double x1, double y1, double xi, double yi) {
    // The ratio tries to measure the fraction of the line segment.
    double dx1 = x1 - x0;
    double dy1 = y1 - y0;
    double dxi = xi - x0;
    double dyi = yi - y0;

    double d1Sqr = dx1 * dx1 + dy1 * dy1;
    double diSqr = dxi * dxi + dyi * dyi;

    return Math.sqrt(diSqr / d1Sqr);
  }

  /**
   * The left and bottom tests are strict while the top and right tests include the edge. So a
   * point with x == xmin is outside for LEFT_EDGE, and a point with x == xmax is inside for
   * RIGHT_EDGE.
   */
  private boolean isInsideEdge(
      ILcdPoint aPoint, double x0, double y0, double x1, double y1,
      int aEdge) {
    switch (aEdge) {
      case TOP_EDGE:
        return aPoint.getY() <= y1;
      case LEFT_EDGE:
        return aPoint.getX() > x0;
      case BOTTOM_EDGE:
        return aPoint.getY() > y0;
      case RIGHT_EDGE:
        return aPoint.getX() <= x1;
    }
    return false;
  }
}
