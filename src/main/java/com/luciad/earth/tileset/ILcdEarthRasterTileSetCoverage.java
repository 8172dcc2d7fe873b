package com.luciad.earth.tileset;

/**
 * A coverage whose tiles are grids of a fixed number of samples.
 */
public interface ILcdEarthRasterTileSetCoverage extends ILcdEarthTileSetCoverage {

  /**
   * Returns the number of samples per unit of area of the tile set's bounds at the given level.
   */
  double getPixelDensity(int aLevel);

  /**
   * Returns the number of samples along the width of a tile at the given level.
   */
  int getTileWidth(int aLevel);

  /**
   * Returns the number of samples along the height of a tile at the given level.
   */
  int getTileHeight(int aLevel);
}
