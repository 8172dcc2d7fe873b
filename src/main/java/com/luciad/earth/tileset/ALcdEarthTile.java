package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A tile of a tile set: its place (level, column, row), coverage, reference and format, its data,
 * and a cache of objects that users of the tile attach to it.
 */
public abstract class ALcdEarthTile {

  private final int fLevel;
  private final long fTileX;
  private final long fTileY;
  private final ILcdEarthTileSetCoverage fCoverage;
  private final ILcdGeoReference fGeoReference;
  private final TLcdEarthTileFormat fDataFormat;
  /**
   * The date is taken when the tile object is constructed.
   */
  private final Date fCreationDate = new Date();
  /**
   * This map is null until the first insert and again after clearCache. All access is synchronized
   * on the tile.
   */
  private Map<Object, Object> fCache;

  /**
   * Creates a tile at the given place, of the given coverage, reference and format.
   */
  protected ALcdEarthTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                          ILcdGeoReference aGeoReference, TLcdEarthTileFormat aDataFormat) {
    fLevel = aLevel;
    fTileX = aTileX;
    fTileY = aTileY;
    fCoverage = aCoverage;
    fGeoReference = aGeoReference;
    fDataFormat = aDataFormat;
  }

  /**
   * Returns the bounds of the data, in the tile's reference.
   */
  public abstract ILcdBounds getBounds();

  /**
   * Returns the data, an instance of the format class.
   */
  public abstract Object getData();

  /**
   * Returns the smallest tile that stands for this one; this tile itself unless overridden.
   */
  public ALcdEarthTile getMinimalTile() {
    return this;
  }

  /**
   * Returns the level of this tile.
   */
  public int getLevel() {
    return fLevel;
  }

  /**
   * Returns the column of this tile.
   */
  public long getTileX() {
    return fTileX;
  }

  /**
   * Returns the row of this tile (row 0 at the minimum y).
   */
  public long getTileY() {
    return fTileY;
  }

  /**
   * Returns the coverage this tile belongs to.
   */
  public ILcdEarthTileSetCoverage getTileSetCoverage() {
    return fCoverage;
  }

  /**
   * Returns the reference of the data.
   */
  public ILcdGeoReference getGeoReference() {
    return fGeoReference;
  }

  /**
   * Returns the format of the data.
   */
  public TLcdEarthTileFormat getDataFormat() {
    return fDataFormat;
  }

  /**
   * Returns how complete the data is, from 0 to 1; 1 unless overridden.
   */
  public float getCompleteness() {
    return 1f;
  }

  /**
   * Returns when this tile was created.
   */
  public Date getCreationDate() {
    return fCreationDate;
  }

  /**
   * Attaches an object to this tile under the given key.
   */
  public synchronized void insertIntoCache(Object aKey, Object aObject) {
    if (fCache == null) {
      fCache = new HashMap<Object, Object>();
    }
    fCache.put(aKey, aObject);
  }

  /**
   * Returns the object attached under the given key, or null.
   */
  public synchronized Object getCachedObject(Object aKey) {
    // Null means that nothing is stored under the key, or that the stored value is null. The two
    // cannot be told apart.
    return fCache == null ? null : fCache.get(aKey);
  }

  /**
   * Removes and returns the object attached under the given key, or null.
   */
  public synchronized Object removeCachedObject(Object aKey) {
    return fCache == null ? null : fCache.remove(aKey);
  }

  /**
   * Removes all attached objects.
   */
  public synchronized void clearCache() {
    // The map is dropped rather than emptied, so a cleared tile holds no map.
    fCache = null;
  }
}
