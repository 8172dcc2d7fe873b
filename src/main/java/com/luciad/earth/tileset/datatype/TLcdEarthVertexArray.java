package com.luciad.earth.tileset.datatype;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;

import java.nio.FloatBuffer;

/**
 * Interleaved vertices in a GL vertex format, stored relative to a coordinate origin.
 */
public class TLcdEarthVertexArray {

  private ILcdBounds fBounds;
  /**
   * The stored floats are offsets from this origin, so vertices far from zero keep float
   * precision: with origin x 4,000,000, a vertex 0.25 away is stored as 0.25.
   */
  private ILcdPoint fCoordinateOrigin;
  private FloatBuffer fVertices;
  private int fVertexFormat;
  private int fPrimitiveType;

  /** Returns the bounds of the absolute vertex positions. */
  public ILcdBounds getBounds() {
    return fBounds;
  }

  /** Sets the bounds of the absolute vertex positions. */
  public void setBounds(ILcdBounds aBounds) {
    fBounds = aBounds;
  }

  /** Returns the point that is added to every stored vertex position. */
  public ILcdPoint getCoordinateOrigin() {
    return fCoordinateOrigin;
  }

  /** Sets the point that is added to every stored vertex position. */
  public void setCoordinateOrigin(ILcdPoint aCoordinateOrigin) {
    fCoordinateOrigin = aCoordinateOrigin;
  }

  /** Returns the interleaved vertex data. */
  public FloatBuffer getVertices() {
    return fVertices;
  }

  /** Sets the interleaved vertex data. */
  public void setVertices(FloatBuffer aVertices) {
    fVertices = aVertices;
  }

  /** Returns the GL interleaved array format, e.g. 10785 (GL_V3F) or 10795 (GL_T2F_N3F_V3F). */
  public int getVertexFormat() {
    // With GL_T2F_N3F_V3F, each vertex takes 8 floats: 2 for the texture, 3 for the normal and 3
    // for the position.
    return fVertexFormat;
  }

  /** Sets the GL interleaved array format. */
  public void setVertexFormat(int aVertexFormat) {
    fVertexFormat = aVertexFormat;
  }

  /** Returns the GL primitive type, e.g. 1 (GL_LINES) or 4 (GL_TRIANGLES). */
  public int getPrimitiveType() {
    return fPrimitiveType;
  }

  /** Sets the GL primitive type. */
  public void setPrimitiveType(int aPrimitiveType) {
    fPrimitiveType = aPrimitiveType;
  }
}
