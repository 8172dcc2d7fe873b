/*
 * Answers elevation queries on a multilevel tiled terrain decoded from a source name, returning
 * bilinearly interpolated 3D vertices at fractional grid positions within a level. The constructor
 * derives per-level tile and grid sizes from the geometry tile source's descriptor.
 * interpolateVertex samples four neighbouring grid vertices through loadVertex and blends them
 * with lerp. loadVertex maps a level-wide grid position to a tile and a vertex inside that tile,
 * and fills an LRU cache of tile arrays by reading each missing tile into a pooled float buffer.
 * interpolateVertex is synchronized because the four corner points and the cache are shared
 * between calls.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.format.raster.terrain.ILcdMultiLevelTiledTerrain;
import com.luciad.format.raster.terrain.TLcdTerrainModelDecoder;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLDataDescriptor;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLFileTileSource;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLPrefetchDataBufferFloat;
import com.luciad.internal.util.TLinLRUCache;
import com.luciad.model.ILcdModel;
import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGridReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;

import java.io.IOException;

class ElevationTerrainSource {
  private final TLcdGLFileTileSource fileTileSource;
  private final ILcdMultiLevelTiledTerrain terrain;
  private final PrefetchBufferPools bufferPools;
  private final TLcdGLDataDescriptor descriptor;
  private final ILcdModel model;

  private final int levelCount;
  private final int[] levelWidths;
  private final int[] levelHeights;
  private final int[] tileSizes;
  private final double unitOfMeasure;

  /**
   * Holds up to 100 tiles of cloned vertex data, keyed by level and tile position, so repeated
   * lookups in one tile read the file once while the tile stays cached.
   */
  private final TLinLRUCache<TileKey, float[]> tileCache;

  // pool of vertex points, used by interpolateVertex
  private TLcdXYZPoint lowerLeft = new TLcdXYZPoint();
  private TLcdXYZPoint lowerRight = new TLcdXYZPoint();
  private TLcdXYZPoint upperRight = new TLcdXYZPoint();
  private TLcdXYZPoint upperLeft = new TLcdXYZPoint();

  public ElevationTerrainSource(String aSourceName) throws IOException {
    TLcdTerrainModelDecoder decoder = new TLcdTerrainModelDecoder();
    model = decoder.decode(aSourceName);

    ILcdModelReference ref = model.getModelReference();
    if (ref instanceof ILcdGridReference) {
      unitOfMeasure = ((ILcdGridReference) ref).getUnitOfMeasure();
    } else {
      unitOfMeasure = 1.0;
    }

    terrain = (ILcdMultiLevelTiledTerrain) model.elements().nextElement();
    fileTileSource = TLcdGLFileTileSource.createGeometryTileSource(terrain, aSourceName);
    descriptor = fileTileSource.getDescriptor();
    bufferPools = new PrefetchBufferPools(descriptor);

    levelCount = descriptor.getLevelCount();
    levelWidths = new int[levelCount];
    levelHeights = new int[levelCount];
    tileSizes = new int[levelCount];

    for (int i = 0; i < levelCount; i++) {
      // Each vertex takes three floats, x, y and z, and tiles are square, so a size of 867 gives
      // sqrt(289) = 17 vertices per side.
      tileSizes[i] = (int) Math.sqrt(descriptor.getSize(i) / 3);

      // Neighbouring tiles share their border vertices, so each tile adds tileSize - 1 columns; 4
      // tiles of 17 give 1 + 16 * 4 = 65.
      levelWidths[i] = 1 + (tileSizes[i] - 1) * descriptor.getTileGridWidth();
      levelHeights[i] = 1 + (tileSizes[i] - 1) * descriptor.getTileGridHeight();
    }

    tileCache = new TLinLRUCache<TileKey, float[]>(100);
  }

  public ILcdBounds getBounds() {
    return terrain.getBounds();
  }

  public ILcdModelReference getModelReference() {
    return model.getModelReference();
  }

  public int getLevelCount() {
    return levelCount;
  }

  public int getWidth(int aLevel) {
    return levelWidths[aLevel];
  }

  public int getHeight(int aLevel) {
    return levelHeights[aLevel];
  }

  private void loadVertex(int aLevel, int aX, int aY, ILcd3DEditablePoint aVertexSFCT) throws IOException, InterruptedException {
    // terrain heights are stored in tile-local heights with overlapping borders
    // so the grid unit of each tile is actually one less than the tilesize
    int tileSize = tileSizes[aLevel] - 1;

    int tileX, vertX, tileY, vertY;

    // The last column belongs to the last tile's far edge, since plain division would point past
    // the grid. With 17-vertex tiles, x = 64 maps to tile 3, vertex 16, while x = 32 maps to tile
    // 2, vertex 0, which is the same height as tile 1, vertex 16.
    if (aX == levelWidths[aLevel] - 1) {
      tileX = descriptor.getTileGridWidth() - 1;
      vertX = tileSize;
    } else {
      tileX = aX / tileSize;
      vertX = aX % tileSize;
    }

    if (aY == levelHeights[aLevel] - 1) {
      tileY = descriptor.getTileGridHeight() - 1;
      vertY = tileSize;
    } else {
      tileY = aY / tileSize;
      vertY = aY % tileSize;
    }

    TileKey key = new TileKey(aLevel, tileX, tileY);
    float[] tile = tileCache.get(key);
    if (tile == null) {
      TLcdGLPrefetchDataBufferFloat buffer = null;
      try {
        buffer = (TLcdGLPrefetchDataBufferFloat) bufferPools.acquire(aLevel);
        fileTileSource.getTile(tileX, tileY, aLevel, buffer);
        // The chunk is cloned because unlock hands the buffer back to the pool, where the next
        // read can overwrite it.
        tile = buffer.getChunk(0).clone();
      } finally {
        // Unlocking in finally returns the buffer to its pool even when the read fails; otherwise
        // every failed read would remove a buffer from the pool for good.
        if (buffer != null) {
          buffer.unlock();
        }
      }

      tileCache.put(key, tile);
    }

    int offset = vertY * tileSizes[aLevel] + vertX;
    // Only z is scaled by the grid reference's unit of measure; x and y are used as stored.
    aVertexSFCT.move3D(tile[offset * 3 + 0], tile[offset * 3 + 1], tile[offset * 3 + 2] * unitOfMeasure);
  }

  public synchronized void interpolateVertex(int aLevel, double aX, double aY, ILcd3DEditablePoint aVertexSFCT) throws IOException, InterruptedException {
    int x = (int) Math.floor(aX);
    int y = (int) Math.floor(aY);

    int width = levelWidths[aLevel];
    int height = levelHeights[aLevel];

    double lerp_x = aX - x;
    double lerp_y = aY - y;

    loadVertex(aLevel, x, y, lowerLeft);

    if (lerp_x == 0 && lerp_y == 0) {
      aVertexSFCT.move3D(lowerLeft);
    }

    // Neighbours past the last column or row are clamped to it, so at the edge the right or upper
    // samples repeat the left or lower ones and the blend still works.
    loadVertex(aLevel, Math.min(x + 1, width - 1), y, lowerRight);
    loadVertex(aLevel, Math.min(x + 1, width - 1), Math.min(y + 1, height - 1), upperRight);
    loadVertex(aLevel, x, Math.min(y + 1, height - 1), upperLeft);

    // Order matters: the bottom-edge blend overwrites lowerLeft, and the top-edge blend overwrites
    // lowerRight only after lowerRight has been read. For example, aX = 2.25 weights column 2 by
    // 0.75 and column 3 by 0.25, then aY's fraction blends the two edges.
    lerp(lowerLeft, lowerRight, lerp_x, lowerLeft);
    lerp(upperLeft, upperRight, lerp_x, lowerRight);

    lerp(lowerLeft, lowerRight, lerp_y, aVertexSFCT);
  }

  private void lerp(ILcdPoint aP1, ILcdPoint aP2, double aLerp, ILcd3DEditablePoint aLerpedSFCT) {
    double dx = aP2.getX() - aP1.getX();
    double dy = aP2.getY() - aP1.getY();
    double dz = aP2.getZ() - aP1.getZ();

    aLerpedSFCT.move3D(aP1.getX() + dx * aLerp, aP1.getY() + dy * aLerp, aP1.getZ() + dz * aLerp);
  }

  /**
   * Value key on level and tile position, so a freshly built key finds the cached tile.
   */
  private static class TileKey {
    int level;
    int x;
    int y;

    public TileKey(int aLevel, int aX, int aY) {
      level = aLevel;
      x = aX;
      y = aY;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TileKey key = (TileKey) o;

      if (level != key.level) return false;
      if (x != key.x) return false;
      if (y != key.y) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = level;
      result = 31 * result + x;
      result = 31 * result + y;
      return result;
    }
  }
}
