package com.luciad.earth.tileset;

import com.luciad.reference.ILcdGeoReference;

/**
 * A coverage of vector geometry of one shape type.
 */
public class TLcdEarthVectorTileSetCoverage extends TLcdEarthTileSetCoverage implements ILcdEarthVectorTileSetCoverage {

  /**
   * Set independently of aCoverageType; nothing here ties a vector coverage to the GEOMETRY type.
   */
  private final ShapeType fShapeType;

  /**
   * Creates a vector coverage.
   *
   * @param aName               the name of the coverage
   * @param aCoverageType       the kind of data in its tiles
   * @param aNativeFormat       the format its tiles are produced in
   * @param aNativeGeoReference the reference its tiles are produced in
   * @param aShapeType          the kind of geometry in its tiles
   */
  public TLcdEarthVectorTileSetCoverage(String aName, CoverageType aCoverageType, TLcdEarthTileFormat aNativeFormat,
                                        ILcdGeoReference aNativeGeoReference, ShapeType aShapeType) {
    // The superclass keeps the four shared values; only the shape type is stored here.
    super(aName, aCoverageType, aNativeFormat, aNativeGeoReference);
    fShapeType = aShapeType;
  }

  @Override
  public ShapeType getShapeType() {
    return fShapeType;
  }
}
