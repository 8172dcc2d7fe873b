package com.luciad.earth.example;

import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.shape.ILcdBounds;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;

/**
 * Runs the library's jobs on a terrain repository and prints what they produce.
 * Usage: EarthExample [path/to/NAME.trn] (default example/data/sample.trn, run from the project folder).
 */
public class EarthExample {

  public static void main(String[] aArgs) {
    String path = aArgs.length > 0 ? aArgs[0] : "example/data/sample.trn";
    if (!new File(path).isFile()) {
      System.err.println("No terrain repository at " + new File(path).getAbsolutePath());
      System.exit(1);
    }
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(path);
    terrainTiles(tileSet);
  }

  /** Job 1: opens the repository and produces one tile of each coverage at the finest level. */
  static void terrainTiles(TLcdEarthGLTrnTileSet aTileSet) {
    ILcdBounds b = aTileSet.getBounds();
    System.out.printf("Terrain: bounds lon %.2f..%.2f lat %.2f..%.2f, %d levels%n", b.getLocation().getX(),
                      b.getLocation().getX() + b.getWidth(), b.getLocation().getY(), b.getLocation().getY() + b.getHeight(), aTileSet.getLevelCount());
    for (int level = 0; level < aTileSet.getLevelCount(); level++) {
      System.out.println("  level " + level + ": " + aTileSet.getTileColumnCount(level) + " x " + aTileSet.getTileRowCount(level) + " tiles");
    }
    int level = aTileSet.getLevelCount() - 1;
    long x = aTileSet.getTileColumnCount(level) / 2, y = aTileSet.getTileRowCount(level) / 2 - 1;

    FloatBuffer v = ((TLcdEarthTexturedTerrainTileVertexArray) produce(aTileSet, aTileSet.getTexturedTerrainCoverage(), level, x, y))
        .getTerrainTileVertexArray().getVertices();
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (int i = 7; i < v.capacity(); i += 8) {
      min = Math.min(min, v.get(i));
      max = Math.max(max, v.get(i));
    }
    System.out.printf("  textured terrain tile L%d (%d, %d): %d vertices, heights %.1f..%.1f m%n", level, x, y, v.capacity() / 8, min, max);

    BufferedImage image = (BufferedImage) produce(aTileSet, aTileSet.getImageCoverage(), level, x, y);
    System.out.printf("  image tile: %d x %d, centre pixel #%06X%n", image.getWidth(), image.getHeight(),
                      image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);

    TLcdEarthElevationData elevation = (TLcdEarthElevationData) produce(aTileSet, aTileSet.getElevationCoverage(), level, x, y);
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
    for (int j = 0; j < elevation.getHeight(); j++) {
      for (int i = 0; i < elevation.getWidth(); i++) {
        min = Math.min(min, elevation.getElevation(i, j));
        max = Math.max(max, elevation.getElevation(i, j));
      }
    }
    System.out.printf("  elevation tile: %d x %d, %.1f..%.1f m%n", elevation.getWidth(), elevation.getHeight(), min, max);
  }

  private static Object produce(TLcdEarthGLTrnTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY) {
    return aTileSet.produceTile(aCoverage, aLevel, aX, aY, aTileSet.getTileSetReference(), aCoverage.getNativeFormat(), null).getData();
  }
}
