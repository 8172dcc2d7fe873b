package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;

/**
 * Receives the outcome of a tile request.
 */
public interface ILcdEarthTileSetCallback {

  /**
   * Called with the produced or updated tile.
   */
  void tileAvailable(ALcdEarthTile aEarthTile, Object aContext);

  /**
   * Called when the requested tile cannot be given, with the reason and the exception if any.
   */
  void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                        ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext,
                        String aReason, Exception aException);
}
