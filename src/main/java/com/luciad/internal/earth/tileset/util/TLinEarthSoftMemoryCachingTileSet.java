package com.luciad.internal.earth.tileset.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * A caching tile set that holds its tiles through soft references, so the garbage collector may
 * drop them when memory runs low.
 */
public class TLinEarthSoftMemoryCachingTileSet extends ALinEarthCachingTileSet {

  /**
   * Creates a soft memory cache in front of the given tile set, with the given entry life time in milliseconds.
   */
  public TLinEarthSoftMemoryCachingTileSet(ILcdEarthTileSet aDelegate, long aLifeTime) {
    super(aDelegate, aLifeTime);
  }

  @Override
  protected Reference<ALcdEarthTile> createReference(ALcdEarthTile aTile) {
    // Once the collector clears it, getCachedTile drops the entry. The tile is then produced anew,
    // with no outdated fallback.
    return new SoftReference<ALcdEarthTile>(aTile);
  }
}
