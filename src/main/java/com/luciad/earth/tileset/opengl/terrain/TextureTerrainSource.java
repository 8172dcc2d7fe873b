/*
 * Renders rectangular regions of one texture of a multilevel tiled terrain as images at a chosen
 * level of detail. The constructor opens the texture tile source for the given index, sets
 * per-level tile sizes that double toward level 0 and reads the texture's compression format
 * property. renderRegion finds the tiles covering the region and fetches each through getTile,
 * which serves it from an LRU cache or reads it into a pooled byte buffer and converts it with
 * decodeTile. renderRegion then draws the tiles into one image and rescales it when another size
 * is asked for. renderRegion is synchronized because the cache is shared.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.format.raster.terrain.ILcdMultiLevelTiledTerrain;
import com.luciad.format.raster.terrain.TLcdTerrainModelDecoder;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLDataDescriptor;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLFileTileSource;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLPrefetchDataBufferByte;
import com.luciad.internal.util.TLinLRUCache;
import com.luciad.model.ILcdModel;
import com.luciad.model.ILcdModelReference;
import com.luciad.shape.ILcdBounds;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

class TextureTerrainSource {
  private final TLcdGLFileTileSource fileTileSource;
  private final ILcdMultiLevelTiledTerrain terrain;
  private final PrefetchBufferPools bufferPools;
  private final ILcdModel model;

  private final int levelCount;
  private final int[] levelWidths;
  private final int[] levelHeights;
  private final int[] tileSizes;
  /**
   * Holds up to 50 decoded tile images keyed by level and tile position.
   */
  private final TLinLRUCache<TileKey, BufferedImage> tileCache;

  private final int compressionFormat;

  public TextureTerrainSource(String aSourceName, int aTextureIndex) throws IOException {
    TLcdTerrainModelDecoder decoder = new TLcdTerrainModelDecoder();
    model = decoder.decode(aSourceName);
    terrain = (ILcdMultiLevelTiledTerrain) model.elements().nextElement();
    fileTileSource = TLcdGLFileTileSource.createTextureTileSource(terrain, aSourceName, aTextureIndex);
    TLcdGLDataDescriptor descriptor = fileTileSource.getDescriptor();
    bufferPools = new PrefetchBufferPools(descriptor);

    levelCount = descriptor.getLevelCount();
    levelWidths = new int[levelCount];
    levelHeights = new int[levelCount];
    tileSizes = new int[levelCount];

    for (int i = 0; i < levelCount; i++) {
      // Level 0 is the finest level. With 3 levels the tile sizes are 4, 2 and 1 pixels,
      // halving with each coarser level.
      tileSizes[i] = 1 << (levelCount - 1 - i);
      levelWidths[i] = tileSizes[i] * descriptor.getTileGridWidth();
      levelHeights[i] = tileSizes[i] * descriptor.getTileGridHeight();
    }

    // A missing property yields format 0, which takes decodeTile's raw-pixel path; a non-numeric
    // value throws NumberFormatException.
    compressionFormat = Integer.valueOf(terrain.getProperty("texture" + aTextureIndex + ".compression_format", "0"));

    tileCache = new TLinLRUCache<TileKey, BufferedImage>(50);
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

  /**
   * Create a bufferedimage of the region.
   *
   * @param aLevel LOD level
   * @param aX0 lefthand start pixel of the region to extract
   * @param aY0 start row of the region to extract
   * @param aX1 right end pixel of the region to extract
   * @param aY1 end row of the region to extract
   * @param aWidth width of the image to return
   * @param aHeight height of the image to return
   */
  public synchronized BufferedImage renderRegion(int aLevel, int aX0, int aY0, int aX1, int aY1, int aWidth, int aHeight) throws IOException, InterruptedException {
    int tileSize = tileSizes[aLevel];

    // Bounds are inclusive pixel positions. With 4-pixel tiles, x from 5 to 13 covers tiles 1 to 3
    // in a 9-pixel-wide image, and tile 1 is drawn at -1, so its first column is clipped.
    int tileX0 = aX0 / tileSize;
    int tileX1 = aX1 / tileSize;
    int tileY0 = aY0 / tileSize;
    int tileY1 = aY1 / tileSize;

    BufferedImage image = new BufferedImage(aX1 - aX0 + 1, aY1 - aY0 + 1, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g2d = (Graphics2D) image.getGraphics();
    // Flipping the y axis puts pixel row aY0 on the image's bottom row, so higher rows are drawn
    // higher in the image.
    g2d.translate(0, image.getHeight());
    g2d.scale(1, -1);
    for (int y = tileY0; y <= tileY1; y++) {
      for (int x = tileX0; x <= tileX1; x++) {
        BufferedImage tile = getTile(aLevel, tileSize, x, y);
        int tx = x * tileSize - aX0;
        int ty = y * tileSize - aY0;
        g2d.drawImage(tile, tx, ty, null);
      }
    }
    g2d.dispose();

    // rescale if necessary
    if (aWidth != image.getWidth() || aHeight != image.getHeight()) {
      BufferedImage scaled = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_4BYTE_ABGR);
      g2d = (Graphics2D) scaled.getGraphics();
      g2d.drawImage(image, 0, 0, aWidth, aHeight, null);
      g2d.dispose();

      return scaled;
    } else {
      return image;
    }
  }

  private BufferedImage getTile(int aLevel, int aTileSize, int aX, int aY) throws InterruptedException, IOException {
    TileKey key = new TileKey(aLevel, aX, aY);
    BufferedImage tile = tileCache.get(key);
    if (tile == null) {
      TLcdGLPrefetchDataBufferByte buffer = null;
      try {
        buffer = (TLcdGLPrefetchDataBufferByte) bufferPools.acquire(aLevel);
        fileTileSource.getTile(aX, aY, aLevel, buffer);
        tile = decodeTile(buffer.getChunk(0), aTileSize);

        // Tiles in the block-compressed format are mirrored top to bottom before caching, so the
        // flip is paid once per cached tile.
        if (compressionFormat == 33776) {
          BufferedImage flip = new BufferedImage(tile.getWidth(), tile.getHeight(), tile.getType());
          Graphics2D g2d = (Graphics2D) flip.getGraphics();
          g2d.translate(0, flip.getHeight());
          g2d.scale(1, -1);
          g2d.drawImage(tile, 0, 0, null);
          g2d.dispose();

          tile = flip;
        }
      } finally {
        // The decoded image no longer refers to the chunk, so the buffer goes back to the pool
        // here, also when the read or decode fails.
        if (buffer != null) {
          buffer.unlock();
        }
      }
      tileCache.put(key, tile);
    }
    return tile;
  }

  private BufferedImage decodeTile(byte[] aChunk, int aTileSize) throws IOException {
    // Only this format value goes through DxtDecoder, with a fresh reader that reads the blocks
    // little-endian; every other value is read as raw pixels.
    if (compressionFormat == 33776) {
      ByteArrayInputStream stream = new ByteArrayInputStream(aChunk);
      EndianDataReader reader = new EndianDataReader(stream);
      BufferedImage image = DxtDecoder.decode(aTileSize, aTileSize, aChunk.length, reader);
      stream.close();

      return image;
    } else {
      // Raw tiles hold three samples per pixel, set in the raster's band order, so setPixels needs
      // at least aTileSize * aTileSize * 3 bytes in the chunk.
      BufferedImage image = new BufferedImage(aTileSize, aTileSize, BufferedImage.TYPE_3BYTE_BGR);

      int[] array = new int[aChunk.length];
      for (int i = 0; i < aChunk.length; i++) {
        array[i] = aChunk[i];
      }
      image.getRaster().setPixels(0, 0, aTileSize, aTileSize, array);

      return image;
    }
  }

  /**
   * Value key on level and tile position, so a freshly built key finds the cached image.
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
