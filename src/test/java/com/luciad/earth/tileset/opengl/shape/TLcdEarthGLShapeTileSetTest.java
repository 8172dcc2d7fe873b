/*
 * Tests TLcdEarthGLShapeTileSet on lon/lat models: fill triangles, outline lines, point lists and
 * object models per tile, clipping at tile edges, the minimum-level and minimum-relative-size
 * filters, geocentric normals, point placement per level, empty tiles and the dropping of
 * degenerate contours by VertexArrayBuilder. Static helpers build a world-wide tile set from given
 * shapes, fetch a tile's data in its coverage's native format, and turn fill or outline data into
 * numbers the tests compare: the summed lon/lat area of the triangles or the segments' end points.
 * Most tests use the level-0 tile (1, 1), which holds every shape they place in the north-east
 * quadrant.
 */
package com.luciad.earth.tileset.opengl.shape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2LineList;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2TriangleList;
import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.model.ILcdModel;
import com.luciad.model.TLcd2DBoundsIndexedModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.ILcdPolypoint;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape2D.TLcdLonLatPolyline;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.TLcd3DEditablePointList;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.TLcdGLPath;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Tiles of a model of shapes: fill, outline, point and object coverages, clipping, size limits and normals.
 */
public class TLcdEarthGLShapeTileSetTest {

  static final TLcdGeodeticReference GEODETIC = new TLcdGeodeticReference();

  /**
   * Corners at height 0, west-to-east along the bottom and back along the top.
   */
  static TLcdLonLatPolygon square(double aX, double aY, double aW, double aH) {
    return new TLcdLonLatPolygon(new TLcdLonLatHeightPoint(aX, aY, 0), new TLcdLonLatHeightPoint(aX + aW, aY, 0),
                                 new TLcdLonLatHeightPoint(aX + aW, aY + aH, 0), new TLcdLonLatHeightPoint(aX, aY + aH, 0));
  }

  static TLcdEarthGLShapeTileSet tileSet(Object... aShapes) {
    TLcd2DBoundsIndexedModel model = new TLcd2DBoundsIndexedModel(GEODETIC, new TLcdModelDescriptor());
    for (Object shape : aShapes) {
      model.addElement(shape, 0);
    }
    // Level 0 has 2 x 2 tiles of 180 x 90 degrees; tile (1, 1) is lon 0..180, lat 0..90.
    return new TLcdEarthGLShapeTileSet(model, 3, new TLcdXYBounds(-180, -90, 360, 180));
  }

  /**
   * Uses the produceTile form that returns the tile, with a null context.
   */
  static Object data(TLcdEarthGLShapeTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY,
                     ILcdGeoReference aReference) throws Exception {
    return aTileSet.produceTile(aCoverage, aLevel, aX, aY, aReference, aCoverage.getNativeFormat(), null).getData();
  }

  /** The lon/lat area of the triangles of a fill tile. */
  static double area(Object aFillData) {
    // Each triangle adds half the absolute cross product of its lon/lat edges, e.g. (0, 0), (10,
    // 0), (0, 10) gives |10 * 10 - 0 * 0| / 2 = 50; z is ignored, so this measures area only for
    // tiles asked in GEODETIC.
    double area = 0;
    for (TLcdEarthIndexedVertexArray va : (TLcdEarthIndexedVertexArray[]) aFillData) {
      TLinEarthVertexArray2TriangleList triangles = new TLinEarthVertexArray2TriangleList(va);
      for (int i = 0; i < triangles.getNumTriangles(); i++) {
        TLcdXYZPoint p0 = new TLcdXYZPoint(), p1 = new TLcdXYZPoint(), p2 = new TLcdXYZPoint();
        triangles.getTriangle(i, p0, p1, p2);
        area += Math.abs((p1.getX() - p0.getX()) * (p2.getY() - p0.getY()) - (p2.getX() - p0.getX()) * (p1.getY() - p0.getY())) / 2;
      }
    }
    return area;
  }

  /** The lines of an outline tile as {x0, y0, x1, y1}. */
  static List<double[]> lines(Object aOutlineData) {
    List<double[]> result = new ArrayList<double[]>();
    for (TLcdEarthIndexedVertexArray va : (TLcdEarthIndexedVertexArray[]) aOutlineData) {
      TLinEarthVertexArray2LineList lines = new TLinEarthVertexArray2LineList(va);
      for (int i = 0; i < lines.getNumLines(); i++) {
        TLcdXYZPoint p0 = new TLcdXYZPoint(), p1 = new TLcdXYZPoint();
        lines.getLine(i, p0, p1);
        // Heights are dropped; only the lon/lat of the two ends are kept.
        result.add(new double[]{p0.getX(), p0.getY(), p1.getX(), p1.getY()});
      }
    }
    return result;
  }

  static List<Object> elements(ILcdModel aModel) {
    // Collects the model's element enumeration into a list for contains and equality checks.
    return Collections.list(aModel.elements());
  }

  @Test
  public void tilesFillOutlinePointsAndObjects() throws Exception {
    // The polygon (lon 10..20), the polyline (lon 30..50) and the point (60, 60) all lie in tile
    // (1, 1).
    TLcdLonLatPolygon polygon = square(10, 10, 10, 10);
    TLcdLonLatPolyline polyline = new TLcdLonLatPolyline(new TLcdLonLatHeightPoint(30, 30, 0),
                                                         new TLcdLonLatHeightPoint(40, 35, 0), new TLcdLonLatHeightPoint(50, 30, 0));
    TLcdLonLatHeightPoint point = new TLcdLonLatHeightPoint(60, 60, 0);
    TLcdEarthGLShapeTileSet tileSet = tileSet(polygon, polyline, point);

    // The triangles cover the square (its edges follow geodesics, so not exactly 100 square degrees).
    assertEquals(100, area(data(tileSet, tileSet.getFillCoverage(), 0, 1, 1, GEODETIC)), 3);

    TLcdEarthObjectMappedIndexedVertexArray outline =
        (TLcdEarthObjectMappedIndexedVertexArray) ((Object[]) data(tileSet, tileSet.getOutlineCoverage(), 0, 1, 1, GEODETIC))[0];
    double polylineLength = 0;
    // The single mapped array is wrapped back into an array so the lines helper can read it.
    List<double[]> lines = lines(new TLcdEarthIndexedVertexArray[]{outline});
    for (int i = 0; i < lines.size(); i++) {
      double[] l = lines.get(i);
      if (outline.getMappedObject(2 * i) == polyline) {
        // Only the lon extent is summed: 30 to 40 and 40 to 50 give 20.
        polylineLength += Math.abs(l[2] - l[0]);
      } else {
        assertEquals(polygon, outline.getMappedObject(2 * i));
        // The lat bound is looser than the lon bound, since the geodesic edges between corners at
        // lat 20 bow toward the pole.
        assertTrue(l[0] >= 9.9 && l[0] <= 20.1 && l[1] >= 9.9 && l[1] <= 20.6);
      }
    }
    assertEquals(20, polylineLength, 1e-3);

    // The point coverage's data holds one point list, with the single point of the model.
    ILcdPointList points = (ILcdPointList) ((Object[]) data(tileSet, tileSet.getPointCoverage(), 0, 1, 1, GEODETIC))[0];
    assertEquals(1, points.getPointCount());
    assertEquals(60, points.getPoint(0).getX(), 1e-4);
    assertEquals(60, points.getPoint(0).getY(), 1e-4);

    // The object coverage returns a model of the tile's objects: the three originals.
    List<Object> objects = elements((ILcdModel) data(tileSet, tileSet.getObjectCoverage(), 0, 1, 1, GEODETIC));
    assertEquals(3, objects.size());
    assertTrue(objects.contains(polygon) && objects.contains(polyline) && objects.contains(point));
  }

  @Test
  public void shapeAcrossTileEdgeIsClippedPerTile() throws Exception {
    // The square (lon -10..10) and the polyline at lat 40 straddle lon 0, the edge between tile x
    // = 0 (lon -180..0) and tile x = 1 (lon 0..180).
    TLcdEarthGLShapeTileSet tileSet = tileSet(square(-10, 10, 20, 10), new TLcdLonLatPolyline(
        new TLcdLonLatHeightPoint(-10, 40, 0), new TLcdLonLatHeightPoint(10, 40, 0)));
    for (int x = 0; x < 2; x++) {
      // sign flips the west tile's longitudes, so one check asserts every end lies on the tile's
      // own side of lon 0, within 1e-6.
      double sign = x == 0 ? -1 : 1;
      assertEquals(100, area(data(tileSet, tileSet.getFillCoverage(), 0, x, 1, GEODETIC)), 3);
      double length = 0;
      for (double[] l : lines(data(tileSet, tileSet.getOutlineCoverage(), 0, x, 1, GEODETIC))) {
        assertTrue(sign * l[0] >= -1e-6 && sign * l[2] >= -1e-6);
        // Only the polyline reaches above lat 30 (the square tops out near 20), and each tile must
        // keep a 10-degree half of it.
        length += l[1] > 30 ? Math.abs(l[2] - l[0]) : 0;
      }
      assertEquals(10, length, 1e-3);
    }
  }

  @Test
  public void minLevelAndMinRelativeObjectSizeLeaveSmallObjectsOut() throws Exception {
    TLcdLonLatPolygon small = square(10, 10, 5, 5);
    TLcdLonLatPolygon large = square(30, 10, 40, 40);
    TLcdEarthGLShapeTileSet tileSet = tileSet(small, large);
    // With minLevel 1 the level-0 tile yields no fill arrays, while level-1 tile (2, 2), lon 0..90
    // and lat 0..45, holds both squares in one array.
    tileSet.setMinLevel(1);
    assertEquals(0, ((Object[]) data(tileSet, tileSet.getFillCoverage(), 0, 1, 1, GEODETIC)).length);
    assertEquals(1, ((Object[]) data(tileSet, tileSet.getFillCoverage(), 1, 2, 2, GEODETIC)).length);

    tileSet.setMinLevel(0);
    // Level 0 tiles are 180 x 90 degrees: 0.1 keeps objects at least 18 degrees wide or 9 high.
    tileSet.setMinRelativeObjectSize(0.1);
    // small is 5 x 5 degrees, below both 18 and 9, so only the 40 x 40 large square is kept.
    assertEquals(Collections.singletonList(large), elements((ILcdModel) data(tileSet, tileSet.getObjectCoverage(), 0, 1, 1, GEODETIC)));
    TLcdEarthObjectMappedIndexedVertexArray fill =
        (TLcdEarthObjectMappedIndexedVertexArray) ((Object[]) data(tileSet, tileSet.getFillCoverage(), 0, 1, 1, GEODETIC))[0];
    assertEquals(1, fill.getObjectCount());
    assertEquals(large, fill.getObject(0));
  }

  @Test
  public void geocentricNormalsPointAwayFromTheEarth() throws Exception {
    // A square near lon 0, lat 0, inside tile (1, 1).
    TLcdEarthGLShapeTileSet tileSet = tileSet(square(0.1, 0.1, 0.8, 0.8));
    TLcdEarthIndexedVertexArray va = ((TLcdEarthIndexedVertexArray[]) data(tileSet, tileSet.getFillCoverage(), 0, 1, 1, new TLcdGeocentricReference()))[0];
    assertEquals(10795, va.getVertexFormat());
    FloatBuffer vertices = va.getVertices();
    // At lon 0, lat 0 the ground faces the geocentric x axis.
    for (int i = 0; i < vertices.capacity(); i += 8) {
      // Offset 2 is the normal's x component; at lon 0, lat 0 it is 1 within 1e-3.
      assertEquals(1, vertices.get(i + 2), 1e-3);
    }
  }

  @Test
  public void eachPointIsInTheOneTileOfEachLevelThatHoldsItsLonLatAtItsOwnHeight() throws Exception {
    // A 3D point list that also implements ILcdPolypoint, so one model element carries four
    // points.
    class MultiPoint extends TLcd3DEditablePointList implements ILcdPolypoint {
      MultiPoint(ILcdPoint... aPoints) {
        super(aPoints);
      }
    }
    // Six points spread over lon 20..21, lat -10..-9 at heights from 0 to 9000 m, each in a
    // different small tile at level 2.
    ILcdPoint[] points = {new TLcdLonLatHeightPoint(20.69, -9.31, 120), new TLcdLonLatHeightPoint(20.56, -9.06, 9000),
                          new TLcdLonLatHeightPoint(20.1, -9.9, 0), new TLcdLonLatHeightPoint(20.4, -9.6, 50),
                          new TLcdLonLatHeightPoint(20.6, -9.4, 100), new TLcdLonLatHeightPoint(20.9, -9.1, 3000)};
    TLcd2DBoundsIndexedModel model = new TLcd2DBoundsIndexedModel(GEODETIC, new TLcdModelDescriptor());
    model.addElement(points[0], 0);
    model.addElement(points[1], 0);
    model.addElement(new MultiPoint(points[2], points[3], points[4], points[5]), 0);
    // The tile set covers just that 1 x 1 degree area, so level-0 tiles are 0.5 degrees and each
    // level halves them.
    TLcdEarthGLShapeTileSet tileSet = new TLcdEarthGLShapeTileSet(model, 3, new TLcdXYBounds(20, -10, 1, 1));
    for (ILcdGeoReference reference : new ILcdGeoReference[]{GEODETIC, new TLcdGeocentricReference()}) {
      for (int level = 0; level < 3; level++) {
        // Tile size in degrees at this level: 0.5, 0.25, then 0.125, with 2 << level tiles per
        // axis.
        double size = 0.5 / (1 << level);
        List<ILcdPoint> found = new ArrayList<ILcdPoint>();
        for (int x = 0; x < 2 << level; x++) {
          for (int y = 0; y < 2 << level; y++) {
            for (Object data : (Object[]) data(tileSet, tileSet.getPointCoverage(), level, x, y, reference)) {
              ILcdPointList list = (ILcdPointList) data;
              for (int i = 0; i < list.getPointCount(); i++) {
                ILcdPoint p = list.getPoint(i);
                TLcdXYZPoint llh = new TLcdXYZPoint(p.getX(), p.getY(), p.getZ());
                if (reference != GEODETIC) {
                  // Geocentric output is converted back to lon/lat/height on the default ellipsoid
                  // before the tile checks.
                  TLcdEllipsoid.DEFAULT.geoc2llhSFCT(p, llh);
                }
                // The point must be in the tile holding its lon/lat: e.g. (20.69, -9.31) at level
                // 1 gives x = (int) (0.69 / 0.25) = 2 and y = 2.
                assertEquals(x, (int) ((llh.getX() - 20) / size));
                assertEquals(y, (int) ((llh.getY() + 10) / size));
                found.add(llh);
              }
            }
          }
        }
        // Every point is found once per level and reference, with no copies in neighbouring tiles,
        // and keeps its own height within 0.1 m.
        assertEquals(points.length, found.size());
        for (ILcdPoint point : points) {
          assertEquals(1, found.stream().filter(p -> Math.abs(p.getX() - point.getX()) < 1e-6 && Math.abs(p.getY() - point.getY()) < 1e-6
                                                     && Math.abs(p.getZ() - point.getZ()) < 0.1).count());
        }
      }
    }
  }

  @Test
  public void tileWithoutShapesIsEmpty() throws Exception {
    TLcdEarthGLShapeTileSet tileSet = tileSet(square(10, 10, 10, 10));
    // Tile (0, 0) is lon -180..0, lat -90..0, away from the square, so every coverage gives empty
    // data.
    assertEquals(0, ((Object[]) data(tileSet, tileSet.getFillCoverage(), 0, 0, 0, GEODETIC)).length);
    assertEquals(0, ((Object[]) data(tileSet, tileSet.getPointCoverage(), 0, 0, 0, GEODETIC)).length);
    assertTrue(elements((ILcdModel) data(tileSet, tileSet.getObjectCoverage(), 0, 0, 0, GEODETIC)).isEmpty());
  }

  @Test
  public void polygonVertexArrayDropsTheIndicesOfAContourTooShortToFill() {
    TLcdGLPath path = new TLcdGLPath();
    path.moveTo(0, 0, 0);
    path.lineTo(1, 0, 0);
    path.lineTo(0, 1, 0);
    path.closePolygon();
    path.moveTo(5, 5, 0);
    path.closePolygon();
    // The path holds a closed triangle followed by a contour of a single point.
    VertexArrayBuilder builder = new VertexArrayBuilder(true);
    builder.traverse(path, true);
    TLcdEarthIndexedVertexArray va = builder.toVertexArray(new TLcdXYZPoint());
    // The triangle's points (the first one again at its end) stay; the single point goes with its indices.
    assertEquals(12, va.getVertices().capacity());
    assertArrayEquals(new int[]{0, 1, 2, 3}, va.getIndices().array());
  }
}
