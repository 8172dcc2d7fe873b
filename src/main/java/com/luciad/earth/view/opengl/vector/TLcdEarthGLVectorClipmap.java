package com.luciad.earth.view.opengl.vector;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/**
 * Implementation of a "vector-based" clipmap. It is wrapped around an arbitrary painter
 * <code>ILcdGLPainter</code> that must be able to paint the vector data that is available on the tiles.
 *
 */
public class TLcdEarthGLVectorClipmap extends ALcdEarthGLTiledClipmap {

  /**
   * Delegate painter. This painter is wrapped in the <code>TLcdEarthGLVectorClipmapLevel</code>
   * classes that manage one level each.
   */
  private ILcdGLPainter delegate;

  /**
   * Constructor.
   *
   * @param aTileSet         The tileset.
   * @param aCoverage        The coverage in the tileset.
   * @param aClipRegionSize  The desired clip region size.
   * @param aDelegate        The delegate painter that this painter wraps for painting the
   *                         objects.
   * @param aUpdateTiles     Whether tiles should be updated to finer resolution tiles
   *                         when zooming in.
   */
  public TLcdEarthGLVectorClipmap( ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aClipRegionSize, ILcdGLPainter aDelegate, boolean aUpdateTiles ) {
    // The base constructor runs before the delegate is stored, so createLevels is called
    // explicitly afterwards; createLevel reads the delegate field and would see null if levels
    // were built earlier.
    super( aTileSet, aCoverage, aClipRegionSize );
    delegate = aDelegate;
    // Levels are created only after the delegate is assigned, because each level captures the
    // delegate at construction time.
    createLevels( aTileSet, aCoverage, aClipRegionSize, aUpdateTiles );
  }

  /**
   * Factory method for creating levels of this kind.
   * @param aLevel          The level index.
   * @param aClipRegionSize The desired clip region size.
   * @param aTileSet        The tileset providing data for this clipmap.
   * @param aCoverage       The coverage within the tileset for producing data.
   * @param aNextFinerLevel Next finer level.
   * @param aUpdateTiles    Whether tiles should be updated to finer resolution tiles
   *                        when zooming in.
   */
  @Override
  protected ALcdEarthGLTiledClipmapLevel createLevel( int aLevel, int aClipRegionSize, ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, ALcdEarthGLTiledClipmapLevel aNextFinerLevel, boolean aUpdateTiles ) {
    // Every level shares the same delegate painter instance, so fill and outline flags set on it
    // apply to all levels at once.
    return new TLcdEarthGLVectorClipmapLevel( aTileSet, aCoverage, aLevel, aClipRegionSize, aNextFinerLevel, delegate, aUpdateTiles );
  }
}
