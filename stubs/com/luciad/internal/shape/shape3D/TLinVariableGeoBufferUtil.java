// A small working replacement of the outside library, written for this project.
package com.luciad.internal.shape.shape3D;

import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPolyline;
import com.luciad.shape.ILcdVariableGeoBuffer;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.util.TLcdOutOfBoundsException;

/** Helpers for variable geo buffers. */
public class TLinVariableGeoBufferUtil {
  private TLinVariableGeoBufferUtil() {
  }

  /**
   * Cuts a lon/lat/height variable geo buffer into quadrilaterals: per segment the bottom, the top and the
   * two side walls, plus the two end caps (4n - 2 for n points). At point i the sides lie half its width
   * to either side of the line (along the geodesics perpendicular to the line direction), the bottom at
   * the point's height and the top its buffer height higher.
   */
  public abstract static class LonLatHeightVariableGeoBufferTraverser {
    private final ILcdVariableGeoBuffer fBuffer;
    private final ILcdEllipsoid fEllipsoid;

    public LonLatHeightVariableGeoBufferTraverser(ILcdVariableGeoBuffer aBuffer, ILcdEllipsoid aEllipsoid) {
      fBuffer = aBuffer;
      fEllipsoid = aEllipsoid;
    }

    /** Receives one quadrilateral. */
    public abstract void addPolygon(ILcdPoint aP0, ILcdPoint aP1, ILcdPoint aP2, ILcdPoint aP3) throws TLcdOutOfBoundsException;

    public void traverse() throws TLcdOutOfBoundsException {
      ILcdPolyline line = fBuffer.getBaseShape();
      int n = line.getPointCount();
      // Per point: left bottom, left top, right bottom, right top.
      TLcdLonLatHeightPoint[][] corners = new TLcdLonLatHeightPoint[n][4];
      for (int i = 0; i < n; i++) {
        ILcdPoint p = line.getPoint(i);
        double azimuth = fEllipsoid.forwardAzimuth2D(line.getPoint(Math.max(i - 1, 0)), line.getPoint(Math.min(i + 1, n - 1)));
        for (int c = 0; c < 4; c++) {
          corners[i][c] = new TLcdLonLatHeightPoint();
          fEllipsoid.geodesicPointSFCT(p, fBuffer.getWidth(i) / 2, azimuth + (c < 2 ? -90 : 90), corners[i][c]);
          corners[i][c].translate3D(0, 0, c % 2 == 1 ? fBuffer.getHeight(i) : 0);
        }
      }
      TLcdLonLatHeightPoint[] first = corners[0], last = corners[n - 1];
      addPolygon(first[0], first[2], first[3], first[1]);
      for (int i = 0; i < n - 1; i++) {
        TLcdLonLatHeightPoint[] a = corners[i], b = corners[i + 1];
        addPolygon(a[0], b[0], b[2], a[2]);
        addPolygon(a[1], a[3], b[3], b[1]);
        addPolygon(a[0], a[1], b[1], b[0]);
        addPolygon(a[2], b[2], b[3], a[3]);
      }
      addPolygon(last[0], last[1], last[3], last[2]);
    }
  }
}
