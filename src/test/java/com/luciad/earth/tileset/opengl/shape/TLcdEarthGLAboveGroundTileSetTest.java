/*
 * Tests that TLcdEarthGLAboveGroundTileSet lifts the fill and outline tiles of a shape tile set to
 * heights from an elevation provider, per altitude mode, and splits each primitive at the 1-degree
 * cells of an elevation raster. The constructor builds the shared setup: a lon/lat model with
 * three squares and a line, a one-tile shape tile set, a 5 x 5 raster coverage, a provider whose
 * ground rises 100 m per degree of longitude, and a lifted tile set that picks the altitude mode
 * by object identity. produce fetches the single geocentric tile and checkPart turns each
 * primitive's corners back into lon/lat and checks its height and its cell. The last test swaps in
 * a shape tile set that hands back a fixed vertex array, to check normals where split triangles
 * meet.
 */
package com.luciad.earth.tileset.opengl.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.earth.util.ALcdEarthTerrainElevationProvider;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2LineList;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2TriangleList;
import com.luciad.internal.earth.tileset.util.TLinEarthRasterTileSetCoverage;
import com.luciad.model.TLcd2DBoundsIndexedModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdBounded;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape2D.TLcdLonLatPolyline;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * Vector tiles lifted over a ground that rises 100 m per degree of longitude, on a raster of 1 degree cells.
 */
public class TLcdEarthGLAboveGroundTileSetTest {

  /**
   * GEOCENTRIC is the reference every lifted tile is asked in; GEODETIC is the reference of the
   * model and the raster, and the one corners are converted back to.
   */
  private static final TLcdGeodeticReference GEODETIC = new TLcdGeodeticReference();
  private static final TLcdGeocentricReference GEOCENTRIC = new TLcdGeocentricReference();
  /** The height of the shapes. */
  private static final double Z = 3000;

  /**
   * Each square is 1.5 degrees wide at height Z, so it crosses a lon and a lat cell edge and must
   * be split into up to four cells; e.g. aboveGround spans lon and lat 0.2..1.7 and crosses both
   * lon 1 and lat 1.
   */
  private final TLcdLonLatPolygon aboveGround = square(0.2, 0.2);
  private final TLcdLonLatPolygon aboveSeaLevel = square(2.2, 0.2);
  private final TLcdLonLatPolygon clamped = square(0.2, 2.2);
  /**
   * The line runs east from lon 2.2 to 3.8, so every part of it has part[1] east of part[0], which
   * the length sum in liftsLinesSplitAtCellEdges relies on.
   */
  private final TLcdLonLatPolyline line = new TLcdLonLatPolyline(new TLcdLonLatHeightPoint(2.2, 2.5, Z),
                                                                 new TLcdLonLatHeightPoint(3.8, 3.5, Z));
  private final TLcdEarthGLAboveGroundTileSet tileSet;
  private final TLcdEarthGLShapeTileSet shapes;
  private final TLinEarthRasterTileSetCoverage raster;
  private final ALcdEarthTerrainElevationProvider slope;

  public TLcdEarthGLAboveGroundTileSetTest() {
    TLcd2DBoundsIndexedModel model = new TLcd2DBoundsIndexedModel(GEODETIC, new TLcdModelDescriptor());
    model.addElement(aboveGround, 0);
    model.addElement(aboveSeaLevel, 0);
    model.addElement(clamped, 0);
    model.addElement(line, 0);
    // One tile of 4 x 4 degrees; its raster of 5 x 5 samples has cells of 1 degree.
    shapes = new TLcdEarthGLShapeTileSet(model, 1, 1, 1, new TLcdXYBounds(0, 0, 4, 4));
    // Five samples over the tile's 4 degrees give four intervals of 1 degree, the grid checkPart
    // expects every part to stay inside.
    raster = new TLinEarthRasterTileSetCoverage(
        shapes, "Elevation", ILcdEarthTileSetCoverage.CoverageType.ELEVATION,
        new TLcdEarthTileFormat(TLcdEarthElevationData.class), GEODETIC, 5, 5);
    // Ignores the reference and resolution; ground at lon 1.7 is 170 m, and checkPart uses the
    // same 100 * lon to predict heights.
    slope = new ALcdEarthTerrainElevationProvider() {
      @Override
      public double retrieveElevationAt(ILcdPoint aPoint, ILcdGeoReference aReference, double aResolution) {
        return 100 * aPoint.getX();
      }
    };
    tileSet = new TLcdEarthGLAboveGroundTileSet(shapes, slope, raster) {
      @Override
      protected AltitudeMode getAltitudeMode(Object aObject, ILcdPoint aPoint) {
        // Objects are told apart by identity; aboveGround and line match neither test, so both
        // fall to ABOVE_GROUND_LEVEL.
        return aObject == aboveSeaLevel ? AltitudeMode.ABOVE_MEAN_SEA_LEVEL :
               aObject == clamped ? AltitudeMode.CLAMP_TO_GROUND_LEVEL : AltitudeMode.ABOVE_GROUND_LEVEL;
      }
    };
  }

  /**
   * Corners go west-to-east along the bottom, then back along the top, all at height Z.
   */
  private static TLcdLonLatPolygon square(double aX, double aY) {
    return new TLcdLonLatPolygon(new TLcdLonLatHeightPoint(aX, aY, Z), new TLcdLonLatHeightPoint(aX + 1.5, aY, Z),
                                 new TLcdLonLatHeightPoint(aX + 1.5, aY + 1.5, Z), new TLcdLonLatHeightPoint(aX, aY + 1.5, Z));
  }

  /**
   * Asks for tile (0, 0) at level 0 in the coverage's native format; the one element of the tile's
   * data is the object-mapped array holding every object of that coverage.
   */
  private TLcdEarthObjectMappedIndexedVertexArray produce(ILcdEarthTileSetCoverage aCoverage) throws Exception {
    Object[] data = (Object[]) tileSet.produceTile(aCoverage, 0, 0, 0, GEOCENTRIC, aCoverage.getNativeFormat(), null).getData();
    assertEquals(1, data.length);
    return (TLcdEarthObjectMappedIndexedVertexArray) data[0];
  }

  /**
   * Checks that the given geocentric corners of one primitive lie in one raster cell and inside the
   * bounds of their object, at the height of its altitude mode; returns them in lon/lat.
   */
  private TLcdLonLatHeightPoint[] checkPart(Object aObject, TLcdXYZPoint... aCorners) throws Exception {
    TLcdGeoReference2GeoReference toGeodetic = new TLcdGeoReference2GeoReference(GEOCENTRIC, GEODETIC);
    ILcdBounds bounds = ((ILcdBounded) aObject).getBounds();
    TLcdLonLatHeightPoint[] result = new TLcdLonLatHeightPoint[aCorners.length];
    // The bounds start at the opposite ends of the lon/lat ranges, so the first corner sets them.
    double minX = 180, maxX = -180, minY = 90, maxY = -90;
    for (int i = 0; i < aCorners.length; i++) {
      TLcdLonLatHeightPoint p = result[i] = new TLcdLonLatHeightPoint();
      toGeodetic.sourcePoint2destinationSFCT(aCorners[i], p);
      double ground = 100 * p.getX();
      // Expected heights: aboveSeaLevel keeps Z, clamped lies on the ground, and the rest sit Z
      // above it; e.g. an aboveGround corner at lon 1.7 must be at 3000 + 170 = 3170 m, within
      // 0.1.
      assertEquals(aObject == aboveSeaLevel ? Z : aObject == clamped ? ground : Z + ground, p.getZ(), 0.1);
      assertTrue(p.getX() > bounds.getLocation().getX() - 1e-6 && p.getX() < bounds.getLocation().getX() + bounds.getWidth() + 1e-6);
      minX = Math.min(minX, p.getX());
      maxX = Math.max(maxX, p.getX());
      minY = Math.min(minY, p.getY());
      maxY = Math.max(maxY, p.getY());
    }
    // floor(minX + 1e-6) is the part's cell; the tolerance matters for a corner on an edge: minX
    // 0.9999999 and maxX 1.7 give cell 1 and pass, whereas without it the cell would be 0 and 1.7
    // would exceed its end of 1.
    assertTrue("part crosses a cell edge", maxX <= Math.floor(minX + 1e-6) + 1 + 1e-6 && maxY <= Math.floor(minY + 1e-6) + 1 + 1e-6);
    return result;
  }

  @Test
  public void liftsTrianglesPerAltitudeModeSplitAtCellEdges() throws Exception {
    TLcdEarthObjectMappedIndexedVertexArray fill = produce(shapes.getFillCoverage());
    TLinEarthVertexArray2TriangleList triangles = new TLinEarthVertexArray2TriangleList(fill);
    Set<Object> objects = new HashSet<Object>();
    for (int i = 0; i < triangles.getNumTriangles(); i++) {
      TLcdXYZPoint p0 = new TLcdXYZPoint(), p1 = new TLcdXYZPoint(), p2 = new TLcdXYZPoint();
      triangles.getTriangle(i, p0, p1, p2);
      // A triangle's object is looked up at 3 * i, the position of its first corner in the mapped
      // array.
      objects.add(fill.getMappedObject(3 * i));
      checkPart(fill.getMappedObject(3 * i), p0, p1, p2);
    }
    // Only the three squares have fill; the line gives no triangles.
    assertEquals(3, objects.size());
    // The ground's slope of 100 m a degree tilts the lifted surfaces by 0.05 degrees: in every
    // altitude mode their normals are within a degree of the geodetic up.
    FloatBuffer vertices = fill.getVertices();
    TLcdGeoReference2GeoReference toGeodetic = new TLcdGeoReference2GeoReference(GEOCENTRIC, GEODETIC);
    // Each vertex is read as 8 floats, with the normal at offsets 2..4 and the position, relative
    // to the array's coordinate origin, at offsets 5..7.
    for (int i = 0; i < vertices.capacity(); i += 8) {
      TLcdXYZPoint position = new TLcdXYZPoint(fill.getCoordinateOrigin().getX() + vertices.get(i + 5),
                                               fill.getCoordinateOrigin().getY() + vertices.get(i + 6),
                                               fill.getCoordinateOrigin().getZ() + vertices.get(i + 7));
      TLcdLonLatHeightPoint p = new TLcdLonLatHeightPoint();
      toGeodetic.sourcePoint2destinationSFCT(position, p);
      double lon = Math.toRadians(p.getX()), lat = Math.toRadians(p.getY());
      Vector3d normal = new Vector3d(vertices.get(i + 2), vertices.get(i + 3), vertices.get(i + 4));
      assertEquals(1, normal.length(), 1e-3);
      // Unit normal of the ellipsoid at geodetic latitude lat and longitude lon, written in
      // geocentric axes.
      Vector3d up = new Vector3d(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
      assertEquals(0, Math.toDegrees(normal.angle(up)), 1);
    }
  }

  @Test
  public void liftsLinesSplitAtCellEdges() throws Exception {
    TLcdEarthObjectMappedIndexedVertexArray outline = produce(shapes.getOutlineCoverage());
    TLinEarthVertexArray2LineList lines = new TLinEarthVertexArray2LineList(outline);
    double lineLength = 0;
    for (int i = 0; i < lines.getNumLines(); i++) {
      TLcdXYZPoint p0 = new TLcdXYZPoint(), p1 = new TLcdXYZPoint();
      lines.getLine(i, p0, p1);
      TLcdLonLatHeightPoint[] part = checkPart(outline.getMappedObject(2 * i), p0, p1);
      // Lines are looked up at 2 * i, one entry per end; only the line's parts add their longitude
      // extent to the total.
      lineLength += outline.getMappedObject(2 * i) == line ? part[1].getX() - part[0].getX() : 0;
    }
    // The parts of the line from (2.2, 2.5) to (3.8, 3.5), which crosses lon 3 and lat 3, make up the whole line.
    assertEquals(1.6, lineLength, 1e-6);
  }

  @Test
  public void splitTrianglesGiveTheirSharedEdgeOneNormal() throws Exception {
    // Two sheared triangles (0, 1, 2) and (1, 0, 3) share the edge of a 50 km high ridge.
    TLcdEarthGLShapeTileSet ridge = new TLcdEarthGLShapeTileSet(new TLcd2DBoundsIndexedModel(GEODETIC, new TLcdModelDescriptor()),
                                                                1, 1, 1, new TLcdXYBounds(0, 0, 4, 4)) {
      // Replaces the model-driven tiling with one fixed vertex array, so the split triangles are
      // known exactly; the model stays empty.
      @Override
      public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY, ILcdGeoReference aReference,
                              TLcdEarthTileFormat aFormat, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
        TLcdEarthIndexedVertexArray va = new TLcdEarthIndexedVertexArray();
        va.setPrimitiveType(4);
        va.setVertexFormat(10785);
        va.setCoordinateOrigin(new TLcdXYZPoint());
        // Points 0 and 1 are at 50 km and points 2 and 3 on the ground; the ridge edge from (1.2,
        // 0.4) to (2.7, 3.6) crosses lon 2 and lats 1, 2 and 3, so both triangles get split points
        // on it.
        va.setVertices(FloatBuffer.wrap(new float[]{1.2f, 0.4f, 50000, 2.7f, 3.6f, 50000, 0.3f, 2.9f, 0, 3.7f, 0.8f, 0}));
        va.setIndices(IntBuffer.wrap(new int[]{0, 1, 2, 1, 0, 3}));
        // The tile covers the same 0..4 degree bounds as the raster, so the raster's cells line up
        // with it.
        aCallback.tileAvailable(new TLinEarthMinNoDataTile(new TLcdXYBounds(0, 0, 4, 4), new TLcdEarthIndexedVertexArray[]{va},
                                                           aLevel, aX, aY, aCoverage, aReference, aFormat), aContext);
      }
    };
    // No altitude-mode override here, so the tile set's own default applies; only the normals are
    // checked.
    TLcdEarthGLAboveGroundTileSet lifted = new TLcdEarthGLAboveGroundTileSet(ridge, slope, raster);
    FloatBuffer vertices = ((TLcdEarthIndexedVertexArray[]) lifted.produceTile(
        ridge.getFillCoverage(), 0, 0, 0, GEOCENTRIC, ridge.getFillCoverage().getNativeFormat(), null).getData())[0].getVertices();
    // Where the triangles' split points meet on the ridge, both give the same normal.
    int shared = 0;
    for (int i = 0; i < vertices.capacity(); i += 8) {
      for (int j = i + 8; j < vertices.capacity(); j += 8) {
        // Two vertices count as the same point when their positions, offsets 5..7, differ by less
        // than 1 in total across the three coordinates.
        if (Math.abs(vertices.get(i + 5) - vertices.get(j + 5)) + Math.abs(vertices.get(i + 6) - vertices.get(j + 6)) +
            Math.abs(vertices.get(i + 7) - vertices.get(j + 7)) < 1) {
          shared++;
          for (int k = 2; k < 5; k++) {
            // Offsets 2..4 are the normal; both copies of a shared point must carry it to within
            // 1e-5.
            assertEquals(vertices.get(i + k), vertices.get(j + k), 1e-5);
          }
        }
      }
    }
    // Guards against the check passing vacuously when no split points coincide.
    assertTrue(shared > 0);
  }
}
