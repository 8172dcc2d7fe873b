package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.format.raster.terrain.opengl.io.ALcdGLPrefetchDataBuffer;

/**
 * Callback a pooled buffer uses to give itself back to its pool.
 */
interface BufferReturnListener {

  /**
   * Invoked when a buffer can be returned to the pool.
   */
  public void returnBuffer(ALcdGLPrefetchDataBuffer aBuffer);
}
