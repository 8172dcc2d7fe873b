package com.luciad.earth.tileset.datatype;

/**
 * The vertices of a terrain tile: a grid of getTileWidth() x getTileWidth() vertices stored row
 * by row, optionally followed by curtain vertices along the edges.
 */
public class TLcdEarthTerrainTileVertexArray extends TLcdEarthVertexArray {

  /**
   * With width 17 the grid takes the first 289 vertices, and any curtain vertices come after them.
   */
  private int fTileWidth;
  private boolean fHasCurtains;

  /**
   * Creates an empty terrain vertex array.
   */
  public TLcdEarthTerrainTileVertexArray() {
  }

  /**
   * Creates a copy of the given array that shares its vertex buffer.
   */
  public TLcdEarthTerrainTileVertexArray(TLcdEarthTerrainTileVertexArray aVertexArray) {
    // Only references are copied: bounds, origin and vertex buffer are shared, so writing into the
    // buffer changes both arrays.
    setBounds(aVertexArray.getBounds());
    setCoordinateOrigin(aVertexArray.getCoordinateOrigin());
    setVertices(aVertexArray.getVertices());
    setVertexFormat(aVertexArray.getVertexFormat());
    setPrimitiveType(aVertexArray.getPrimitiveType());
    fTileWidth = aVertexArray.fTileWidth;
    fHasCurtains = aVertexArray.fHasCurtains;
  }

  /**
   * Returns the number of vertices along a side of the grid.
   */
  public int getTileWidth() {
    return fTileWidth;
  }

  /**
   * Sets the number of vertices along a side of the grid.
   */
  public void setTileWidth(int aTileWidth) {
    fTileWidth = aTileWidth;
  }

  /**
   * Tells whether curtain vertices follow the grid.
   */
  public boolean isHasCurtains() {
    return fHasCurtains;
  }

  /**
   * Sets whether curtain vertices follow the grid.
   */
  public void setHasCurtains(boolean aHasCurtains) {
    fHasCurtains = aHasCurtains;
  }

  /**
   * Tells whether the vertex at the given index stands at a known elevation; the vertices of this
   * array always do.
   */
  public boolean isVertexElevationValid(int aVertexIndex) {
    return true;
  }
}
