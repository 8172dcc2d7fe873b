package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/**
 * Reads an indexed GL_TRIANGLES vertex array as triangles of absolute points: triangle i is made
 * of the vertices at index positions 3i, 3i+1 and 3i+2.
 */
public class TLinEarthVertexArray2TriangleList {

  private final TLcdEarthIndexedVertexArray fVertexArray;
  private final TLinEarthVertexArray2VertexList fVertices;

  /**
   * Creates a list over the triangles of the given array.
   */
  public TLinEarthVertexArray2TriangleList(TLcdEarthIndexedVertexArray aVertexArray) {
    fVertexArray = aVertexArray;
    fVertices = new TLinEarthVertexArray2VertexList(aVertexArray);
  }

  /**
   * Returns whether the array holds indexed triangles in a vertex format this list can read.
   */
  public static boolean isTriangleVertexArray(TLcdEarthIndexedVertexArray aVertexArray) {
    return aVertexArray.getPrimitiveType() == 4 && isReadable(aVertexArray); // GL_TRIANGLES
  }

  /**
   * The format lookup throws for an unsupported format, and that is turned into false. The indices
   * are checked only once the format is known to be readable.
   */
  static boolean isReadable(TLcdEarthIndexedVertexArray aVertexArray) {
    try {
      TLinEarthVertexArray2VertexList.getVertexFormatInfo(aVertexArray.getVertexFormat());
      return aVertexArray.getIndices() != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Returns the number of triangles.
   */
  public int getNumTriangles() {
    // Counts over the buffer capacity. Trailing indices that make no full triangle are ignored: 10
    // indices give 3 triangles.
    return fVertexArray.getIndices().capacity() / 3;
  }

  /**
   * Returns the number of vertices in the array.
   */
  public int getNumVertices() {
    // For example, 40 floats in GL_T2F_N3F_V3F (8 floats per vertex) give 5 vertices. This throws
    // IllegalArgumentException for an unsupported format.
    return fVertexArray.getVertices().capacity() /
           TLinEarthVertexArray2VertexList.getVertexFormatInfo(fVertexArray.getVertexFormat()).getSize();
  }

  /**
   * Puts the absolute positions of the corners of triangle aIndex in the given points.
   */
  public void getTriangle(int aIndex, ILcd3DEditablePoint aP0SFCT, ILcd3DEditablePoint aP1SFCT,
                          ILcd3DEditablePoint aP2SFCT) {
    fVertices.getPoint(getTriangleVertexIndex0(aIndex), aP0SFCT);
    fVertices.getPoint(getTriangleVertexIndex1(aIndex), aP1SFCT);
    fVertices.getPoint(getTriangleVertexIndex2(aIndex), aP2SFCT);
  }

  /**
   * Returns the vertex index of the first corner of triangle aIndex.
   */
  public int getTriangleVertexIndex0(int aIndex) {
    // Absolute get, so the buffer position plays no part. The three corner getters read
    // consecutive index positions 3i, 3i+1 and 3i+2.
    return fVertexArray.getIndices().get(3 * aIndex);
  }

  /**
   * Returns the vertex index of the second corner of triangle aIndex.
   */
  public int getTriangleVertexIndex1(int aIndex) {
    return fVertexArray.getIndices().get(3 * aIndex + 1);
  }

  /**
   * Returns the vertex index of the third corner of triangle aIndex.
   */
  public int getTriangleVertexIndex2(int aIndex) {
    return fVertexArray.getIndices().get(3 * aIndex + 2);
  }
}
