package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthRasterTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTextureData;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2VertexList;
import com.luciad.internal.earth.tileset.util.TLinEarthRasterTileSetCoverage;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.opengl.binding.ILcdGL;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.BiFunction;

import javax.vecmath.Vector3d;

/**
 * Tile set over TRN file data that produces its tiles synchronously.
 *
 * The asynchronous {@link #produceTile(ILcdEarthTileSetCoverage, int, long,long, ILcdGeoReference, TLcdEarthTileFormat, TLcdEarthTileOperationMode, ILcdEarthTileSetCallback, Object)}
 * method delegates to {@link #produceTile(ILcdEarthTileSetCoverage, int, long, long, ILcdGeoReference, TLcdEarthTileFormat, Object)}
 * and passes the result to the callback immediately.
 *
 * The tile set offers three coverages:
 * <ul>
 *  <li>textured terrain geometry, as TLcdEarthTexturedTerrainTileVertexArray</li>
 *  <li>images, as java.awt.image.BufferedImage</li>
 *  <li>elevation, as TLcdEarthElevationData</li>
 * </ul>
 */
public class TLcdEarthGLTrnTileSet implements ILcdEarthTileSet {

  /**
   * Logger to log information in.
   */
  private static ILcdLogger sLogger = TLcdLoggerFactory.getLogger(TLcdEarthGLTrnTileSet.class.getName());

  /**
   * Number of vertices along the side of terrain tiles
   */
  private static final int TERRAIN_TILE_SIZE = 17;

  /**
   * Number of pixels along the side of image tiles
   */
  private static final int IMAGE_TILE_SIZE = 128;

  private ElevationTerrainSource geometry;
  private TextureTerrainSource texture;

  private final ILcdEarthRasterTileSetCoverage terrainCoverage;
  private final ILcdEarthRasterTileSetCoverage imageCoverage;
  private final ILcdEarthRasterTileSetCoverage elevationCoverage;
  private final ILcdBounds fBounds;
  private final int levelCount;

  /**
   * Creates a new tileset over the given trn file data.
   * @param aSourceName the filename of the input TRN file
   * @throws UncheckedIOException if the TRN data cannot be read
   */
  public TLcdEarthGLTrnTileSet(String aSourceName) {
    this(aSourceName, 0);
  }

  /**
   * Creates a new tileset over the given trn file data. Specify the texture index
   * to use.
   * @param aSourceName the filename of the input TRN file
   * @param aTextureIndex the index of the texture to use
   * @throws UncheckedIOException if the TRN data cannot be read
   */
  public TLcdEarthGLTrnTileSet(String aSourceName, int aTextureIndex) {
    // Initialize sources with geometry and texture data
    try {
      geometry = new ElevationTerrainSource(aSourceName);
    } catch (IOException e) {
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Could not load TRN data", this, e);
      }
      throw new UncheckedIOException("Could not load TRN data " + aSourceName, e);
    }
    try {
      texture = new TextureTerrainSource(aSourceName, aTextureIndex);
    } catch (IOException e) {
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Could not load TRN data", this, e);
      }
      throw new UncheckedIOException("Could not load TRN data " + aSourceName, e);
    }

    // DEBUG
    if (sLogger.isTraceEnabled()) {
      sLogger.trace("--- " + aSourceName + " ---");
      sLogger.trace("Geometry:");
      for (int i = 0; i < geometry.getLevelCount(); i++) {
        sLogger.trace("L" + i + ": " + geometry.getWidth(i) + " x " + geometry.getHeight(i));
      }
      sLogger.trace("Texture:");
      for (int i = 0; i < texture.getLevelCount(); i++) {
        sLogger.trace("L" + i + ": " + texture.getWidth(i) + " x " + texture.getHeight(i));
      }
    }

    // Extract variables based on data
    fBounds = geometry.getBounds();

    // The larger of the two rounded-up sides of texture level 0. This keeps tiles square when the
    // source image is not.
    int outputSize = Math.max(TLinEarthTileSetUtil.roundUpPow2(texture.getWidth(0)),
                              TLinEarthTileSetUtil.roundUpPow2(texture.getHeight(0)));
    if (sLogger.isTraceEnabled()) {
      sLogger.trace("outputSize = " + outputSize);
    }

    int size = outputSize;
    int levels = 0;
    // Counts the halvings needed to bring the image side down to IMAGE_TILE_SIZE. For example, a
    // 4096 side halves 5 times to reach 128, giving 5 levels. Level 4 then has 32 tiles per side,
    // and 32 × 128 is 4096. A side of 128 or less gives 0 levels.
    while (size > IMAGE_TILE_SIZE) {
      if (sLogger.isTraceEnabled()) {
        sLogger.trace("size = " + size);
      }

      size /= 2;
      levels++;
    }
    levelCount = levels;
    
    if (sLogger.isTraceEnabled()) {
      sLogger.trace("levels = " + levelCount);
    }

    // init coverages
    terrainCoverage = new TrnCoverage(this, "Terrain geometry", ILcdEarthTileSetCoverage.CoverageType.GEOMETRY, new TLcdEarthTileFormat(TLcdEarthTexturedTerrainTileVertexArray.class), (ILcdGeoReference) geometry.getModelReference(), TERRAIN_TILE_SIZE);
    imageCoverage = new TrnCoverage(this, "Image", ILcdEarthTileSetCoverage.CoverageType.IMAGE, new TLcdEarthTileFormat(BufferedImage.class), (ILcdGeoReference) geometry.getModelReference(), IMAGE_TILE_SIZE);
    // The elevation tile size of 16 equals TERRAIN_TILE_SIZE - 1, the resampled grid width
    // produced by createElevationData.
    elevationCoverage = new TrnCoverage(this, "Elevation", ILcdEarthTileSetCoverage.CoverageType.ELEVATION, new TLcdEarthTileFormat(TLcdEarthElevationData.class), (ILcdGeoReference) geometry.getModelReference(), 16);
  }

  public ILcdEarthRasterTileSetCoverage getTexturedTerrainCoverage() {
    return terrainCoverage;
  }

  public ILcdEarthRasterTileSetCoverage getImageCoverage() {
    return imageCoverage;
  }

  public ILcdEarthRasterTileSetCoverage getElevationCoverage() {
    return elevationCoverage;
  }

  // Produces the tile synchronously and passes it to the callback right away
  @Override
  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                          ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                          TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    ALcdEarthTile tile;
    try {
      tile = produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aContext);
    } catch (IOException e) {
      TLinEarthTileSetUtil.reportTileOperationException(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aCallback, aContext, e);
      return;
    }
    // aMode is ignored. An unknown coverage throws before the callback is reached.
    aCallback.tileAvailable(tile, aContext);
  }

  // Create texture data for a tile
  private TLcdEarthTextureData createTextureData(int aLevel, int aTileX, int aTileY) throws IOException {
    return createTextureData(getTileImage(aLevel, aTileX, aTileY));
  }

  /**
   * Creates the texture data of a byte image (rows flipped for OpenGL); the converted terrain tile set uses it too.
   */
  public static TLcdEarthTextureData createTextureData(BufferedImage image) {
    int components = image.getRaster().getNumBands();

    // Get byte data from image
    byte[] data = ((DataBufferByte) image.getData().getDataBuffer()).getData();
    ByteBuffer buffer = ByteBuffer.allocate(data.length);

    // Flip data (OpenGL origin is at bottom left)
    for (int ln = image.getHeight() - 1; ln >= 0; ln--) {
      buffer.put(data, ln * image.getWidth() * components, image.getWidth() * components);
    }

    // Get ready to read
    buffer.rewind();

    // Determine texture properties (GL enum values for internal format, pixel format and data type)
    return new TLcdEarthTextureData(ILcdGL.GL_RGB8,
                                    image.getWidth(),
                                    image.getHeight(),
                                    0,
                                    components == 4 ? 32768 : 32992,
                                    5121,
                                    false,
                                    false,
                                    buffer);

  }

  // Create image for a tile
  private BufferedImage getTileImage(int aLevel, int aTileX, int aTileY) throws IOException {

    // Calculate texture source level resolutions
    int target_w = getTilesPerSide(aLevel) * IMAGE_TILE_SIZE;
    int level = texture.getLevelCount() - 1;
    // Starts at the last texture level and steps toward level 0 until either side reaches
    // target_w. Level 0 is used when no level does.
    while ((texture.getWidth(level) < target_w) && (texture.getHeight(level) < target_w) && (level > 0)) {
      level--;
    }
    int actual_w = texture.getWidth(level);
    int actual_h = texture.getHeight(level);

    // Calculate clipping rectangle
    int vx0 = aTileX * IMAGE_TILE_SIZE;
    int vy0 = aTileY * IMAGE_TILE_SIZE;
    int vx1 = Math.min(target_w, (aTileX + 1) * IMAGE_TILE_SIZE);
    int vy1 = Math.min(target_w, (aTileY + 1) * IMAGE_TILE_SIZE);

    // Calculate scaled clipping rectangle
    // !!! - 1 to make sure we don't go out of bounds
    vx0 = vx0 * actual_w / target_w;
    vx1 = vx1 * actual_w / target_w - 1;
    vy0 = vy0 * actual_h / target_w;
    vy1 = vy1 * actual_h / target_w - 1;

    BufferedImage image;

    // Render image
    try {
      // The output is always IMAGE_TILE_SIZE square, whatever the size of the source region.
      image = texture.renderRegion(level, vx0, vy0, vx1, vy1, IMAGE_TILE_SIZE, IMAGE_TILE_SIZE);
    } catch (IOException e) {
      // On I/O failure or interruption, the tile cannot be made and the caller is told why.
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Could not get image for tile L" + aLevel + " [" + aTileX + "," + aTileY + "]", e);
      }
      throw e;
    } catch (InterruptedException e) {
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Could not get image for tile L" + aLevel + " [" + aTileX + "," + aTileY + "]", e);
      }
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while getting the image for tile L" + aLevel + " [" + aTileX + "," + aTileY + "]");
    }

    // Return image
    return image;

  }

  // Create vertices for a tile
  private TLcdEarthTerrainTileVertexArray createTerrainVertexArray(int aLevel, int aTileX, int aTileY, ILcdGeoReference aDestinationReference) {

    // Calculate terrain source level resolutions
    int target_w = getTilesPerSide(aLevel) * (TERRAIN_TILE_SIZE - 1) + 1;
    int level = geometry.getLevelCount() - 1;
    // Starts at the last source level and steps toward level 0 until either side reaches target_w.
    // Level 0 is used when no level does.
    while ((geometry.getWidth(level) < target_w) && (geometry.getHeight(level) < target_w) && (level > 0)) {
      level--;
    }
    int actual_w = geometry.getWidth(level);
    int actual_h = geometry.getHeight(level);
    int sourceLevel = level;
    TLcdXYZPoint tempPoint1 = new TLcdXYZPoint();
    return createTerrainVertexArray((ILcdGeoReference) geometry.getModelReference(), aDestinationReference, (x, y) -> {
      // Calculate source vertex location
      double vx = ((double) (aTileX * (TERRAIN_TILE_SIZE - 1) + x)) * (actual_w - 1) / (target_w - 1);
      double vy = ((double) (aTileY * (TERRAIN_TILE_SIZE - 1) + y)) * (actual_h - 1) / (target_w - 1);

      // Interpolate source vertex
      try {
        // tempPoint1 is reused across vertices, so after a failure it still holds the previous
        // vertex's value. The same applies to tempPoint2 after a failed transformation.
        geometry.interpolateVertex(sourceLevel, vx, vy, tempPoint1);
      } catch (IOException e) {
        if (sLogger.isDebugEnabled()) {
          sLogger.debug("Could not get vertex [" + x + "," + y + "] for tile L" + aLevel + " [" + aTileX + "," + aTileY + "]", e);
        }
      } catch (InterruptedException e) {
        if (sLogger.isDebugEnabled()) {
          sLogger.debug("Could not get vertex [" + x + "," + y + "] for tile L" + aLevel + " [" + aTileX + "," + aTileY + "]", e);
        }
        Thread.currentThread().interrupt();
      }
      return tempPoint1;
    });
  }

  /**
   * Creates a tile of 17 x 17 vertices (GL_T2F_N3F_V3F, texture coordinates over the tile) from the point
   * aSourcePoint gives per column and row, in the destination reference; the converted terrain tile set uses it too.
   */
  public static TLcdEarthTerrainTileVertexArray createTerrainVertexArray(ILcdGeoReference aSourceReference, ILcdGeoReference aDestinationReference,
                                                                         BiFunction<Integer, Integer, ILcdPoint> aSourcePoint) {
    // Allocate storage for vertex data
    int components = 3 + 2 + 3;//position + tex coords + normal
    // Interleaved layout: texture coordinates, normal, position (GL_T2F_N3F_V3F)
    int format = 10795;
    // Holds 17 × 17 vertices × 8 floats = 2312 floats.
    FloatBuffer vertices = FloatBuffer.allocate(TERRAIN_TILE_SIZE * TERRAIN_TILE_SIZE * components);

    // Create geographic transformation
    TLcdGeoReference2GeoReference g2g = new TLcdGeoReference2GeoReference(aSourceReference, aDestinationReference);

    // Variables to calculate bounding box and normal
    TLcdXYZBounds bounds = null;
    TLcdXYZPoint origin = null;
    TLcdXYZPoint tempPoint2 = new TLcdXYZPoint();

    // Generate vertices
    for (int y = 0; y < TERRAIN_TILE_SIZE; y++) {
      for (int x = 0; x < TERRAIN_TILE_SIZE; x++) {
        ILcdPoint tempPoint1 = aSourcePoint.apply(x, y);

        // Transform to destination reference
        try {
          g2g.sourcePoint2destinationSFCT(tempPoint1, tempPoint2);
        } catch (TLcdOutOfBoundsException e) {
          if (sLogger.isDebugEnabled()) {
            sLogger.debug("Could not transform vertex [" + x + "," + y + "]", e);
          }
        }

        // Create/enlarge bounding box
        if (bounds == null) {
          bounds = new TLcdXYZBounds(tempPoint2, 0.0, 0.0, 0.0);
          // Because the origin is always (0,0,0), the positions written below are absolute
          // coordinates in the destination reference.
          origin = new TLcdXYZPoint(); // for the moment, the origin is simply the (0,0,0) point
        } else {
          bounds.setToIncludePoint3D(tempPoint2);
        }

        // Vertex byte storage
        // First texture coordinates
        vertices.put(((float) x) / (TERRAIN_TILE_SIZE - 1));
        vertices.put(((float) y) / (TERRAIN_TILE_SIZE - 1));

        // Then normal
        Vector3d v = new Vector3d(tempPoint2.getX(),
                                  tempPoint2.getY(),
                                  tempPoint2.getZ());
        v.normalize();
        vertices.put((float) v.x);
        vertices.put((float) v.y);
        vertices.put((float) v.z);

        // Finally vertex position, relative to the origin
        vertices.put((float) (tempPoint2.getX() - origin.getX()));
        vertices.put((float) (tempPoint2.getY() - origin.getY()));
        vertices.put((float) (tempPoint2.getZ() - origin.getZ()));

      }
    }
    // Get ready to read
    vertices.rewind();

    // Create vertex array
    TLcdEarthTerrainTileVertexArray va = new TLcdEarthTerrainTileVertexArray();
    va.setBounds(bounds);
    va.setCoordinateOrigin(origin);
    va.setVertices(vertices);
    va.setVertexFormat(format);
    // Together with tile width 17, this tells the consumer how to lay the vertex grid out as
    // triangles.
    va.setPrimitiveType(4); // GL_TRIANGLES
    va.setTileWidth(TERRAIN_TILE_SIZE);
    va.setHasCurtains(false);

    return va;

  }

  // Create elevation data for a tile
  private TLcdEarthElevationData createElevationData(int aLevel, int aTileX, int aTileY, ILcd3DEditableBounds aBoundsSFCT) {

    //Create vertex array with the terrain
    TLcdEarthTerrainTileVertexArray va = createTerrainVertexArray(aLevel, aTileX, aTileY, getTileSetReference());
    //Adapter to access the elevation vertices as a list of points
    TLinEarthVertexArray2VertexList vaList = new TLinEarthVertexArray2VertexList(va);
    //create resampled grid
    int resampledWidth = TERRAIN_TILE_SIZE - 1;
    double[] resampledElevations = new double[resampledWidth * resampledWidth];
    //point to reuse when accessing elevations
    TLcdXYZPoint tempPoint = new TLcdXYZPoint();

    //Resample the terrain grid by averaging each two-by-two block of elevations
    for (int j0 = 0; j0 < resampledWidth; j0++) {
      for (int i0 = 0; i0 < resampledWidth; i0++) {
        //indices
        int i1 = i0 + 1;
        int j1 = j0 + 1;
        //elevations
        vaList.getPoint(i0 + j0 * TERRAIN_TILE_SIZE, tempPoint);
        double e00 = tempPoint.getZ();
        vaList.getPoint(i1 + j0 * TERRAIN_TILE_SIZE, tempPoint);
        double e10 = tempPoint.getZ();
        vaList.getPoint(i0 + j1 * TERRAIN_TILE_SIZE, tempPoint);
        double e01 = tempPoint.getZ();
        vaList.getPoint(i1 + j1 * TERRAIN_TILE_SIZE, tempPoint);
        double e11 = tempPoint.getZ();
        //average the elevations into an entry of the resampled grid
        resampledElevations[i0 + j0 * resampledWidth] = (e00 + e10 + e01 + e11) * 0.25;
      }
    }
    aBoundsSFCT.move3D(va.getBounds().getLocation());
    aBoundsSFCT.setWidth(va.getBounds().getWidth());
    aBoundsSFCT.setHeight(va.getBounds().getHeight());
    aBoundsSFCT.setDepth(va.getBounds().getDepth());

    return new TLcdEarthElevationData(resampledElevations, resampledWidth, resampledWidth);
  }

  @Override
  public void dispose() {
    // After dispose, producing tiles or calling getTileSetReference dereferences these null
    // fields.
    geometry = null;
    texture = null;
  }

  @Override
  public ILcdBounds getBounds() {
    return fBounds;
  }

  @Override
  public int getLevelCount() {
    return levelCount;
  }

  @Override
  public long getTileRowCount(int aLevel) {
    return getTilesPerSide(aLevel);
  }

  @Override
  public long getTileColumnCount(int aLevel) {
    return getTilesPerSide(aLevel);
  }

  private int getTilesPerSide(int aLevel) {
    // Level 0 has 2 tiles per side and level 4 has 32. The shift only stays within int range for
    // aLevel up to 29.
    return (1 << (aLevel + 1));
  }

  @Override
  public int getTileSetCoverageCount() {
    return 3;
  }

  @Override
  public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
    switch (aIndex) {
    case 0:
      return terrainCoverage;
    case 1:
      return imageCoverage;
    case 2:
      return elevationCoverage;
    default:
      // Indices outside 0 to 2 give null.
      return null;
    }
  }

  public boolean containsTileSetCoverage(String aCoverageName) {
    for (int i = 0; i < getTileSetCoverageCount(); i++) {
      // aCoverageName must be non-null, since equals is called on it.
      if (aCoverageName.equals(getTileSetCoverage(i).getName())) {
        return true;
      }
    }
    return false;
  }

  public ILcdEarthTileSetCoverage getTileSetCoverage(String aCoverageName) {
    for (int i = 0; i < getTileSetCoverageCount(); i++) {
      ILcdEarthTileSetCoverage coverage = getTileSetCoverage(i);
      if (aCoverageName.equals(coverage.getName())) {
        return coverage;
      }
    }
    return null;
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    //The tile is handed back to the callback unchanged
    aCallback.tileAvailable(aTile, aContext);
  }

  /* Returns the given tile unchanged.
   */
  public ALcdEarthTile updateTile(ALcdEarthTile aEarthTile, Object aContext) throws IOException {
    return aEarthTile;
  }

  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Nothing to do
  }

  /* Produces a tile of the given coverage synchronously.
   */
  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY,
                                   ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                                   Object aContext) throws IOException {

    // Coverages are matched against the three fields with equals; any other coverage raises
    // IllegalArgumentException.
    if (terrainCoverage.equals(aCoverage)) {

      // Tile coordinates are narrowed from long to int.
      TLcdEarthTerrainTileVertexArray va = createTerrainVertexArray(aLevel, (int) aX, (int) aY, aGeoReference);
      TLcdEarthTextureData td = createTextureData(aLevel, (int) aX, (int) aY);
      TLcdEarthTexturedTerrainTileVertexArray mesh = new TLcdEarthTexturedTerrainTileVertexArray();
      mesh.setVertexArray(va);
      mesh.setTextureData(td);

      return new TLinEarthMinNoDataTile(va.getBounds(),
                                        mesh,
                                        aLevel, aX, aY,
                                        aCoverage,
                                        aGeoReference,
                                        aCoverage.getNativeFormat());

    } else if (imageCoverage.equals(aCoverage)) {

      TLcdXYBounds bounds = new TLcdXYBounds();
      // Image tile bounds come from the tile grid, whereas terrain tile bounds come from the
      // generated vertices.
      TLinEarthTileSetUtil.getTileBoundsSFCT(this, aLevel, aX, aY, bounds);

      BufferedImage image = getTileImage(aLevel, (int) aX, (int) aY);

      return new TLinEarthMinNoDataTile(bounds,
                                        image,
                                        aLevel, aX, aY,
                                        aCoverage,
                                        aGeoReference,
                                        aCoverage.getNativeFormat());

    } else if (elevationCoverage.equals(aCoverage)) {
      
      TLcdXYZBounds bounds = new TLcdXYZBounds();
      TLcdEarthElevationData elevationData = createElevationData(aLevel, (int) aX, (int) aY, bounds);
      return new TLinEarthMinNoDataTile(bounds,
                                        elevationData,
                                        aLevel, aX, aY,
                                        aCoverage,
                                        aGeoReference,
                                        aCoverage.getNativeFormat());

    } else {

      throw new IllegalArgumentException("Not a coverage of this tileset [" + aCoverage + "]");

    }

  }

  public boolean containsTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY,
                              Object aContext) throws IOException {
    // Builds the whole tile just to answer the question. For the three coverages the result is
    // never null, so this returns true or throws.
    ALcdEarthTile earthTile = produceTile(aCoverage, aLevel, aX, aY,
                                          aCoverage.getNativeGeoReference(), aCoverage.getNativeFormat(),
                                          aContext);
    return earthTile != null;
  }

  @Override
  public boolean isGeoReferenceSupported(ILcdEarthTileSetCoverage aCoverage,
                                         ILcdGeoReference aGeoReference) {
    // Terrain accepts any reference reachable from the native one; image and elevation accept only
    // the native reference.
    if (terrainCoverage.equals(aCoverage)) {
      return aCoverage.getNativeGeoReference().equals(aGeoReference) ||
             new TLcdGeoReference2GeoReference(aCoverage.getNativeGeoReference(),
                                               aGeoReference).isValid();
    } else if (imageCoverage.equals(aCoverage)) {
      return aCoverage.getNativeGeoReference().equals(aGeoReference);
    } else if (elevationCoverage.equals(aCoverage)) {
      return aCoverage.getNativeGeoReference().equals(aGeoReference);
    }
    return false;
  }

  @Override
  public boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage,
                                   TLcdEarthTileFormat aFormat) {
    // Also accepts a requested class that is a supertype of the native one; for example, Object
    // accepts the BufferedImage coverage.
    return aCoverage.getNativeFormat().equals(aFormat) ||
           (
                   aCoverage.getNativeFormat().getFormatClass() != null &&
                   aFormat.getFormatClass() != null &&
                   aFormat.getFormatClass().isAssignableFrom(aCoverage.getNativeFormat().getFormatClass())
           );
  }

  /**
   * Returns the ILcdGeoReference of this tileset, i.e. the reference of the data.
   */
  public ILcdGeoReference getTileSetReference() {
    return (ILcdGeoReference) geometry.getModelReference();

  }

  private static class TrnCoverage extends TLinEarthRasterTileSetCoverage {
    public TrnCoverage(TLcdEarthGLTrnTileSet aTileSet, String aName,
                       ILcdEarthTileSetCoverage.CoverageType aCoverageType, TLcdEarthTileFormat aDataFormat,
                       ILcdGeoReference aGeoReference,
                       int aTileSize) {
      // Tiles are square: the same size is used for width and height.
      super(aTileSet, aName, aCoverageType, aDataFormat, aGeoReference, aTileSize, aTileSize);
    }
  }

}
