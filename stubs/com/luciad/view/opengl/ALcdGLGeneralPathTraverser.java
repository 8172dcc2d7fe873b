// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

/**
 * Walks the subpaths of a path: per subpath {@link #beginContour}, {@link #addPoint} per point and
 * {@link #endContour}. A closed subpath (or every subpath, when the path is traversed as closed) gets
 * its first point again at the end.
 */
public abstract class ALcdGLGeneralPathTraverser {

  public void traverse(ILcdGLGeneralPath aPath, boolean aClosed) {
    for (int s = 0; s < aPath.subPathCount(); s++) {
      int length = aPath.subPathLength(s);
      beginContour();
      for (int i = 0; i < length; i++) {
        addPoint(aPath.getX(s, i), aPath.getY(s, i), aPath.getZ(s, i));
      }
      if (length > 0 && (aClosed || aPath.isSubPathClosed(s))) {
        addPoint(aPath.getX(s, 0), aPath.getY(s, 0), aPath.getZ(s, 0));
      }
      endContour();
    }
  }

  protected abstract void beginContour();

  protected abstract void addPoint(double aX, double aY, double aZ);

  protected abstract void endContour();
}
