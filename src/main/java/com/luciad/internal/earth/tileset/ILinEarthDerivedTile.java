package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.ALcdEarthTile;

/**
 * A tile made from another tile.
 */
public interface ILinEarthDerivedTile {

  /**
   * Returns the tile this tile was made from.
   */
  ALcdEarthTile getOriginalTile();
}
