package com.luciad.earth.tileset;

import com.luciad.internal.earth.tileset.TLinSimpleTileSetCallback;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.shape2D.ILcd2DEditableBounds;

import java.io.IOException;

/**
 * Base of the tile sets that produce their tiles at once: a level holds twice the rows and the
 * columns of the level above it.
 */
public abstract class ALcdEarthTileSet implements ILcdEarthTileSet {

  private final int fLevelCount;
  private final long fLevel0Rows;
  private final long fLevel0Columns;

  /**
   * Creates a tile set with the given number of levels and tiles at level 0.
   *
   * @param aLevelCount    the number of levels
   * @param aLevel0Rows    the number of tile rows at level 0
   * @param aLevel0Columns the number of tile columns at level 0
   */
  protected ALcdEarthTileSet(int aLevelCount, long aLevel0Rows, long aLevel0Columns) {
    fLevelCount = aLevelCount;
    fLevel0Rows = aLevel0Rows;
    fLevel0Columns = aLevel0Columns;
  }

  @Override
  public int getLevelCount() {
    return fLevelCount;
  }

  @Override
  public long getTileRowCount(int aLevel) {
    // Each level doubles the count: 2 rows at level 0 give 16 at level 3. Java uses only the low
    // six bits of a long shift, so aLevel is expected in 0..getLevelCount() - 1.
    return fLevel0Rows << aLevel;
  }

  @Override
  public long getTileColumnCount(int aLevel) {
    return fLevel0Columns << aLevel;
  }

  /**
   * Puts the bounds of the given tile, in the reference of {@link #getBounds()}, in aBoundsSFCT.
   * Row 0 is at the minimum y.
   */
  public void getTileBoundsSFCT(int aLevel, long aTileX, long aTileY, ILcd2DEditableBounds aBoundsSFCT) {
    TLinEarthTileSetUtil.getTileBoundsSFCT(this, aLevel, aTileX, aTileY, aBoundsSFCT);
  }

  /**
   * Produces the tile synchronously.
   *
   * @throws IOException when the tile is not available; its cause is the reported exception
   */
  @Override
  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                                   ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                                   Object aContext) throws IOException {
    // The callback records either the produced tile or the reason and exception for failure.
    TLinSimpleTileSetCallback callback = new TLinSimpleTileSetCallback();
    // FORCE_SYNCHRONOUS ensures the callback is filled in before this call returns, so it can be
    // read right away.
    produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat,
                TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS, callback, aContext);
    // The callback's exception, which may be null, becomes the cause of the IOException.
    if (!callback.isTileAvailable()) {
      throw new IOException(callback.getReason(), callback.getException());
    }
    return callback.getTile();
  }

  /**
   * Produces the given tile again.
   */
  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback,
                         Object aContext) {
    // The tile is produced again at the same place, coverage, reference and format. The mode,
    // callback and context are passed on unchanged.
    produceTile(aTile.getTileSetCoverage(), aTile.getLevel(), aTile.getTileX(), aTile.getTileY(),
                aTile.getGeoReference(), aTile.getDataFormat(), aMode, aCallback, aContext);
  }

  /**
   * Produces the given tile again, synchronously.
   */
  @Override
  public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException {
    // This fails with an IOException, just as produceTile does.
    return produceTile(aTile.getTileSetCoverage(), aTile.getLevel(), aTile.getTileX(), aTile.getTileY(),
                       aTile.getGeoReference(), aTile.getDataFormat(), aContext);
  }

  /**
   * Does nothing: tiles are produced before {@code produceTile} returns.
   */
  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
  }
}
