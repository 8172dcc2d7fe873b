package com.luciad.earth.tileset.datatype;

import java.util.Arrays;

/**
 * An indexed vertex array that maps consecutive ranges of its index buffer to the objects they
 * were made from. Object i owns the index positions from its start offset up to and including its
 * end offset; an object that owns nothing has an end offset below its start offset.
 */
public class TLcdEarthObjectMappedIndexedVertexArray extends TLcdEarthIndexedVertexArray {

  private Object[] fObjects = new Object[0];
  private int[] fStartOffsets = new int[0];

  /**
   * Sets the objects and, per object, the index position where its range starts.
   *
   * @param aObjects      the objects, in the order of their ranges
   * @param aStartOffsets non-decreasing start positions in the index buffer, one per object
   */
  public void setObjects(Object[] aObjects, int[] aStartOffsets) {
    fObjects = aObjects;
    fStartOffsets = aStartOffsets;
  }

  /** Returns the number of mapped objects. */
  public int getObjectCount() {
    return fObjects.length;
  }

  /** Returns the mapped object at the given index. */
  public Object getObject(int aIndex) {
    return fObjects[aIndex];
  }

  /** Returns the first index position of the given object. */
  public int getObjectStartOffset(int aIndex) {
    return fStartOffsets[aIndex];
  }

  /** Returns the last index position (inclusive) of the given object. */
  public int getObjectEndOffset(int aIndex) {
    // The last object runs to the end of the index buffer: with capacity 12 and starts {0, 4, 4},
    // the ends are 3, 3 and 11.
    return (aIndex + 1 < fStartOffsets.length ? fStartOffsets[aIndex + 1] : getIndices().capacity()) - 1;
  }

  /** Returns the object whose range holds the given index position, or null if none does. */
  public Object getMappedObject(int aIndexPosition) {
    // binarySearch needs fStartOffsets sorted; on a miss, -i - 2 is the object whose start lies
    // just below the position, or -1 before the first start.
    int i = Arrays.binarySearch(fStartOffsets, aIndexPosition);
    if (i < 0) {
      i = -i - 2;
    }
    // Objects with empty ranges share their start with the next one: the last of them owns it.
    while (i + 1 < fStartOffsets.length && fStartOffsets[i + 1] <= aIndexPosition) {
      i++;
    }
    // A position before the first start, or past the end of the object found, maps to null.
    return i >= 0 && aIndexPosition <= getObjectEndOffset(i) ? fObjects[i] : null;
  }
}
