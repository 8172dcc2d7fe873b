// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain.opengl.io;

import com.luciad.format.raster.terrain.ILcdMultiLevelTiledTerrain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;

/**
 * Reads the tiles of a terrain repository's geometry or texture files, NAME.geometry.LEVEL.bin or
 * NAME.textureI.LEVEL.bin beside NAME.trn; level 0 is the finest, tiles are stored row by row.
 */
public class TLcdGLFileTileSource {
  private final String fFilePrefix;
  private final TLcdGLDataDescriptor fDescriptor;
  private final int fElementBytes;

  private TLcdGLFileTileSource(String aFilePrefix, TLcdGLDataDescriptor aDescriptor, int aElementBytes) {
    fFilePrefix = aFilePrefix;
    fDescriptor = aDescriptor;
    fElementBytes = aElementBytes;
  }

  /** A source of tiles of 3*n*n floats (x, y, z per vertex), n = (N0 - 1) / 2^level + 1. */
  public static TLcdGLFileTileSource createGeometryTileSource(ILcdMultiLevelTiledTerrain aTerrain, String aSourceName) throws IOException {
    int[] grid = ints(aTerrain, "geometry.grid");
    int levels = ints(aTerrain, "geometry.levels")[0];
    int n0 = ints(aTerrain, "geometry.tile_size")[0];
    int[] sizes = new int[levels];
    for (int level = 0; level < levels; level++) {
      int n = (n0 - 1) / (1 << level) + 1;
      sizes[level] = 3 * n * n;
    }
    return new TLcdGLFileTileSource(prefix(aSourceName) + ".geometry.", new TLcdGLDataDescriptor(Float.class, grid[0], grid[1], sizes), 4);
  }

  /** A source of tiles of n*n RGB pixels (n*n*3 bytes raw, n*n/2 bytes DXT1), n = 2^(levels - 1 - level). */
  public static TLcdGLFileTileSource createTextureTileSource(ILcdMultiLevelTiledTerrain aTerrain, String aSourceName, int aTextureIndex) throws IOException {
    int count = ints(aTerrain, "texture.count")[0];
    if (aTextureIndex < 0 || aTextureIndex >= count) {
      throw new IOException("No texture " + aTextureIndex + " in " + aSourceName);
    }
    String key = "texture" + aTextureIndex;
    int[] grid = ints(aTerrain, key + ".grid");
    int levels = ints(aTerrain, key + ".levels")[0];
    boolean dxt1 = ints(aTerrain, key + ".compression_format")[0] == 33776;
    int[] sizes = new int[levels];
    for (int level = 0; level < levels; level++) {
      int n = 1 << (levels - 1 - level);
      sizes[level] = dxt1 ? n * n / 2 : n * n * 3;
    }
    return new TLcdGLFileTileSource(prefix(aSourceName) + "." + key + ".", new TLcdGLDataDescriptor(Byte.class, grid[0], grid[1], sizes), 1);
  }

  public TLcdGLDataDescriptor getDescriptor() {
    return fDescriptor;
  }

  /** Reads tile (aX, aY) of aLevel into chunk 0 of aBuffer. */
  public void getTile(int aX, int aY, int aLevel, ALcdGLPrefetchDataBuffer aBuffer) throws IOException {
    if (aX < 0 || aY < 0 || aX >= fDescriptor.getTileGridWidth() || aY >= fDescriptor.getTileGridHeight()) {
      throw new IOException("No tile (" + aX + ", " + aY + ") at level " + aLevel);
    }
    int tileBytes = fDescriptor.getSize(aLevel) * fElementBytes;
    ByteBuffer data = ByteBuffer.allocate(tileBytes).order(ByteOrder.LITTLE_ENDIAN);
    try (FileChannel channel = FileChannel.open(Paths.get(fFilePrefix + aLevel + ".bin"))) {
      long position = ((long) aY * fDescriptor.getTileGridWidth() + aX) * tileBytes;
      while (data.hasRemaining()) {
        if (channel.read(data, position + data.position()) < 0) {
          throw new IOException("Truncated tile file " + fFilePrefix + aLevel + ".bin");
        }
      }
    }
    data.flip();
    aBuffer.fill(0, data);
  }

  private static String prefix(String aSourceName) {
    return aSourceName.endsWith(".trn") ? aSourceName.substring(0, aSourceName.length() - 4) : aSourceName;
  }

  private static int[] ints(ILcdMultiLevelTiledTerrain aTerrain, String aKey) throws IOException {
    String value = aTerrain.getProperty(aKey, null);
    if (value == null) {
      throw new IOException("Missing terrain property " + aKey);
    }
    String[] parts = value.trim().split("\\s+");
    int[] result = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      result[i] = Integer.parseInt(parts[i]);
    }
    return result;
  }
}
