/*
 * computeCoordinates checks the vertex format, picks the geocentric or flat path from the tile's
 * reference, and fills a DrapingData whose float array holds three values per vertex in vertex
 * order, next to the origin they are relative to. Tile data must be a TLcdEarthTexturedVertexArray
 * or the cast throws ClassCastException.
 */
package com.luciad.internal.earth.tileset.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthVertexArray;
import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.geodesy.ILcdGeodeticDatum;
import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;

/**
 * <p>Computes, for every vertex of a textured tile, its position projected onto the
 * zero-height surface (the ellipsoid for geocentric references, z = 0 otherwise),
 * expressed relative to the vertex array's coordinate origin.</p>
 */
public class GeoTextureCoordinateFetcher {

  /**
   * Used when a geocentric reference has no geodetic datum.
   */
  private static final TLcdEllipsoid defaultEllipsoid = TLcdEllipsoid.DEFAULT;

  public static class DrapingData {

    private final ILcdPoint localOrigin;
    private final float[] coordinates;

    public DrapingData(ILcdPoint aOrigin, int aNbCoordinates) {
      localOrigin = aOrigin;
      // Sized for x, y and z of each vertex; filled in place by the compute methods and returned
      // by getCoordinates as this same array.
      coordinates = new float[3 * aNbCoordinates];
    }

    public ILcdPoint getLocalOrigin() {
      return localOrigin;
    }

    public float[] getCoordinates() {
      return coordinates;
    }
  }

  public DrapingData computeCoordinates(ALcdEarthTile aTile) {
    TLcdEarthVertexArray vertexArray = ((TLcdEarthTexturedVertexArray) aTile.getData()).getVertexArray();
    ILcdPoint origin = vertexArray.getCoordinateOrigin();
    // 10795 is GL_T2F_N3F_V3F
    if (vertexArray.getVertexFormat() != 10795) {
      throw new IllegalArgumentException("Cannot handle this vertex array format: " + vertexArray.getVertexFormat());
    }
    // array() needs a buffer backed by an accessible array. Each vertex takes 8 floats with its
    // origin-relative position at offsets 5 to 7; a trailing partial vertex is dropped by the
    // integer division.
    float[] data = vertexArray.getVertices().array();
    int nbVertices = data.length / 8;

    DrapingData result = new DrapingData(origin, nbVertices);

    if (aTile.getGeoReference() instanceof ILcdGeocentricReference) {
      ILcdGeodeticDatum datum = aTile.getGeoReference().getGeodeticDatum();
      computeGeocentricCoordinates(data, nbVertices, origin, datum != null ? datum.getEllipsoid() : defaultEllipsoid, result);
    } else {
      computeFlatCoordinates(data, nbVertices, origin, result);
    }

    return result;
  }

  private static void computeFlatCoordinates(float[] aVertexArrayData, int aVertexCount, ILcdPoint aOrigin, DrapingData aResult) {
    TLcdXYZPoint point = new TLcdXYZPoint();
    for (int i = 0; i < aVertexCount; i++) {
      // Only x and y are read and z is forced to 0 in absolute terms. Example: origin (100, 200,
      // 50), vertex offsets (1, 2, 3) give point (101, 202, 0), stored as (1, 2, -50).
      double x = aVertexArrayData[8 * i + 5] + aOrigin.getX();
      double y = aVertexArrayData[8 * i + 6] + aOrigin.getY();
      point.move3D(x, y, 0);
      aResult.coordinates[3 * i + 0] = (float) (point.getX() - aOrigin.getX());
      aResult.coordinates[3 * i + 1] = (float) (point.getY() - aOrigin.getY());
      aResult.coordinates[3 * i + 2] = (float) (point.getZ() - aOrigin.getZ());
    }
  }

  private static void computeGeocentricCoordinates(float[] aVertexArrayData, int aVertexCount, ILcdPoint aOrigin, ILcdEllipsoid aEllipsoid, DrapingData aResult) {
    TLcdXYZPoint llh = new TLcdXYZPoint();
    TLcdXYZPoint geoc = new TLcdXYZPoint();
    for (int i = 0; i < aVertexCount; i++) {
      double x = aVertexArrayData[8 * i + 5] + aOrigin.getX();
      double y = aVertexArrayData[8 * i + 6] + aOrigin.getY();
      double z = aVertexArrayData[8 * i + 7] + aOrigin.getZ();
      geoc.move3D(x, y, z);
      // The round trip through lon/lat/height with the height zeroed puts the vertex on the
      // ellipsoid surface while keeping its longitude and latitude.
      aEllipsoid.geoc2llhSFCT(geoc, llh);
      llh.move3D(llh.getX(), llh.getY(), 0);
      aEllipsoid.llh2geocSFCT(llh, geoc);
      // Stored relative to the same origin as the input vertices.
      aResult.coordinates[3 * i + 0] = (float) (geoc.getX() - aOrigin.getX());
      aResult.coordinates[3 * i + 1] = (float) (geoc.getY() - aOrigin.getY());
      aResult.coordinates[3 * i + 2] = (float) (geoc.getZ() - aOrigin.getZ());
    }
  }

}
