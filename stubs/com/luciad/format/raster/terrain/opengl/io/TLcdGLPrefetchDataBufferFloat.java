// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain.opengl.io;

import java.nio.ByteBuffer;

/** A prefetch buffer of float chunks of the given sizes. */
public class TLcdGLPrefetchDataBufferFloat extends ALcdGLPrefetchDataBuffer {
  private final float[][] fChunks;

  public TLcdGLPrefetchDataBufferFloat(int[] aSizes) {
    fChunks = new float[aSizes.length][];
    for (int i = 0; i < aSizes.length; i++) {
      fChunks[i] = new float[aSizes[i]];
    }
  }

  public float[] getChunk(int aIndex) {
    return fChunks[aIndex];
  }

  @Override
  void fill(int aChunk, ByteBuffer aData) {
    aData.asFloatBuffer().get(fChunks[aChunk]);
  }
}
