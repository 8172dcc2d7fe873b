/*
 * Wraps a tile set so that the vertex positions of textured terrain tiles pass through an altitude
 * exaggerator before the tiles are used. exaggerateAltitude copies a tile's interleaved vertex
 * buffer and rewrites each position in absolute coordinates, enlarging the tile bounds as it goes.
 * It returns an ExaggeratedTile that carries the new data and bounding boxes computed for the
 * exaggerated geometry. Tiles in any other format are returned unchanged. ExaggeratedTile puts its
 * own cache in front of the wrapped tile's cache, so the boxes stored here win over any cached on
 * the original tile.
 */
package com.luciad.earth.view.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedVertexArray;
import com.luciad.earth.tileset.opengl.util.ALcdEarthGLAltitudeExaggerationTileSet;
import com.luciad.internal.earth.tileset.TLinEarthTileWrapper;
import com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.TLcdCache;
import com.luciad.view.opengl.ILcdGLAltitudeExaggerator;
import com.luciad.view.opengl.ILcdGLView;

import java.nio.FloatBuffer;

/**
 * Wrapper tile set for altitude exaggeration of textured terrain geometry.
 */
class AltitudeExaggerationTileSet extends ALcdEarthGLAltitudeExaggerationTileSet {
  public AltitudeExaggerationTileSet( ILcdEarthTileSet aDelegate, ILcdGLView aGLView ) {
    super( aDelegate, aGLView );
  }

  @Override
  protected ALcdEarthTile exaggerateAltitude( ALcdEarthTile aTile, ILcdGLAltitudeExaggerator aAltitudeExaggerator, double aAltitudeExaggerationFactor ) {
    // A null format class, or one that is not a textured vertex array, skips the branch, and the
    // original tile is returned as is.
    Class formatClass = aTile.getDataFormat().getFormatClass();
    // Apply to textured terrain meshes
    if ( ( formatClass != null ) && TLcdEarthTexturedVertexArray.class.isAssignableFrom( formatClass ) ) {
      TLcdEarthTexturedTerrainTileVertexArray in = (TLcdEarthTexturedTerrainTileVertexArray) aTile.getData();
      TLcdEarthTexturedTerrainTileVertexArray out = new TLcdEarthTexturedTerrainTileVertexArray();
      TLcdEarthTerrainTileVertexArray va_in = (TLcdEarthTerrainTileVertexArray) in.getVertexArray();
      ILcdPoint origin = va_in.getCoordinateOrigin();
      // The bulk put copies every float, so all non-position data carries over unchanged and only
      // positions are overwritten below. The put advances the read-only view's position, which the
      // rewind resets; reads after that use absolute indexes.
      FloatBuffer buf_in = va_in.getVertices().asReadOnlyBuffer();
      FloatBuffer buf_out = FloatBuffer.allocate( buf_in.capacity() );
      buf_out.put( buf_in );
      buf_in.rewind();
      TLcdXYZPoint tempPoint1 = new TLcdXYZPoint();
      TLcdXYZPoint tempPoint2 = new TLcdXYZPoint();
      // The bounds start from the original tile bounds and only grow, so they cover both the
      // original and the exaggerated positions.
      TLcdXYZBounds bounds = new TLcdXYZBounds( aTile.getBounds() );
      // Vertex data is interleaved with 8 floats per vertex; the position, relative to the origin, is in the last three
      for ( int i = 0; i < buf_in.capacity() / 8; i++ ) {
        // For vertex i = 2 the floats are at indexes 16 to 23, and the position is read from 21,
        // 22 and 23.
        tempPoint1.move3D( buf_in.get( i * 8 + 5 ), buf_in.get( i * 8 + 6 ), buf_in.get( i * 8 + 7 ) );
        // The stored position is relative to the origin, so it is made absolute before
        // exaggeration. After exaggeration the origin is subtracted again, so the output stays
        // relative to the same origin.
        tempPoint1.translate3D( origin.getX(), origin.getY(), origin.getZ() );

        aAltitudeExaggerator.exaggerateAltitude( tempPoint1, tempPoint2, aAltitudeExaggerationFactor );
        // The bounds are grown with the absolute exaggerated point, before it is translated back
        // to relative form.
        bounds.setToIncludePoint3D( tempPoint2 );
        tempPoint2.translate3D( -origin.getX(), -origin.getY(), -origin.getZ() );
        buf_out.put( i * 8 + 5, (float) tempPoint2.getX() );
        buf_out.put( i * 8 + 6, (float) tempPoint2.getY() );
        buf_out.put( i * 8 + 7, (float) tempPoint2.getZ() );
      }
      // The absolute puts do not move the position, but the bulk put at the start left it at the
      // end, so rewind before handing the buffer out.
      buf_out.rewind();
      // set texture data, texture matrix
      out.setTextureData( in.getTextureData() );
      out.setTextureMatrix( in.getTextureMatrix() );
      // set vertexarray
      TLcdEarthTerrainTileVertexArray va_out = new TLcdEarthTerrainTileVertexArray( va_in );
      va_out.setVertices( buf_out );
      out.setVertexArray( va_out );

      // and create exaggerated tile
      ALcdEarthTile tile = new ExaggeratedTile( aTile, bounds, out );
      // Both boxes are computed from the exaggerated bounds and vertices and stored in the new
      // tile's own cache. Lookups with these keys therefore return them instead of any boxes
      // cached on the wrapped tile.
      tile.insertIntoCache( TLinEarthGLTileBBoxUtil.AABB_CACHE_KEY,
                            TLinEarthGLTileBBoxUtil.computeAlignedBBox( tile.getBounds(), tile.getGeoReference(), aAltitudeExaggerationFactor, true ) );
      tile.insertIntoCache( TLinEarthGLTileBBoxUtil.OBB_CACHE_KEY,
                            TLinEarthGLTileBBoxUtil.computeOrientedBBox( va_out, tile.getGeoReference(), aAltitudeExaggerationFactor, true ) );
      return tile;
    }
    return aTile;
  }

  private static class ExaggeratedTile extends TLinEarthTileWrapper {
    private final ILcdBounds fBounds;
    private final TLcdEarthTexturedTerrainTileVertexArray texturedVertexArray;
    /**
     * Created on the first insert, and set back to null when emptied or cleared.
     */
    private TLcdCache tileCache;

    public ExaggeratedTile( ALcdEarthTile aTile, ILcdBounds aBounds, TLcdEarthTexturedTerrainTileVertexArray aData ) {
      super( aTile );
      fBounds = aBounds;
      texturedVertexArray = aData;
    }

    @Override
    public ILcdBounds getBounds() {
      return fBounds;
    }

    @Override
    public Object getData() {
      return texturedVertexArray;
    }

    @Override
    public void insertIntoCache( Object aKey, Object aObject ) {
      if ( tileCache == null ) {
        tileCache = new TLcdCache();
      }
      tileCache.insertIntoCache( aKey, aObject );
    }

    @Override
    public Object getCachedObject( Object aKey ) {
      Object object = tileCache == null ? null : tileCache.getCachedObject( aKey );
      // A miss here, or no own cache yet, falls back to the wrapped tile's cache.
      return object != null ? object : super.getCachedObject( aKey );
    }

    @Override
    public Object removeCachedObject( Object aKey ) {
      Object value = null;
      if ( tileCache != null ) {
        value = tileCache.removeCachedObject( aKey );
        // Dropping an emptied cache keeps getCachedObject going straight to the wrapped tile.
        if ( tileCache.size() == 0 ) {
          tileCache = null;
        }
      }
      if ( value == null ) {
        value = super.removeCachedObject( aKey );
      }
      return value;
    }

    @Override
    public void clearCache() {
      super.clearCache();
      tileCache = null;
    }

    @Override
    public boolean equals( Object o ) {
      if ( this == o ) {
        return true;
      }
      if ( !( o instanceof ExaggeratedTile ) ) {
        return false;
      }
      if ( !super.equals( o ) ) {
        return false;
      }

      ExaggeratedTile that = (ExaggeratedTile) o;

      // Equality adds a comparison of the exaggerated vertex data to the wrapper's own equality.
      if ( texturedVertexArray != null ? !texturedVertexArray.equals( that.texturedVertexArray ) : that.texturedVertexArray != null ) {
        return false;
      }

      return true;
    }
  }
}
