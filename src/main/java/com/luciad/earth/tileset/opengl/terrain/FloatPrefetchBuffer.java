/*
 * Float prefetch buffer whose unlock, after the inherited work, passes the buffer back to the
 * owner given at construction.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.format.raster.terrain.opengl.io.TLcdGLPrefetchDataBufferFloat;

class FloatPrefetchBuffer extends TLcdGLPrefetchDataBufferFloat {
  private final BufferReturnListener owner;

  public FloatPrefetchBuffer(BufferReturnListener aOwner, int[] aSizes) {
    super(aSizes);
    owner = aOwner;
  }

  @Override
  public void unlock() {
    super.unlock();
    owner.returnBuffer(this);
  }
}
