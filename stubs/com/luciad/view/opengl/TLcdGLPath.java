// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

import java.util.Arrays;

/** An {@link ILcdGLGeneralPath} in growing arrays. */
public class TLcdGLPath implements ILcdGLGeneralPath {
  private double[] fCoordinates;
  private int fPointCount;
  private int[] fSubPathEnds = new int[4];
  private boolean[] fClosed = new boolean[4];
  private int fEndedCount;

  public TLcdGLPath() {
    this(16);
  }

  /** A path with room for aCapacity points before it grows. */
  public TLcdGLPath(int aCapacity) {
    fCoordinates = new double[3 * Math.max(1, aCapacity)];
  }

  public void moveTo(double aX, double aY, double aZ) {
    breakLine();
    lineTo(aX, aY, aZ);
  }

  public void lineTo(double aX, double aY, double aZ) {
    if (3 * fPointCount + 3 > fCoordinates.length) {
      fCoordinates = Arrays.copyOf(fCoordinates, 2 * fCoordinates.length);
    }
    fCoordinates[3 * fPointCount] = aX;
    fCoordinates[3 * fPointCount + 1] = aY;
    fCoordinates[3 * fPointCount + 2] = aZ;
    fPointCount++;
  }

  public void closePolygon() {
    endSubPath(true);
  }

  public void breakLine() {
    endSubPath(false);
  }

  private void endSubPath(boolean aClosed) {
    if (fPointCount == start(fEndedCount)) {
      return;
    }
    if (fEndedCount == fSubPathEnds.length) {
      fSubPathEnds = Arrays.copyOf(fSubPathEnds, 2 * fEndedCount);
      fClosed = Arrays.copyOf(fClosed, 2 * fEndedCount);
    }
    fSubPathEnds[fEndedCount] = fPointCount;
    fClosed[fEndedCount++] = aClosed;
  }

  public void reset() {
    fPointCount = 0;
    fEndedCount = 0;
  }

  public int subPathCount() {
    return fPointCount > start(fEndedCount) ? fEndedCount + 1 : fEndedCount;
  }

  public int subPathLength(int aSubPath) {
    return (aSubPath < fEndedCount ? fSubPathEnds[aSubPath] : fPointCount) - start(aSubPath);
  }

  public boolean isSubPathClosed(int aSubPath) {
    return aSubPath < fEndedCount && fClosed[aSubPath];
  }

  public double getX(int aSubPath, int aIndex) {
    return fCoordinates[3 * (start(aSubPath) + aIndex)];
  }

  public double getY(int aSubPath, int aIndex) {
    return fCoordinates[3 * (start(aSubPath) + aIndex) + 1];
  }

  public double getZ(int aSubPath, int aIndex) {
    return fCoordinates[3 * (start(aSubPath) + aIndex) + 2];
  }

  private int start(int aSubPath) {
    return aSubPath == 0 ? 0 : fSubPathEnds[aSubPath - 1];
  }
}
