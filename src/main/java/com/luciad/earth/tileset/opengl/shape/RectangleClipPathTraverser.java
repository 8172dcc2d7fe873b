package com.luciad.earth.tileset.opengl.shape;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.ALcdGLGeneralPathTraverser;
import com.luciad.view.opengl.ILcdGLGeneralPath;

/**
 * Clips a path against an axis-aligned rectangle using outcodes, writing the clipped parts into
 * outPath.
 */
class RectangleClipPathTraverser extends ALcdGLGeneralPathTraverser {

  private TLcdXYZPoint prevPoint;
  private TLcdXYZPoint currPoint;

  private boolean isFirstPoint;

  private boolean atContourStart;

  private final ILcdGLGeneralPath outPath;

  private final double clipXMin;
  private final double clipYMin;
  private final double clipXMax;
  private final double clipYMax;
  private int subpathCount;
  private boolean empty = true;

  private static final int LEFT_CODE = 1;
  private static final int RIGHT_CODE = 2;
  private static final int BOTTOM_CODE = 4;
  private static final int TOP_CODE = 8;

  public RectangleClipPathTraverser(ILcdGLGeneralPath aOutput, double aX0, double aY0, double aX1, double aY1) {
    super();
    // A degenerate or inverted rectangle would make the outcodes inconsistent.
    assert aX0 < aX1 && aY0 < aY1;
    outPath = aOutput;
    clipXMin = aX0;
    clipYMin = aY0;
    clipXMax = aX1;
    clipYMax = aY1;
    prevPoint = new TLcdXYZPoint();
    currPoint = new TLcdXYZPoint();
    isFirstPoint = true;
    atContourStart = true;
  }

  protected void beginContour() {
    atContourStart = true;
    isFirstPoint = true;
    subpathCount = 0;
  }

  protected void endContour() {
    outPath.breakLine();
  }

  private void emitPoint(ILcdPoint aPoint) {
    empty = false;
    if (atContourStart) {
      subpathCount++;
      outPath.moveTo(aPoint.getX(), aPoint.getY(), aPoint.getZ());
      atContourStart = false;
    } else {
      outPath.lineTo(aPoint.getX(), aPoint.getY(), aPoint.getZ());
    }
  }

  protected void addPoint(double aX, double aY, double aZ) {
    if (isFirstPoint) {
      prevPoint.move3D(aX, aY, aZ);
      isFirstPoint = false;
      // Only a first point inside the rectangle is emitted; an outside start is entered later
      // through an intersection.
      if (outCode(prevPoint) == 0) {
        emitPoint(prevPoint);
      }
    } else {
      currPoint.move3D(aX, aY, aZ);
      clipSegment(prevPoint, currPoint, false);

      prevPoint.move3D(currPoint);
    }
  }

  private void clipSegment(TLcdXYZPoint p1, TLcdXYZPoint p2, boolean canAddP1) {
    // Outcodes for end points
    int p1Code = outCode(p1);
    int p2Code = outCode(p2);

    // Both endpoints inside: the segment is kept whole.
    if ((p1Code | p2Code) == 0) {
      if (canAddP1) {
        // A re-entry after the contour already produced a piece starts a new subpath rather than
        // joining it with a line across the outside.
        if (subpathCount > 0) {
          // In the segment clipping module, endContour is the only function which triggered a
          // closeShape/breakLine. This is only suited if the segment is not broken into more
          // pieces than before. In the case the polygon is fragmented into more parts, the
          // polygon is broken over the area which is already within the clip rectangle. These
          // breaks are an artifact and we intervene here.
          outPath.breakLine();
        }
        atContourStart = true;
        emitPoint(p1);
      }
      emitPoint(p2);
    } else if ((p1Code & p2Code) == 0) {
      // Compute intersection line (p1,p2) with clipping rectangle
      double ix = 0;
      double iy = 0;
      double x0 = p1.getX();
      double y0 = p1.getY();
      double x1 = p2.getX();
      double y1 = p2.getY();
      // Select first point (of p1 and p2) which is out
      int outCode;
      if (p1Code != 0) {
        outCode = p1Code;
      } else {
        outCode = p2Code;
      }

      // Compute intersection point with rectangle; Order is important to capture corners
      if ((outCode & TOP_CODE) != 0) { // point is above the clip rectangle
        ix = x0 + (x1 - x0) * (clipYMax - y0) / (y1 - y0);
        iy = clipYMax;
      } else if ((outCode & BOTTOM_CODE) != 0) { // point is below the clip rectangle
        ix = x0 + (x1 - x0) * (clipYMin - y0) / (y1 - y0);
        iy = clipYMin;
      } else if ((outCode & RIGHT_CODE) != 0) { // point is to the right of clip rectangle
        iy = y0 + (y1 - y0) * (clipXMax - x0) / (x1 - x0);
        ix = clipXMax;
      } else if ((outCode & LEFT_CODE) != 0) { // point is to the left of clip rectangle
        iy = y0 + (y1 - y0) * (clipXMin - x0) / (x1 - x0);
        ix = clipXMin;
      }

      // Compute z from clipped point
      double iz = interpolateZ(
          prevPoint.getX(), prevPoint.getY(), prevPoint.getZ(),
          currPoint.getX(), currPoint.getY(), currPoint.getZ(),
          ix, iy);
      TLcdXYZPoint intersection = new TLcdXYZPoint(ix, iy, iz);
      // When p1 is replaced by an intersection, that entry point must be emitted, so canAddP1
      // becomes true.
      clipSegment(
          (outCode == p1Code) ? intersection : p1,
          (outCode == p2Code) ? intersection : p2,
          (outCode == p1Code) ? true : canAddP1
      );
    }
  }

  public boolean isEmpty() {
    return empty;
  }

  private int outCode(TLcdXYZPoint pt) {
    int code = 0;
    if (pt.getX() < clipXMin) {// to the left of clip window
      code |= LEFT_CODE;
    } else if (pt.getX() > clipXMax) {// to the right of clip window
      code |= RIGHT_CODE;
    }
    if (pt.getY() < clipYMin) {// below the clip window
      code |= BOTTOM_CODE;
    } else if (pt.getY() > clipYMax) {// above the clip window
      code |= TOP_CODE;
    }
    return code;
  }

  public static double interpolateZ(double x0, double y0, double z0,
                                    double x1, double y1, double z1,
                                    double ix, double iy) {
    // Equal z values are returned directly, which also avoids a 0/0 ratio for a zero-length
    // segment.
    if (z0 == z1) {
      // A constant altitude for the entire line
      return z0;
    }
    double w = segmentRatio(x0, y0, x1, y1, ix, iy);
    return z0 + w * (z1 - z0);
  }

  private static double segmentRatio(double x0, double y0, double x1, double y1, double xi, double yi) {
    // The ratio is measuring the fraction of the line segment.
    double dx1 = x1 - x0;
    double dy1 = y1 - y0;
    double dxi = xi - x0;
    double dyi = yi - y0;

    double d1 = dx1 * dx1 + dy1 * dy1;
    double di = dxi * dxi + dyi * dyi;

    return Math.sqrt(di / d1);
  }


}
