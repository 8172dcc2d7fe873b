// A small working replacement of the outside library, written for this project.
package com.luciad.util.collections;

import java.util.Arrays;

/** A growable list of primitive ints. */
public class TLcdIntArrayList {
  private int[] fData = new int[16];
  private int fSize;

  public void addInt(int aValue) {
    if (fSize == fData.length) {
      fData = Arrays.copyOf(fData, fSize * 2);
    }
    fData[fSize++] = aValue;
  }

  public int getInt(int aIndex) {
    if (aIndex >= fSize) {
      throw new IndexOutOfBoundsException("Index " + aIndex + ", size " + fSize);
    }
    return fData[aIndex];
  }

  public void removeIntAt(int aIndex) {
    System.arraycopy(fData, aIndex + 1, fData, aIndex, --fSize - aIndex);
  }

  public int size() {
    return fSize;
  }

  public boolean isEmpty() {
    return fSize == 0;
  }

  public void clear() {
    fSize = 0;
  }

  public int[] toIntArray() {
    return Arrays.copyOf(fData, fSize);
  }
}
