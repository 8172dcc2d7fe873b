package com.luciad.earth.tileset;

/**
 * How a tile set may carry out a tile request: on the calling thread, or later on another one.
 */
public enum TLcdEarthTileOperationMode {
  /**
   * The callback is called before the request returns.
   */
  FORCE_SYNCHRONOUS,
  /**
   * The tile set may call the callback later, from another thread.
   */
  PREFER_ASYNCHRONOUS
}
