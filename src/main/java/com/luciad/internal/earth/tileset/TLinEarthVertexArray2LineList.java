package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/**
 * Reads an indexed GL_LINES vertex array as segments of absolute points: line i runs from the
 * vertex at index position 2i to the one at 2i+1.
 */
public class TLinEarthVertexArray2LineList {

  private final TLcdEarthIndexedVertexArray fVertexArray;
  private final TLinEarthVertexArray2VertexList fVertices;

  /**
   * Creates a list over the lines of the given array.
   */
  public TLinEarthVertexArray2LineList(TLcdEarthIndexedVertexArray aVertexArray) {
    fVertexArray = aVertexArray;
    fVertices = new TLinEarthVertexArray2VertexList(aVertexArray);
  }

  /**
   * Returns whether the array holds indexed lines in a vertex format this list can read.
   */
  public static boolean isLineVertexArray(TLcdEarthIndexedVertexArray aVertexArray) {
    return aVertexArray.getPrimitiveType() == 1 && TLinEarthVertexArray2TriangleList.isReadable(aVertexArray); // GL_LINES
  }

  /**
   * Returns the number of lines.
   */
  public int getNumLines() {
    // Counts over the whole buffer capacity, not position or limit. An odd index count drops the
    // last index: 7 indices give 3 lines.
    return fVertexArray.getIndices().capacity() / 2;
  }

  /**
   * Puts the absolute positions of the ends of line aIndex in the given points.
   */
  public void getLine(int aIndex, ILcd3DEditablePoint aP0SFCT, ILcd3DEditablePoint aP1SFCT) {
    // Absolute gets, so the index buffer's position is never read or moved. An aIndex past the
    // last line fails in the buffer's own bounds check.
    fVertices.getPoint(fVertexArray.getIndices().get(2 * aIndex), aP0SFCT);
    fVertices.getPoint(fVertexArray.getIndices().get(2 * aIndex + 1), aP1SFCT);
  }
}
