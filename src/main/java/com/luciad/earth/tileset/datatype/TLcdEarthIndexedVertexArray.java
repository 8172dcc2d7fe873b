package com.luciad.earth.tileset.datatype;

import java.nio.IntBuffer;

/**
 * A vertex array whose primitives are given by an index buffer into its vertices.
 */
public class TLcdEarthIndexedVertexArray extends TLcdEarthVertexArray {

  /**
   * Null until setIndices is called; TLcdEarthObjectMappedIndexedVertexArray uses its capacity as
   * the end of the last object.
   */
  private IntBuffer fIndices;

  /** Returns the vertex indices of the primitives. */
  public IntBuffer getIndices() {
    return fIndices;
  }

  /** Sets the vertex indices of the primitives. */
  public void setIndices(IntBuffer aIndices) {
    fIndices = aIndices;
  }
}
