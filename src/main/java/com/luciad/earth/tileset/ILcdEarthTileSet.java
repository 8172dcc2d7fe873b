package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;

import java.io.IOException;

/**
 * Data cut into tiles over a number of levels: level i has getTileColumnCount(i) x
 * getTileRowCount(i) tiles over getBounds(), with row 0 at the minimum y. Each coverage is one
 * kind of data of the tile set.
 */
public interface ILcdEarthTileSet {

  /**
   * Returns the bounds covered by the tiles, in the reference of the tile set.
   */
  ILcdBounds getBounds();

  /**
   * Returns the number of levels.
   */
  int getLevelCount();

  /**
   * Returns the number of tile rows at the given level.
   */
  long getTileRowCount(int aLevel);

  /**
   * Returns the number of tile columns at the given level.
   */
  long getTileColumnCount(int aLevel);

  /**
   * Returns the number of coverages.
   */
  int getTileSetCoverageCount();

  /**
   * Returns the coverage at the given index.
   */
  ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex);

  /**
   * Tells whether tiles of the coverage can be produced in the given reference.
   */
  boolean isGeoReferenceSupported(ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference);

  /**
   * Tells whether tiles of the coverage can be produced in the given format.
   */
  boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat);

  /**
   * Produces a tile and hands it (or the reason it is not available) to the callback.
   */
  void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                   ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                   TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext);

  /**
   * Produces a tile on the calling thread.
   */
  ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                            ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                            Object aContext) throws IOException;

  /**
   * Brings a tile up to date and hands the result to the callback.
   */
  void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback,
                  Object aContext);

  /**
   * Brings a tile up to date on the calling thread; returns the tile itself when it did not change.
   */
  ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException;

  /**
   * Cancels a pending tile request made with the same arguments.
   */
  void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                  ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                  ILcdEarthTileSetCallback aCallback, Object aContext);

  /**
   * Releases the resources of this tile set.
   */
  void dispose();
}
