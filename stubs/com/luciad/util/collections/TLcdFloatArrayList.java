// A small working replacement of the outside library, written for this project.
package com.luciad.util.collections;

import java.util.Arrays;

/** A growable list of primitive floats. */
public class TLcdFloatArrayList {
  private float[] fData;
  private int fSize;

  public TLcdFloatArrayList(int aInitialCapacity) {
    fData = new float[Math.max(aInitialCapacity, 4)];
  }

  public void addFloat(float aValue) {
    if (fSize == fData.length) {
      fData = Arrays.copyOf(fData, fSize * 2);
    }
    fData[fSize++] = aValue;
  }

  public int size() {
    return fSize;
  }

  public float[] toFloatArray() {
    return Arrays.copyOf(fData, fSize);
  }
}
