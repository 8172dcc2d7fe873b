package com.luciad.internal.earth.util;

import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.ILcdXYZWorldReference;

import java.nio.FloatBuffer;

import javax.vecmath.Vector3d;

/**
 * Bounding boxes of tiles in a world reference, cached on the tiles for culling: an axis aligned
 * box and an oriented box, each with the reference and altitude exaggeration they were made for.
 */
public final class TLinEarthGLTileBBoxUtil {

  /**
   * The tile cache key of the {@link AxisAlignedBBox}.
   */
  public static final Object AABB_CACHE_KEY = new Object();
  /**
   * The tile cache key of the {@link OrientedBBox}.
   */
  public static final Object OBB_CACHE_KEY = new Object();

  private TLinEarthGLTileBBoxUtil() {
  }

  /**
   * Creates the transformation from lon/lat/height on the datum of the given world reference to
   * that world reference.
   */
  public static TLcdDefaultModelXYZWorldTransformation createLLH2World(ILcdXYZWorldReference aWorldReference) {
    TLcdDefaultModelXYZWorldTransformation transformation = new TLcdDefaultModelXYZWorldTransformation();
    // The world reference must also be an ILcdGeoReference, or this throws ClassCastException.
    transformation.setModelReference(new TLcdGeodeticReference(((ILcdGeoReference) aWorldReference).getGeodeticDatum()));
    transformation.setXYZWorldReference(aWorldReference);
    return transformation;
  }

  /**
   * Returns the bounds of the corners of the given world bounds with their heights multiplied by
   * the factor.
   */
  public static ILcdBounds exaggerateBounds(ILcdBounds aWorldBounds, ILcdGeoReference aGeoReference, double aFactor,
                                            TLcdDefaultModelXYZWorldTransformation aLLH2World)
      throws TLcdOutOfBoundsException, TLcdNoBoundsException {
    TLcdXYZPoint corner = new TLcdXYZPoint();
    TLcdXYZPoint llh = new TLcdXYZPoint();
    TLcdXYZBounds result = null;
    ILcdPoint location = aWorldBounds.getLocation();
    // Bits 0, 1 and 2 of i pick the far side in x, y and z. For example, i = 5 (binary 101) is max
    // x, min y, max z.
    for (int i = 0; i < 8; i++) {
      corner.move3D(location.getX() + ((i & 1) == 0 ? 0 : aWorldBounds.getWidth()),
                    location.getY() + ((i & 2) == 0 ? 0 : aWorldBounds.getHeight()),
                    location.getZ() + ((i & 4) == 0 ? 0 : aWorldBounds.getDepth()));
      aLLH2World.worldPoint2modelSFCT(corner, llh);
      // Only the height is scaled. A factor of 1 gives back the corners apart from round-trip
      // error. Transformation exceptions propagate to the caller.
      llh.move3D(llh.getX(), llh.getY(), llh.getZ() * aFactor);
      aLLH2World.modelPoint2worldSFCT(llh, corner);
      if (result == null) {
        // The first corner starts a zero-size box, and the other seven grow it.
        result = new TLcdXYZBounds(corner.getX(), corner.getY(), corner.getZ(), 0, 0, 0);
      } else {
        result.setToIncludePoint3D(corner);
      }
    }
    return result;
  }

  /**
   * Creates the axis aligned box of the given bounds.
   */
  public static AxisAlignedBBox computeAlignedBBox(ILcdBounds aBounds, ILcdGeoReference aGeoReference, double aFactor,
                                                   boolean aAltitudeExaggerationInData) {
    return new AxisAlignedBBox(aBounds, aGeoReference, aFactor, aAltitudeExaggerationInData);
  }

  /**
   * Computes the oriented box of the vertices of a terrain tile (8 floats per vertex, the position
   * last, relative to the coordinate origin): along the local up, east and north directions for a
   * geocentric reference, along the reference axes otherwise.
   */
  public static OrientedBBox computeOrientedBBox(TLcdEarthTerrainTileVertexArray aVertexArray,
                                                 ILcdGeoReference aGeoReference, double aFactor,
                                                 boolean aAltitudeExaggerationInTileData) {
    FloatBuffer vertices = aVertexArray.getVertices();
    ILcdPoint origin = aVertexArray.getCoordinateOrigin();
    // Assumes 8 floats per vertex with x, y, z at offsets 5, 6 and 7. With no vertices count is 0,
    // 1.0/count is infinite and the mean becomes NaN.
    int count = vertices.capacity() / 8;
    Vector3d mean = new Vector3d();
    // The mean is taken in origin-relative coordinates. The origin is added only where absolute
    // positions are needed.
    for (int i = 0; i < count; i++) {
      mean.add(new Vector3d(vertices.get(i * 8 + 5), vertices.get(i * 8 + 6), vertices.get(i * 8 + 7)));
    }
    mean.scale(1.0 / count);
    Vector3d[] axes = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
    if (aGeoReference instanceof ILcdGeocentricReference) {
      // Local up is the direction from the geocentric centre to the tile's mean absolute position.
      Vector3d up = new Vector3d(mean.x + origin.getX(), mean.y + origin.getY(), mean.z + origin.getZ());
      up.normalize();
      Vector3d east = new Vector3d();
      // east = Z x up. Near a pole up is nearly parallel to Z and the cross product vanishes, so
      // the X axis is used instead.
      east.cross(new Vector3d(0, 0, 1), up);
      if (east.length() < 1e-9) {
        east.set(1, 0, 0);
      }
      east.normalize();
      Vector3d north = new Vector3d();
      // east is perpendicular to up and both are unit length, so north = up x east is unit length
      // and completes the frame.
      north.cross(up, east);
      axes = new Vector3d[]{east, north, up};
    }
    // Start at the extremes so the first vertex sets both min and max.
    double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    Vector3d v = new Vector3d();
    for (int i = 0; i < count; i++) {
      // Vertices are projected relative to the mean onto each axis.
      v.set(vertices.get(i * 8 + 5) - mean.x, vertices.get(i * 8 + 6) - mean.y, vertices.get(i * 8 + 7) - mean.z);
      for (int a = 0; a < 3; a++) {
        double d = v.dot(axes[a]);
        min[a] = Math.min(min[a], d);
        max[a] = Math.max(max[a], d);
      }
    }
    double[] half = new double[3];
    Vector3d center = new Vector3d(mean.x + origin.getX(), mean.y + origin.getY(), mean.z + origin.getZ());
    for (int a = 0; a < 3; a++) {
      half[a] = (max[a] - min[a]) / 2;
      // The centre moves along each axis to the midpoint of the projections. Projections from -2
      // to 6 along east give half 4 and shift the centre by 2 along east.
      center.scaleAdd((max[a] + min[a]) / 2, axes[a], center);
    }
    TLinOBB obb = new TLinOBB(new TLcdXYZPoint(center.x, center.y, center.z), axes, half);
    // The factor is only recorded with the box. The vertices are used as they are.
    return new OrientedBBox(obb, aGeoReference, aFactor, aAltitudeExaggerationInTileData);
  }

  /**
   * An axis aligned box in a world reference, for a given altitude exaggeration.
   */
  public static class AxisAlignedBBox {
    private final ILcdBounds bounds;
    private final ILcdGeoReference geoReference;
    private final double altitudeExaggerationFactor;
    private final boolean altitudeExaggerationInData;

    /**
     * Creates a box; aAltitudeExaggerationInData tells whether the tile data is exaggerated already,
     * so the box fits any exaggeration factor of a view.
     */
    public AxisAlignedBBox(ILcdBounds aBounds, ILcdGeoReference aGeoReference, double aAltitudeExaggerationFactor,
                           boolean aAltitudeExaggerationInData) {
      bounds = aBounds;
      geoReference = aGeoReference;
      altitudeExaggerationFactor = aAltitudeExaggerationFactor;
      altitudeExaggerationInData = aAltitudeExaggerationInData;
    }

    /**
     * Returns the bounds of the box.
     */
    public ILcdBounds getBounds() {
      return bounds;
    }

    /**
     * Returns the reference of the box.
     */
    public ILcdGeoReference getGeoReference() {
      return geoReference;
    }

    /**
     * Returns the altitude exaggeration factor the box was made for.
     */
    public double getAltitudeExaggerationFactor() {
      return altitudeExaggerationFactor;
    }

    /**
     * Returns whether the tile data holds the exaggeration already.
     */
    public boolean isAltitudeExaggerationInData() {
      return altitudeExaggerationInData;
    }
  }

  /**
   * An oriented box in a world reference, for a given altitude exaggeration.
   */
  public static class OrientedBBox {
    private final TLinOBB obb;
    private final ILcdGeoReference geoReference;
    private final double altitudeExaggerationFactor;
    private final boolean altitudeExaggerationInTileData;

    /**
     * Creates a box; aAltitudeExaggerationInTileData tells whether the tile data is exaggerated
     * already.
     */
    public OrientedBBox(TLinOBB aObb, ILcdGeoReference aGeoReference, double aAltitudeExaggerationFactor,
                        boolean aAltitudeExaggerationInTileData) {
      obb = aObb;
      geoReference = aGeoReference;
      altitudeExaggerationFactor = aAltitudeExaggerationFactor;
      altitudeExaggerationInTileData = aAltitudeExaggerationInTileData;
    }

    /**
     * Returns the box.
     */
    public TLinOBB getObb() {
      return obb;
    }

    /**
     * Returns the reference of the box.
     */
    public ILcdGeoReference getGeoReference() {
      return geoReference;
    }

    /**
     * Returns the altitude exaggeration factor the box was made for.
     */
    public double getAltitudeExaggerationFactor() {
      return altitudeExaggerationFactor;
    }

    /**
     * Returns whether the tile data holds the exaggeration already.
     */
    public boolean isAltitudeExaggerationInTileData() {
      return altitudeExaggerationInTileData;
    }
  }
}
