/*
 * Label painter that paints labels of tiled model data through clipmaps instead of labeling an
 * object directly. paintLabel hands the call to the base class's clipmap painting. The two
 * overridden hooks pick the tile set coverage and build a TLcdEarthGLLabelClipmap. The wrapped
 * label painter is used only by those clipmaps, which call it for each element of each tile model.
 */
package com.luciad.earth.view.opengl.label;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.view.opengl.ALcdEarthGLPainterBase;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.model.ILcdModel;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

/**
 * Paints the labels of tiled model data by means of clipmaps, delegating to another label painter.
 */
public class TLcdEarthGLLabelPainter extends ALcdEarthGLPainterBase implements ILcdGLLabelPainter {

  /**
   * Passed to every clipmap created, and from there to each of its levels, which call it for the
   * elements of each tile model.
   */
  private final ILcdGLLabelPainter delegateLabelPainter;

  /**
   * Creates the painter.
   * @param aLabelPainter The delegate painter.
   */
  public TLcdEarthGLLabelPainter(final ILcdGLLabelPainter aLabelPainter) {
    delegateLabelPainter = aLabelPainter;
  }

  @Override
  public void paintLabel(ILcdGLDrawable aDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    // aObject is not labeled here; it goes to the base class, which does the clipmap painting.
    super.paintClipmap(aDrawable, aObject, aPaintMode, aContext);
  }

  /**
   * Returns the first coverage in index order that has type OTHER and supports ILcdModel tiles.
   * For example, with coverage 0 not OTHER, coverage 1 OTHER without model support and coverage 2
   * OTHER with model support, the result is coverage 2.
   */
  @Override
  protected ILcdEarthTileSetCoverage chooseTileSetCoverage(ILcdEarthTileSet aTileSet) {
    for (int i = 0; i < aTileSet.getTileSetCoverageCount(); i++) {
      ILcdEarthTileSetCoverage coverage = aTileSet.getTileSetCoverage(i);
      if (coverage.getCoverageType() == ILcdEarthTileSetCoverage.CoverageType.OTHER) {
        if (aTileSet.isFormatSupported(coverage, new TLcdEarthTileFormat(ILcdModel.class))) {
          return coverage;
        }
      }
    }
    // Also reached when the tile set has no coverages at all.
    throw new IllegalArgumentException("Tileset does not contain any usable model coverages");
  }

  @Override
  protected ALcdEarthGLTiledClipmap createClipmap(ILcdEarthTileSet aProvider, ILcdEarthTileSetCoverage aCoverage, boolean aUpdateTiles) {
    // The clip region size comes from the base class's getClipRegionSize.
    return new TLcdEarthGLLabelClipmap(aProvider, aCoverage, getClipRegionSize(), delegateLabelPainter, aUpdateTiles);
  }

  /**
   * Returns the delegate label painter
   *
   * @return the delegate label painter.
   */
  public ILcdGLLabelPainter getDelegateLabelPainter() {
    return delegateLabelPainter;
  }
}
