package com.luciad.earth.util;

/**
 * Identifies a tile by its level, column and row; usable as a map key.
 */
public class TLcdEarthTileID {

  private final int fLevel;
  private final long fX;
  private final long fY;

  /**
   * Creates the identifier of the tile at the given level, column and row.
   */
  public TLcdEarthTileID(int aLevel, long aX, long aY) {
    fLevel = aLevel;
    fX = aX;
    fY = aY;
  }

  /**
   * Returns the level of the tile.
   */
  public int getLevel() {
    return fLevel;
  }

  @Override
  public boolean equals(Object aObject) {
    if (!(aObject instanceof TLcdEarthTileID)) {
      return false;
    }
    TLcdEarthTileID that = (TLcdEarthTileID) aObject;
    return fLevel == that.fLevel && fX == that.fX && fY == that.fY;
  }

  @Override
  public int hashCode() {
    // Level, column and row are mixed with factor 31. For example, level 1, column 2, row 3 gives
    // (1 * 31 + 2) * 31 + 3 = 1026.
    return (fLevel * 31 + Long.hashCode(fX)) * 31 + Long.hashCode(fY);
  }
}
