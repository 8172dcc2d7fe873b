/*
 * Runs each incoming point through the subclass's transform hook, using one reused source and
 * target point pair, and writes the results to outPath. The first point of a contour is written at
 * once with moveTo. Every later point is held back as pending until the next point or endContour
 * arrives. Holding it back lets endContour skip a last point that equals the first before it
 * closes the polygon.
 */
package com.luciad.earth.tileset.opengl.shape;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.view.opengl.ALcdGLGeneralPathTraverser;
import com.luciad.view.opengl.ILcdGLGeneralPath;

/**
 * Base path traverser for path segments which need to be space transformed.
 */
abstract class TransformingPathTraverser extends ALcdGLGeneralPathTraverser {

  private ILcd3DEditablePoint sourcePoint;
  private ILcd3DEditablePoint targetPoint;
  private ILcdGLGeneralPath outPath;
  private boolean closeShapes;
  private boolean atContourStart;
  /**
   * The contour's first transformed point, which endContour compares with the pending point.
   */
  private double firstX, firstY, firstZ;
  /**
   * The latest transformed point that has not been written yet.
   */
  private boolean hasPendingPoint;
  private double pendingX, pendingY, pendingZ;

  protected TransformingPathTraverser(ILcdGLGeneralPath aOutPath, ILcd3DEditablePoint aSrcPt, ILcd3DEditablePoint aTargetPt, boolean aCloseShapes) {
    super();
    outPath = aOutPath;
    atContourStart = true;
    sourcePoint = aSrcPt;
    targetPoint = aTargetPt;
    closeShapes = aCloseShapes;
  }

  public ILcdGLGeneralPath getOutPath() {
    return outPath;
  }

  /**
   * The change applies to the next write, so a pending point goes to whichever path is set when it
   * is flushed.
   */
  public void setOutPath(ILcdGLGeneralPath aOutPath) {
    outPath = aOutPath;
  }

  protected void beginContour() {
    atContourStart = true;
    // endContour flushes the pending point but does not clear the flag, so it is cleared here
    // before the next contour.
    hasPendingPoint = false;
  }

  protected void endContour() {
    if (closeShapes) {
      // Only an exact match is skipped. Example: A, B, C, A gives moveTo A, lineTo B, lineTo C,
      // then closePolygon. A NaN point never compares equal, so it is still written.
      if (hasPendingPoint && (pendingX != firstX || pendingY != firstY || pendingZ != firstZ)) {
        outPath.lineTo(pendingX, pendingY, pendingZ);
      }
      outPath.closePolygon();
    } else {
      if (hasPendingPoint) {
        outPath.lineTo(pendingX, pendingY, pendingZ);
      }
      outPath.breakLine();
    }
  }

  protected void addPoint(double x, double y, double z) {
    sourcePoint.move3D(x, y, z);
    transform(sourcePoint, targetPoint);
    if (atContourStart) {
      outPath.moveTo(targetPoint.getX(), targetPoint.getY(), targetPoint.getZ());
      firstX = targetPoint.getX();
      firstY = targetPoint.getY();
      firstZ = targetPoint.getZ();
      atContourStart = false;
    } else {
      // Adding the points one frame too late protects us against duplicates points at the end
      // of the contour in endContour()
      if (hasPendingPoint) {
        outPath.lineTo(pendingX, pendingY, pendingZ);
      }
      pendingX = targetPoint.getX();
      pendingY = targetPoint.getY();
      pendingZ = targetPoint.getZ();
      hasPendingPoint = true;
    }
  }

  /**
   * Must fill targetPt from sourcePt; it is called once per point.
   */
  protected abstract void transform(ILcdPoint sourcePt, ILcd3DEditablePoint targetPt);
}
