package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.datatype.TLcdEarthVertexArray;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

import java.nio.FloatBuffer;

/**
 * Reads the vertices of an interleaved vertex array as absolute points.
 */
public class TLinEarthVertexArray2VertexList {

  private final TLcdEarthVertexArray fVertexArray;
  private final VertexFormatInfo fInfo;

  /**
   * Creates a list over the vertices of the given array.
   */
  public TLinEarthVertexArray2VertexList(TLcdEarthVertexArray aVertexArray) {
    fVertexArray = aVertexArray;
    // Resolved once here, so an unsupported format fails at construction with
    // IllegalArgumentException rather than on the first getPoint.
    fInfo = getVertexFormatInfo(aVertexArray.getVertexFormat());
  }

  /**
   * Puts the position of the vertex at the given index, plus the array's coordinate origin, in
   * aPointSFCT.
   */
  public void getPoint(int aIndex, ILcd3DEditablePoint aPointSFCT) {
    FloatBuffer vertices = fVertexArray.getVertices();
    ILcdPoint origin = fVertexArray.getCoordinateOrigin();
    // For example, in GL_T2F_N3F_V3F (8 floats, position offset 5), vertex 3 has x at 3*8+5 = 29,
    // y at 30 and z at 31.
    int i = aIndex * fInfo.getSize() + fInfo.getPositionOffset();
    // Positions are stored relative to the coordinate origin. Each float is widened to double
    // before the origin is added.
    aPointSFCT.move3D(vertices.get(i) + origin.getX(), vertices.get(i + 1) + origin.getY(),
                      vertices.get(i + 2) + origin.getZ());
  }

  /**
   * Returns the layout of an interleaved GL vertex format: GL_V3F, GL_T2F_V3F, GL_N3F_V3F or
   * GL_T2F_N3F_V3F.
   *
   * @throws IllegalArgumentException for any other format
   */
  public static VertexFormatInfo getVertexFormatInfo(int aVertexFormat) {
    // The layouts keep the position last, after 2 texture floats and/or 3 normal floats. That is
    // why the offset is always the size minus 3.
    switch (aVertexFormat) {
    case 10785: // GL_V3F
      return new VertexFormatInfo(3, 0);
    case 10791: // GL_T2F_V3F
      return new VertexFormatInfo(5, 2);
    case 10789: // GL_N3F_V3F
      return new VertexFormatInfo(6, 3);
    case 10795: // GL_T2F_N3F_V3F
      return new VertexFormatInfo(8, 5);
    default:
      throw new IllegalArgumentException("Unsupported vertex format [" + aVertexFormat + "]");
    }
  }

  /**
   * The floats per vertex and the offset of the position among them.
   */
  public static class VertexFormatInfo {
    private final int fSize;
    private final int fPositionOffset;

    VertexFormatInfo(int aSize, int aPositionOffset) {
      fSize = aSize;
      fPositionOffset = aPositionOffset;
    }

    /**
     * Returns the number of floats per vertex.
     */
    public int getSize() {
      return fSize;
    }

    /**
     * Returns the index of the position's x among a vertex's floats.
     */
    public int getPositionOffset() {
      return fPositionOffset;
    }
  }
}
