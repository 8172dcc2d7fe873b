package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;

/**
 * A complete tile that holds its bounds and data and is its own minimal tile.
 */
public class TLinEarthMinNoDataTile extends ALcdEarthTile {

  private final ILcdBounds fBounds;
  private final Object fData;

  /**
   * Creates a tile with the given bounds and data.
   */
  public TLinEarthMinNoDataTile(ILcdBounds aBounds, Object aData, int aLevel, long aTileX, long aTileY,
                                ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference,
                                TLcdEarthTileFormat aDataFormat) {
    // Level, position, coverage, reference and format go to the superclass. Only bounds and data
    // are held here.
    super(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aDataFormat);
    // Bounds and data are returned exactly as given; null stays null.
    fBounds = aBounds;
    fData = aData;
  }

  @Override
  public ILcdBounds getBounds() {
    return fBounds;
  }

  @Override
  public Object getData() {
    return fData;
  }
}
