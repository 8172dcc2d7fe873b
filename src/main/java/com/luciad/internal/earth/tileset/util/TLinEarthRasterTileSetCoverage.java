/*
 * Describes one raster coverage of a tile set through values fixed at construction: name, type,
 * native format and reference, and one tile size in samples. Every level reports that same tile
 * width and height, and only the pixel density varies per level, computed from the tile set and
 * the fixed size.
 */
package com.luciad.internal.earth.tileset.util;

import com.luciad.earth.tileset.ILcdEarthRasterTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.reference.ILcdGeoReference;

/**
 * A raster coverage whose tiles have the same number of samples at every level of its tile set.
 */
public class TLinEarthRasterTileSetCoverage implements ILcdEarthRasterTileSetCoverage {

  /**
   * Kept only so the pixel density can be computed per level.
   */
  private final ILcdEarthTileSet fTileSet;
  private final String fName;
  private final CoverageType fCoverageType;
  private final TLcdEarthTileFormat fNativeFormat;
  private final ILcdGeoReference fNativeGeoReference;
  /**
   * Sample counts used for every level; the level arguments of the getters are ignored.
   */
  private final int fTileWidth;
  private final int fTileHeight;

  /**
   * Creates a coverage of the given tile set with tiles of aTileWidth x aTileHeight samples.
   */
  public TLinEarthRasterTileSetCoverage(ILcdEarthTileSet aTileSet, String aName, CoverageType aCoverageType,
                                        TLcdEarthTileFormat aNativeFormat, ILcdGeoReference aNativeGeoReference,
                                        int aTileWidth, int aTileHeight) {
    fTileSet = aTileSet;
    fName = aName;
    fCoverageType = aCoverageType;
    fNativeFormat = aNativeFormat;
    fNativeGeoReference = aNativeGeoReference;
    fTileWidth = aTileWidth;
    fTileHeight = aTileHeight;
  }

  public String getName() {
    return fName;
  }

  public CoverageType getCoverageType() {
    return fCoverageType;
  }

  public ILcdGeoReference getNativeGeoReference() {
    return fNativeGeoReference;
  }

  public TLcdEarthTileFormat getNativeFormat() {
    return fNativeFormat;
  }

  /**
   * The level is the only input that varies between calls, since the tile set and sizes are fixed.
   */
  public double getPixelDensity(int aLevel) {
    return TLinEarthTileSetUtil.getPixelDensity(fTileSet, aLevel, fTileWidth, fTileHeight);
  }

  public int getTileWidth(int aLevel) {
    return fTileWidth;
  }

  public int getTileHeight(int aLevel) {
    return fTileHeight;
  }

  @Override
  public String toString() {
    return fName;
  }
}
