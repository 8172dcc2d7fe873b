package com.luciad.earth.tileset;

/**
 * A coverage of vector geometry: areas, lines or points.
 */
public interface ILcdEarthVectorTileSetCoverage extends ILcdEarthTileSetCoverage {

  /**
   * The kind of geometry in the tiles of a vector coverage.
   */
  enum ShapeType {
    /**
     * A vector coverage reports exactly one of these for all of its tiles.
     */
    AREA, LINE, POINT
  }

  /**
   * Returns the kind of geometry in the tiles of this coverage.
   */
  ShapeType getShapeType();
}
