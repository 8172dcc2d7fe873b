package com.luciad.earth.view.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedVertexArray;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;
import com.luciad.internal.earth.tileset.opengl.terrain.GLTerrainTileSetWrapper;
import com.luciad.internal.earth.tileset.opengl.terrain.GeoTextureCoordinateFetcher.DrapingData;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.internal.earth.util.opengl.LongPoint;
import com.luciad.internal.earth.view.opengl.TileIndexBuffers;
import com.luciad.internal.earth.view.opengl.terrain.TextureCache;
import com.luciad.internal.view.opengl.TLinGLCameraUtil;
import com.luciad.internal.view.opengl.TLinGLDrapeInfo;
import com.luciad.internal.view.opengl.TLinGLDrapeInfoManager;
import com.luciad.internal.view.opengl.TLinGLDrapingUtil;
import com.luciad.internal.view.opengl.TLinGLExtensionUtil;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdPoint;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.TLcdGLCamera;
import com.luciad.view.opengl.binding.ALcdGLBinding;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLBuffer;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.binding.ILcdGLFloatBuffer;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * This class represents a single level of the clipmap used for rendering terrain tiles. It uses
 * texture objects, but dynamically decides whenever a new texture object must be created or an
 * existing one can be reused.
 */
public class TLcdEarthGLTerrainClipmapLevel extends ALcdEarthGLTiledClipmapLevel {

  private static ILcdLogger sLogger = TLcdLoggerFactory.getLogger( TLcdEarthGLTerrainClipmap.class );

  private static final float completenessThreshold = 0.2f;

  /**
   * Flag indicating vertex buffers are supported.
   */
  private boolean useVertexBufferObjects = false;

  /**
   * The identifiers of the OpenGL vertex buffers used by the clipmap level.
   * This may be {@code null} or empty when vertex buffers are not supported on the graphics card.
   */
  private int[] vertexBufferIds = null;

  /**
   * The identifiers of the OpenGL index buffers used by this clipmap level.
   * This may be {@code null} or empty when index buffers are not supported on the graphics card.
   * A single index buffer is stored; the draped pass only draws the first part of it.
   */
  private int[] indexBufferIds = null;

  /**
   * The size of the whole index buffer.
   */
  private int fullIndexCount = -1;

  /**
   * The number of indices drawn when rendering in a draped context.
   */
  private int drapedIndexCount = -1;

  /**
   * The index buffer used to render the whole terrain tile.
   * This may be {@code null} when index buffers are supported on the graphics card.
   */
  private IntBuffer indexBuffer = null;

  /**
   * This cache stores all the textures used by this clipmap level.
   */
  private TextureCache<Integer> textureCache = null;

  /**
   * Completeness map to keep track of the completeness of a tile.
   * During texture upload we can easily decide when a texture has to be recreated.
   * Initially, all values are zero,
   * corresponding to a tile with no data available.
   */
  private float[] tileCompleteness = null;

  /**
   * Array to remember the creation date of textures, using milliseconds since January 1, 1970.
   * This way, we can easily detect whether a tile has changed.
   */
  private long[] tileCreationDates = null;

  /**
   * The dedicated lock to control access to the tile maps and the free index stack used in the class.
   */
  private final Object cacheLock = new Object();

  /**
   * Mapping used for looking up the cached OpenGL index of a specified tile coordinate.
   */
  private final Map<LongPoint, Integer> tileToGLIndex;

  /**
   * Stack containing all the free indices in the cache buffers.
   */
  private final Stack<Integer> freeGLIndices;

  /**
   * An object to be reused during cache operations requiring to find a cached OpenGL index for a
   * specified tile. It is only used while holding {@link #cacheLock}.
   */
  private final LongPoint lookupCoordinate = new LongPoint();

  /**
   * Keeps weak references to the cached tiles, so that a replaced or garbage collected tile can be
   * detected. Cleared references are removed from the caches in {@link #update}.
   */
  private final Map<LongPoint, TileReference> tileReferences;

  /**
   * Helper object to calculate the texture matrix based on a camera's matrices.
   * This helps prevent the need for repeated allocation of working buffers.
   */
  private final TextureMatrixCalculator textureMatrixCalculator = new TextureMatrixCalculator();

  /**
   * A buffer used to fill the draping texture coordinates.
   */
  private ILcdGLFloatBuffer textureCoordinateBuffer;

  /**
   * The size of the buffer used to fill the draping texture coordinates.
   */
  private int fBufferSize;

  /**
   * Flag indicating whether the terrain model should be draped, as requested by the caller.
   */
  private boolean draping = true;

  /**
   * Creates a new terrain clipmap level.
   *
   * @param aTileSet        The terrain tile set from which this level retrieves its tile data.
   * @param aCoverage       The tile set coverage to use.
   * @param aLevel          The clipmap level. This is the zoom level of the tiles in the clip region.
   * @param aClipRegionSize The size of the clip region, in number of tiles horizontally and vertically.
   * @param aNextFinerLevel The next finer clipmap level, or null if there is none.
   * @param aUpdateTiles    Should the tiles of this level be updated based on the view?
   */
  public TLcdEarthGLTerrainClipmapLevel(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, int aClipRegionSize, ALcdEarthGLTiledClipmapLevel aNextFinerLevel, boolean aUpdateTiles) {
    super(aTileSet, aCoverage, aLevel, aClipRegionSize, aNextFinerLevel, aUpdateTiles);

    tileToGLIndex = new HashMap<LongPoint, Integer>( aClipRegionSize * aClipRegionSize );
    freeGLIndices = new Stack<Integer>();
    tileReferences = new HashMap<LongPoint, TileReference>( aClipRegionSize * aClipRegionSize );
  }

  /**
   * Sets whether the terrain should be draped.
   * @param aDraping The new draping flag.
   */
  public void setDraping(boolean aDraping) {
    draping = aDraping;
  }

  /**
   * Returns the value of the draping flag, as set using {@link #setDraping}.
   * @return The draping flag.
   */
  public boolean isDraping() {
    return draping;
  }

  @Override
  public void clearCache() {
    super.clearCache();

    if ( tileCompleteness != null ) {
      for ( int i = 0; i < tileCompleteness.length; i++ ) {
        // Zero completeness and zero creation date make the next tile painted at a reused slot
        // count as new data.
        tileCompleteness[ i ] = 0.0f;
      }
    }

    if ( tileCreationDates != null ) {
      for ( int i = 0; i < tileCreationDates.length; i++ ) {
        tileCreationDates[ i ] = 0L;
      }
    }

    synchronized ( cacheLock ) {
      if ( tileToGLIndex != null ) {
        if ( freeGLIndices != null ) {
          // The indices of all cached tiles return to the free stack. Buffers and textures stay
          // allocated for reuse.
          freeGLIndices.addAll( tileToGLIndex.values() );
        }
        tileToGLIndex.clear();
      }
    }

  }

  @Override
  public void update( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    super.update( aGLDrawable, aObject, aPaintMode, aGLContext );

    synchronized ( cacheLock ) {
      // Clear all data that went out of clip region
      // Acquire gl context
      ILcdGL gl = aGLDrawable.getGL();

      // Get clip region
      Rectangle clip = getClipRegion();

      // Rectangle clip describes indices in the interval [0; tileSet.getTileColumnCount(level)-1],
      // but some tiles are actually drawn at indices [n-1, n] or [n, n+1]
      // Include those tiles as well
      long w = getTileSet().getTileColumnCount( getLevel() );

      // The iterator's own remove is used so the map can shrink during iteration without a
      // ConcurrentModificationException.
      Iterator<LongPoint> it = tileToGLIndex.keySet().iterator();
      while ( it.hasNext() ) {
        LongPoint tileCoordinate = it.next();
        long x = tileCoordinate.getX();
        long y = tileCoordinate.getY();
        // Tiles can be addressed by column indices just outside [0, w-1] where the globe wraps
        // around, so a tile is kept if it, or its copy shifted by one full row of w columns, still
        // lies in the clip region. Only tiles outside all three positions give their index back to
        // the free stack.
        if ( !clip.contains( x, y ) && !clip.contains( x + w, y ) && !clip.contains( x - w, y ) ) {
          Integer glIndex = tileToGLIndex.get(tileCoordinate);
          freeGLIndices.push(glIndex);
          textureCache.release(gl, glIndex);
          tileReferences.remove(tileCoordinate);

          it.remove();
        }
      }

      // Also remove tiles whose reference is no longer known
      Iterator<Map.Entry<LongPoint, TileReference>> it2 = tileReferences.entrySet().iterator();
      while ( it2.hasNext() ) {
        Map.Entry<LongPoint, TileReference> entry = it2.next();
        // A cleared weak reference means the tile object was garbage collected, so its slot and
        // texture are released even if its coordinates are still inside the clip region.
        if ( entry.getValue().getTile() == null ) {
          Integer glIndex = tileToGLIndex.remove( entry.getKey() );
          if ( glIndex != null ) {
            freeGLIndices.push( glIndex );
            textureCache.release(gl, glIndex);
          }
          it2.remove();
        }
      }

    }
  }

  @Override
  protected void requestTile( final long aX, final long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    getTileSet().produceTile(
        getTileSetCoverage(), getLevel(), aX, aY,
        (ILcdGeoReference) aGLContext.getView().getXYZWorldReference(),
        TLinEarthTileSetUtil.TEXTURED_TERRAIN_GEOMETRY_FORMAT,
        isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
        wrapCallback( aCallback ),null
    );
  }


  @Override
  protected void updateTile( ALcdEarthTile aTileToUpdate, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    getTileSet().updateTile(
        aTileToUpdate,
        isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
        wrapCallback( aCallback ),
        null
    );
  }

  @Override
  protected void cancelTile( final long aX, final long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext ) {
    getTileSet().cancelTile(
        getLevel(), aX, aY, getTileSetCoverage(),
        (ILcdGeoReference) aGLContext.getView().getXYZWorldReference(),
        TLinEarthTileSetUtil.TEXTURED_TERRAIN_GEOMETRY_FORMAT,
        wrapCallback( aCallback ),
        null
    );
  }

  private ILcdEarthTileSetCallback wrapCallback( ILcdEarthTileSetCallback aCallback ) {
    return new ValidatingTileCallback( aCallback );
  }

  @Override
  protected void paintTile( ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    final TLinGLDrapeInfo drapeInfo = TLinGLDrapeInfoManager.getDrapeInfo( aContext.getView() );
    // Draping is done only when drape information exists for the view, draping is on, and the
    // drawable is not already in a draped pass. This last check keeps paintTileDraped from
    // recursing when the drape texture itself is being rendered.
    if ( drapeInfo != null && isDraping() && !TLinGLDrapingUtil.isDraped( aGLDrawable ) ) {
      paintTileDraped( aGLDrawable, aTile, aMode, aContext, drapeInfo );
    } else {
      paintTileDirect( aGLDrawable, aTile, aMode, aContext );
    }

  }

  private void paintTileDirect( ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aMode, ILcdGLContext aContext ) {
    final ILcdGL gl = aGLDrawable.getGL();
    final TLcdEarthTexturedVertexArray data = (TLcdEarthTexturedVertexArray) aTile.getData();

    // If the buffers have not been initialized yet, construct them now.
    if ( vertexBufferIds == null || indexBufferIds == null || textureCache == null ) {
      initBuffers( aGLDrawable, gl, data );
    }

    boolean uploadTileData = false;
    Integer tileGLIndex;

    synchronized ( cacheLock ) {
      // Check if there is an index for this tile.
      // When there is, we may need to upload the tile data later to either update the terrain
      // or update the texture.
      lookupCoordinate.set( aTile.getTileX(), aTile.getTileY() );
      tileGLIndex = tileToGLIndex.get( lookupCoordinate );
      if ( tileGLIndex != null ) {
        // Check that the tile we're getting is the *identical* one we used last time.
        // If not, the old tile should be purged from our caches, the new one should be filed
        // in its place.
        TileReference identityTile = tileReferences.get( lookupCoordinate );
        // Identity comparison, not equality: a different tile object at the same coordinates means
        // the tile was replaced, so its old slot is returned and a fresh slot is taken below,
        // which forces a data upload.
        if ( identityTile == null || identityTile.getTile() != aTile ) {
          tileToGLIndex.remove( lookupCoordinate );
          freeGLIndices.add(tileGLIndex);
          tileGLIndex = null;
          tileReferences.remove( lookupCoordinate );
        }
      }
      // If this is the first time a tile with these coordinates is used, choose new data stores for
      // the tile geometry and textures.
      if ( tileGLIndex == null ) {
        // Make sure we have at least one free index.
        // If not, there's a problem with our free index lists.
        // Drop all current tiles and reset the index list.
        if ( freeGLIndices.isEmpty() ) {
          // This path should not be reached while the free stack and the index map together hold
          // all size indices. As a recovery step, every cached tile gives up its index, so the pop
          // below cannot fail on an empty stack.
          sLogger.error( "Failed to retrieve an available texture object." );
          freeGLIndices.addAll( tileToGLIndex.values() );
          tileToGLIndex.clear();
        }
        tileGLIndex = freeGLIndices.pop();
        LongPoint currTileCoordinate = new LongPoint( aTile.getTileX(), aTile.getTileY() );
        tileToGLIndex.put( currTileCoordinate, tileGLIndex );
        // Recording the new tile's completeness and creation date here keeps the checks below from
        // triggering a second texture clear for a tile that was just added.
        tileCompleteness[ tileGLIndex ] = aTile.getCompleteness();
        tileCreationDates[ tileGLIndex ] = aTile.getCreationDate().getTime();
        tileReferences.put( currTileCoordinate, new TileReference( aTile ) );
        uploadTileData = true;
      }
    }

    // The new tile is significantly more complete than the one last used at this position.
    // We'll need to upload data here.
    if ( ( aTile.getCompleteness() >= 1.0f && tileCompleteness[ tileGLIndex ] < 1.0f ) ||
         ( aTile.getCompleteness() - tileCompleteness[ tileGLIndex ] ) > completenessThreshold ) {
      uploadTileData = true;
      tileCompleteness[ tileGLIndex ] = aTile.getCompleteness();
      //clear cached textures for this tile
      textureCache.release(gl, tileGLIndex);
    }
    // A newer creation date means the tile content has changed at the same slot, so the vertex
    // data and texture are refreshed even if completeness is unchanged.
    if ( aTile.getCreationDate().getTime() > tileCreationDates[ tileGLIndex ] ) {
      uploadTileData = true;
      tileCreationDates[ tileGLIndex ] = aTile.getCreationDate().getTime();
      //clear cached textures for this tile
      textureCache.release(gl, tileGLIndex);
    }

    // This has to run after any release above, so that bind rebuilds the texture from
    // the current tile's data.
    textureCache.bind(gl, tileGLIndex, data.getTextureData());

    // If a texture matrix was set on the tile, apply it.
    if ( data.getTextureMatrix() != null ) {
      gl.glMatrixMode(ILcdGL.GL_TEXTURE);
      gl.glPushMatrix();
      gl.glMultMatrixd(data.getTextureMatrix());
    }

    // Bind both the vertex buffer and the index buffer.
    // Buffer data is uploaded to the GPU only when the tile has just been added to the
    // cache, or when the tile's data has changed.
    if ( useVertexBufferObjects ) {
      gl.glBindBufferARB(ILcdGL.GL_ARRAY_BUFFER, vertexBufferIds[ tileGLIndex ]);
      if ( uploadTileData ) {
        // The byte size assumes 4 bytes per element of the vertex buffer. The slot's buffer was
        // allocated in initBuffers from the first tile's vertex capacity, so every tile must have
        // the same vertex count.
        gl.glBufferSubDataARB(ILcdGL.GL_ARRAY_BUFFER, 0, data.getVertexArray().getVertices().capacity() * 4, ALcdGLBinding.getInstance().getBufferFactory().wrap(data.getVertexArray().getVertices()));
      }
    }

    if ( useVertexBufferObjects ) {
      // All tiles share the single index buffer. With a buffer object bound, a null pointer in
      // glInterleavedArrays means offset 0 into the bound vertex buffer.
      gl.glBindBufferARB(ILcdGL.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[ 0 ]);
      gl.glInterleavedArrays(data.getVertexArray().getVertexFormat(), 0, (ILcdGLBuffer) null );
    }
    else {
      // The client-side buffer is rewound so OpenGL reads from its start, whatever position was
      // left by earlier use.
      data.getVertexArray().getVertices().rewind();
      gl.glInterleavedArrays(data.getVertexArray().getVertexFormat(), 0, ALcdGLBinding.getInstance().getBufferFactory().wrap(data.getVertexArray().getVertices()) );
    }

    // If this tile defines a coordinate origin, this is the translation of the coordinates contained
    // in the tile, relative to its local origin. We must simply translate the model view matrix by
    // this value to obtain the correct geometry for this tile.
    if ( data.getVertexArray().getCoordinateOrigin() != null ) {
      // The projection and modelview matrices are both pushed because applyCameraRelativeToOrigin
      // may change either one. They are popped in the same order after drawing.
      gl.glMatrixMode(ILcdGL.GL_PROJECTION);
      gl.glPushMatrix();
      gl.glMatrixMode(ILcdGL.GL_MODELVIEW);
      gl.glPushMatrix();

      ILcdPoint o = data.getVertexArray().getCoordinateOrigin();
      TLinGLCameraUtil.applyCameraRelativeToOrigin( aContext.getView(), o );
    }

    // Check if we are drawing in a draped context. We then draw only the first part of the index
    // buffer.
    final int eboSize = TLinGLDrapingUtil.isDraped( aGLDrawable ) ? drapedIndexCount : fullIndexCount;
    // Effectively render the tile!
    if ( useVertexBufferObjects ) {
      gl.glDrawElements(data.getVertexArray().getPrimitiveType(), eboSize, ILcdGL.GL_UNSIGNED_INT, (ILcdGLBuffer) null);
    }
    else {
      indexBuffer.rewind();
      gl.glDrawElements(data.getVertexArray().getPrimitiveType(), eboSize, ILcdGL.GL_UNSIGNED_INT, ALcdGLBinding.getInstance().getBufferFactory().wrap(indexBuffer));
    }

    // Clean up changes introduced during rendering
    if ( data.getTextureMatrix() != null ) {
      gl.glMatrixMode(ILcdGL.GL_TEXTURE);
      gl.glPopMatrix();
    }

    // Restore the projection and modelview matrices.
    // These matrices were stored away when we translated the origin of the coordinate system.
    if ( data.getVertexArray().getCoordinateOrigin() != null ) {
      gl.glMatrixMode(ILcdGL.GL_PROJECTION);
      gl.glPopMatrix();
      gl.glMatrixMode(ILcdGL.GL_MODELVIEW);
      gl.glPopMatrix();
    }

    // Unbinding both buffers restores client-side array mode for any painting that follows.
    if ( useVertexBufferObjects ) {
      gl.glBindBufferARB(ILcdGL.GL_ARRAY_BUFFER, 0);
      gl.glBindBufferARB(ILcdGL.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

  }

  /**
   * Paints a tile in a draped context.
   * This sets up extra OpenGL state for projective texturing of the draped layer.
   * @param aGLDrawable The drawable to paint into
   * @param aTile The tile to paint
   * @param aMode The paint mode of the current rendering pass
   * @param aContext The current view's GL Context
   * @param aDrapeInfo The drape information
   */
  private void paintTileDraped( ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aMode, ILcdGLContext aContext, TLinGLDrapeInfo aDrapeInfo ) {
    final ILcdGL gl = aGLDrawable.getGL();

    // First set up the draping coordinates for this tile as its texcoords
    DrapingData drapingData = (DrapingData) aTile.getCachedObject( GLTerrainTileSetWrapper.DRAPING_DATA_KEY );
    // ValidatingTileCallback rejects tiles without these coordinates before they are delivered, so
    // reaching this line means the tile arrived by another route.
    if ( drapingData == null ) {
      throw new IllegalArgumentException( "Tile " + aTile + " does not have draping texture coordinates, but should have!" );
    }

    // The float buffer is reused across tiles and reallocated only when the coordinate count
    // changes.
    if ( textureCoordinateBuffer == null || fBufferSize != drapingData.getCoordinates().length ) {
      fBufferSize = drapingData.getCoordinates().length;
      textureCoordinateBuffer = ALcdGLBinding.getInstance().getBufferFactory().allocateFloatBuffer(fBufferSize);
    }

    textureCoordinateBuffer.rewind();
    textureCoordinateBuffer.put(drapingData.getCoordinates());
    textureCoordinateBuffer.rewind();

    // The draping coordinates feed texture unit 1 as 3-component texcoords. Client-active unit 0
    // is restored before paintTileDirect sets up the tile's own interleaved arrays.
    gl.glClientActiveTexture( ILcdGL.GL_TEXTURE1 );
    gl.glTexCoordPointer( 3, ILcdGL.GL_FLOAT, 0,  textureCoordinateBuffer );
    gl.glEnableClientState( ILcdGL.GL_TEXTURE_COORD_ARRAY );

    // Compute the texture matrix of the draping camera
    gl.glClientActiveTexture( ILcdGL.GL_TEXTURE0 );
    final float[] textureMatrix = textureMatrixCalculator.computeTextureMatrix(drapingData.getLocalOrigin(), aDrapeInfo);
    final int textureId = aDrapeInfo.getColorTextureId();
    // Load the texture matrix on texture unit 1
    gl.glActiveTexture( ILcdGL.GL_TEXTURE1 );
    gl.glMatrixMode( ILcdGL.GL_TEXTURE );
    gl.glLoadMatrixf( textureMatrix );

    // Configure the texture units in combine mode.
    //
    // Unit 1 configuration
    gl.glActiveTexture( ILcdGL.GL_TEXTURE1 );
    // Unit 1 multiplies the tile color from unit 0 by one minus the alpha of the drape texture, so
    // the terrain shows where the drape is transparent.
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_TEXTURE_ENV_MODE, ILcdGL.GL_COMBINE );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_COMBINE_RGB, ILcdGL.GL_MODULATE );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE0_RGB, ILcdGL.GL_TEXTURE0 );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE1_RGB, ILcdGL.GL_TEXTURE1 );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND0_RGB, ILcdGL.GL_SRC_COLOR );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND1_RGB, ILcdGL.GL_ONE_MINUS_SRC_ALPHA );
    // Unit 2 configuration
    gl.glActiveTexture( ILcdGL.GL_TEXTURE2 );
    // Enable our draping texture on texture unit 2
    gl.glEnable( ILcdGL.GL_TEXTURE_2D );
    gl.glBindTexture( ILcdGL.GL_TEXTURE_2D, textureId );
    // Configure texture modes and filters
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_S, ILcdGL.GL_CLAMP_TO_EDGE );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_T, ILcdGL.GL_CLAMP_TO_EDGE );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MAG_FILTER, ILcdGL.GL_LINEAR );
    gl.glTexParameterf( ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MIN_FILTER, ILcdGL.GL_LINEAR );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_TEXTURE_ENV_MODE, ILcdGL.GL_COMBINE );
    // Unit 2 adds the draped color texture on top of the previous result. Clamping keeps projected
    // coordinates outside [0,1] from repeating the drape image across the terrain.
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_COMBINE_RGB, ILcdGL.GL_ADD );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE0_RGB, ILcdGL.GL_PREVIOUS );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE1_RGB, ILcdGL.GL_TEXTURE1 );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND0_RGB, ILcdGL.GL_SRC_COLOR );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND1_RGB, ILcdGL.GL_SRC_COLOR );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_COMBINE_ALPHA, ILcdGL.GL_ADD );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE1_ALPHA, ILcdGL.GL_TEXTURE1 );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND1_ALPHA, ILcdGL.GL_ONE_MINUS_SRC_ALPHA );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE0_ALPHA, ILcdGL.GL_TEXTURE0 );
    gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND0_ALPHA, ILcdGL.GL_SRC_ALPHA );

    // If lighting or fog is enabled, also enable our draping texture on texture unit 3
    if ( gl.glIsEnabled( ILcdGL.GL_LIGHTING ) ||
         gl.glIsEnabled( ILcdGL.GL_FOG ) ) {
      gl.glActiveTexture(ILcdGL.GL_TEXTURE3);
      gl.glEnable( ILcdGL.GL_TEXTURE_2D );
      gl.glBindTexture( ILcdGL.GL_TEXTURE_2D, textureId);
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_TEXTURE_ENV_MODE, ILcdGL.GL_COMBINE );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_COMBINE_RGB, ILcdGL.GL_MODULATE );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE0_RGB, ILcdGL.GL_PREVIOUS );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE1_RGB, ILcdGL.GL_PRIMARY_COLOR );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND0_RGB, ILcdGL.GL_SRC_COLOR );
      gl.glTexEnvi(ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND1_RGB, ILcdGL.GL_SRC_COLOR);
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_COMBINE_ALPHA, ILcdGL.GL_MODULATE );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE0_ALPHA, ILcdGL.GL_PREVIOUS );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_SOURCE1_ALPHA, ILcdGL.GL_PRIMARY_COLOR );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND1_ALPHA, ILcdGL.GL_SRC_ALPHA );
      gl.glTexEnvi( ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_OPERAND0_ALPHA, ILcdGL.GL_SRC_ALPHA );

    }
    // White vertex color keeps the primary color from tinting the combine chain.
    gl.glColor4f( 1f, 1f, 1f, 1f );

    // Unit 0 is made active again, with the modelview matrix mode, because paintTileDirect binds
    // the tile texture and may push matrices on whichever unit and mode are current.
    gl.glClientActiveTexture( ILcdGL.GL_TEXTURE0 );
    gl.glActiveTexture( ILcdGL.GL_TEXTURE0 );
    gl.glEnable( ILcdGL.GL_TEXTURE_2D );
    gl.glMatrixMode( ILcdGL.GL_MODELVIEW);

    // Finally defer to the direct tile paint method to render the tile
    paintTileDirect( aGLDrawable, aTile, aMode, aContext);
  }

  /**
   * Helper class to compute texture matrices from camera matrices.
   * Main purpose of this class is to avoid the repeated allocation of the intermediate matrix
   * objects.
   */
  private static class TextureMatrixCalculator {

    private static final double biasX = 0.5, biasY = 0.5;
    private final double[][] matrixBuffer = new double[4][4];
    private final Vector3d originVector = new Vector3d();
    private final Matrix4d modelViewMatrix = new Matrix4d();
    private final Matrix4d projectionMatrix = new Matrix4d();
    private final Matrix4d viewProjectionMatrix = new Matrix4d();
    private final Matrix4d biasMatrix = new Matrix4d();
    private final Matrix4d textureMatrix = new Matrix4d();
    private final float[] textureMatrixArray = new float[16];

    /**
     * Computes a texture matrix based on the modelview and projection matrices of the draping
     * camera and a coordinate origin. Any scaling and rotation matrices on the current GL context are
     * <em>not</em> taken into account.
     * @param aOrigin The local origin of the model being rendered, or {@code null}
     * @param aDrapeInfo The drape info whose draping camera defines a frustum, whose image is to be
     * projected onto the terrain.
     * @return A reused float array (16 elements, column-major) containing the texture matrix.
     */
    public float[] computeTextureMatrix( ILcdPoint aOrigin, TLinGLDrapeInfo aDrapeInfo ) {
      TLcdGLCamera camera = (TLcdGLCamera) aDrapeInfo.getDrapingCamera();
      loadCameraMatrices( camera, aOrigin );
      setupBiasMatrix();
      // The bias maps clip coordinates in [-1,1] to texture coordinates in [0,1] for x and y. For
      // example, x = -1 becomes 0.5 * -1 + 0.5 = 0, and x = 1 becomes 1. z passes through
      // unchanged.
      textureMatrix.mul( biasMatrix, viewProjectionMatrix );

      for ( int i = 0; i < 4; i++ ) {
        for ( int j = 0; j < 4; j++ ) {
          // The element at row i, column j goes to index i + 4j, giving the column-major order
          // expected by glLoadMatrixf.
          textureMatrixArray[ i + 4*j ] = (float) textureMatrix.getElement( i, j );
        }
      }
      return textureMatrixArray;
    }

    /**
     * Sets up the bias matrix to be used for further texture matrix computation.
     * @see #loadCameraMatrices(com.luciad.view.opengl.TLcdGLCamera, com.luciad.shape.ILcdPoint)
     */
    private void setupBiasMatrix() {
      biasMatrix.setRow( 0, 0.5, 0, 0, 0.5 );
      biasMatrix.setRow( 1, 0, 0.5, 0, 0.5 );
      biasMatrix.setRow( 2, 0, 0, 1, 0 );
      biasMatrix.setRow( 3, 0, 0, 0, 1 );
    }


    /**
     * Loads the modelview and projection matrices from the specified camera object, and combines
     * them into the view projection matrix, for later use.
     *
     * @param aCamera The camera to load used matrices from.
     * @param aOrigin The local coordinate origin of the model being rendered.
     */
    private void loadCameraMatrices( TLcdGLCamera aCamera, ILcdPoint aOrigin ) {
      aCamera.getModelViewMatrix( matrixBuffer );
      for ( int r = 0; r < 4; r++ ) {
        for ( int c = 0; c < 4; c++ ) {
          modelViewMatrix.setElement( r, c, matrixBuffer[ r ][ c ] );
        }
      }

      // Add the transformed origin to the translation part of the modelview matrix
      if ( aOrigin != null ) {
        // The origin is transformed by the modelview matrix, translation included, and then added
        // to the translation column again. Any change here changes where the drape lands on tiles
        // that have a local origin.
        originVector.set( aOrigin.getX(), aOrigin.getY(), aOrigin.getZ() );
        modelViewMatrix.transform( originVector );
        modelViewMatrix.m03 += originVector.x;
        modelViewMatrix.m13 += originVector.y;
        modelViewMatrix.m23 += originVector.z;
      }

      aCamera.getProjectionMatrix( matrixBuffer );
      for ( int r = 0; r < 4; r++ ) {
        for ( int c = 0; c < 4; c++ ) {
          projectionMatrix.setElement( r, c, matrixBuffer[ r ][ c ] );
        }
      }
      // The order is projection times modelview, so modelview is applied to the vertex first.
      viewProjectionMatrix.mul( projectionMatrix, modelViewMatrix );
    }
  }

  @Override
  public void dispose( ILcdGLDrawable aGLDrawable ) {
    // GL resources are released while the drawable's context is still usable, before the
    // superclass disposes of its own state.
    releaseGL( aGLDrawable.getGL() );
    super.dispose( aGLDrawable );
  }

  private void initBuffers( final ILcdGLDrawable aGLDrawable, final ILcdGL aGL, final TLcdEarthTexturedVertexArray aData ) {
    // There is one slot per tile of the clip region. For a clip region size of 8, indices 0 to 63
    // back the texture cache, the completeness and date arrays, and the vertex buffers.
    int size = getClipRegionSize() * getClipRegionSize();

    textureCache = new TextureCache<Integer>( size, TLinGLExtensionUtil.isGenerateMipMapSupported( aGLDrawable ) );

    tileCompleteness = new float[ size  ];
    tileCreationDates = new long[ size ];

    synchronized ( cacheLock ) {
      freeGLIndices.clear();
      tileToGLIndex.clear();
      for ( int i = 0; i < size; i++ ) {
        freeGLIndices.push( i );
      }
    }

    // Compute indexBuffer
    final IntBuffer indices = TileIndexBuffers.generateIndexBuffer( ( (TLcdEarthTerrainTileVertexArray) aData.getVertexArray() ).getTileWidth(), ( (TLcdEarthTerrainTileVertexArray) aData.getVertexArray() ).isHasCurtains() );

    fullIndexCount = indices.capacity();
    drapedIndexCount = TileIndexBuffers.getIndexCount( ( (TLcdEarthTerrainTileVertexArray) aData.getVertexArray() ).getTileWidth() );

    useVertexBufferObjects = TLinGLExtensionUtil.isVertexBufferObjectSupported( aGLDrawable );
    if ( !useVertexBufferObjects ) {
      this.indexBuffer = indices;
      // Empty arrays rather than null mark the buffers as initialized, so paintTileDirect does not
      // call initBuffers again.
      vertexBufferIds = new int[ 0 ];
      indexBufferIds = new int[ 0 ];
      return;
    }

    vertexBufferIds = new int[ size ];
    indexBufferIds = new int[ 1 ];

    aGL.glGenBuffersARB(size, vertexBufferIds);
    aGL.glGenBuffersARB(1, indexBufferIds);

    aGL.glBindBufferARB(ILcdGL.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[ 0 ]);
    // Size in bytes is fullIndexCount * 4, matching the GL_UNSIGNED_INT index type.
    aGL.glBufferDataARB(ILcdGL.GL_ELEMENT_ARRAY_BUFFER, fullIndexCount * 4, ALcdGLBinding.getInstance().getBufferFactory().wrap(indices), ILcdGL.GL_DYNAMIC_DRAW);

    for ( int i = 0; i < size; i++ ) {
      aGL.glBindBufferARB(ILcdGL.GL_ARRAY_BUFFER, vertexBufferIds[ i ]);
      aGL.glBufferDataARB(ILcdGL.GL_ARRAY_BUFFER, aData.getVertexArray().getVertices().capacity() * 4, ALcdGLBinding.getInstance().getBufferFactory().wrap(aData.getVertexArray().getVertices()), ILcdGL.GL_DYNAMIC_DRAW);
    }
  }

  private void releaseGL( final ILcdGL aGL ) {
    if ( textureCache != null ) {
      textureCache.disposeTextures(aGL);
    }

    if ( vertexBufferIds != null && vertexBufferIds.length > 0 ) {
      aGL.glDeleteBuffersARB(vertexBufferIds.length, vertexBufferIds);
    }

    if ( indexBufferIds != null && indexBufferIds.length > 0 ) {
      aGL.glDeleteBuffersARB(indexBufferIds.length, indexBufferIds);
    }

    // After these fields are set to null, the next paintTileDirect builds everything again through
    // initBuffers.
    textureCache = null;
    tileCompleteness = null;
    tileCreationDates = null;

    vertexBufferIds = null;
    indexBufferIds = null;

    synchronized ( cacheLock ) {
      freeGLIndices.clear();
      tileToGLIndex.clear();
    }
  }

  /**
   * A wrapper holding a weak reference to a cached tile, so the tile can still be garbage
   * collected while it is cached.
   */
  private static class TileReference {
    private final long tileX;
    private final long tileY;

    private final WeakReference<ALcdEarthTile> tileRef;

    public TileReference( ALcdEarthTile aTile ) {
      tileX = aTile.getTileX();
      tileY = aTile.getTileY();
      tileRef = new WeakReference<ALcdEarthTile>( aTile );
    }

    @Override
    public boolean equals( Object o ) {
      if ( this == o ) {
        return true;
      }
      if ( !( o instanceof TileReference ) ) {
        return false;
      }

      TileReference that = (TileReference) o;
      // Equality is by identity of the referenced tile, so two references whose tiles were both
      // collected compare equal. The hash uses only the coordinates, which equal references always
      // share when their tiles are identical.
      return ( this.getTile() == that.getTile() );
    }

    @Override
    public int hashCode() {
      int result;
      result = (int) ( tileX ^ ( tileX >>> 32 ) );
      result = 31 * result + (int) ( tileY ^ ( tileY >>> 32 ) );
      return result;
    }

    public ALcdEarthTile getTile() {
      return tileRef.get();
    }
  }

  /**
   * Callback wrapper that validates all incoming tiles before passing them on.
   * A tile is validated by ensuring the extra draping information is present on it.
   */
  private static class ValidatingTileCallback implements ILcdEarthTileSetCallback {
    private final ILcdEarthTileSetCallback delegate;

    public ValidatingTileCallback( ILcdEarthTileSetCallback aCallback ) {
      delegate = aCallback;
    }

    @Override
    public void tileAvailable( ALcdEarthTile aEarthTile, Object aContext ) {
      final Exception exception = validateTile( aEarthTile );
      if ( exception == null ) {
        delegate.tileAvailable( aEarthTile, aContext );
      }
      else {
        // A tile without draping coordinates is reported as not available, so paintTileDraped
        // never receives one from these requests.
        delegate.tileNotAvailable(aEarthTile.getLevel(), aEarthTile.getTileX(), aEarthTile.getTileY(), aEarthTile.getTileSetCoverage(), aEarthTile.getGeoReference(), aEarthTile.getDataFormat(), aContext, "Invalid tile", exception);
      }
    }

    @Override
    public void tileNotAvailable( int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext, String aReason, Exception aException ) {
      delegate.tileNotAvailable( aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aContext, aReason, aException );
    }

    private Exception validateTile( ALcdEarthTile aEarthTile ) {
      final DrapingData coordinates= (DrapingData) aEarthTile.getCachedObject( GLTerrainTileSetWrapper.DRAPING_DATA_KEY );
      if ( coordinates == null ) {
        return new IllegalArgumentException( "Tile " + aEarthTile + " does not have draping texture coordinates, but should have!" );
      }
      return null;
    }

    @Override
    public boolean equals( Object o ) {
      if ( this == o ) return true;
      if ( !( o instanceof ValidatingTileCallback ) ) return false;

      ValidatingTileCallback that = (ValidatingTileCallback) o;

      // Equality and hash follow the delegate, so wrapping the same callback again compares equal.
      // cancelTile relies on this to match the wrapper that was passed to produceTile.
      return delegate.equals( that.delegate );
    }

    @Override
    public int hashCode() {
      return delegate.hashCode();
    }
  }
}
