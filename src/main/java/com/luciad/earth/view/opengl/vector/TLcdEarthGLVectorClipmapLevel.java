package com.luciad.earth.view.opengl.vector;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.transformation.TLcdModelXYZWorldTransformation;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.TLcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/**
 * Implementation of a clipmap level. It is wrapped around an arbitrary
 * painter <code>ILcdGLPainter</code> that must be able to paint the vector data that is available
 * on the tiles, as used by the <code>TLcdEarthGLVectorClipmap</code>.
 */
public class TLcdEarthGLVectorClipmapLevel extends ALcdEarthGLTiledClipmapLevel {

  private ILcdGLPainter delegate;

  private ILcdGeoReference geoReference = null;

  private TLcdEarthTileFormat tileFormat = null;

  private ILcdModelXYZWorldTransformation modelTransformation = null;


  /**
   * Constructor.
   *
   * @param aTileSet         The tile set.
   * @param aCoverage        The coverage in the tile set.
   * @param aLevel           The tile set resolution level index.
   * @param aClipRegionSize  The clip region size.
   * @param aNextFinerLevel  The next finer level.
   * @param aDelegate        The delegate painter.
   * @param aUpdateTiles     Whether tiles should be updated to finer resolution tiles
   *                         when zooming in.
   */
  public TLcdEarthGLVectorClipmapLevel( ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, int aClipRegionSize, ALcdEarthGLTiledClipmapLevel aNextFinerLevel, ILcdGLPainter aDelegate, boolean aUpdateTiles ) {
    super( aTileSet, aCoverage, aLevel, aClipRegionSize, aNextFinerLevel, aUpdateTiles );
    delegate = aDelegate;
  }

  // Lazily picks the geo reference, transformation and tile format to request tiles with.
  private void initialize( ILcdGLContext aContext ) {
    // Geo reference, transformation and tile format are chosen once, on the first tile call, and
    // kept afterwards; a later change of the view's world reference is not picked up.
    if ( geoReference == null ) {
      // The world reference is cast to ILcdGeoReference before the support check, so a view whose
      // world reference is not a geo reference fails here with a ClassCastException.
      if ( getTileSet().isGeoReferenceSupported( getTileSetCoverage(), (ILcdGeoReference) aContext.getView().getXYZWorldReference() ) ) {
        geoReference = (ILcdGeoReference) aContext.getView().getXYZWorldReference();
        // Tiles come in the view's own reference, so the transformation maps that reference onto
        // itself.
        modelTransformation = new TLcdModelXYZWorldTransformation( geoReference, (ILcdXYZWorldReference) geoReference );
      }
      else {
        // The world reference is not supported for this coverage, so tiles are requested in the
        // native reference and transformed into the view's world reference when painted.
        geoReference = getTileSetCoverage().getNativeGeoReference();
        modelTransformation = new TLcdDefaultModelXYZWorldTransformation();
        modelTransformation.setModelReference( geoReference );
        modelTransformation.setXYZWorldReference( aContext.getView().getXYZWorldReference() );
      }
    }

    if ( tileFormat == null ) {
      // The native format is preferred when it is an Object[] type, as the cast in paintTile needs;
      // otherwise Object[] is used, which the painter only selects coverages for.
      if ( getTileSet().isFormatSupported( getTileSetCoverage(), getTileSetCoverage().getNativeFormat() ) &&
           Object[].class.isAssignableFrom( getTileSetCoverage().getNativeFormat().getFormatClass() ) ) {
        tileFormat = getTileSetCoverage().getNativeFormat();
      }
      else {
        tileFormat = new TLcdEarthTileFormat( Object[].class );
      }
    }
  }

  /**
   * Overridden from <code>ALcdEarthGLTiledClipmapLevel</code>
   *
   * @param aX             See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aY             See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aCallback      See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLDrawable    See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aObject        See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aPaintMode     See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLContext     See <code>ALcdEarthGLTiledClipmapLevel</code>
   */
  @Override
  protected void requestTile( long aX, long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    // initialize must run before geoReference and tileFormat are used, since they stay null until
    // the first call.
    initialize( aGLContext );

    // The reference and format passed here must equal those given to cancelTile, so a request can
    // be matched and cancelled.
    getTileSet().produceTile(
        getTileSetCoverage(),
        getLevel(),
        aX,
        aY,
        geoReference,
        tileFormat,
        isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS
                                           : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
        aCallback,
        null
    );
  }

  /**
   * Overridden from <code>ALcdEarthGLTiledClipmapLevel</code>
   *
   * @param aTile          See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aCallback      See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLDrawable    See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aObject        See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aPaintMode     See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLContext     See <code>ALcdEarthGLTiledClipmapLevel</code>
   */
  @Override
  protected void updateTile( ALcdEarthTile aTile, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    initialize( aGLContext );

    getTileSet().updateTile(
        aTile,
        isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS
                                           : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
        aCallback,
        null
    );
  }

  /**
   * Overridden from <code>ALcdEarthGLTiledClipmapLevel</code>
   *
   * @param aX             See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aY             See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aCallback      See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLDrawable    See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aObject        See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aPaintMode     See <code>ALcdEarthGLTiledClipmapLevel</code>
   * @param aGLContext     See <code>ALcdEarthGLTiledClipmapLevel</code>
   */
  @Override
  protected void cancelTile( long aX, long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    // Cancelling builds its key from the same lazily chosen reference and format as requestTile,
    // so it also initializes first.
    initialize( aGLContext );

    getTileSet().cancelTile(
        getLevel(),
        aX,
        aY,
        getTileSetCoverage(),
        geoReference,
        tileFormat,
        aCallback,
        null
    );
  }

  @Override
  protected void paintTile( ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    // paintTile may be the first call on this level, so the transformation is prepared here too.
    initialize( aContext );

    // A copy of the context carries the tile's model transformation, so the caller's context is
    // left unchanged for other painters.
    TLcdGLContext newContext = new TLcdGLContext( aContext );
    newContext.setModelXYZWorldTransformation( modelTransformation );

    // Tile data must be an Object[]; each element is handed on to the delegate in array order.
    Object[] objects = (Object[]) aTile.getData();
    for ( Object object : objects ) {
      delegate.paint( aGLDrawable, object, aMode, newContext );
    }
  }
}
