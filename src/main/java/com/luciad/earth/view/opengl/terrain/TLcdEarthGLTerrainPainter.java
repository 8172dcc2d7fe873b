/*
 * Paints a terrain tile set through a clipmap, and can drape an extra color texture onto it.
 * getTileSet builds the chain of tile sets. The base set is converted to textured terrain when it
 * has no geometry coverage in the textured terrain format. It is then wrapped for altitude
 * exaggeration and in a GL wrapper, and finally made asynchronous unless it already is. A
 * ClipmapInfo for each painted object is kept in the context cache under a key for that object. It
 * holds the exaggeration and textured sets, so paintClipmap, invalidate and updateTiles can
 * refresh their parameters, lifetimes and caches. paint chooses between draped and plain painting,
 * and paintClipmap sets the fill and outline GL state around each clipmap draw.
 */
package com.luciad.earth.view.opengl.terrain;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.terrain.TLcdEarthTexturedTerrainTileSet;
import com.luciad.earth.tileset.util.TLcdEarthAsynchronousTileSet;
import com.luciad.earth.view.opengl.ALcdEarthGLPainter;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap;
import com.luciad.internal.earth.tileset.opengl.terrain.GLTerrainTileSetWrapper;
import com.luciad.internal.earth.util.TLinEarthTerrainTileSetFactory;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.internal.view.opengl.TLinGLDrapeInfo;
import com.luciad.internal.view.opengl.TLinGLDrapeInfoManager;
import com.luciad.internal.view.opengl.TLinGLDrapingUtil;
import com.luciad.model.ILcdModelReference;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLDrapingCapable;
import com.luciad.view.opengl.painter.ILcdGLFillCapable;
import com.luciad.view.opengl.painter.ILcdGLOutlineCapable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

import java.util.WeakHashMap;

/**
 * Paints a textured terrain by means of a clipmap.
 */
public class TLcdEarthGLTerrainPainter extends ALcdEarthGLPainter implements ILcdGLDrapingCapable, ILcdGLFillCapable, ILcdGLOutlineCapable {

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger( TLcdEarthGLTerrainPainter.class );

  private boolean paintFill = true;
  private boolean fPaintOutline = false;
  /**
   * Selects this painter's cache within each context, so the infos of different painters stay
   * apart.
   */
  private final Object cacheKey = new Object();
  /**
   * Maps each painted object to the key of its info in the context cache. Because the object is
   * held weakly, its entry can go once the object is otherwise unreachable.
   */
  private final WeakHashMap<Object, Object> keyByObject = new WeakHashMap<Object, Object>();
  /**
   * Enables draping only as a preference. Actual draping also needs shouldDrape to hold and a
   * drape info for the view.
   */
  private boolean draping = true;

  public boolean isDraping() {
    return draping;
  }

  public void setDraping( boolean aDrapingEnabled ) {
    draping = aDrapingEnabled;
  }

  @Override
  public boolean isPaintFillSupported() {
    return true;
  }

  @Override
  public boolean isPaintOutlineSupported() {
    return true;
  }

  public boolean isPaintFill() {
    return paintFill;
  }

  @Override
  public void setPaintFill( boolean aPaintFill ) {
    boolean oldPF = paintFill;
    paintFill = aPaintFill;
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
  protected void paintClipmap( ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext ) {
    // The info is null when configureBaseTileSet has not stored one for this object in this
    // context. Otherwise the exaggeration parameters and the tile lifetime are refreshed before
    // painting.
    ClipmapInfo terrainClipmapInfo = getClipmapInfo( aObject, aContext );
    if ( terrainClipmapInfo != null ) {
      terrainClipmapInfo.update( getUpdateInterval() );
    }
    TLcdEarthGLTerrainClipmap terrainClipmap = (TLcdEarthGLTerrainClipmap) aClipmap;
    // The draping decision is made again on every paint and pushed to every level.
    terrainClipmap.setDraping( shouldDrape( aGLDrawable, aPaintMode, aContext ) );
    ILcdGL gl = aGLDrawable.getGL();
    // A white current color leaves texels unchanged when the texture environment modulates by the
    // vertex color.
    gl.glColor3f( 1, 1, 1 );
    if ( isPaintFill() ) {
      if ( isPaintOutline() ) {
        // When the outline is also drawn, the fill is pushed slightly back in depth, so the
        // wireframe pass at the same depth is not hidden by it.
        gl.glEnable( ILcdGL.GL_POLYGON_OFFSET_FILL );
        gl.glPolygonOffset( 1.0f, 1.0f );
      }
      gl.glEnable( ILcdGL.GL_BLEND );
      gl.glBlendFunc( ILcdGL.GL_SRC_ALPHA, ILcdGL.GL_ONE_MINUS_SRC_ALPHA );
      gl.glEnable( ILcdGL.GL_TEXTURE_2D );
      aClipmap.paint( aGLDrawable, aObject, aPaintMode, aContext );
      // State is switched off again after the fill pass, so the outline pass and later painting do
      // not inherit texturing or blending.
      gl.glDisable( ILcdGL.GL_TEXTURE_2D );
      gl.glDisable( ILcdGL.GL_BLEND );
      if ( isPaintOutline() ) {
        gl.glDisable( ILcdGL.GL_POLYGON_OFFSET_FILL );
        gl.glPolygonOffset( 0, 0 );
      }
    }
    if ( isPaintOutline() ) {
      // The second draw of the same clipmap in line mode gives the wireframe. Fill mode is
      // restored afterwards. With both fill and outline off, nothing is drawn.
      gl.glPolygonMode( ILcdGL.GL_FRONT_AND_BACK, ILcdGL.GL_LINE );
      aClipmap.paint( aGLDrawable, aObject, aPaintMode, aContext );
      gl.glPolygonMode( ILcdGL.GL_FRONT_AND_BACK, ILcdGL.GL_FILL );
    }
  }

  private ClipmapInfo getClipmapInfo( Object aObject, ILcdGLContext aContext ) {
    // Returns null when no key exists for the object, or the context cache holds nothing under it.
    Object key = keyByObject.get( aObject );
    return key != null ? (ClipmapInfo) aContext.getCache( cacheKey ).getCachedObject( key ) : null;
  }

  private void storeClipmapInfo( Object aObject, ILcdGLContext aContext, ClipmapInfo aClipmapInfo ) {
    Object key = keyByObject.get( aObject );
    // An existing key is reused, so configuring the same object again replaces its info.
    if ( key == null ) {
      key = new Object();
      keyByObject.put( aObject, key );
    }
    aContext.getCache( cacheKey ).insertIntoCache( key, aClipmapInfo );
  }

  @Override
  protected void invalidate( ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext ) {
    super.invalidate( aClipmap, aGLDrawable, aObject, aPaintMode, aContext );
    ClipmapInfo clipmapInfo = getClipmapInfo( aObject, aContext );
    if ( clipmapInfo != null ) {
      clipmapInfo.invalidate();
    }
  }

  @Override
  protected void updateTiles( ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext ) {
    super.updateTiles( aClipmap, aGLDrawable, aObject, aPaintMode, aContext );
    ClipmapInfo clipmapInfo = getClipmapInfo( aObject, aContext );
    if ( clipmapInfo != null ) {
      clipmapInfo.updateTiles();
    }
  }

  @Override
  protected ILcdEarthTileSetCoverage chooseTileSetCoverage( ILcdEarthTileSet aTileSet ) {
    // The first geometry coverage that supports the textured terrain geometry format wins. When
    // none is found the method throws, and hasUsableCoverage relies on that exception.
    for ( int i = 0; i < aTileSet.getTileSetCoverageCount(); i++ ) {
      ILcdEarthTileSetCoverage coverage = aTileSet.getTileSetCoverage( i );
      if ( coverage.getCoverageType() == ILcdEarthTileSetCoverage.CoverageType.GEOMETRY ) {
        if ( aTileSet.isFormatSupported( coverage, TLinEarthTileSetUtil.TEXTURED_TERRAIN_GEOMETRY_FORMAT ) ) {
          return coverage;
        }
      }
    }
    throw new IllegalArgumentException( "Tileset does not contain any usable terrain coverages" );
  }

  @Override
  protected ALcdEarthGLTiledClipmap createClipmap( ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, boolean aUpdateTiles ) {

    return new TLcdEarthGLTerrainClipmap( aTileSet, aCoverage, getClipRegionSize(), aUpdateTiles );
  }

  @Override
  protected ILcdEarthTileSet getTileSet( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext ) {
    // Conversion and exaggeration are set up first, so the asynchronous wrapper sits outermost, in
    // front of them.
    ILcdEarthTileSet baseTileSet = super.getTileSet( aGLDrawable, aObject, aPaintMode, aContext );
    ILcdEarthTileSet configuredTileSet = configureBaseTileSet( aGLDrawable, aObject, aPaintMode, aContext, baseTileSet );
    return createAsynchronousTileSet( aGLDrawable, aObject, aPaintMode, aContext, configuredTileSet );
  }

  /**
   * Configures the given base tile set for rendering in the view: converts it to a textured terrain tile set if it has
   * no usable terrain coverage, and wraps it for altitude exaggeration.
   *
   * @param aGLDrawable the GL drawable.
   * @param aObject the object that is painted.
   * @param aPaintMode the paint mode.
   * @param aContext the GL context.
   * @param aTileSet the base tile set.
   *
   * @return the configured base tile set.
   */
  protected ILcdEarthTileSet configureBaseTileSet( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcdEarthTileSet aTileSet ) {
    ILcdEarthTileSet tileSet = aTileSet;
    // A fresh info is stored on each call and replaces any earlier one for this object in this
    // context.
    ClipmapInfo terrainClipmapInfo = new ClipmapInfo();
    storeClipmapInfo( aObject, aContext, terrainClipmapInfo );
    // Only a converted set is recorded in the info. Without conversion, the lifetime and cache
    // calls of ClipmapInfo have no textured set and are skipped.
    if ( !hasUsableCoverage( tileSet ) ) {
      TLcdEarthTexturedTerrainTileSet texturedTerrainTileSet = createTexturedTerrainTileSet( aGLDrawable, aObject, aPaintMode, aContext, tileSet );
      tileSet = texturedTerrainTileSet;
      terrainClipmapInfo.setTexturedTerrainTileSet( texturedTerrainTileSet );
    }
    AltitudeExaggerationTileSet exaggerationTileSet = new AltitudeExaggerationTileSet( tileSet, aContext.getView() );
    // The cached parameters are refreshed by ClipmapInfo.update on each paintClipmap.
    exaggerationTileSet.setCacheAltitudeExaggerationParameters( true );
    terrainClipmapInfo.setAltitudeExaggerationTileSet( exaggerationTileSet );
    return new GLTerrainTileSetWrapper( exaggerationTileSet );
  }

  /**
   * Creates a textured terrain tileset using the given tileset.
   */
  protected TLcdEarthTexturedTerrainTileSet createTexturedTerrainTileSet( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcdEarthTileSet aTileSet ) {
    TLinEarthTerrainTileSetFactory factory = new TLinEarthTerrainTileSetFactory();
    factory.setAllowFallbackToDefaultGeometry( true );
    factory.setAllowFallbackToDefaultTexture( true );
    // The context must have a layer with a model, since its model reference is passed to the
    // factory.
    ILcdModelReference modelReference = aContext.getLayer().getModel().getModelReference();
    TLinEarthTerrainTileSetFactory.TerrainTileSetContext terrainTileSetContext = factory.create( aTileSet, modelReference );
    return terrainTileSetContext.createTexturedTerrainTileSet();
  }

  private boolean hasUsableCoverage( ILcdEarthTileSet aTileSet ) {
    // A null tile set fails here instead of being reported as having no usable coverage.
    if ( aTileSet == null ) {
      throw new NullPointerException();
    }
    try {
      // Here absence is signalled by the exception, which maps to false; an override that returns
      // null also gives false.
      return chooseTileSetCoverage( aTileSet ) != null;
    } catch ( RuntimeException e ) {
      return false;
    }
  }

  /**
   * Wraps the given tileset with an asynchronous tileset if it is not already asynchronous. Override to create a different asynchronous tileset.
   */
  protected ILcdEarthTileSet createAsynchronousTileSet( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcdEarthTileSet aTileSet ) {
    // Only a set that is itself a TLcdEarthAsynchronousTileSet counts. Any other set gets a new
    // asynchronous wrapper.
    if ( isAsynchronous( aTileSet ) ) {
      return aTileSet;
    }
    return new TLcdEarthAsynchronousTileSet( aTileSet, "3D terrain" );
  }

  private boolean isAsynchronous( ILcdEarthTileSet aTileSet ) {
    if ( aTileSet instanceof TLcdEarthAsynchronousTileSet ) {
      return true;
    }
    return false;
  }

  @Override
  public void paint( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    TLinGLDrapeInfo drapeInfo = TLinGLDrapeInfoManager.getDrapeInfo( aContext.getView() );
    // The draped path needs both a drape info registered for the view and shouldDrape to hold.
    if ( drapeInfo == null || !( shouldDrape( aGLDrawable, aMode, aContext ))) {
      paintWithoutDraping( aGLDrawable, aObject, aMode, aContext );
    } else {
      paintDraped( aGLDrawable, aObject, aMode, aContext, drapeInfo );
    }
  }

  private boolean shouldDrape( ILcdGLDrawable aGLDrawable, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    // Never drapes while selecting, when draping is off, or when the drawable is already draped.
    return !aMode.isSelecting() && isDraping() && !TLinGLDrapingUtil.isDraped( aGLDrawable );
  }

  private void paintWithoutDraping( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    super.paint( aGLDrawable, aObject, aMode, aContext );
  }

  private void paintDraped( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext, TLinGLDrapeInfo aDrapeInfo ) {
    ILcdGL gl = aGLDrawable.getGL();
    // The drape texture goes on unit 1, clamped at the edges and linearly filtered. Unit 0 is made
    // active again so the clipmap's own textures bind there.
    int drapeTextureId = aDrapeInfo.getColorTextureId();

    gl.glActiveTexture( ILcdGL.GL_TEXTURE1 );
    gl.glEnable( ILcdGL.GL_TEXTURE_2D );
    gl.glBindTexture( ILcdGL.GL_TEXTURE_2D, drapeTextureId );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_S, ILcdGL.GL_CLAMP_TO_EDGE );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_T, ILcdGL.GL_CLAMP_TO_EDGE );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MAG_FILTER, ILcdGL.GL_LINEAR );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MIN_FILTER, ILcdGL.GL_LINEAR );
    gl.glActiveTexture( ILcdGL.GL_TEXTURE0 );

    // Face culling is on only around the draped clipmap paint.
    gl.glEnable( ILcdGL.GL_CULL_FACE );
    paintWithoutDraping( aGLDrawable, aObject, aMode, aContext );
    gl.glDisable( ILcdGL.GL_CULL_FACE );

    gl.glActiveTexture( ILcdGL.GL_TEXTURE1 );
    // Disables texturing on unit 1 and unbinds the drape texture so neither leaks into later
    // painting; unit 0 is left active again.
    gl.glDisable( ILcdGL.GL_TEXTURE_2D );
    gl.glBindTexture( ILcdGL.GL_TEXTURE_2D, 0 );
    gl.glActiveTexture( ILcdGL.GL_TEXTURE0 );
  }

  /**
   * Either set may be null, and each method skips a null set.
   */
  private static class ClipmapInfo {
    private AltitudeExaggerationTileSet altitudeExaggerationTileSet;
    private TLcdEarthTexturedTerrainTileSet texturedTerrainTileSet;

    public void setTexturedTerrainTileSet( TLcdEarthTexturedTerrainTileSet aTexturedTerrainTileSet ) {
      texturedTerrainTileSet = aTexturedTerrainTileSet;
    }

    public void setAltitudeExaggerationTileSet( AltitudeExaggerationTileSet aAltitudeExaggerationTileSet ) {
      altitudeExaggerationTileSet = aAltitudeExaggerationTileSet;
    }

    /**
     * The tile update interval is used as the lifetime of tiles in the textured set.
     */
    public void update( long aTileUpdateInterval ) {
      if ( altitudeExaggerationTileSet != null ) {
        altitudeExaggerationTileSet.updateCachedAltitudeExaggerationParameters();
      }
      if ( texturedTerrainTileSet != null ) {
        texturedTerrainTileSet.setTileLifeTime( aTileUpdateInterval );
      }
    }

    /**
     * Discards the textured set's cached tiles; updateTiles below refreshes that cache instead.
     */
    public void invalidate() {
      if ( texturedTerrainTileSet != null ) {
        texturedTerrainTileSet.clearCache();
      }
    }

    public void updateTiles() {
      if ( texturedTerrainTileSet != null ) {
        texturedTerrainTileSet.updateCache();
      }
    }

  }
}
