// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain.opengl.io;

import java.nio.ByteBuffer;

/** A prefetch buffer of byte chunks of the given sizes. */
public class TLcdGLPrefetchDataBufferByte extends ALcdGLPrefetchDataBuffer {
  private final byte[][] fChunks;

  public TLcdGLPrefetchDataBufferByte(int[] aSizes) {
    fChunks = new byte[aSizes.length][];
    for (int i = 0; i < aSizes.length; i++) {
      fChunks[i] = new byte[aSizes[i]];
    }
  }

  public byte[] getChunk(int aIndex) {
    return fChunks[aIndex];
  }

  @Override
  void fill(int aChunk, ByteBuffer aData) {
    aData.get(fChunks[aChunk]);
  }
}
