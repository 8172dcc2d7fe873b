/*
 * Writes a terrain repository as files next to a .trn path. The constructor fixes the bounds and
 * the file prefix. Each geometry or texture call writes one .bin file per level and adds its keys
 * to a Properties header. write() stores that header, so it must come after the other calls.
 * Heights and colours come from callbacks sampled on regular lon/lat grids, and textures are
 * written either as raw RGB bytes or as 4x4 DXT1 blocks computed here.
 */
package com.luciad.earth.tileset.opengl.terrain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.DoubleBinaryOperator;

/**
 * Writes small terrain repositories (NAME.trn and its .bin files, see DESIGN.md): heights and
 * texture colours given as functions of lon/lat; textures raw RGB or DXT1.
 */
public class TrnRepositoryWriter {

  /** The colour 0xRRGGBB at a lon/lat. */
  public interface Colours {
    int rgb(double aLon, double aLat);
  }

  /**
   * Passed as aCompression and stored as the texture's compression_format; only DXT1 selects block
   * encoding, and any other value writes raw bytes.
   */
  public static final int RAW = 0;
  public static final int DXT1 = 33776;

  private final Properties header = new Properties();
  private final String prefix;
  private final double minLon, minLat, width, height;
  /**
   * Numbers the textures: the next texture call uses texture<textureCount> as its key prefix and
   * file name part.
   */
  private int textureCount;

  public TrnRepositoryWriter(File aTrnFile, double aMinLon, double aMinLat, double aWidth, double aHeight) {
    String path = aTrnFile.getPath();
    // Drops the last four characters, so the path is expected to end in .trn; data files become
    // prefix.geometry.L.bin and prefix.textureK.L.bin beside it.
    prefix = path.substring(0, path.length() - ".trn".length());
    minLon = aMinLon;
    minLat = aMinLat;
    width = aWidth;
    height = aHeight;
    header.setProperty("reference", "geodetic");
    header.setProperty("bounds", aMinLon + " " + aMinLat + " " + aWidth + " " + aHeight);
  }

  /** Writes aLevels geometry levels of aGridW x aGridH tiles, aTileSize0 vertices a side at level 0. */
  public TrnRepositoryWriter geometry(int aGridW, int aGridH, int aLevels, int aTileSize0, DoubleBinaryOperator aHeights) throws IOException {
    header.setProperty("geometry.grid", aGridW + " " + aGridH);
    header.setProperty("geometry.levels", "" + aLevels);
    header.setProperty("geometry.tile_size", "" + aTileSize0);
    for (int level = 0; level < aLevels; level++) {
      // Each coarser level halves the intervals: 17 vertices a side at level 0 give 16/2 + 1 = 9
      // at level 1.
      int n = (aTileSize0 - 1) / (1 << level) + 1;
      // Neighbouring tiles share their edge vertices, so a row of aGridW tiles has aGridW*(n-1)
      // intervals; width 2, two tiles and n 17 give 2/32 = 1/16 degree.
      double dLon = width / (aGridW * (n - 1)), dLat = height / (aGridH * (n - 1));
      // 12 bytes a vertex: lon, lat and height as floats, tiles row by row and, within a tile,
      // vertices row by row.
      ByteBuffer out = ByteBuffer.allocate(aGridW * aGridH * n * n * 12).order(ByteOrder.LITTLE_ENDIAN);
      for (int ty = 0; ty < aGridH; ty++) {
        for (int tx = 0; tx < aGridW; tx++) {
          for (int v = 0; v < n; v++) {
            for (int u = 0; u < n; u++) {
              // Vertex u of tile tx is global column tx*(n-1)+u, so the last column of one tile
              // equals the first column of the next.
              double lon = minLon + (tx * (n - 1) + u) * dLon, lat = minLat + (ty * (n - 1) + v) * dLat;
              out.putFloat((float) lon).putFloat((float) lat).putFloat((float) aHeights.applyAsDouble(lon, lat));
            }
          }
        }
      }
      Files.write(new File(prefix + ".geometry." + level + ".bin").toPath(), out.array());
    }
    return this;
  }

  /** Writes the next texture: aGridW x aGridH tiles, 2^(aLevels-1) pixels a side at level 0, RAW or DXT1. */
  public TrnRepositoryWriter texture(int aGridW, int aGridH, int aLevels, int aCompression, Colours aColours) throws IOException {
    String key = "texture" + textureCount++;
    header.setProperty("texture.count", "" + textureCount);
    header.setProperty(key + ".grid", aGridW + " " + aGridH);
    header.setProperty(key + ".levels", "" + aLevels);
    header.setProperty(key + ".compression_format", "" + aCompression);
    for (int level = 0; level < aLevels; level++) {
      // Level 0 is the finest: 9 levels give 256 pixels a side per tile at level 0, down to 1
      // pixel at level 8.
      int n = 1 << (aLevels - 1 - level);
      double dLon = width / (aGridW * n), dLat = height / (aGridH * n);
      try (OutputStream out = new FileOutputStream(prefix + "." + key + "." + level + ".bin")) {
        for (int ty = 0; ty < aGridH; ty++) {
          for (int tx = 0; tx < aGridW; tx++) {
            int[] rgb = new int[n * n];
            for (int i = 0; i < rgb.length; i++) {
              // Pixel i is column i%n and row i/n, sampled at its centre (+0.5) rather than at its
              // corner.
              rgb[i] = aColours.rgb(minLon + (tx * n + i % n + 0.5) * dLon, minLat + (ty * n + i / n + 0.5) * dLat);
            }
            out.write(aCompression == DXT1 ? dxt1(rgb, n) : raw(rgb));
          }
        }
      }
    }
    return this;
  }

  /** Writes the header; returns the path of the .trn file. */
  public String write() throws IOException {
    try (OutputStream out = new FileOutputStream(prefix + ".trn")) {
      // Properties.store writes the comment as a # line before the keys, which come in no fixed
      // order.
      header.store(out, "terrain repository");
    }
    return prefix + ".trn";
  }

  /**
   * Three bytes a pixel in R, G, B order; each cast keeps the low 8 bits of the shifted value, so
   * bits above 0xFFFFFF are ignored.
   */
  private static byte[] raw(int[] aRgb) {
    byte[] bytes = new byte[aRgb.length * 3];
    for (int i = 0; i < aRgb.length; i++) {
      bytes[3 * i] = (byte) (aRgb[i] >> 16);
      bytes[3 * i + 1] = (byte) (aRgb[i] >> 8);
      bytes[3 * i + 2] = (byte) aRgb[i];
    }
    return bytes;
  }

  // 4x4 blocks row by row, each: two RGB565 end colours (the larger first) and 2-bit codes, little endian.
  private static byte[] dxt1(int[] aRgb, int aN) {
    // 8 bytes for each 4x4 block, half a byte a pixel: n 256 gives 4096 blocks and 32768 bytes.
    ByteBuffer out = ByteBuffer.allocate(aN * aN / 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int by = 0; by + 4 <= aN; by += 4) {
      for (int bx = 0; bx + 4 <= aN; bx += 4) {
        // The end colours are the largest and the smallest RGB565 values in the block, compared as
        // plain numbers, so c0 >= c1 always holds.
        int c0 = 0, c1 = 0xFFFF;
        for (int i = 0; i < 16; i++) {
          int c = rgb565(aRgb[(by + i / 4) * aN + bx + i % 4]);
          c0 = Math.max(c0, c);
          c1 = Math.min(c1, c);
        }
        // Codes 0 and 1 are the end colours; codes 2 and 3 lie a third of the way from c0 and from
        // c1 towards the other end.
        int[][] palette = {unpack(c0), unpack(c1), mix(unpack(c0), unpack(c1), 2), mix(unpack(c1), unpack(c0), 2)};
        int bits = 0;
        // When both ends are equal, every code stays 0, which stands for that single colour.
        for (int i = 0; c0 != c1 && i < 16; i++) {
          int[] p = unpack(rgb565(aRgb[(by + i / 4) * aN + bx + i % 4]));
          int best = 0;
          for (int k = 1; k < 4; k++) {
            // Squared distance with a strict comparison, so a tie keeps the lower code.
            best = distance(p, palette[k]) < distance(p, palette[best]) ? k : best;
          }
          // Pixel i of the block takes bits 2i and 2i+1, with pixel 0 in the lowest bits.
          bits |= best << (2 * i);
        }
        out.putShort((short) c0).putShort((short) c1).putInt(bits);
      }
    }
    return out.array();
  }

  private static int rgb565(int aRgb) {
    // Keeps the top 5, 6 and 5 bits of red, green and blue: 0x808080 gives 16<<11 | 32<<5 | 16 =
    // 33808.
    return ((aRgb >> 19) & 31) << 11 | ((aRgb >> 10) & 63) << 5 | (aRgb >> 3) & 31;
  }

  private static int[] unpack(int a565) {
    // Shifts the fields back up without filling the low bits, so 33808 unpacks to 128, 128, 128.
    return new int[]{(a565 >> 11) << 3, ((a565 >> 5) & 63) << 2, (a565 & 31) << 3};
  }

  private static int[] mix(int[] aA, int[] aB, int aWeightA) {
    int[] result = new int[3];
    for (int i = 0; i < 3; i++) {
      // Rounded weighted mean: with weight 2, a 248 and b 0 give (496 + 0 + 1)/3 = 165.
      result[i] = (aWeightA * aA[i] + aB[i] + 1) / (aWeightA + 1);
    }
    return result;
  }

  private static int distance(int[] aA, int[] aB) {
    return (aA[0] - aB[0]) * (aA[0] - aB[0]) + (aA[1] - aB[1]) * (aA[1] - aB[1]) + (aA[2] - aB[2]) * (aA[2] - aB[2]);
  }

  /** Writes the example's sample repository, example/data/sample.trn (run from the project folder). */
  public static void main(String[] aArgs) throws IOException {
    // Without an argument the default path is relative to the working directory.
    File trn = new File(aArgs.length > 0 ? aArgs[0] : "example/data/sample.trn");
    trn.getParentFile().mkdirs();
    // Height 50 far away, rising to 1000 at lon 4.3, lat 50.8, which lies inside the bounds lon
    // 3..5, lat 50..52.
    DoubleBinaryOperator hill = (lon, lat) -> 50 + 950 * Math.exp(-((lon - 4.3) * (lon - 4.3) + (lat - 50.8) * (lat - 50.8)) / 0.2);
    // Two levels of 2 x 2 tiles with 17 and then 9 vertices a side, and a 9-level texture of
    // 256-pixel tiles at level 0.
    new TrnRepositoryWriter(trn, 3, 50, 2, 2)
        .geometry(2, 2, 2, 17, hill)
        .texture(2, 2, 9, DXT1, (lon, lat) -> {
          // h runs from about 0.05 to 1, and above 0.8 (heights over 800) the colour is light
          // grey; h 0.05 gives red 66, green 147, blue 40, and h 0.5 gives 120, 120, 40.
          double h = hill.applyAsDouble(lon, lat) / 1000;
          return h > 0.8 ? 0xF0F0F0 : (int) (60 + 120 * h) << 16 | (int) (150 - 60 * h) << 8 | 40;
        })
        .write();
  }
}
