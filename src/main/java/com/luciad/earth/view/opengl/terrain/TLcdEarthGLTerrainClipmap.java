package com.luciad.earth.view.opengl.terrain;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;

/**
 * Tiled OpenGL clipmap for textured terrain tiles.
 */
public class TLcdEarthGLTerrainClipmap extends ALcdEarthGLTiledClipmap {

  /**
   * Creates a terrain clipmap using the specified parameters.
   *
   * @param aTileSet         A tileset with coverages that contain geometry and
   *                         texture.
   * @param aCoverage        A tile set coverage that contains the geometry data.
   * @param aClipRegionSize  The size of a clip region.
   * @param aUpdateTiles     Whether or not this clipmap will request to update
   *                         the tiles that it needs.
   */
  public TLcdEarthGLTerrainClipmap( ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aClipRegionSize, boolean aUpdateTiles ) {
    super(aTileSet, aCoverage, aClipRegionSize);
    // Levels are built only after the superclass constructor has run, so createLevel is called on
    // a fully constructed base clipmap.
    createLevels(aTileSet, aCoverage, aClipRegionSize, aUpdateTiles);
  }

  @Override
  protected ALcdEarthGLTiledClipmapLevel createLevel( int aLevel, int aClipRegionSize, ILcdEarthTileSet aTileSet,
                                                      ILcdEarthTileSetCoverage aCoverage,
                                                      ALcdEarthGLTiledClipmapLevel aNextFinerLevel, boolean aUpdateTiles )
  {
    // Every level is a terrain level, which setDraping and isDraping rely on when they cast the
    // result of getLevel.
    return new TLcdEarthGLTerrainClipmapLevel( aTileSet, aCoverage, aLevel, aClipRegionSize, aNextFinerLevel, aUpdateTiles );
  }

  /**
   * Sets whether the levels of this clipmap are draped.
   * @param aDraping whether draping is to be enabled.
   */
  public void setDraping( boolean aDraping ) {
    // Draping is applied to each level separately; the levels are not expected to share one
    // setting.
    for ( int i = 0; i < getLevelCount(); i++ ) {
      ( (TLcdEarthGLTerrainClipmapLevel) getLevel( i ) ).setDraping( aDraping );
    }
  }

  /**
   * Returns whether this clipmap is draped, as reported by its first level.
   * @return true if this clipmap is draped, false otherwise.
   */
  public boolean isDraping() {
    // Only level 0 is consulted, so this assumes at least one level exists and that all levels
    // were set together via setDraping.
    return ( (TLcdEarthGLTerrainClipmapLevel) getLevel( 0 ) ).isDraping();
  }
}
