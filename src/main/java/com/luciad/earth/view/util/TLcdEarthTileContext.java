package com.luciad.earth.view.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.util.TLcdEarthTileID;

import java.util.Map;

/**
 * The tiles a painter currently holds for an object: its tile set, coverage, tiles by id and the
 * number of tiles still pending.
 */
public class TLcdEarthTileContext {

  private final ILcdEarthTileSet fTileSet;
  private final ILcdEarthTileSetCoverage fTileSetCoverage;
  private final Map<TLcdEarthTileID, ALcdEarthTile> fTiles;
  private final int fPendingTileCount;

  /**
   * Creates a context over the given tile set, coverage, tiles and pending tile count.
   */
  public TLcdEarthTileContext(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aTileSetCoverage,
                              Map<TLcdEarthTileID, ALcdEarthTile> aTiles, int aPendingTileCount) {
    fTileSet = aTileSet;
    fTileSetCoverage = aTileSetCoverage;
    // Stored without copying: changes to the given map show through getTiles().
    fTiles = aTiles;
    // A count at construction time; it does not follow later arrivals.
    fPendingTileCount = aPendingTileCount;
  }

  /**
   * Returns the painted tile set.
   */
  public ILcdEarthTileSet getTileSet() {
    return fTileSet;
  }

  /**
   * Returns the painted coverage.
   */
  public ILcdEarthTileSetCoverage getTileSetCoverage() {
    return fTileSetCoverage;
  }

  /**
   * Returns the present tiles by id (a live view of the painter's tiles).
   */
  public Map<TLcdEarthTileID, ALcdEarthTile> getTiles() {
    // Not a copy: tiles may appear or disappear between two reads.
    return fTiles;
  }

  /**
   * Returns the number of requested tiles that had not arrived when this context was made.
   */
  public int getPendingTileCount() {
    return fPendingTileCount;
  }
}
