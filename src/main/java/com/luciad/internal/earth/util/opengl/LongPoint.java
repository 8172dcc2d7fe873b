/*
 * A mutable pair of long coordinates with value equality, so points can serve as hash keys; set
 * changes a point in place, while copy gives a separate point with the same values.
 */
package com.luciad.internal.earth.util.opengl;

public class LongPoint {

  private long coordX;
  private long coordY;

  public LongPoint() {
  }

  public LongPoint(long aX, long aY) {
    coordX = aX;
    coordY = aY;
  }

  public void set(long aX, long aY) {
    coordX = aX;
    coordY = aY;
  }

  public long getX() {
    return coordX;
  }

  public long getY() {
    return coordY;
  }

  public LongPoint copy() {
    return new LongPoint(coordX, coordY);
  }

  @Override
  public int hashCode() {
    // XOR is OK because we leave some distance between the bit patterns in x and y (*31).
    long bits = coordX;
    // With x = 1 and y = 1, bits becomes 1 ^ 31 = 30.
    bits ^= coordY * 31L;
    // Folds the high 32 bits into the low 32, so coordinates above the int range still affect the
    // hash.
    return ((int) bits) ^ ((int) (bits >> 32));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LongPoint) {
      LongPoint point = (LongPoint) obj;
      return coordX == point.coordX && coordY == point.coordY;
    } else {
      // Object.equals is identity, and obj is not this point here, so any non-LongPoint, including
      // null, gives false.
      return super.equals(obj);
    }
  }

  @Override
  public String toString() {
    return "TLcdLongPoint{" +
           "fX=" + coordX +
           ", fY=" + coordY +
           '}';
  }
}
