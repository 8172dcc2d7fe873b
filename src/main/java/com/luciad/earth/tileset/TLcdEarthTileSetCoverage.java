package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;

/**
 * A tile set coverage with a name, a type, a native format and a native reference.
 */
public class TLcdEarthTileSetCoverage implements ILcdEarthTileSetCoverage {

  /**
   * Each field is set once; no argument is checked, so any of them may be null and its getter
   * returns that null.
   */
  private final String fName;
  private final CoverageType fCoverageType;
  private final TLcdEarthTileFormat fNativeFormat;
  private final ILcdGeoReference fNativeGeoReference;

  /**
   * Creates a coverage.
   *
   * @param aName               the name of the coverage
   * @param aCoverageType       the kind of data in its tiles
   * @param aNativeFormat       the format its tiles are produced in
   * @param aNativeGeoReference the reference its tiles are produced in
   */
  public TLcdEarthTileSetCoverage(String aName, CoverageType aCoverageType, TLcdEarthTileFormat aNativeFormat,
                                  ILcdGeoReference aNativeGeoReference) {
    // Stored as given: the format and the reference are shared with the caller, not copied.
    fName = aName;
    fCoverageType = aCoverageType;
    fNativeFormat = aNativeFormat;
    fNativeGeoReference = aNativeGeoReference;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public CoverageType getCoverageType() {
    return fCoverageType;
  }

  @Override
  public ILcdGeoReference getNativeGeoReference() {
    return fNativeGeoReference;
  }

  @Override
  public TLcdEarthTileFormat getNativeFormat() {
    return fNativeFormat;
  }
}
