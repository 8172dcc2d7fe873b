package com.luciad.earth.tileset;

import java.util.Objects;

/**
 * The format of the data of a tile: the class of that data. Two formats are equal when their
 * classes are.
 */
public class TLcdEarthTileFormat {

  /**
   * May be null; equals and hashCode then treat all null-class formats as one, with hash 0.
   */
  private final Class fFormatClass;

  /**
   * Creates a format for data of the given class.
   */
  public TLcdEarthTileFormat(Class aFormatClass) {
    fFormatClass = aFormatClass;
  }

  /**
   * Returns the class of the data.
   */
  public Class getFormatClass() {
    return fFormatClass;
  }

  @Override
  public boolean equals(Object aObject) {
    // Formats compare by class only, so separately created instances for the same class are equal.
    return aObject instanceof TLcdEarthTileFormat &&
           Objects.equals(fFormatClass, ((TLcdEarthTileFormat) aObject).fFormatClass);
  }

  @Override
  public int hashCode() {
    return fFormatClass == null ? 0 : fFormatClass.hashCode();
  }
}
