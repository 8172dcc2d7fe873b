/*
 * Paints vector tile data by picking a usable vector coverage of a tile set, building a
 * TLcdEarthGLVectorClipmap that hands each tile's objects to the delegate painter, and drawing
 * that clipmap in up to two passes. paintClipmap first draws a fill-only pass and then an
 * outline-only pass, switching the delegate's own fill and outline flags before each pass. The
 * delegate is therefore shared state: any fill or outline settings made on it directly are
 * overwritten on every paint. By default only fill is painted.
 */
package com.luciad.earth.view.opengl.vector;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthVectorTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.view.opengl.ALcdEarthGLPainter;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLFillCapable;
import com.luciad.view.opengl.painter.ILcdGLOutlineCapable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/**
 * Painter which can draw any vector data object available on a tileset coverage. 
 * <br>
 * Internally a "Clipmap" is constructed, and the objects on its tiles are painted
 * with a delegate painter.
 * <br>
 * This painter fills the vector objects of the loaded tiles and optionally also
 * paints their outlines, as far as the delegate painter supports this.
 *
 */

public class TLcdEarthGLVectorPainter
    extends ALcdEarthGLPainter
    implements ILcdGLFillCapable, ILcdGLOutlineCapable
{
  /**
   * Also passed to the clipmap levels, which call its paint for every object on a tile, so the
   * flags set here in paintClipmap reach those calls.
   */
  private final ILcdGLPainter delegate;
  private boolean paintFill = true;
  private boolean fPaintOutline = false;

  /**
   * Construct a vector painter.
   *
   * @param aDelegate The painter to which painting is delegated.
   */
  public TLcdEarthGLVectorPainter( ILcdGLPainter aDelegate ) {
    delegate = aDelegate;
  }

  @Override
  public boolean isPaintFillSupported() {
    // Fill is supported only when the delegate is fill capable and reports support itself;
    // otherwise setPaintFill still stores the flag, but paintClipmap skips the fill pass.
    return delegate instanceof ILcdGLFillCapable &&
           ( (ILcdGLFillCapable) delegate ).isPaintFillSupported();
  }

  @Override
  public boolean isPaintOutlineSupported() {
    return delegate instanceof ILcdGLOutlineCapable &&
           ( (ILcdGLOutlineCapable) delegate ).isPaintOutlineSupported();
  }

  public boolean isPaintFill() {
    return paintFill;
  }

  @Override
  public void setPaintFill( boolean aPaintFill ) {
    boolean oldPF = paintFill;
    paintFill = aPaintFill;
    // Listeners receive the old and new value under the name "paintFill".
    firePropertyChange( "paintFill", oldPF, paintFill );
  }

  public boolean isPaintOutline() {
    return fPaintOutline;
  }

  @Override
  public void setPaintOutline( boolean aPaintOutline ) {
    boolean oldPO = fPaintOutline;
    fPaintOutline = aPaintOutline;
    firePropertyChange( "paintOutline", oldPO, fPaintOutline );
  }

  @Override
  protected ILcdEarthTileSetCoverage chooseTileSetCoverage( ILcdEarthTileSet aTileSet ) {
    // Coverages are checked in index order and the first match wins; it must be a vector coverage
    // of GEOMETRY type that can deliver Object[] tiles, the format TLcdEarthGLVectorClipmapLevel
    // falls back to and casts tile data to.
    for ( int i = 0; i < aTileSet.getTileSetCoverageCount(); i++ ) {
      ILcdEarthTileSetCoverage coverage = aTileSet.getTileSetCoverage( i );
      if ( coverage instanceof ILcdEarthVectorTileSetCoverage &&
           coverage.getCoverageType() == ILcdEarthTileSetCoverage.CoverageType.GEOMETRY &&
           aTileSet.isFormatSupported( coverage, new TLcdEarthTileFormat( Object[].class ) ) ) {
        return coverage;
      }
    }
    // Reached when the tile set has no coverages or none meets all three conditions.
    throw new IllegalArgumentException( "Tileset does not contain any usable vector coverages" );
  }

  @Override
  protected ALcdEarthGLTiledClipmap createClipmap(
      ILcdEarthTileSet aTileSet,
      ILcdEarthTileSetCoverage aCoverage,
      boolean aUpdateTiles
  ) {
    // The clip region size comes from the painter's inherited settings, and the same delegate
    // instance is shared by every level.
    return new TLcdEarthGLVectorClipmap( aTileSet, aCoverage, getClipRegionSize(), delegate, aUpdateTiles );
  }

  @Override
  protected void paintClipmap(
      ALcdEarthGLTiledClipmap aClipmap,
      ILcdGLDrawable aGLDrawable,
      Object aObject,
      ILcdGLPaintMode aPaintMode,
      ILcdGLContext aContext
  ) {
    ILcdGL gl = aGLDrawable.getGL();
    gl.glColor3f( 1.0f, 1.0f, 1.0f );
    // Fill pass: it runs only if fill is requested and the delegate can fill, and the delegate's
    // outline is switched off so this pass draws fills only.
    if ( isPaintFill() && delegate instanceof ILcdGLFillCapable && ( (ILcdGLFillCapable) delegate ).isPaintFillSupported() ) {
      ( (ILcdGLFillCapable) delegate ).setPaintFill( true );
      if ( delegate instanceof ILcdGLOutlineCapable && ( (ILcdGLOutlineCapable) delegate ).isPaintOutlineSupported() ) {
        ( (ILcdGLOutlineCapable) delegate ).setPaintOutline( false );
      }
      if ( isPaintOutline() ) {
        // A positive polygon offset pushes filled polygons slightly back in depth, so the outline
        // drawn in the second pass at the same depth passes the depth test instead of being hidden
        // by the fill.
        gl.glEnable( ILcdGL.GL_POLYGON_OFFSET_FILL );
        gl.glPolygonOffset( 1.0f, 1.0f );
      }

      // Alpha blending is enabled only around the fill pass, so translucent fill colors blend with
      // what lies behind them.
      gl.glEnable( ILcdGL.GL_BLEND );
      gl.glBlendFunc( ILcdGL.GL_SRC_ALPHA, ILcdGL.GL_ONE_MINUS_SRC_ALPHA );
      aClipmap.paint( aGLDrawable, aObject, aPaintMode, aContext );
      gl.glDisable( ILcdGL.GL_BLEND );

      if ( isPaintOutline() ) {
        // Resets the offset so geometry drawn later is not shifted.
        gl.glDisable( ILcdGL.GL_POLYGON_OFFSET_FILL );
        gl.glPolygonOffset( 0.0f, 0.0f );
      }
    }
    // Outline pass with the delegate's fill switched off. For example, with fill and outline both
    // requested and a delegate supporting both, the clipmap is painted twice: once filled with
    // offset and blending, once as outlines. If the delegate supports neither, nothing is drawn.
    if ( isPaintOutline() && delegate instanceof ILcdGLOutlineCapable && ( (ILcdGLOutlineCapable) delegate ).isPaintOutlineSupported() ) {
      ( (ILcdGLOutlineCapable) delegate ).setPaintOutline( true );
      if ( delegate instanceof ILcdGLFillCapable && ( (ILcdGLFillCapable) delegate ).isPaintFillSupported() ) {
        ( (ILcdGLFillCapable) delegate ).setPaintFill( false );
      }
      aClipmap.paint( aGLDrawable, aObject, aPaintMode, aContext );
    }
  }
}
