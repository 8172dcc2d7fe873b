package com.luciad.internal.earth.view.opengl;

import java.nio.IntBuffer;

/**
 * Helper class for managing index buffers.
 */
public class TileIndexBuffers {

  private TileIndexBuffers() {
  }

  /**
   * Returns the number of indices required for the given tile width.
   *
   * @param aTileWidth The width of the tile.
   * @return The number of indices.
   */
  public static int getIndexCount(int aTileWidth) {
    // A grid of w by w vertices has (w-1)^2 quads of two triangles each; for w = 5: 16 quads, 32
    // triangles, 96 indices. Curtain and border indices are not counted.
    final int quadCount = (aTileWidth - 1) * (aTileWidth - 1);
    final int triangleCount = quadCount * 2;
    final int indexCount = triangleCount * 3;
    return indexCount;
  }

  /**
   * Generates IntBuffer containing the indices to be used for the tile's GRID.
   *
   * @param aTileWidth    The tile width.
   * @param aHasCurtains  <code>true</code> if the given LOD requires the tile to have curtains.
   * @return              The index data.
   */
  public static IntBuffer generateIndexBuffer(int aTileWidth, boolean aHasCurtains) {
    // The index data consists of the main body, followed by either
    // - the curtains on the four sides, or
    // - the border triangles

    int w = aTileWidth;
    if (aHasCurtains) {
      int i = 0;
      final int quadCount = (w - 1) * (w - 1);
      final int triangleCount = quadCount * 2;
      // Each of the four sides has w - 1 curtain quads of 6 indices; for w = 5: 96 + 96 = 192.
      final int indexCount =
          triangleCount * 3 // the main body
          + 4 * (w - 1) * 6; // the curtains
      int[] indices = new int[indexCount];

      // The main body:
      for (int y = 0; y < w - 1; y++) {
        for (int x = 0; x < w - 1; x++) {
          // Two triangles per quad with the same winding: (x,y),(x+1,y),(x+1,y+1) and
          // (x+1,y+1),(x,y+1),(x,y).
          i = setIndex(indices, i, w, x, y);
          i = setIndex(indices, i, w, x + 1, y);
          i = setIndex(indices, i, w, x + 1, y + 1);
          i = setIndex(indices, i, w, x + 1, y + 1);
          i = setIndex(indices, i, w, x, y + 1);
          i = setIndex(indices, i, w, x, y);
        }
      }
      // The curtains are appended after the main body; their vertex indices start at w * w
      // The curtain on the north side:
      for (int x = 0; x < w - 1; x++) {
        // Joins each edge vertex to curtain vertices, which are numbered w * w + side * w +
        // position; side 0 is north, 1 east, 2 south, 3 west.
        i = setIndex(indices, i, w, x, 0);
        i = setCurtainIndex(indices, i, w, 0, x);
        i = setCurtainIndex(indices, i, w, 0, x + 1);
        i = setCurtainIndex(indices, i, w, 0, x + 1);
        i = setIndex(indices, i, w, x + 1, 0);
        i = setIndex(indices, i, w, x, 0);
      }

      // The curtain on the east side:
      for (int y = 0; y < w - 1; y++) {
        i = setIndex(indices, i, w, w - 1, y);
        i = setCurtainIndex(indices, i, w, 1, y);
        i = setCurtainIndex(indices, i, w, 1, y + 1);
        i = setCurtainIndex(indices, i, w, 1, y + 1);
        i = setIndex(indices, i, w, w - 1, y + 1);
        i = setIndex(indices, i, w, w - 1, y);
      }

      // The curtain on the south side:
      for (int x = 0; x < w - 1; x++) {
        // The south and west edges are walked in reverse, so that curtain position 0 meets the
        // corner where the previous side ended.
        i = setIndex(indices, i, w, w - 1 - x, w - 1);
        i = setCurtainIndex(indices, i, w, 2, x);
        i = setCurtainIndex(indices, i, w, 2, x + 1);
        i = setCurtainIndex(indices, i, w, 2, x + 1);
        i = setIndex(indices, i, w, w - 1 - x - 1, w - 1);
        i = setIndex(indices, i, w, w - 1 - x, w - 1);
      }

      // The curtain on the west side:
      for (int y = 0; y < w - 1; y++) {
        i = setIndex(indices, i, w, 0, w - 1 - y);
        i = setCurtainIndex(indices, i, w, 3, y);
        i = setCurtainIndex(indices, i, w, 3, y + 1);
        i = setCurtainIndex(indices, i, w, 3, y + 1);
        i = setIndex(indices, i, w, 0, w - 1 - y - 1);
        i = setIndex(indices, i, w, 0, w - 1 - y);
      }

      // Checks that every slot was filled exactly once, which holds only if the count formula
      // matches the loops.
      assert (i == indices.length);
      return IntBuffer.wrap(indices);
    } else { // no curtains
      int i = 0;
      final int quadCount = (w - 1) * (w - 1);
      final int triangleCount = quadCount * 2;
      final int main_indexCount = triangleCount * 3;
      final int gap_halfcount = 3 * (w - 1);
      // Room for one border triangle per two edge segments; the loops below step by 2 and so may fill
      // only part of it, leaving the rest at zero.
      final int gap_indexCount = 2 * gap_halfcount;
      int[] indices = new int[main_indexCount + gap_indexCount];

      // The main body:
      for (int y = 0; y < w - 1; y++) {
        for (int x = 0; x < w - 1; x++) {
          i = setIndex(indices, i, w, x, y);
          i = setIndex(indices, i, w, x + 1, y);
          i = setIndex(indices, i, w, x + 1, y + 1);
          i = setIndex(indices, i, w, x + 1, y + 1);
          i = setIndex(indices, i, w, x, y + 1);
          i = setIndex(indices, i, w, x, y);
        }
      }
      // the border is appended after the main body
      // each step adds a triangle on one edge and a matching triangle on the opposite edge

      // fill the top and bottom
      for (int x = 0; x <= w - 3; x = x + 2) {
        i = setIndex(indices, i, w, x, 0);
        i = setIndex(indices, i, w, x + 2, 0);
        i = setIndex(indices, i, w, x + 1, 0);
        // the bottom triangle, with the opposite winding
        i = setIndex(indices, i, w, x, w - 1);
        i = setIndex(indices, i, w, x + 1, w - 1);
        i = setIndex(indices, i, w, x + 2, w - 1);
      }
      // fill the left and right sides
      for (int y = 0; y <= w - 3; y = y + 2) {
        i = setIndex(indices, i, w, 0, y);
        i = setIndex(indices, i, w, 0, y + 2);
        i = setIndex(indices, i, w, 0, y + 1);
        // the right triangle, with the opposite winding
        i = setIndex(indices, i, w, w - 1, y);
        i = setIndex(indices, i, w, w - 1, y + 1);
        i = setIndex(indices, i, w, w - 1, y + 2);
      }
      return IntBuffer.wrap(indices);
    }
  }

  /**
   * Writes the vertex index of grid point (x, y) and returns the next free slot.
   */
  private static int setIndex(int[] aIndices, int aIndex, int aWidth, int aX, int aY) {
    assert (aIndex < aIndices.length);
    assert (aX < aWidth);
    assert (aY < aWidth);
    int index = aY * aWidth + aX;
    assert (index < aWidth * aWidth);
    aIndices[aIndex] = index;
    return aIndex + 1;
  }

  /**
   * Curtain vertices follow the w * w grid vertices, with w slots for each of the four sides.
   */
  private static int setCurtainIndex(int[] aIndices, int aIndex, int aWidth, int aCurtainIndex, int aCurtainPosition) {
    int index = aWidth * aWidth + aCurtainIndex * aWidth + aCurtainPosition;
    assert (index < aIndices.length);
    assert (index >= aWidth * aWidth);
    assert (aCurtainIndex >= 0);
    assert (aCurtainIndex <= 3);
    assert (aCurtainPosition < aWidth);
    aIndices[aIndex] = index;
    return aIndex + 1;
  }

}
