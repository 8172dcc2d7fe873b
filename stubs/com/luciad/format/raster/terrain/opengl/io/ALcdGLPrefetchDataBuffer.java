// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain.opengl.io;

import java.nio.ByteBuffer;

/** A buffer of chunks, one per level, that a tile source fills with tile data. */
public abstract class ALcdGLPrefetchDataBuffer {

  /** Fills chunk aChunk from little-endian bytes. */
  abstract void fill(int aChunk, ByteBuffer aData);

  /** Hands the buffer back after use; this reader holds no lock, so it is safe on a buffer never filled. */
  public void unlock() {
  }
}
