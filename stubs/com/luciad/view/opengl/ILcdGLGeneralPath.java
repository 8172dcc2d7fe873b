// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

/**
 * A path of subpaths of 3D points. A subpath ends with {@link #breakLine} (open) or
 * {@link #closePolygon} (closed); {@link #moveTo} after points starts a new one.
 */
public interface ILcdGLGeneralPath {
  void moveTo(double aX, double aY, double aZ);

  void lineTo(double aX, double aY, double aZ);

  void closePolygon();

  void breakLine();

  void reset();

  /** The number of subpaths, including one that is not ended yet. */
  int subPathCount();

  int subPathLength(int aSubPath);

  boolean isSubPathClosed(int aSubPath);

  double getX(int aSubPath, int aIndex);

  double getY(int aSubPath, int aIndex);

  double getZ(int aSubPath, int aIndex);
}
