// A small working replacement of the outside library, written for this project.
package com.luciad.geodesy;

import com.luciad.shape.ILcdComplexPolygon;
import com.luciad.shape.ILcdGeoBuffer;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.ILcdPolygon;
import com.luciad.shape.ILcdShape;
import com.luciad.shape.shape2D.TLcdComplexPolygon;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/** Geodesy on an ellipsoid. */
public class TLcdEllipsoidUtil {
  private TLcdEllipsoidUtil() {
  }

  /**
   * The contour of a geo buffer: its base shape (a point, a polygon or another point list) is buffered by
   * the width in an azimuthal equidistant projection around the base shape's focus point. Returns the
   * exterior and interior rings of the result as polygons.
   */
  public static ILcdComplexPolygon computeBufferContour2D(ILcdGeoBuffer aBuffer, ILcdEllipsoid aEllipsoid) {
    ILcdShape base = aBuffer.getBaseShape();
    ILcdPoint center = base.getFocusPoint();
    GeometryFactory factory = new GeometryFactory();
    Geometry geometry;
    if (base instanceof ILcdPointList) {
      ILcdPointList list = (ILcdPointList) base;
      int n = list.getPointCount();
      boolean polygon = base instanceof ILcdPolygon;
      Coordinate[] coordinates = new Coordinate[polygon ? n + 1 : n];
      for (int i = 0; i < coordinates.length; i++) {
        coordinates[i] = project(center, list.getPoint(i % n), aEllipsoid);
      }
      geometry = polygon ? factory.createPolygon(coordinates) : n == 1 ? factory.createPoint(coordinates[0]) : factory.createLineString(coordinates);
    } else {
      geometry = factory.createPoint(project(center, base.getFocusPoint(), aEllipsoid));
    }
    Geometry buffered = geometry.buffer(aBuffer.getWidth(), 16);
    List<ILcdPolygon> contours = new ArrayList<ILcdPolygon>();
    for (int i = 0; i < buffered.getNumGeometries(); i++) {
      Polygon polygon = (Polygon) buffered.getGeometryN(i);
      contours.add(unproject(center, polygon.getExteriorRing(), aEllipsoid));
      for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
        contours.add(unproject(center, polygon.getInteriorRingN(j), aEllipsoid));
      }
    }
    return new TLcdComplexPolygon(contours.toArray(new ILcdPolygon[0]));
  }

  private static Coordinate project(ILcdPoint aCenter, ILcdPoint aPoint, ILcdEllipsoid aEllipsoid) {
    double d = aEllipsoid.geodesicDistance(aCenter, aPoint);
    double azimuth = Math.toRadians(aEllipsoid.forwardAzimuth2D(aCenter, aPoint));
    return new Coordinate(d * Math.sin(azimuth), d * Math.cos(azimuth));
  }

  private static ILcdPolygon unproject(ILcdPoint aCenter, LineString aRing, ILcdEllipsoid aEllipsoid) {
    TLcdLonLatPolygon polygon = new TLcdLonLatPolygon();
    TLcdLonLatHeightPoint p = new TLcdLonLatHeightPoint();
    for (int i = 0; i < aRing.getNumPoints() - 1; i++) {
      Coordinate c = aRing.getCoordinateN(i);
      aEllipsoid.geodesicPointSFCT(aCenter, Math.hypot(c.x, c.y), Math.toDegrees(Math.atan2(c.x, c.y)), p);
      polygon.insert3DPoint(i, p.getX(), p.getY(), p.getZ());
    }
    return polygon;
  }
}
