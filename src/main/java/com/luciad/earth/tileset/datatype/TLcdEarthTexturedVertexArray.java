package com.luciad.earth.tileset.datatype;

/**
 * A vertex array with a texture to put on it, and an optional texture matrix.
 */
public class TLcdEarthTexturedVertexArray {

  /**
   * All three start out null; nothing checks that the texture fits the vertex array.
   */
  private TLcdEarthVertexArray fVertexArray;
  private TLcdEarthTextureData fTextureData;
  /**
   * When set, 16 values in column-major order, so the translation sits at indices 12, 13 and 14.
   */
  private double[] fTextureMatrix;

  /**
   * Returns the vertex array.
   */
  public TLcdEarthVertexArray getVertexArray() {
    return fVertexArray;
  }

  /**
   * Sets the vertex array.
   */
  public void setVertexArray(TLcdEarthVertexArray aVertexArray) {
    fVertexArray = aVertexArray;
  }

  /**
   * Returns the texture.
   */
  public TLcdEarthTextureData getTextureData() {
    return fTextureData;
  }

  /**
   * Sets the texture.
   */
  public void setTextureData(TLcdEarthTextureData aTextureData) {
    fTextureData = aTextureData;
  }

  /**
   * Returns the 4x4 column-major texture matrix, or null when the texture coordinates are used as they are.
   */
  public double[] getTextureMatrix() {
    return fTextureMatrix;
  }

  /**
   * Sets the 4x4 column-major texture matrix; null for none.
   */
  public void setTextureMatrix(double[] aTextureMatrix) {
    fTextureMatrix = aTextureMatrix;
  }
}
