package com.luciad.internal.earth.tileset.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainter;
import com.luciad.earth.view.util.TLcdEarthTileContext;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2VertexList;
import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.height.ILcdHeightProvider;
import com.luciad.view.opengl.ILcdGLLayer;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.TLcdGLContext;

import java.nio.FloatBuffer;

/**
 * <p>An ILcdHeightProvider implementation that leverages an OpenGL earth view's terrain.</p>
 */
public class TerrainHeightProvider implements ILcdHeightProvider {

  private final TLcdGLContext glContext;
  private final Object object;
  private final TLcdEarthGLTerrainPainter terrainPainter;
  private final ILcdGeoReference geoReference;
  private final boolean validHeightsOnly;

  /**
   * These points are reused on every call, so one instance must not run retrieveHeightAt
   * concurrently.
   */
  private final TLcdXYZPoint scratchPoint1;
  private final TLcdXYZPoint scratchPoint2;
  private final TLcdXYZPoint scratchPoint3;
  private final TLcdXYZPoint scratchPoint4;
  private final TLcdLonLatHeightPoint lonLatHeightPoint;
  private ILcdBounds cachedBounds;

  /**
   * Constructs a new TerrainHeightProvider.
   *
   * @param aObject        the tileset object to query
   * @param aLayer         the layer that displays the object
   * @param aView          the view that displays the tile set
   * @param aTerrainPainter the terrain painter on which the object is displayed
   * @param aGeoReference  the reference of the point coordinates that will be sent to the height provider
   * @param aValidHeightsOnly whether only heights based on valid vertex elevations are returned
   */
  public TerrainHeightProvider(Object aObject, ILcdGLLayer aLayer, ILcdGLView aView, TLcdEarthGLTerrainPainter aTerrainPainter, ILcdGeoReference aGeoReference, boolean aValidHeightsOnly) {
    if (aObject == null || aLayer == null || aView == null || aTerrainPainter == null || aGeoReference == null) {
      throw new NullPointerException();
    }
    object = aObject;
    terrainPainter = aTerrainPainter;
    glContext = new TLcdGLContext();
    // The context is bound to this layer and view once; the model-to-world transformation and the
    // camera are read from it on each query.
    glContext.resetFor(aLayer, aView);
    geoReference = aGeoReference;
    validHeightsOnly = aValidHeightsOnly;

    scratchPoint1 = new TLcdXYZPoint();
    scratchPoint2 = new TLcdXYZPoint();
    scratchPoint3 = new TLcdXYZPoint();
    scratchPoint4 = new TLcdXYZPoint();
    lonLatHeightPoint = new TLcdLonLatHeightPoint();

    cachedBounds = null;
  }

  /**
   * Returns the tile set object that is painted by the painter used to retrieve the elevation.
   *
   * @return the tile set object that is painted by the painter used to retrieve the elevation. May not be <code>null</code>.
   */
  public Object getObject() {
    return object;
  }

  /**
   * Returns the layer displaying this OpenGL 3D tile set.
   *
   * @return the layer displaying this OpenGL 3D tile set. May not be <code>null</code>.
   */
  public ILcdGLLayer getLayer() {
    return glContext.getLayer();
  }

  /**
   * The view that displays this OpenGL 3D tile set.
   *
   * @return the view that displays this OpenGL 3D tile set. May not be <code>null</code>.
   */
  public ILcdGLView getView() {
    return glContext.getView();
  }

  /**
   * Returns the terrain painter on which the object is displayed.
   *
   * @return the terrain painter on which the object is displayed. May not be <code>null</code>.
   */
  public TLcdEarthGLTerrainPainter getTerrainPainter() {
    return terrainPainter;
  }

  /**
   * Returns the reference of the point coordinates that will be sent to the height provider.
   *
   * @return the reference of the point coordinates that will be sent to the height provider. May not be <code>null</code>.
   */
  public ILcdGeoReference getGeoReference() {
    return geoReference;
  }

  /**
   * Indicates if only valid heights will be returned.
   * If this flag is set to true, height requests that are based on vertices
   * without a valid elevation return <code>NaN</code>.
   *
   * @return <code>true</code> if only valid heights are returned, <code>false</code> if not.
   */
  public boolean isValidHeightsOnly() {
    return validHeightsOnly;
  }

  /**
   * Returns NaN when there is no tile context, the point cannot be transformed, it lies outside
   * the tile set bounds, no tile is found, or a vertex is invalid while validHeightsOnly is set.
   */
  public double retrieveHeightAt(ILcdPoint aPoint) {
    TLcdEarthTileContext context = getTileContext();
    if (context == null) {
      return Double.NaN;
    }

    double modelX;
    double modelY;

    TLcdGeoReference2GeoReference g2g = getModelTransformation();
    // A null transformation means aPoint is already in the model reference.
    if (g2g != null) {
      try {
        g2g.sourcePoint2destinationSFCT(aPoint, scratchPoint1);
        modelX = scratchPoint1.getX();
        modelY = scratchPoint1.getY();
      } catch (TLcdOutOfBoundsException e) {
        return Double.NaN;
      }
    } else {
      modelX = aPoint.getX();
      modelY = aPoint.getY();
    }

    ILcdEarthTileSet tileSet = context.getTileSet();
    ILcdBounds bounds = tileSet.getBounds();
    if (bounds.contains2D(modelX, modelY)) {
      // Find a tile for this point on a high resolution level; select the tile with the highest level.
      double relX = modelX - bounds.getLocation().getX();
      double relY = modelY - bounds.getLocation().getY();
      // Inside the bounds both values lie in [0, 1]; e.g. an x location of 10, width 20 and modelX
      // 15 give relX 5 and normalizedX 0.25.
      double normalizedX = relX / bounds.getWidth();
      double normalizedY = relY / bounds.getHeight();

      int maxLevel = -1;
      for (int level = tileSet.getLevelCount() - 1; level >= 0; level--) {
        if (!context.getTiles().isEmpty()) { // look for a tile we can use
          maxLevel = level;
          break;
        }
      }

      if (maxLevel == -1) {
        return Double.NaN;
      }

      long nCols = tileSet.getTileColumnCount(maxLevel);
      long nRows = tileSet.getTileRowCount(maxLevel);
      // The clamp keeps the index in range on the far edge: nCols 4 and normalizedX 1.0 give 4,
      // clamped to 3.
      long tileX = Math.min(Math.max((int) (nCols * normalizedX), 0), nCols - 1);
      long tileY = Math.min(Math.max((int) (nRows * normalizedY), 0), nRows - 1);

      // Find the actual tile we should use
      ALcdEarthTile tile = findTile(maxLevel, tileX, tileY, context);
      if (tile == null) {
        return Double.NaN;
      }

      // Find out where the X,Y point lies in the tile
      TLcdEarthTexturedTerrainTileVertexArray texturedVertexArray = (TLcdEarthTexturedTerrainTileVertexArray) tile.getData();
      TLcdEarthTerrainTileVertexArray vertexArray = texturedVertexArray.getTerrainTileVertexArray();
      // The vertex grid is treated as square: tileWidth vertices per row and per column.
      int tileWidth = vertexArray.getTileWidth();
      double tileW = bounds.getWidth() / tileSet.getTileColumnCount(tile.getLevel());
      double tileH = bounds.getHeight() / tileSet.getTileRowCount(tile.getLevel());
      double relTileX0 = tile.getTileX() * tileW;
      double relTileY0 = tile.getTileY() * tileH;
      // Maps the point into vertex-grid coordinates in [0, tileWidth - 1]; e.g. tileWidth 33 and a
      // point 40% across the tile give 12.8.
      double relTileX = Math.max(0, Math.min(tileWidth - 1, (tileWidth - 1) * ((relX - relTileX0) / tileW)));
      double relTileY = Math.max(0, Math.min(tileWidth - 1, (tileWidth - 1) * ((relY - relTileY0) / tileH)));

      // Now perform a barycentric interpolation based on the vertex coordinates (y pointing up):
      //     N1 ------ N2
      //     |       / |
      //     |     /   |
      //     |   /     |
      //     N0 ------ N3
      int vertXi0 = (int) relTileX;
      int vertYi0 = (int) relTileY;
      // On the last row or column the neighbour is clamped back into the grid, so the cell
      // collapses instead of indexing past the array.
      int vertXi1 = Math.min(tileWidth - 1, vertXi0 + 1);
      int vertYi1 = Math.min(tileWidth - 1, vertYi0 + 1);

      // Example: relTileX 12.8 gives beta 0.8; relTileY 5.3 gives vertYi1 6 and gamma 0.7; the sum
      // 1.5 selects the lower-right triangle.
      double beta = relTileX - vertXi0;
      double gamma = vertYi1 - relTileY;

      boolean elevationValid;
      if (beta + gamma < 1d) { // upper-left triangle (N1, N2, N0)
        elevationValid = sampleVertex(vertexArray, vertXi0, vertYi1, scratchPoint2); // N1
        // The non-short-circuit &= still samples every vertex after an invalid one, so all three
        // scratch points are always filled.
        elevationValid &= sampleVertex(vertexArray, vertXi1, vertYi1, scratchPoint3); // N2
        elevationValid &= sampleVertex(vertexArray, vertXi0, vertYi0, scratchPoint4); // N0
      } else { // lower-right triangle (N3, N0, N2)
        // The weights are mirrored to measure from N3; the example becomes beta 0.2 and gamma 0.3,
        // leaving alpha 0.5.
        beta = 1d - beta;
        gamma = 1d - gamma;
        elevationValid = sampleVertex(vertexArray, vertXi1, vertYi0, scratchPoint2); // N3
        elevationValid &= sampleVertex(vertexArray, vertXi0, vertYi0, scratchPoint3); // N0
        elevationValid &= sampleVertex(vertexArray, vertXi1, vertYi1, scratchPoint4); // N2
      }

      if (validHeightsOnly && !elevationValid) {
        return Double.NaN;
      }

      // Finally, calculate the interpolated elevation
      double alpha = 1d - beta - gamma;
      // alpha, beta and gamma sum to 1 and weight scratchPoint2, 3 and 4 respectively.
      scratchPoint1.move3D(
          scratchPoint2.getX() * alpha + scratchPoint3.getX() * beta + scratchPoint4.getX() * gamma,
          scratchPoint2.getY() * alpha + scratchPoint3.getY() * beta + scratchPoint4.getY() * gamma,
          scratchPoint2.getZ() * alpha + scratchPoint3.getZ() * beta + scratchPoint4.getZ() * gamma);

      ILcdPoint coordinateOrigin = vertexArray.getCoordinateOrigin();
      // Vertices are stored relative to this origin; adding it back gives world coordinates.
      if (coordinateOrigin != null) {
        scratchPoint1.translate3D(coordinateOrigin.getX(), coordinateOrigin.getY(), coordinateOrigin.getZ());
      }

      try {
        glContext.getModelXYZWorldTransformation().worldPoint2modelSFCT(scratchPoint1, lonLatHeightPoint);
        // The rendered terrain is scaled by the camera's exaggeration, so dividing by it yields
        // the unexaggerated height.
        return lonLatHeightPoint.getZ() / glContext.getView().getCamera().getAltitudeExaggerationFactor();
      } catch (TLcdOutOfBoundsException e) {
        return Double.NaN;
      }
    }

    return Double.NaN;
  }

  /**
   * Returns null when the query reference equals the model reference; otherwise it builds a new
   * transformation on every call.
   */
  private TLcdGeoReference2GeoReference getModelTransformation() {
    ILcdModelReference modelReference = glContext.getModelXYZWorldTransformation().getModelReference();
    if (geoReference.equals(modelReference)) {
      return null;
    }
    return new TLcdGeoReference2GeoReference(
        geoReference,
        (ILcdGeoReference) modelReference
    );
  }

  private boolean sampleVertex(TLcdEarthTerrainTileVertexArray aVertexArray, int aX, int aY, ILcd3DEditablePoint aDst) {
    TLinEarthVertexArray2VertexList.VertexFormatInfo info = TLinEarthVertexArray2VertexList.getVertexFormatInfo(aVertexArray.getVertexFormat());
    FloatBuffer vertices = aVertexArray.getVertices();
    // Vertices are row-major with tileWidth per row; each takes info.getSize() floats, and the
    // position starts at info.getPositionOffset().
    int vertexIndex = aX + aY * aVertexArray.getTileWidth();
    int vertexPosIndex = info.getSize() * vertexIndex + info.getPositionOffset();
    aDst.move3D(
        vertices.get(vertexPosIndex),
        vertices.get(vertexPosIndex + 1),
        vertices.get(vertexPosIndex + 2)
    );
    return aVertexArray.isVertexElevationValid(vertexIndex);
  }

  private ALcdEarthTile findTile(int aMaxLevel, long aTileX, long aTileY, TLcdEarthTileContext aContext) {
    for (int level = aMaxLevel; level >= 0; level--) {
      // Shifting by the level difference gives the enclosing tile at a coarser level, with counts
      // doubling per level; e.g. (13, 6) at level 5 becomes (3, 1) at level 3.
      long x = aTileX >> (aMaxLevel - level);
      long y = aTileY >> (aMaxLevel - level);
      ALcdEarthTile tile = aContext.getTiles().get(new TLcdEarthTileID(level, x, y));
      if (tile != null) {
        return tile;
      }
    }
    return null;
  }

  /**
   * Returns a world area this height provider is valid for.
   *
   * @return a world area this height provider is valid for
   */
  public ILcdBounds getBounds() {
    // Bounds are cached after the first call that finds a tile context and are never recomputed;
    // without a context nothing is cached, so a later call tries again.
    if (cachedBounds == null) {
      TLcdEarthTileContext context = getTileContext();
      if (context != null) {
        ILcdBounds modelBounds = context.getTileSet().getBounds();
        TLcdGeoReference2GeoReference g2g = getModelTransformation();
        if (g2g != null) {
          TLcdXYZBounds editableBounds = new TLcdXYZBounds();
          try {
            g2g.destinationBounds2sourceSFCT(modelBounds, editableBounds);
            cachedBounds = editableBounds;
          } catch (TLcdNoBoundsException e) {
            // A failed transformation is cached as empty bounds.
            cachedBounds = new TLcdXYBounds(0, 0, 0, 0);
          }
        } else {
          cachedBounds = modelBounds;
        }
      }
    }
    return cachedBounds == null ? new TLcdXYBounds(0, 0, 0, 0) : cachedBounds;
  }

  private TLcdEarthTileContext getTileContext() {
    return terrainPainter.getTileContext(object);
  }
}
