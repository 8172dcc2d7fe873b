package com.luciad.earth.tileset.datatype;

/**
 * A terrain tile's vertex array with the texture draped over it.
 */
public class TLcdEarthTexturedTerrainTileVertexArray extends TLcdEarthTexturedVertexArray {

  /**
   * Returns the vertex array as the terrain tile array it is; the same array as getVertexArray().
   */
  public TLcdEarthTerrainTileVertexArray getTerrainTileVertexArray() {
    // A null vertex array gives null; any other array that is not a terrain tile array throws
    // ClassCastException.
    return (TLcdEarthTerrainTileVertexArray) getVertexArray();
  }
}
