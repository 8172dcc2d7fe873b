package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.reference.ILcdGeoReference;

/**
 * Records the tile it is given, or the reason and exception why there is none.
 */
public class TLinSimpleTileSetCallback implements ILcdEarthTileSetCallback {

  /**
   * Plain fields with no synchronization. A thread reading them needs outside ordering with the
   * thread that called back.
   */
  private ALcdEarthTile fTile;
  private String fReason;
  private Exception fException;

  @Override
  public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
    // A later call overwrites an earlier tile. tileNotAvailable leaves the tile untouched, so
    // after both calls isTileAvailable stays true.
    fTile = aEarthTile;
  }

  @Override
  public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                               ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext,
                               String aReason, Exception aException) {
    // Either value may arrive as null. This call sets neither the tile nor clears it.
    fReason = aReason;
    fException = aException;
  }

  /**
   * Returns whether a tile was given.
   */
  public boolean isTileAvailable() {
    return fTile != null;
  }

  /**
   * Returns the tile that was given, or null.
   */
  public ALcdEarthTile getTile() {
    return fTile;
  }

  /**
   * Returns the reason why no tile was given, or null.
   */
  public String getReason() {
    return fReason;
  }

  /**
   * Returns the exception that was reported with the reason, or null.
   */
  public Exception getException() {
    return fException;
  }
}
