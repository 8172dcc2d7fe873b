// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl.util;

import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.ILcdGLGeneralPath;
import com.luciad.view.opengl.paintable.TLcdGLPrimitiveType;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Triangulates the area of a path in its x/y plane: all subpaths are rings of one polygon, combined
 * with the odd-even rule (so inner rings are holes). The target gets GL_TRIANGLES, counter-clockwise
 * in x/y; the z of a vertex is interpolated along the nearest edge of the path.
 */
public class TLcdGLTessellator {
  private static final GeometryFactory sFactory = new GeometryFactory();

  private ALcdGLTessellatorTarget fTarget;

  public void setTarget(ALcdGLTessellatorTarget aTarget) {
    fTarget = aTarget;
  }

  public void tessellate(ILcdGLGeneralPath aPath) {
    Geometry area = null;
    for (int s = 0; s < aPath.subPathCount(); s++) {
      List<Coordinate> ring = new ArrayList<Coordinate>();
      for (int i = 0; i < aPath.subPathLength(s); i++) {
        Coordinate c = new Coordinate(aPath.getX(s, i), aPath.getY(s, i));
        if (ring.isEmpty() || !ring.get(ring.size() - 1).equals2D(c)) {
          ring.add(c);
        }
      }
      if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1))) {
        ring.remove(ring.size() - 1);
      }
      if (ring.size() < 3) {
        continue;
      }
      ring.add(ring.get(0));
      Polygon polygon = sFactory.createPolygon(ring.toArray(new Coordinate[0]));
      Geometry part = polygon.isValid() ? polygon : GeometryFixer.fix(polygon);
      area = area == null ? part : OverlayNGRobust.overlay(area, part, OverlayNG.SYMDIFFERENCE);
    }
    if (area == null) {
      return;
    }
    List<Coordinate> vertices = new ArrayList<Coordinate>();
    for (int i = 0; i < area.getNumGeometries(); i++) {
      if (area.getGeometryN(i) instanceof Polygon) {
        Geometry triangles = ConstrainedDelaunayTriangulator.triangulate(area.getGeometryN(i));
        for (int t = 0; t < triangles.getNumGeometries(); t++) {
          Coordinate[] c = triangles.getGeometryN(t).getCoordinates();
          double cross = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[2].x - c[0].x) * (c[1].y - c[0].y);
          if (cross != 0) {
            vertices.add(c[0]);
            vertices.add(cross > 0 ? c[1] : c[2]);
            vertices.add(cross > 0 ? c[2] : c[1]);
          }
        }
      }
    }
    if (vertices.isEmpty()) {
      return;
    }
    fTarget.begin(TLcdGLPrimitiveType.TRIANGLES);
    for (Coordinate c : vertices) {
      fTarget.vertex(new TLcdXYZPoint(c.x, c.y, z(aPath, c.x, c.y)));
    }
    fTarget.end();
  }

  /** The z along the path edge (closing edges included) nearest to (aX, aY). */
  private static double z(ILcdGLGeneralPath aPath, double aX, double aY) {
    double best = Double.POSITIVE_INFINITY;
    double z = 0;
    for (int s = 0; s < aPath.subPathCount(); s++) {
      int n = aPath.subPathLength(s);
      for (int i = 0; i < n; i++) {
        int j = (i + 1) % n;
        double x0 = aPath.getX(s, i), y0 = aPath.getY(s, i), dx = aPath.getX(s, j) - x0, dy = aPath.getY(s, j) - y0;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((aX - x0) * dx + (aY - y0) * dy) / length2));
        double distance2 = Math.pow(x0 + t * dx - aX, 2) + Math.pow(y0 + t * dy - aY, 2);
        if (distance2 < best) {
          best = distance2;
          z = aPath.getZ(s, i) + t * (aPath.getZ(s, j) - aPath.getZ(s, i));
        }
      }
    }
    return z;
  }
}
