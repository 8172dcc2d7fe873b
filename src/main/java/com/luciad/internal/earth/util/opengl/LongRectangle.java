/*
 * A mutable rectangle with long origin and size in public fields, offering a half-open containment
 * test, value equality and conversion to an AWT int Rectangle.
 */
package com.luciad.internal.earth.util.opengl;

import java.awt.Rectangle;

public class LongRectangle {

  public long originX;
  public long originY;
  public long width;
  public long height;

  public LongRectangle() {
  }

  public LongRectangle(long aX, long aY, long aWidth, long aHeight) {
    set(aX, aY, aWidth, aHeight);
  }

  public void set(long aX, long aY, long aWidth, long aHeight) {
    originX = aX;
    originY = aY;
    width = aWidth;
    height = aHeight;
  }

  public long getX() {
    return originX;
  }

  public long getY() {
    return originY;
  }

  public long getWidth() {
    return width;
  }

  public void setWidth(long aWidth) {
    width = aWidth;
  }

  public long getHeight() {
    return height;
  }

  public void setHeight(long aHeight) {
    height = aHeight;
  }

  public boolean contains(long aX, long aY) {
    // Uses a half-open range: with originX 0 and width 10, x = 9 is inside and x = 10 is not, and
    // a zero or negative width or height contains nothing.
    return aX >= originX && aY >= originY && aX < originX + width && aY < originY + height;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact classes, so a subclass instance is never equal to a plain LongRectangle.
    if (o == null || getClass() != o.getClass()) return false;

    LongRectangle that = (LongRectangle) o;

    if (height != that.height) return false;
    if (width != that.width) return false;
    if (originX != that.originX) return false;
    if (originY != that.originY) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Each long is folded as in Long.hashCode, and the four parts are combined with the usual
    // multiplier 31.
    int result = (int) (originX ^ (originX >>> 32));
    result = 31 * result + (int) (originY ^ (originY >>> 32));
    result = 31 * result + (int) (width ^ (width >>> 32));
    result = 31 * result + (int) (height ^ (height >>> 32));
    return result;
  }

  /**
   * Returns an <code>int</code> rectangle with the same coordinates as this long rect.
   *
   * @return an integer rectangle.
   */
  public Rectangle getRectangle() {
    // The int casts keep only the low 32 bits, so a value of 2^32 + 5 becomes 5.
    return new Rectangle((int) originX, (int) originY, (int) width, (int) height);
  }
}
