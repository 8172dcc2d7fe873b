package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;

/**
 * One kind of data a tile set cuts into tiles, with its native reference and format.
 */
public interface ILcdEarthTileSetCoverage {

  /**
   * The kinds of data a coverage can hold.
   */
  enum CoverageType {
    /**
     * TLcdEarthTexturedTerrainTileSet declares its textured terrain coverage as GEOMETRY, even
     * though its tiles carry a texture.
     */
    GEOMETRY, IMAGE, ELEVATION, OTHER
  }

  /**
   * Returns the name of this coverage.
   */
  String getName();

  /**
   * Returns the kind of data of this coverage.
   */
  CoverageType getCoverageType();

  /**
   * Returns the reference in which the tile set holds this coverage's data.
   */
  ILcdGeoReference getNativeGeoReference();

  /**
   * Returns the format in which the tile set holds this coverage's data.
   */
  TLcdEarthTileFormat getNativeFormat();
}
