package com.luciad.internal.earth.util;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.shape2D.ILcd2DEditableBounds;

/**
 * Helpers shared by the tile sets.
 */
public final class TLinEarthTileSetUtil {

  /**
   * The format of textured terrain geometry tiles: a textured terrain tile vertex array.
   */
  public static final TLcdEarthTileFormat TEXTURED_TERRAIN_GEOMETRY_FORMAT =
      new TLcdEarthTileFormat(TLcdEarthTexturedTerrainTileVertexArray.class);

  /**
   * Holds only static helpers, so no instances are made.
   */
  private TLinEarthTileSetUtil() {
  }

  /**
   * Returns the smallest power of two that is at least aValue (1 for aValue of 1 or less).
   */
  public static int roundUpPow2(int aValue) {
    // Doubles from 1 until it reaches aValue. For example, 5 gives 1, 2, 4, 8, so 8; 8 stays 8; 0
    // and negative values give 1. Inputs up to 2^30 give a positive result.
    int result = 1;
    while (result < aValue) {
      result <<= 1;
    }
    return result;
  }

  /**
   * Puts the bounds of a tile in aBoundsSFCT: the tile set's bounds split in equal columns and
   * rows, with row 0 at the minimum y.
   */
  public static void getTileBoundsSFCT(ILcdEarthTileSet aTileSet, int aLevel, long aTileX, long aTileY,
                                       ILcd2DEditableBounds aBoundsSFCT) {
    ILcdBounds bounds = aTileSet.getBounds();
    // Each column has the same width. For example, bounds 360 wide with 2 columns at aLevel give
    // tiles 180 wide.
    double width = bounds.getWidth() / aTileSet.getTileColumnCount(aLevel);
    double height = bounds.getHeight() / aTileSet.getTileRowCount(aLevel);
    // Column aTileX and row aTileY are counted from the bounds' minimum corner. For example,
    // bounds at (-180, -90) with 180 x 90 tiles put tile (1, 1) at (0, 0). The indices are not
    // checked against the level's column and row counts.
    aBoundsSFCT.move2D(bounds.getLocation().getX() + aTileX * width, bounds.getLocation().getY() + aTileY * height);
    aBoundsSFCT.setWidth(width);
    aBoundsSFCT.setHeight(height);
  }

  /**
   * Returns the number of samples per unit of area at a level whose tiles hold aTileWidth x
   * aTileHeight samples.
   */
  public static double getPixelDensity(ILcdEarthTileSet aTileSet, int aLevel, int aTileWidth, int aTileHeight) {
    ILcdBounds bounds = aTileSet.getBounds();
    // The area is in the units of the tile set's bounds. For example, 4 x 4 degree bounds in 1 x 1
    // tiles give 16 square degrees; with 5 x 5 samples that is 25 / 16 = 1.5625 samples per square
    // degree.
    double tileArea = (bounds.getWidth() / aTileSet.getTileColumnCount(aLevel)) *
                      (bounds.getHeight() / aTileSet.getTileRowCount(aLevel));
    return aTileWidth * aTileHeight / tileArea;
  }

  /**
   * Tells the callback that the requested tile is not available because of aException.
   */
  public static void reportTileOperationException(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX,
                                                  long aTileY, ILcdGeoReference aGeoReference,
                                                  TLcdEarthTileFormat aFormat, ILcdEarthTileSetCallback aCallback,
                                                  Object aContext, Exception aException) {
    // aException must not be null. When it has no message, the reason passed on is null.
    aCallback.tileNotAvailable(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aContext,
                               aException.getMessage(), aException);
  }
}
