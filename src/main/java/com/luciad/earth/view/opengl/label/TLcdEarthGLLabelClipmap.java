/*
 * Clipmap whose levels paint the labels of tiled model data with one shared label painter. The
 * constructor hands the tile set, coverage and clip region size to the base class, stores the
 * painter and then has the base class create the levels. createLevel is the hook that turns each
 * level index into a TLcdEarthGLLabelClipmapLevel.
 */
package com.luciad.earth.view.opengl.label;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;

public class TLcdEarthGLLabelClipmap extends ALcdEarthGLTiledClipmap {

  private ILcdGLLabelPainter labelPainter;

  public TLcdEarthGLLabelClipmap(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aClipRegionSize, ILcdGLLabelPainter aLabelPainter, boolean aUpdateTiles) {
    super(aTileSet, aCoverage, aClipRegionSize);
    labelPainter = aLabelPainter;
    // This must run after the painter is stored, because createLevel reads labelPainter and would
    // otherwise pass null to the levels.
    createLevels(aTileSet, aCoverage, aClipRegionSize, aUpdateTiles);
  }

  @Override
  protected ALcdEarthGLTiledClipmapLevel createLevel(int aLevel, int aClipRegionSize, ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, ALcdEarthGLTiledClipmapLevel aFinerLevel, boolean aUpdateTiles) {
    // aFinerLevel chains this level to the next finer one, and every level gets the same label
    // painter instance.
    return new TLcdEarthGLLabelClipmapLevel(aTileSet, aCoverage, aLevel, aClipRegionSize, aFinerLevel, labelPainter, aUpdateTiles);
  }
}
