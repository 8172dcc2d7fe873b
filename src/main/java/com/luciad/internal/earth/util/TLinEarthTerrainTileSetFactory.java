package com.luciad.internal.earth.util;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage.CoverageType;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.terrain.TLcdEarthTexturedTerrainTileSet;
import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeoReference;

import java.awt.image.BufferedImage;

/**
 * Finds the elevation and image coverages of a tile set that has no textured terrain geometry, so that a textured
 * terrain tile set can be built from them.
 */
public class TLinEarthTerrainTileSetFactory {

  /**
   * Both default to false, so by default a tile set needs both coverages.
   */
  private boolean fAllowFallbackToDefaultGeometry;
  private boolean fAllowFallbackToDefaultTexture;

  /**
   * Sets whether a tile set without an elevation coverage is accepted; its terrain is then flat at height 0.
   */
  public void setAllowFallbackToDefaultGeometry(boolean aAllow) {
    fAllowFallbackToDefaultGeometry = aAllow;
  }

  /**
   * Sets whether a tile set without an image coverage is accepted; its terrain then gets a plain white texture.
   */
  public void setAllowFallbackToDefaultTexture(boolean aAllow) {
    fAllowFallbackToDefaultTexture = aAllow;
  }

  /**
   * Finds the coverages of aTileSet, whose tiles lie in aModelReference.
   *
   * @throws IllegalArgumentException when it has neither coverage, or lacks one whose fallback is not allowed
   */
  public TerrainTileSetContext create(ILcdEarthTileSet aTileSet, ILcdModelReference aModelReference) {
    ILcdEarthTileSetCoverage elevation = findCoverage(aTileSet, CoverageType.ELEVATION, TLcdEarthTexturedTerrainTileSet.ELEVATION_FORMAT);
    ILcdEarthTileSetCoverage image = findCoverage(aTileSet, CoverageType.IMAGE, TLcdEarthTexturedTerrainTileSet.IMAGE_FORMAT);
    // A missing elevation is accepted only when there is an image and the geometry fallback is on.
    // A missing image is accepted only with the texture fallback on. Having neither always throws.
    if ((elevation == null && (image == null || !fAllowFallbackToDefaultGeometry)) ||
        (image == null && !fAllowFallbackToDefaultTexture)) {
      throw new IllegalArgumentException("Tileset has no usable elevation and image coverages");
    }
    // The model reference must be an ILcdGeoReference, or this throws ClassCastException.
    return new TerrainTileSetContext(aTileSet, elevation, image, (ILcdGeoReference) aModelReference);
  }

  private static ILcdEarthTileSetCoverage findCoverage(ILcdEarthTileSet aTileSet, CoverageType aType, TLcdEarthTileFormat aFormat) {
    for (int i = 0; i < aTileSet.getTileSetCoverageCount(); i++) {
      ILcdEarthTileSetCoverage coverage = aTileSet.getTileSetCoverage(i);
      // The first coverage in index order with this type and a supported format wins. One of the
      // right type but an unsupported format is skipped.
      if (coverage.getCoverageType() == aType && aTileSet.isFormatSupported(coverage, aFormat)) {
        return coverage;
      }
    }
    return null;
  }

  /**
   * A tile set with the coverages found in it (either may be null).
   */
  public static class TerrainTileSetContext {
    private final ILcdEarthTileSet fTileSet;
    private final ILcdEarthTileSetCoverage fElevationCoverage;
    private final ILcdEarthTileSetCoverage fImageCoverage;
    private final ILcdGeoReference fGeoReference;

    private TerrainTileSetContext(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aElevationCoverage,
                                  ILcdEarthTileSetCoverage aImageCoverage, ILcdGeoReference aGeoReference) {
      fTileSet = aTileSet;
      fElevationCoverage = aElevationCoverage;
      fImageCoverage = aImageCoverage;
      fGeoReference = aGeoReference;
    }

    /**
     * Creates a tile set of textured terrain tiles built from the coverages.
     */
    public TLcdEarthTexturedTerrainTileSet createTexturedTerrainTileSet() {
      // A coverage that was not found is passed on as null.
      return new TLcdEarthTexturedTerrainTileSet(fTileSet, fElevationCoverage, fImageCoverage, fGeoReference);
    }
  }
}
