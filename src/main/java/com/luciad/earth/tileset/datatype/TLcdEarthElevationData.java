package com.luciad.earth.tileset.datatype;

/**
 * A grid of elevations, stored row by row with row 0 at the minimum y.
 */
public class TLcdEarthElevationData {

  private final double[] fElevations;
  private final int fWidth;
  private final int fHeight;

  /**
   * Creates elevation data over the given row-by-row values.
   */
  public TLcdEarthElevationData(double[] aElevations, int aWidth, int aHeight) {
    fElevations = aElevations;
    fWidth = aWidth;
    fHeight = aHeight;
  }

  /**
   * Returns the number of columns.
   */
  public int getWidth() {
    return fWidth;
  }

  /**
   * Returns the number of rows.
   */
  public int getHeight() {
    return fHeight;
  }

  /**
   * Returns the elevation at the given column and row.
   */
  public double getElevation(int aX, int aY) {
    // The index is column plus row times width: with width 4, column 1 of row 2 is element 9. Only
    // the array's own bounds are checked.
    return fElevations[aX + aY * fWidth];
  }
}
