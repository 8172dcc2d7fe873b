// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain.opengl.io;

/** Describes the tiles of one data file set: element type, tile grid and elements per tile per level. */
public class TLcdGLDataDescriptor {
  private final Class fDataType;
  private final int fTileGridWidth;
  private final int fTileGridHeight;
  private final int[] fSizes;

  public TLcdGLDataDescriptor(Class aDataType, int aTileGridWidth, int aTileGridHeight, int[] aSizes) {
    fDataType = aDataType;
    fTileGridWidth = aTileGridWidth;
    fTileGridHeight = aTileGridHeight;
    fSizes = aSizes;
  }

  public Class getDataType() {
    return fDataType;
  }

  public int getTileGridWidth() {
    return fTileGridWidth;
  }

  public int getTileGridHeight() {
    return fTileGridHeight;
  }

  public int getLevelCount() {
    return fSizes.length;
  }

  /** The number of elements in one tile of the given level (level 0 is the finest). */
  public int getSize(int aLevel) {
    return fSizes[aLevel];
  }
}
