package com.luciad.earth.tileset.opengl.shape;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ALcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthRasterTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.earth.util.ALcdEarthTerrainElevationProvider;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2LineList;
import com.luciad.internal.earth.tileset.TLinEarthVertexArray2TriangleList;
import com.luciad.internal.earth.tileset.TLinSimpleTileSetCallback;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdLonLatHeightBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.height.ILcdHeightProvider;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.opengl.TLcdGLPath;
import com.luciad.view.opengl.paintable.TLcdGLPrimitiveType;
import com.luciad.view.opengl.util.ALcdGLTessellatorTarget;
import com.luciad.view.opengl.util.TLcdGLTessellator;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Vector3d;

/**
 * <p>
 * <code>ILcdEarthTileSet</code> implementation that computes above-ground tile sets for another <code>ILcdEarthTileSet</code> implementation.
 * </p>
 *
 * <p>
 * This produces new tile sets with meshes placed above the ground
 * with a similar structure as their geodetic counterparts.
 * </p>
 *
 * <p>
 * Above-ground mode for vectors may be computed against a raster overlay or a geometry tileset overlay.
 * In the first case, where the vector data is placed above a raster data, a {@link com.luciad.earth.tileset.ILcdEarthRasterTileSetCoverage}
 * and a matching {@link com.luciad.earth.util.ALcdEarthTerrainElevationProvider} should be provided.
 * If the vector data is placed above another set of geometries, a {@link com.luciad.util.height.ILcdHeightProvider} similar than the one used to produce
 * the lower-level geometric tileset should be passed.
 * </p>
 *
 * <p>
 * TLcdEarthGLAboveGroundTileSet will use the {@link ILcdEarthRasterTileSetCoverage#getPixelDensity(int)} of the raster overlay,
 * to compute the desired resolution to fetch from the {@link ALcdEarthTerrainElevationProvider} used.
 * </p>
 */
public class TLcdEarthGLAboveGroundTileSet extends ALcdEarthTileSet {

  public static final class AltitudeMode {
    private AltitudeMode() {
    }

    public static final AltitudeMode ABOVE_GROUND_LEVEL = new AltitudeMode();
    public static final AltitudeMode ABOVE_MEAN_SEA_LEVEL = new AltitudeMode();
    public static final AltitudeMode CLAMP_TO_GROUND_LEVEL = new AltitudeMode();
  }

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger( TLcdEarthGLAboveGroundTileSet.class );

  private final ILcdEarthTileSet delegate;
  private final ILcdEarthRasterTileSetCoverage rasterCoverage;
  private final ILcdEarthTileSetCoverage[] coverages;
  private final ALcdEarthTerrainElevationProvider elevationProvider;
  private final ILcdHeightProvider heightProvider;

  /**
   * Creates a new tile set with above-ground geometries. The given tile set is a tile set with
   * geodetic geometry.
   *
   * @param aDelegate the geodetic geometry delegate tile set.
   * @param aElevationProvider elevation provider for the underlying raster.
   * @param aRasterCoverage the matching raster coverage for the elevation provider.
   */
  public TLcdEarthGLAboveGroundTileSet(ILcdEarthTileSet aDelegate,
                                       ALcdEarthTerrainElevationProvider aElevationProvider,
                                       ILcdEarthRasterTileSetCoverage aRasterCoverage) {
    super( aDelegate.getLevelCount(), aDelegate.getTileRowCount( 0 ), aDelegate.getTileColumnCount( 0 ) );
    delegate = aDelegate;
    rasterCoverage = aRasterCoverage;

    // Make a list of valid TileSetCoverages, i.e. the ones that are our supported format and we are
    // able to produce tiles for given the delegate.
    // We don't support drapes.
    ArrayList<ILcdEarthTileSetCoverage> validCoverages = new ArrayList<ILcdEarthTileSetCoverage>();
    for ( int i = 0; i < delegate.getTileSetCoverageCount(); i++ ) {
      ILcdEarthTileSetCoverage currCoverage = delegate.getTileSetCoverage( i );
      if ( aDelegate.isFormatSupported( currCoverage, new TLcdEarthTileFormat( TLcdEarthIndexedVertexArray[].class ) ) &&
           currCoverage.getCoverageType() == ILcdEarthTileSetCoverage.CoverageType.GEOMETRY &&
           delegate.isGeoReferenceSupported( currCoverage, new TLcdGeodeticReference() ) ) {
        // We only support geometries
        validCoverages.add( currCoverage );
      }
    }

    coverages = validCoverages.toArray( new ILcdEarthTileSetCoverage[ validCoverages.size() ] );

    elevationProvider = aElevationProvider;
    heightProvider = null;
  }

  /**
   * Creates a new tile set with above-ground geometries. The given tile set is a tile set with
   * geodetic geometry.
   *
   * @param aDelegate the geodetic geometry delegate tile set.
   * @param aHeightProvider elevation provider for the underlying geometry.
   * @param aRasterCoverage the matching raster coverage for the elevation provider.
   */
  public TLcdEarthGLAboveGroundTileSet(ILcdEarthTileSet aDelegate,
                                       ILcdHeightProvider aHeightProvider,
                                       ILcdEarthRasterTileSetCoverage aRasterCoverage) {
    super( aDelegate.getLevelCount(), aDelegate.getTileRowCount( 0 ), aDelegate.getTileColumnCount( 0 ) );
    delegate = aDelegate;
    rasterCoverage = aRasterCoverage;

    // Make a list of valid TileSetCoverages, i.e. the ones that are our supported format and we are
    // able to produce tiles for given the delegate.
    // We don't support drapes.
    ArrayList<ILcdEarthTileSetCoverage> validCoverages = new ArrayList<ILcdEarthTileSetCoverage>();
    for ( int i = 0; i < delegate.getTileSetCoverageCount(); i++ ) {
      ILcdEarthTileSetCoverage currCoverage = delegate.getTileSetCoverage( i );
      if ( aDelegate.isFormatSupported( currCoverage, new TLcdEarthTileFormat( TLcdEarthIndexedVertexArray[].class ) ) &&
           currCoverage.getCoverageType() == ILcdEarthTileSetCoverage.CoverageType.GEOMETRY &&
           delegate.isGeoReferenceSupported( currCoverage, new TLcdGeodeticReference() ) ) {
        // We only support geometries
        validCoverages.add( currCoverage );
      }
    }

    coverages = validCoverages.toArray( new ILcdEarthTileSetCoverage[ validCoverages.size() ] );

    elevationProvider = null;
    heightProvider = aHeightProvider;
  }

  /**
   * Produces a single tile from this tile set.
   *
   * @param aCoverage the tile set coverage to get the tile for.
   * @param aLevel    the level of the tile to get.
   * @param aTileX    the column of the tile.
   * @param aTileY    the row of the tile.
   * @param targetReference the reference in which the tile is produced.
   * @param aFormat   the format of the tile.
   * @param aMode     the operation mode.
   * @param aCallback the callback that receives the tile.
   * @param aContext  the context passed to the callback.
   */
  public void produceTile( ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                           ILcdGeoReference targetReference,
                           TLcdEarthTileFormat aFormat, TLcdEarthTileOperationMode aMode,
                           ILcdEarthTileSetCallback aCallback, Object aContext ) {

    //First, retrieve the geodetic similar tile.
    ILcdGeoReference delegateRef = new TLcdGeodeticReference();
    // The delegate is always asked for a synchronous geodetic tile, so the result is available as
    // soon as produceTile returns, whatever mode the caller asked for.
    TLinSimpleTileSetCallback callback = new TLinSimpleTileSetCallback();
    delegate.produceTile( aCoverage, aLevel, aTileX, aTileY, delegateRef, aFormat, TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
                          callback, aContext );

    if ( !callback.isTileAvailable() ) {
      aCallback.tileNotAvailable( aLevel, aTileX, aTileY, aCoverage, targetReference, aFormat, aContext, callback.getReason(), callback.getException() );
      return;
    }

    ALcdEarthTile tile = callback.getTile();

    TLcdGeoReference2GeoReference delegate2target = new TLcdGeoReference2GeoReference( delegateRef, targetReference );
    ILcd3DEditableBounds totBounds;
    // Bounds are kept in the target reference's kind: lon/lat/height for geodetic targets, XYZ
    // otherwise.
    if ( targetReference instanceof ILcdGeodeticReference ) {
      totBounds = new TLcdLonLatHeightBounds();
    }
    else {
      totBounds = new TLcdXYZBounds();
    }

    TLcdLonLatHeightBounds tileBoundsDelegate = new TLcdLonLatHeightBounds( tile.getBounds() );
    try {
      delegate2target.sourceBounds2destinationSFCT( tileBoundsDelegate, totBounds );
    } catch ( TLcdNoBoundsException e ) {
      // out-of-bounds
      aCallback.tileNotAvailable( aLevel, aTileX, aTileY, aCoverage, targetReference, aFormat, aContext, "Out of bounds", null );
      return;
    }

    // One grid cell per raster sample interval: a raster tile W pixels wide gives W-1 cells across
    // the delegate tile bounds.
    TileGrid tessGrid = new TileGrid( tileBoundsDelegate, rasterCoverage.getTileWidth( aLevel ) - 1, rasterCoverage.getTileHeight( aLevel ) - 1 );

    Object delegateTileData = tile.getData();
    ArrayList<TLcdEarthIndexedVertexArray> vertexArrays = new ArrayList<TLcdEarthIndexedVertexArray>();
    double desiredResolution = computeDesiredResolution(rasterCoverage, aLevel);
    if ( delegateTileData instanceof TLcdEarthIndexedVertexArray[] ) {
      TLcdEarthIndexedVertexArray[] vaArr = (TLcdEarthIndexedVertexArray[]) delegateTileData;
      vertexArrays.ensureCapacity( vaArr.length );
      for ( TLcdEarthIndexedVertexArray delegateVA : vaArr ) {
        // Each vertex array gets its own bounds, merged into the tile bounds only when
        // tessellation produced something.
        ILcd3DEditableBounds vaBounds = totBounds.cloneAs3DEditableBounds();
        TLcdEarthIndexedVertexArray va = tessellateVertexArray( delegateVA, tessGrid, delegate2target, vaBounds, desiredResolution );

        if ( va != null ) {
          totBounds.setTo3DUnion( vaBounds );

          vertexArrays.add( va );
        }
      }
    }

    // A tile is reported even when every vertex array was skipped. It then holds an empty array
    // and the projected delegate bounds.
    aCallback.tileAvailable( new TLinEarthMinNoDataTile( totBounds,
                                                      vertexArrays.toArray( new TLcdEarthIndexedVertexArray[ vertexArrays.size() ] ), aLevel, aTileX, aTileY,
                                                      aCoverage, targetReference, aFormat ),
                             aContext
    );
  }

  /**
   * Splits the delegate's geodetic triangles or lines at raster grid lines, lifts every vertex by
   * the terrain or height source, and projects the result into the target reference. Returns null
   * when nothing was produced or the primitive type is not supported.
   */
  private TLcdEarthIndexedVertexArray tessellateVertexArray( TLcdEarthIndexedVertexArray aDelegateVA, TileGrid tessGrid,
                                                             TLcdGeoReference2GeoReference delegateToTarget,
                                                             ILcd3DEditableBounds outBounds,
                                                             double aDesiredResolution ) {
    //First, we must tessellate the delegate tile grid
    TLcdEarthIndexedVertexArray va = null;
    boolean isTriangles;

    //First check whether we have per-object altitude mode support.
    //If that's the case, we will try to preserve this information through tessellation.
    boolean hasObjMapping = aDelegateVA instanceof TLcdEarthObjectMappedIndexedVertexArray;
    TLcdEarthObjectMappedIndexedVertexArray delegateOVA = null;
    Object[] mappedObjs = null;
    int[] mappedObjStartIndices = null;
    if (hasObjMapping) {
      delegateOVA = (TLcdEarthObjectMappedIndexedVertexArray)aDelegateVA;
      mappedObjs = new Object[delegateOVA.getObjectCount()];
      //Soft copy of the mapped objects.
      for (int i = 0; i < mappedObjs.length; i++) {
        mappedObjs[i] = delegateOVA.getObject(i);
      }
      //Contains as start index the index in the tessellated vertex array for the first
      //tessellated element of the mapped object. It is populated iteratively.
      mappedObjStartIndices = new int[delegateOVA.getObjectCount()];
      // Start indices refer to the tessellated index buffer, not to the delegate's elements. They
      // are filled in as triangles or lines are emitted.
      mappedObjStartIndices[0] = 0;
    }

    ArrayList<Vector3d> vaVertNormals = null;
    ArrayList<TLcdLonLatHeightPoint> vaVertPoints;
    if ( TLinEarthVertexArray2TriangleList.isTriangleVertexArray( aDelegateVA ) ) {
      TLinEarthVertexArray2TriangleList triList = new TLinEarthVertexArray2TriangleList( aDelegateVA );
      isTriangles = true;

      //Triangulate the vertex array
      int numTriangles = triList.getNumTriangles();
      int numVerts = triList.getNumVertices();

      //Pre-pass: Compute the per-vertex normals of the original shape
      int currMappedObject = 0;
      // The end offsets are element indices in the delegate array and are compared with i * 3
      // below, so they are assumed to be inclusive.
      int currMappedObjectEndOffset = hasObjMapping ? delegateOVA.getObjectEndOffset( currMappedObject ) : -1;

      vaVertNormals = new ArrayList<Vector3d>( numTriangles * 3 );
      ArrayList<Vector3d> oldNormals = new ArrayList<Vector3d>( numVerts );
      for ( int i = 0; i < numVerts; i++ ) {
        oldNormals.add( new Vector3d() );
      }
      TLcdLonLatHeightPoint p0 = new TLcdLonLatHeightPoint();
      TLcdLonLatHeightPoint p1 = new TLcdLonLatHeightPoint();
      TLcdLonLatHeightPoint p2 = new TLcdLonLatHeightPoint();
      TLcdXYZPoint p0T = new TLcdXYZPoint();
      TLcdXYZPoint p1T = new TLcdXYZPoint();
      TLcdXYZPoint p2T = new TLcdXYZPoint();

      Vector3d vs = new Vector3d(), vt = new Vector3d(), n = new Vector3d();
      // Pre-pass: face normals are computed in the target reference and added to each vertex they
      // touch. Points that fail to transform keep their previous values.
      for ( int i = 0; i < numTriangles; i++ ) {
        triList.getTriangle( i, p0, p1, p2 );
        try {
          delegateToTarget.sourcePoint2destinationSFCT( p0, p0T );
          delegateToTarget.sourcePoint2destinationSFCT( p1, p1T );
          delegateToTarget.sourcePoint2destinationSFCT( p2, p2T );
        } catch ( TLcdOutOfBoundsException e ) {
          //ignore, the geocentric point is simply not set
        }

        vs.set( p1T.getX() - p0T.getX(), p1T.getY() - p0T.getY(), p1T.getZ() - p0T.getZ() );
        vt.set( p2T.getX() - p0T.getX(), p2T.getY() - p0T.getY(), p2T.getZ() - p0T.getZ() );
        n.cross( vs, vt );
        double len = n.length();
        // Degenerate or collapsed triangles add a zero normal instead of NaN.
        if ( len > 0.0 )
          n.scale( 1.0 / len );
        else
          n.set( 0.0, 0.0, 0.0 );
        oldNormals.get( triList.getTriangleVertexIndex0( i ) ).add( n );
        oldNormals.get( triList.getTriangleVertexIndex1( i ) ).add( n );
        oldNormals.get( triList.getTriangleVertexIndex2( i ) ).add( n );
      }
      for ( int i = 0; i < numVerts; i++ ) {
        Vector3d currN = oldNormals.get( i );
        double len = currN.length();
        if ( len > 0.0 )
          currN.scale( 1.0 / len );
        else
          currN.set( 0.0, 0.0, 0.0 );
      }

      //Tessellate
      vaVertPoints = new ArrayList<TLcdLonLatHeightPoint>( numTriangles * 3 );
      ArrayList<Integer> tessIndices = new ArrayList<Integer>( numTriangles * 3 );
      for ( int i = 0; i < numTriangles; i++ ) {
        TLcdLonLatHeightPoint p0_ = new TLcdLonLatHeightPoint();
        TLcdLonLatHeightPoint p1_ = new TLcdLonLatHeightPoint();
        TLcdLonLatHeightPoint p2_ = new TLcdLonLatHeightPoint();
        triList.getTriangle( i, p0_, p1_, p2_ );

        if (hasObjMapping) {
          int currElemIndex = i * 3;
          // Moves past every object whose elements end before this triangle. Each skipped object
          // gets the current index count as the start of the following object.
          while (currElemIndex > currMappedObjectEndOffset) {
            if (currMappedObject < mappedObjStartIndices.length - 1) {
              mappedObjStartIndices[currMappedObject + 1] = tessIndices.size();
            }
            currMappedObject++;
            currMappedObjectEndOffset = delegateOVA.getObjectEndOffset(currMappedObject);
          }
        }

        int nVertPointsBefore = vaVertPoints.size();
        //tessellate the triangle vertices
        int cX0 = tessGrid.getClampedCellX( p0_.getX() );
        int cY0 = tessGrid.getClampedCellY( p0_.getY() );
        int cX1 = tessGrid.getClampedCellX( p1_.getX() );
        int cY1 = tessGrid.getClampedCellY( p1_.getY() );
        int cX2 = tessGrid.getClampedCellX( p2_.getX() );
        int cY2 = tessGrid.getClampedCellY( p2_.getY() );
        // A triangle fully inside one raster cell is copied as is. Otherwise it is split along the
        // grid lines.
        if ( tessGrid.isTriangleInsideCells( p0_, p1_, p2_, cX0, cY0, cX1, cY1, cX2, cY2 ) ) {
          tessIndices.add( vaVertPoints.size() );
          tessIndices.add( vaVertPoints.size() + 1 );
          tessIndices.add( vaVertPoints.size() + 2 );
          vaVertPoints.add( p0_ );
          vaVertPoints.add( p1_ );
          vaVertPoints.add( p2_ );
        } else {
          tessellateTriangle( p0_, p1_, p2_, tessGrid, vaVertPoints, tessIndices );
        }

        //Compute vertex target normals
        Vector3d n0 = oldNormals.get( triList.getTriangleVertexIndex0( i ) );
        Vector3d n1 = oldNormals.get( triList.getTriangleVertexIndex1( i ) );
        Vector3d n2 = oldNormals.get( triList.getTriangleVertexIndex2( i ) );
        // Normals for the new points come from the original vertex normals, blended by barycentric
        // weights clamped to [0,1]. Every point added for this triangle gets exactly one normal,
        // so normals stay aligned with vaVertPoints.
        for ( int j = nVertPointsBefore; j < vaVertPoints.size(); j++ ) {
          ILcdPoint pt = vaVertPoints.get( j );
          double b0 = pt.getX() - p0_.getX();
          double b1 = pt.getY() - p0_.getY();
          double a00 = p1_.getX() - p0_.getX();
          double a01 = p1_.getY() - p0_.getY();
          double a10 = p2_.getX() - p0_.getX();
          double a11 = p2_.getY() - p0_.getY();
          double w0, w1, w2;
          double det = a00 * a11 - a10 * a01;
          // Only counter-clockwise triangles in lon/lat give a positive determinant; all others
          // fall back to equal weights.
          if ( det > 0.0 ) {
            w1 = Math.max( 0.0, Math.min( 1.0, ( a11 * b0 - a10 * b1 ) / det ) );
            w2 = Math.max( 0.0, Math.min( 1.0, ( -a01 * b0 + a00 * b1 ) / det ) );
            w0 = Math.max( 0.0, Math.min( 1.0, 1.0 - w1 - w2 ) );
          } else {
            //probably a degenerated triangle, use uniform weights
            w0 = w1 = w2 = 1. / 3.;
          }

          Vector3d n3 = new Vector3d( n0.x * w0 + n1.x * w1 + n2.x * w2,
                                      n0.y * w0 + n1.y * w1 + n2.y * w2,
                                      n0.z * w0 + n1.z * w1 + n2.z * w2 );
          double len = n3.length();
          if ( len > 0.0 )
            n3.scale( 1.0 / len );
          else
            n3.set( 0.0, 0.0, 0.0 );
          vaVertNormals.add( n3 );
        }
      }

      // Objects with no elements after the last emitted triangle all start at the end of the index
      // buffer.
      if (hasObjMapping) {
        while (currMappedObject < mappedObjs.length - 1) {
          mappedObjStartIndices[currMappedObject + 1] = tessIndices.size();
          currMappedObject++;
        }
      }


      if ( vaVertPoints.isEmpty() || tessIndices.isEmpty() ) {
        //Nothing was tessellated, skip this vertex array
      } else {
        va = new TLcdEarthIndexedVertexArray();
        // Interleaved texcoord, normal and position; each vertex is 8 floats, matching vertSize
        // below.
        va.setVertexFormat( 10795 ); // GL_T2F_N3F_V3F
        va.setPrimitiveType( 4 ); // GL_TRIANGLES

        IntBuffer ibTess = IntBuffer.allocate( tessIndices.size() );
        for ( Integer tessIndice : tessIndices ) {
          ibTess.put( tessIndice );
        }
        va.setIndices( ibTess );
      }

    } else if ( TLinEarthVertexArray2LineList.isLineVertexArray( aDelegateVA ) ) {
      isTriangles = false;

      TLinEarthVertexArray2LineList lineList = new TLinEarthVertexArray2LineList( aDelegateVA );

      //Pre-pass set up mapped objects tracking
      int numLines = lineList.getNumLines();

      int currMappedObject = 0;
      int currMappedObjectEndOffset = hasObjMapping ? delegateOVA.getObjectEndOffset( currMappedObject ) : -1;

      //Tessellate
      vaVertPoints = new ArrayList<TLcdLonLatHeightPoint>( numLines );
      ArrayList<Integer> tessIndices = new ArrayList<Integer>( numLines );
      for ( int i = 0; i < numLines; i++ ) {
        TLcdLonLatHeightPoint p0_ = new TLcdLonLatHeightPoint();
        TLcdLonLatHeightPoint p1_ = new TLcdLonLatHeightPoint();
        lineList.getLine( i, p0_, p1_ );

        //A line may only share its start vertex with the previous line if both belong
        //to the same mapped object.
        boolean canShareVertexWithPrevLine = true;
        if (hasObjMapping) {
          int currElemIndex = i * 2;
          boolean hasSwitchedObject = false;
          while (currElemIndex > currMappedObjectEndOffset) {
            if (currMappedObject < mappedObjStartIndices.length - 1) {
              mappedObjStartIndices[currMappedObject + 1] = tessIndices.size();
            }
            currMappedObject++;
            currMappedObjectEndOffset = delegateOVA.getObjectEndOffset(currMappedObject);
            hasSwitchedObject = true;
          }
          if (hasSwitchedObject) {
            //a new object starts with this line
            canShareVertexWithPrevLine = false;
          }
        }

        //tessellate the line vertices
        int cX0 = tessGrid.getClampedCellX( p0_.getX() );
        int cY0 = tessGrid.getClampedCellY( p0_.getY() );
        int cX1 = tessGrid.getClampedCellX( p1_.getX() );
        int cY1 = tessGrid.getClampedCellY( p1_.getY() );
        if ( tessGrid.isEdgeInsideCells( p0_, p1_, cX0, cY0, cX1, cY1 ) ) {
          tessIndices.add( vaVertPoints.size() );
          tessIndices.add( vaVertPoints.size() + 1 );
          vaVertPoints.add( p0_ );
          vaVertPoints.add( p1_ );
        } else {
          // A split line reuses the previous line's last point as its start when the two points
          // match and both lines belong to the same object. Shared points make a connected
          // polyline with fewer vertices.
          if (!canShareVertexWithPrevLine || vaVertPoints.isEmpty() || !vaVertPoints.get(vaVertPoints.size() - 1).equals( p0_ ))
            vaVertPoints.add( p0_ );
          int numPtsBefore = vaVertPoints.size();

          tessellateSegment( p0_.getX(), p0_.getY(), p0_.getZ(), p1_.getX(), p1_.getY(), p1_.getZ(), tessGrid, vaVertPoints );

          // tessellateSegment adds points after the start point, so each new point forms a line
          // with the point before it.
          for ( int j = numPtsBefore; j < vaVertPoints.size(); j++ ) {
            tessIndices.add( j - 1 );
            tessIndices.add( j );
          }
        }
      }

      if (hasObjMapping) {
        while (currMappedObject < mappedObjs.length - 1) {
          mappedObjStartIndices[currMappedObject + 1] = tessIndices.size();
          currMappedObject++;
        }
      }


      if ( tessIndices.isEmpty() ) {
        //Nothing was tessellated, skip this vertex array
        return null;
      }
      va = new TLcdEarthIndexedVertexArray();
      va.setVertexFormat( 10785 ); // GL_V3F
      va.setPrimitiveType( 1 ); // GL_LINES

      IntBuffer ibTess = IntBuffer.allocate( tessIndices.size() );
      for ( Integer tessIndex : tessIndices ) {
        ibTess.put( tessIndex );
      }
      va.setIndices( ibTess );

    } else {
      //we don't support the received vertex format and/or primitive type
      sLogger.warn( "unsupported primitive type or vertex format for above ground tileset: primtype=" + aDelegateVA.getPrimitiveType() +
          ", vertformat=" + aDelegateVA.getVertexFormat() );
      return null;
    }

    // Positions are stored as floats relative to the first projected point, which keeps precision
    // for large geocentric coordinates.
    if ( va != null && !vaVertPoints.isEmpty() ) {
      //create the vertices from the tessellated points.
      TLcdXYZPoint coordOrigin = new TLcdXYZPoint();
      int vertSize;

      try {
        delegateToTarget.sourcePoint2destinationSFCT( vaVertPoints.get( 0 ), coordOrigin );
      } catch ( TLcdOutOfBoundsException e ) {
        //the coordinate origin keeps its default value
        if ( sLogger.isDebugEnabled() ) {
          sLogger.debug( "Failed to transform point for coordinate origin " + vaVertPoints.get( 0 ) );
        }
      }

      va.setCoordinateOrigin( coordOrigin );

      vertSize = isTriangles ? 8 : 3;
      FloatBuffer fb = FloatBuffer.allocate( vaVertPoints.size() * vertSize );
      ILcdGeoReference delegateRef = delegateToTarget.getSourceReference();
      TLcdLonLatHeightPoint pD = new TLcdLonLatHeightPoint();
      ILcd3DEditablePoint pT = outBounds.getLocation().cloneAs3DEditablePoint();
      TLcdXYZPoint pc = new TLcdXYZPoint();
      TLcdXYZPoint ps = new TLcdXYZPoint();
      TLcdXYZPoint pt = new TLcdXYZPoint();
      TLcdXYZPoint pcTarget = new TLcdXYZPoint();
      TLcdXYZPoint psTarget = new TLcdXYZPoint();
      TLcdXYZPoint ptTarget = new TLcdXYZPoint();
      Vector3d vs = new Vector3d(), vt = new Vector3d(), n = new Vector3d();
      double sampleDx = tessGrid.getDx() / 2.;
      double sampleDy = tessGrid.getDy() / 2.;

      TLcdEarthObjectMappedIndexedVertexArray ova = null;
      int[] vertexIndexToElementIndex = null;
      if (hasObjMapping) {
        ova = new TLcdEarthObjectMappedIndexedVertexArray();
        ova.setBounds(va.getBounds());
        ova.setCoordinateOrigin(va.getCoordinateOrigin());
        ova.setIndices(va.getIndices());
        ova.setPrimitiveType(va.getPrimitiveType());
        ova.setVertexFormat(va.getVertexFormat());
        ova.setVertices(va.getVertices());
        va = ova;

        // Maps each vertex to an element index that refers to it, so the altitude mode can be
        // looked up per object. When a vertex is shared, the last element in the buffer wins.
        vertexIndexToElementIndex = new int[vaVertPoints.size()];
        IntBuffer ib = va.getIndices();
        for (int i = 0; i < ib.capacity(); i++) {
          vertexIndexToElementIndex[ib.get(i)] = i;
        }
        ova.setObjects(mappedObjs, mappedObjStartIndices);
      }

      for ( int i = 0; i < vaVertPoints.size(); i++ ) {
        TLcdLonLatHeightPoint currPt = vaVertPoints.get( i );

        // Without object mapping every vertex is placed relative to the ground.
        AltitudeMode altitudeMode = AltitudeMode.ABOVE_GROUND_LEVEL;
        if (hasObjMapping) {
          Object obj = ova.getMappedObject(vertexIndexToElementIndex[i]);
          altitudeMode = getAltitudeMode( obj, currPt );
        }
        double elevation = getAltitude( currPt, delegateRef, aDesiredResolution, altitudeMode);

        pD.move3D( currPt.getX(), currPt.getY(), elevation );

        try {
          // A point that fails to project is written as NaN, not dropped, so vertex positions stay
          // aligned with the index buffer.
          delegateToTarget.sourcePoint2destinationSFCT( pD, pT );
        } catch ( TLcdOutOfBoundsException e ) {
          // fill with NaNs
          pT.move3D( Double.NaN, Double.NaN, Double.NaN );
        }


        //In the triangle case, we generate texture coordinates (dependant on bounds)
        //And smoothed normals.
        if ( isTriangles ) {
          // Texture coordinates span 0..1 across the delegate tile bounds.
          fb.put( (float) ( ( currPt.getX() - tessGrid.getX0() ) / tessGrid.getWidth() ) );
          fb.put( (float) ( ( currPt.getY() - tessGrid.getY0() ) / tessGrid.getHeight() ) );

          //Blend the terrain normal with the vertex normal, weighted by how much the vertex normal
          //differs from the flat surface normal.
          Vector3d vertN = vaVertNormals.get( i );
          ps.move3D( currPt.getX() + sampleDx, currPt.getY(), 0.0 );
          pt.move3D( currPt.getX(), currPt.getY() + sampleDy, 0.0 );
          pc.move3D( currPt.getX(), currPt.getY(), 0.0 );
          try {
            delegateToTarget.sourcePoint2destinationSFCT( pc, pcTarget );
            delegateToTarget.sourcePoint2destinationSFCT( ps, psTarget );
            delegateToTarget.sourcePoint2destinationSFCT( pt, ptTarget );
          } catch ( TLcdOutOfBoundsException e ) {
            //ignore, the geocentric point is simply not set
          }

          vs.set( psTarget.getX() - pcTarget.getX(), psTarget.getY() - pcTarget.getY(), psTarget.getZ() - pcTarget.getZ() );
          vt.set( ptTarget.getX() - pcTarget.getX(), ptTarget.getY() - pcTarget.getY(), ptTarget.getZ() - pcTarget.getZ() );
          n.cross( vs, vt );
          n.normalize();

          double vertNWeight = Math.max( 0.0, Math.min( 1.0, 1.0 - Math.abs( n.dot( vertN ) ) ) );

          //terrain normal at the elevated sample points

          ps.move3D( currPt.getX() + sampleDx, currPt.getY(), currPt.getZ() );
          pt.move3D( currPt.getX(), currPt.getY() + sampleDy, currPt.getZ() );
          double hs = getAltitude( ps, delegateRef, aDesiredResolution, altitudeMode);
          double ht = getAltitude( pt, delegateRef, aDesiredResolution, altitudeMode);
          pc.move3D( currPt.getX(), currPt.getY(), elevation);
          ps.move3D( ps.getX(), ps.getY(), hs);
          pt.move3D( pt.getX(), pt.getY(), ht);

          try {
            delegateToTarget.sourcePoint2destinationSFCT( pc, pcTarget );
            delegateToTarget.sourcePoint2destinationSFCT( ps, psTarget );
            delegateToTarget.sourcePoint2destinationSFCT( pt, ptTarget );
          } catch ( TLcdOutOfBoundsException e ) {
            //ignore, the geocentric point is simply not set
          }

          vs.set( psTarget.getX() - pcTarget.getX(), psTarget.getY() - pcTarget.getY(), psTarget.getZ() - pcTarget.getZ() );
          vt.set( ptTarget.getX() - pcTarget.getX(), ptTarget.getY() - pcTarget.getY(), ptTarget.getZ() - pcTarget.getZ() );
          n.cross( vs, vt );
          n.normalize();

          double terrainNWeight = 1 - vertNWeight;

          n.set( n.x * terrainNWeight + vertN.x * vertNWeight,
                 n.y * terrainNWeight + vertN.y * vertNWeight,
                 n.z * terrainNWeight + vertN.z * vertNWeight );

          fb.put( (float) n.x );
          fb.put( (float) n.y );
          fb.put( (float) n.z );
        }
        fb.put( (float) ( pT.getX() - coordOrigin.getX() ) );
        fb.put( (float) ( pT.getY() - coordOrigin.getY() ) );
        fb.put( (float) ( pT.getZ() - coordOrigin.getZ() ) );
      }
      va.setVertices( fb );

      //set the bounds now
      outBounds.move3D( fb.get( vertSize - 3 ), fb.get( vertSize - 2 ), fb.get( vertSize - 1 ) );
      outBounds.setWidth( 0.0 );
      outBounds.setHeight( 0.0 );
      outBounds.setDepth( 0.0 );
      for ( int i = 0; i < fb.capacity(); i += vertSize ) {
        outBounds.setToIncludePoint3D( fb.get( i + vertSize - 3 ), fb.get( i + vertSize - 2 ), fb.get( i + vertSize - 1 ) );
      }
      outBounds.translate3D( coordOrigin.getX(), coordOrigin.getY(), coordOrigin.getZ() );
      va.setBounds( outBounds );
    }

    return va;
  }

  private double computeDesiredResolution(ILcdEarthRasterTileSetCoverage aCoverage, int aLevel) {
    double pixelDensity = aCoverage.getPixelDensity( aLevel );
    // Example: a pixel density of 10000 gives a resolution of 0.01, the size of one pixel side.
    return 1 / Math.sqrt( pixelDensity );
  }

  /**
   * ABOVE_GROUND_LEVEL adds the point's own height to the ground; ABOVE_MEAN_SEA_LEVEL keeps the
   * point's height; CLAMP_TO_GROUND_LEVEL ignores it.
   */
  private double getAltitude( ILcdPoint aPoint, ILcdGeoReference aReference, double aDesiredResolution,
                              AltitudeMode aAltitudeMode) {

    if (aAltitudeMode == AltitudeMode.ABOVE_GROUND_LEVEL){
      return aPoint.getZ() + retrieveElevationAt( aPoint, aReference, aDesiredResolution );
    } else if (aAltitudeMode == AltitudeMode.ABOVE_MEAN_SEA_LEVEL) {
      return aPoint.getZ();
    } else if (aAltitudeMode == AltitudeMode.CLAMP_TO_GROUND_LEVEL) {
      return retrieveElevationAt( aPoint, aReference, aDesiredResolution );
    } else {
      throw new IllegalArgumentException( "Invalid altitude mode: " + aAltitudeMode );
    }
  }

  /**
   * The elevation provider is used when one was given. Otherwise the height provider is used,
   * which ignores the resolution and reference.
   */
  private double retrieveElevationAt( ILcdPoint aPoint, ILcdGeoReference aReference, double aDesiredResolution ) {
    if ( elevationProvider != null ) {
      return elevationProvider.retrieveElevationAt( aPoint, aReference, aDesiredResolution );
    } else {
      return heightProvider.retrieveHeightAt( aPoint );
    }
  }

  /**
   * Override this method if you want to control the altitude mode of the different elements produced
   * from an object mapped vertex array.
   * @param aObject The object mapped to the tessellated element.
   * @param aPoint The point being checked.
   * @return the altitude mode.
   */
  protected AltitudeMode getAltitudeMode(Object aObject, ILcdPoint aPoint) {
    return AltitudeMode.ABOVE_GROUND_LEVEL;
  }

  private void tessellateTriangle( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, TLcdLonLatHeightPoint p2,
                                   TileGrid tessGrid,
                                   ArrayList<TLcdLonLatHeightPoint> tessPoints,
                                   ArrayList<Integer> tessIndices ) {

    // First we sort the triangle to have the points sorted by increasing Y
    if ( p1.getY() < p0.getY() ) {
      TLcdLonLatHeightPoint tmp = p0;
      p0 = p1;
      p1 = tmp;
    }
    if ( p2.getY() < p0.getY() ) {
      TLcdLonLatHeightPoint tmp = p0;
      p0 = p2;
      p2 = tmp;
    }
    if ( p2.getY() < p1.getY() ) {
      TLcdLonLatHeightPoint tmp = p1;
      p1 = p2;
      p2 = tmp;
    }

    int cY0 = tessGrid.getCellY( p0.getY() );
    int cY2 = tessGrid.getCellY( p2.getY() );

    // The first step is to tessellate the outer triangle outline
    ArrayList<TLcdLonLatHeightPoint> p0p1p2 = new ArrayList<TLcdLonLatHeightPoint>();
    p0p1p2.add( p0 );
    tessellateSegment( p0.getX(), p0.getY(), p0.getZ(), p1.getX(), p1.getY(), p1.getZ(), tessGrid, p0p1p2 );
    tessellateSegment( p1.getX(), p1.getY(), p1.getZ(), p2.getX(), p2.getY(), p2.getZ(), tessGrid, p0p1p2 );
    ArrayList<TLcdLonLatHeightPoint> p0p2 = new ArrayList<TLcdLonLatHeightPoint>();
    p0p2.add( p0 );
    tessellateSegment( p0.getX(), p0.getY(), p0.getZ(), p2.getX(), p2.getY(), p2.getZ(), tessGrid, p0p2 );

    // Now we start sweeping the triangle from bottom to top, one grid row at a time

    // We loop from the first complete Y row to the final Y row (included)
    int startEdgeY = cY0 + 1;
    int endEdgeY = cY2;
    // If p2 lies exactly on a row edge, the last row ends there. Otherwise one more row edge above
    // p2 is needed to take in the final partial row.
    if ( tessGrid.getEdgeY( cY2 ) != p2.getY() ) {
      // The final vertex of the triangle is not on a row, we need one more iteration for the last segment on the right side
      endEdgeY++;
    }

    // Keep track of the current left and right edges
    boolean p1LeftOfp0p2 = !isLeftOfEdge( p1, p0, p2 );
    ArrayList<TLcdLonLatHeightPoint> firstTriEdge = p1LeftOfp0p2 ? p0p1p2 : p0p2;
    int firstTriEdgeStart = 0;
    ArrayList<TLcdLonLatHeightPoint> secondTriEdge = p1LeftOfp0p2 ? p0p2 : p0p1p2;
    int secondTriEdgeStart = 0;

    ArrayList<TLcdLonLatHeightPoint> prevTopEdge = null;
    int prevTopEdgeIndex = -1;
    for ( int j = startEdgeY; j <= endEdgeY; j++ ) {
      double maxY = tessGrid.getEdgeY( j );

      // Find the edge of the first triangle segment below the maxY
      int firstTriEdgeEnd = firstTriEdgeStart;
      while ( firstTriEdgeEnd < firstTriEdge.size() ) {
        TLcdLonLatHeightPoint pt = firstTriEdge.get( firstTriEdgeEnd );
        if ( pt.getY() <= maxY ) {
          firstTriEdgeEnd++;
        } else {
          break;
        }
      }
      // No outline points reached this row edge yet. The row is skipped and the start indices are
      // kept, so its points carry into the next row.
      if ( firstTriEdgeEnd == firstTriEdgeStart ) {
        // The segment is entirely above the maxY
        continue;
      }

      // Find the edge of the second triangle segment below the maxY
      int secondTriEdgeEnd = secondTriEdgeStart;
      while ( secondTriEdgeEnd < secondTriEdge.size() ) {
        TLcdLonLatHeightPoint pt = secondTriEdge.get( secondTriEdgeEnd );
        if ( pt.getY() <= maxY ) {
          secondTriEdgeEnd++;
        } else {
          break;
        }
      }
      if ( secondTriEdgeEnd == secondTriEdgeStart ) {
        // The segment is entirely above the maxY
        continue;
      }

      ArrayList<TLcdLonLatHeightPoint> currTopEdge = new ArrayList<TLcdLonLatHeightPoint>();

      // Create the tessellated edge at maxY
      TLcdLonLatHeightPoint currLineStart = firstTriEdge.get( firstTriEdgeEnd - 1 );
      TLcdLonLatHeightPoint currLineEnd = secondTriEdge.get( secondTriEdgeEnd - 1 );
      int cellXStart = tessGrid.getCellX( currLineStart.getX() );
      int cellXEnd = tessGrid.getCellX( currLineEnd.getX() );
      // The top edge may run in either X direction, depending on the triangle's orientation in
      // this row.
      int cellXDelta = currLineEnd.getX() >= currLineStart.getX() ? 1 : -1;
      // Interior grid points exclude the end points themselves. An end that lies exactly on a grid
      // line would otherwise be added twice and produce a zero-length ring.
      if ( cellXDelta == 1 ) {
        // only take vertices strictly in-between
        // Note: checking for equality with the edges might otherwise result in empty rings
        cellXStart++;
        if ( tessGrid.getEdgeX( cellXEnd ) == currLineEnd.getX() ) {
          cellXEnd--;
        }
      } else {
        // only take vertices strictly in-between
        // Note: checking for equality with the edges might otherwise result in empty rings
        cellXEnd++;
        if ( tessGrid.getEdgeX( cellXStart ) == currLineStart.getX() ) {
          cellXStart--;
        }
      }
      currTopEdge.add( currLineStart );
      for ( int k = cellXStart; k * cellXDelta <= cellXEnd * cellXDelta; k += cellXDelta ) {
        double currX = tessGrid.getEdgeX( k );
        double currY = tessGrid.getEdgeY( j );

        currTopEdge.add( new TLcdLonLatHeightPoint( currX, currY, RectangleClipPathTraverser.interpolateZ( currLineStart.getX(), currLineStart.getY(), currLineStart.getZ(),
                                                                                                           currLineEnd.getX(), currLineEnd.getY(), currLineEnd.getZ(),
                                                                                                           currX, currY
        ) ) );
      }
      currTopEdge.add( currLineEnd );

      // The first row has no previous top edge, so it is closed at the bottom by the outline
      // meeting at p0. Outline points shared with the top or bottom edge are added only once.
      boolean bottomClosed = prevTopEdge == null || prevTopEdge.isEmpty();
      boolean topClosed = currTopEdge == null || currTopEdge.isEmpty();

      int firstTriEdgeIndex = tessPoints.size();
      for ( int k = firstTriEdgeStart + ( bottomClosed ? 0 : 1 ); k < firstTriEdgeEnd - ( topClosed ? 0 : 1 ); k++ ) {
        tessPoints.add( firstTriEdge.get( k ) );
      }
      int secondTriEdgeIndex = tessPoints.size();
      // The second outline's first and last points in this row also lie on the bottom and top
      // edges, so only its strictly inner points are added here.
      for ( int k = secondTriEdgeStart + 1; k < secondTriEdgeEnd - 1; k++ ) {
        tessPoints.add( secondTriEdge.get( k ) );
      }
      int currTopEdgeIndex = tessPoints.size();
      for ( TLcdLonLatHeightPoint topEdgePoint : currTopEdge ) {
        tessPoints.add( topEdgePoint );
      }

      // Build the outline of the current row from its bottom, right, top and left edges

      EdgeChain p = new EdgeChain( 4 );  // Maximum 4 edges
      p.clear();

      // We create the polygon from the bottom to the top
      if ( !bottomClosed ) {
        p.addEdge( new PointSpan( prevTopEdge, 0, prevTopEdge.size(), prevTopEdgeIndex, false ) );
      }
      p.addEdge( new PointSpan( secondTriEdge, secondTriEdgeStart + 1, secondTriEdgeEnd - 1, secondTriEdgeIndex, false ) );
      if ( !topClosed ) {
        p.addEdge( new PointSpan( currTopEdge, 0, currTopEdge.size(), currTopEdgeIndex, true ) );
      }
      p.addEdge( new PointSpan( firstTriEdge, firstTriEdgeStart + ( bottomClosed ? 0 : 1 ), firstTriEdgeEnd - ( topClosed ? 0 : 1 ), firstTriEdgeIndex, true ) );

      // Find the left-most point  (the first starting point if there are several)
      int startEdge = -1;
      int startIndex = -1;
      double minX = Double.POSITIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY;
      double minZ = Double.POSITIVE_INFINITY;
      for ( int k = 0; k < p.getEdgeCount(); k++ ) {
        PointSpan e = p.getEdge( k );
        for ( int l = 0; l < e.getLength(); l++ ) {
          double currX = e.getPoint( l ).getX();
          double currY = e.getPoint( l ).getY();
          double currZ = e.getPoint( l ).getZ();

          // pick the left-most point, pick the first point or bottom point in the case of left-most points with identical X's
          if ( currX < minX || (currX == minX && (currY < minY || currY == minY && currZ < minZ)) ) {
            minX = currX;
            minY = currY;
            minZ = currZ;
            startEdge = k;
            startIndex = l;
          }
        }
      }

      // startAt also steps the backward cursor one point back, so the two cursors walk the upper
      // and lower chain from the same start.
      p.startAt( startEdge, startIndex );

      int nextCellX = tessGrid.getCellX( p.getPointOnEdge( startEdge, startIndex ).getX() ) + 1;
      int deltaX = 1; //always go right, which allow us to ensure an order in vertices
      // Each pass takes one grid column: the forward cursor collects points up to endX, and the
      // backward cursor collects the matching points on the other side. The ring is finished when
      // the two cursors meet.
      while ( p.getForwardPosition() != p.getBackwardPosition() ) {

        // Fetch vertices of the current cell column into an array by moving first forward, then backward,
        // and fan-triangulate them.
        int numTmpIndices = 0;
        int[] tmpIndices = new int[ 32 ];

        double endX = tessGrid.getEdgeX( nextCellX );
        while ( true ) {
          // A column holding more than 32 ring points cannot fit in the scratch array. The rest of
          // the triangle is dropped, and any indices already emitted for it stay in place.
          if ( numTmpIndices == tmpIndices.length ) {
            sLogger.debug( "Error while tessellating triangle, skipping it..." );
            return;
          }
          tmpIndices[ numTmpIndices ] = p.getForwardVertexIndex();
          numTmpIndices++;
          if ( p.getForwardPosition() == p.getBackwardPosition() || p.getForwardPoint().getX() >= endX ) {
            //We are to the end of the current cell or to the end of the list
            break;
          }
          p.advanceForward();
        }

        int nBackward = 0;
        while ( p.getForwardPosition() != p.getBackwardPosition() ) {
          if ( numTmpIndices + nBackward == tmpIndices.length ) {
            sLogger.debug( "Error while tessellating triangle, skipping it..." );
            return;
          }
          // Backward indices are stored from the end of the array so they need no reordering. The
          // block below then moves them right after the forward indices.
          tmpIndices[ tmpIndices.length - nBackward - 1 ] = p.getBackwardVertexIndex();
          nBackward++;
          if ( p.getBackwardPoint().getX() >= endX ) {
            break;
          }
          p.retreatBackward();
        }

        int shift = tmpIndices.length - ( numTmpIndices + nBackward );
        if ( shift > 0 ) {
          for ( int k = numTmpIndices; k < numTmpIndices + nBackward; k++ ) {
            tmpIndices[ k ] = tmpIndices[ k + shift ];
          }
          numTmpIndices += nBackward;
        }

        // Fan from the first collected vertex. Example: 5 indices give 3 triangles (0,1,2),
        // (0,2,3), (0,3,4).
        for ( int l = 0; l < numTmpIndices - 2; l++ ) {
          tessIndices.add( tmpIndices[ 0 ] );
          tessIndices.add( tmpIndices[ l + 1 ] );
          tessIndices.add( tmpIndices[ l + 2 ] );
        }

        nextCellX += deltaX;
      }

      prevTopEdge = currTopEdge;
      prevTopEdgeIndex = currTopEdgeIndex;
      // The last point at or below this row edge becomes the first point of the next row, shared
      // with the previous top edge.
      firstTriEdgeStart = firstTriEdgeEnd - 1;
      secondTriEdgeStart = secondTriEdgeEnd - 1;
    }
  }

  private boolean isLeftOfEdge( TLcdLonLatHeightPoint aPoint, TLcdLonLatHeightPoint aLineStart, TLcdLonLatHeightPoint aLineEnd ) {
    // Cross product (only Z coordinate)
    double lineEndRelX = aLineEnd.getX() - aLineStart.getX();
    double lineEndRelY = aLineEnd.getY() - aLineStart.getY();

    double pointRelX = aPoint.getX() - aLineStart.getX();
    double pointRelY = aPoint.getY() - aLineStart.getY();

    // Z of the 2D cross product. It is positive or zero when the point is on the left, or on the
    // line, relative to the start-to-end direction.
    return lineEndRelY * pointRelX - lineEndRelX * pointRelY >= 0;
  }

  // Returns the length of the cross product of the triangle sides, i.e. twice the triangle area
  private double computeTriangleArea( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, TLcdLonLatHeightPoint p2 ) {
    Vector3d v0 = new Vector3d( p1.getX() - p0.getX(), p1.getY() - p0.getY(), p1.getZ() - p0.getZ() );
    Vector3d v1 = new Vector3d( p2.getX() - p0.getX(), p2.getY() - p0.getY(), p2.getZ() - p0.getZ() );
    Vector3d cross = new Vector3d();
    cross.cross( v0, v1 );
    return cross.length();
  }

  /**
   * Tessellates a triangle by clipping it to each grid cell it covers and tessellating the clipped paths.
   */
  private void tessellateTriangleWithGlu( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, TLcdLonLatHeightPoint p2,
                                          TileGrid tessGrid,
                                          final ArrayList<TLcdLonLatHeightPoint> tessPoints,
                                          final ArrayList<Integer> tessIndices ) {
    //first, prepare the tessellator
    TLcdGLTessellator tess = new TLcdGLTessellator();
    ALcdGLTessellatorTarget tessTarget;
    tessTarget = new ALcdGLTessellatorTarget() {
      private TLcdGLPrimitiveType primitiveType;
      private ArrayList<TLcdLonLatHeightPoint> points = new ArrayList<TLcdLonLatHeightPoint>();

      public void vertex( ILcdPoint aVertex ) {
        points.add(new TLcdLonLatHeightPoint( aVertex ));
      }

      public void begin( TLcdGLPrimitiveType aType ) {
        primitiveType = aType;
        points.clear();
      }

      public void end() {
        int glType = primitiveType.getGLEnumerant();
        int firstIndex = tessPoints.size();
        if ( glType == 4 ) { // GL_TRIANGLES
          for ( int i = 0; i < points.size(); i++ ) {
            tessIndices.add( firstIndex + i );
          }

        } else if ( glType == 6 ) { // GL_TRIANGLE_FAN
          for ( int i = 2; i < points.size(); i++ ) {
            tessIndices.add( firstIndex + 0 );
            tessIndices.add( firstIndex + i - 1 );
            tessIndices.add( firstIndex + i );
          }
        } else if ( glType == 5 ) { // GL_TRIANGLE_STRIP
          for ( int i = 2; i < points.size(); i++ ) {
            tessIndices.add( firstIndex + i - 2 );
            tessIndices.add( firstIndex + i - 1 );
            tessIndices.add( firstIndex + i );
          }
        } else {
          sLogger.warn( "unsupported gl primitive type retrieved from tessellator in above ground tileset: " + glType, this );
          return;
        }

        for ( TLcdLonLatHeightPoint tmpPt : points ) {
          tessPoints.add( tmpPt );
        }

        points.clear();
      }
    };
    tess.setTarget( tessTarget );

    TLcdGLPath triPath = new TLcdGLPath( 3 );
    triPath.moveTo( p0.getX(), p0.getY(), p0.getZ() );
    triPath.lineTo( p1.getX(), p1.getY(), p1.getZ() );
    triPath.lineTo( p2.getX(), p2.getY(), p2.getZ() );
    triPath.closePolygon();

    //intersect the path with the tessellation grid
    int cX0 = tessGrid.getClampedCellX( p0.getX() );
    int cY0 = tessGrid.getClampedCellY( p0.getY() );
    int cX1 = tessGrid.getClampedCellX( p1.getX() );
    int cY1 = tessGrid.getClampedCellY( p1.getY() );
    int cX2 = tessGrid.getClampedCellX( p2.getX() );
    int cY2 = tessGrid.getClampedCellY( p2.getY() );

    int minCX = Math.min( Math.min( cX0, cX1 ), cX2 );
    int maxCX = Math.max( Math.max( cX0, cX1 ), cX2 );
    int minCY = Math.min( Math.min( cY0, cY1 ), cY2 );
    int maxCY = Math.max( Math.max( cY0, cY1 ), cY2 );
    //Each grid cell is clipped and tessellated.
    for ( int cx = minCX; cx <= maxCX; cx++ ) {
      for ( int cy = minCY; cy <= maxCY; cy++ ) {
        // Each cell's clip is tessellated on its own, so vertices along cell borders are repeated
        // for each cell.
        TLcdGLPath clippedPath = clipPathToCell( tessGrid.getEdgeX( cx ), tessGrid.getEdgeY( cy ),
                                                 tessGrid.getEdgeX( cx + 1 ), tessGrid.getEdgeY( cy + 1 ),
                                                 triPath );
        tess.tessellate( clippedPath );
      }
    }
  }

  /**
   * Grids a quad only when its four corners sit in the cells of an axis-aligned rectangle: 0 and 1
   * share a row, 2 and 3 share a row, 0 and 2 share a column, 1 and 3 share a column. Returns
   * false otherwise and adds nothing.
   */
  private boolean tessellateQuad( TileGrid tessGrid, ArrayList<TLcdLonLatHeightPoint> tessPoints, ArrayList<Integer> tessIndices,
                                  TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, TLcdLonLatHeightPoint p2, TLcdLonLatHeightPoint p3 ) {
    int[][] c = new int[][]{
        { tessGrid.getClampedCellX( p0.getX() ), tessGrid.getClampedCellY( p0.getY() ) },
        { tessGrid.getClampedCellX( p1.getX() ), tessGrid.getClampedCellY( p1.getY() ) },
        { tessGrid.getClampedCellX( p2.getX() ), tessGrid.getClampedCellY( p2.getY() ) },
        { tessGrid.getClampedCellX( p3.getX() ), tessGrid.getClampedCellY( p3.getY() ) },
    };

    int[] order = new int[] { 0, 1, 2, 3 };
    TLcdLonLatHeightPoint[] p = new TLcdLonLatHeightPoint[] { p0, p1, p2, p3 };
    // Sorts corners by Y with Z as tie-break, then orders each pair by X, so 0 and 1 form the
    // bottom row and 2 and 3 the top row.
    for ( int i = 0; i < order.length - 1; i++ ) {
      for ( int j = i + 1; j < order.length; j++ ) {
        if ( p[ order[ i ] ].getY() > p[ order[ j ] ].getY() || ( p[ order[ i ] ].getY() == p[ order[ j ] ].getY() && p[ order[ i ] ].getZ() > p[ order[ j ] ].getZ() ) ) {
          int tmp = order[ i ];
          order[ i ] = order[ j ];
          order[ j ] = tmp;
        }
      }
    }

    if ( p[ order[ 0 ] ].getX() > p[ order[ 1 ] ].getX() || ( p[ order[ 0 ] ].getX() == p[ order[ 1 ] ].getX() && p[ order[ 0 ] ].getZ() > p[ order[ 1 ] ].getZ() ) ) {
      int tmp = order[ 0 ];
      order[ 0 ] = order[ 1 ];
      order[ 1 ] = tmp;
    }
    if ( p[ order[ 2 ] ].getX() > p[ order[ 3 ] ].getX() || ( p[ order[ 2 ] ].getX() == p[ order[ 3 ] ].getX() && p[ order[ 2 ] ].getZ() > p[ order[ 3 ] ].getZ() ) ) {
      int tmp = order[ 2 ];
      order[ 2 ] = order[ 3 ];
      order[ 3 ] = tmp;
    }

    // quad form:
    // Y
    // |
    // 0---2
    // |   |
    // +---+--X
    // |   |
    // 1---3
    // orientation
    if ( c[ order[ 0 ] ][ 1 ] == c[ order[ 1 ] ][ 1 ] && c[ order[ 0 ] ][ 0 ] == c[ order[ 2 ] ][ 0 ] &&
         c[ order[ 1 ] ][ 0 ] == c[ order[ 3 ] ][ 0 ] && c[ order[ 2 ] ][ 1 ] == c[ order[ 3 ] ][ 1 ] ) {

      p0 = p[ order[ 0 ] ];
      p1 = p[ order[ 1 ] ];
      p2 = p[ order[ 2 ] ];
      p3 = p[ order[ 3 ] ];

      //subdivision possible

      ArrayList<TLcdLonLatHeightPoint> p0p1 = new ArrayList<TLcdLonLatHeightPoint>();

      p0p1.ensureCapacity( c[ order[ 1 ] ][ 0 ] - c[ order[ 0 ] ][ 0 ] + 3 );
      p0p1.add( p0 );
      tessellateSegment( p0.getX(), p0.getY(), p0.getZ(), p1.getX(), p1.getY(), p1.getZ(), tessGrid, p0p1 );

      ArrayList<TLcdLonLatHeightPoint> p2p3 = new ArrayList<TLcdLonLatHeightPoint>();
      p2p3.ensureCapacity( c[ order[ 3 ] ][ 0 ] - c[ order[ 2 ] ][ 0 ] + 3 );
      p2p3.add( p2 );

      tessellateSegment( p2.getX(), p2.getY(), p2.getZ(), p3.getX(), p3.getY(), p3.getZ(), tessGrid, p2p3 );

      ArrayList<TLcdLonLatHeightPoint> p0p2 = new ArrayList<TLcdLonLatHeightPoint>();
      p0p2.ensureCapacity( c[ order[ 2 ] ][ 1 ] - c[ order[ 0 ] ][ 1 ] + 3 );
      p0p2.add( p0 );
      tessellateSegment( p0.getX(), p0.getY(), p0.getZ(), p2.getX(), p2.getY(), p2.getZ(), tessGrid, p0p2 );

      ArrayList<TLcdLonLatHeightPoint> p1p3 = new ArrayList<TLcdLonLatHeightPoint>();
      p1p3.ensureCapacity( c[ order[ 3 ] ][ 1 ] - c[ order[ 1 ] ][ 1 ] + 3 );
      p1p3.add( p1 );
      tessellateSegment( p1.getX(), p1.getY(), p1.getZ(), p3.getX(), p3.getY(), p3.getZ(), tessGrid, p1p3 );

      int numX = Math.max( p0p1.size(), p2p3.size() );
      int numY = Math.max( p0p2.size(), p1p3.size() );
      // Shorter sides are padded by repeating the final corner so opposite sides have equal
      // counts. This gives the numX by numY index layout below.
      while ( p0p1.size() < p2p3.size() ) {
        p0p1.add( p2p3.get( p2p3.size() - 1 ) );
      }
      while ( p0p1.size() > p2p3.size() ) {
        p2p3.add( p0p1.get( p0p1.size() - 1 ) );
      }
      while ( p0p2.size() < p1p3.size() ) {
        p0p2.add( p1p3.get( p1p3.size() - 1 ) );
      }
      while ( p0p2.size() > p1p3.size() ) {
        p1p3.add( p0p2.get( p0p2.size() - 1 ) );
      }

      double[] xValues = new double[ numX ];
      for ( int i = 0; i < numX; i++ ) {
        //the x values of p0p1 are not necessarily exactly the tile edge x positions.
        xValues[ i ] = p0p1.get( i ).getX();
      }

      int nextIndex = tessPoints.size();
      tessPoints.addAll( p0p1 );
      for ( int y = 1; y < numY - 1; y++ ) {
        TLcdLonLatHeightPoint currYPt0 = p0p2.get( y );
        TLcdLonLatHeightPoint currYPt1 = p1p3.get( y );

        tessPoints.add( currYPt0 );
        double currY = currYPt0.getY();
        //the point at x=0 and x=numX-1 are already in the list as particular case we must handle.
        //In every other case, we create a new point and add it in the tessellated path.
        for ( int x = 1; x < numX - 1; x++ ) {
          double currX = xValues[ x ];
          tessPoints.add( new TLcdLonLatHeightPoint( currX, currY, RectangleClipPathTraverser.interpolateZ( currYPt0.getX(), currYPt0.getY(), currYPt0.getZ(),
                                                                                                            currYPt1.getX(), currYPt1.getY(), currYPt1.getZ(),
                                                                                                            currX, currY
          ) ) );
        }
        tessPoints.add( currYPt1 );
      }
      tessPoints.addAll( p2p3 );

      //create two triangles per grid cell
      for ( int i = 0; i < numX - 1; i++ ) {
        for ( int j = 0; j < numY - 1; j++ ) {
          // Row-major layout: the vertex at column i and row j is at nextIndex + j*numX + i.
          int i0 = nextIndex + j * numX + i;
          int i1 = nextIndex + j * numX + i + 1;
          int i2 = nextIndex + ( j + 1 ) * numX + i;
          int i3 = nextIndex + ( j + 1 ) * numX + i + 1;

          tessIndices.add( i0 );
          tessIndices.add( i1 );
          tessIndices.add( i2 );

          tessIndices.add( i1 );
          tessIndices.add( i3 );
          tessIndices.add( i2 );
        }
      }
      return true;
    }

    return false;
  }

  private void tessellateSegment( double x0, double y0, double z0, double x1, double y1, double z1, TileGrid tessGrid, ArrayList<TLcdLonLatHeightPoint> tessPoints ) {
    double dirX = x1 - x0;
    double dirY = y1 - y0;

    int deltaCX = dirX > 0. ? 1 : -1;
    int deltaCY = dirY > 0. ? 1 : -1;

    // Parameter step between successive vertical grid lines, as a fraction of the segment.
    // Example: cell width 0.5 and dirX 2.0 give deltaTx 0.25, so a new column is entered every
    // quarter of the segment.
    double deltaTx = Math.abs( tessGrid.getDx() / dirX );
    double deltaTy = Math.abs( deltaCY * tessGrid.getDy() / dirY );

    int cX0 = tessGrid.getCellX( x0 );
    // Start at the first vertical grid line ahead of x0 along the direction of travel. When
    // heading left from a point exactly on an edge, that edge has already been reached, so the
    // next one is one cell further left.
    int cNextX = cX0 + ( dirX > 0. ? 1 : ( tessGrid.getEdgeX( cX0 ) == x0 ? -1 : 0 ) );
    double nextXx = tessGrid.getEdgeX( cNextX );
    double nextTx = ( nextXx - x0 ) / dirX;

    int cY0 = tessGrid.getCellY( y0 );
    // Same rule for rows: going down from a point exactly on a horizontal edge starts at the edge
    // below it.
    int cNextY = cY0 + ( dirY > 0. ? 1 : ( tessGrid.getEdgeY( cY0 ) == y0 ? -1 : 0 ) );
    double nextYy = tessGrid.getEdgeY( cNextY );
    double nextTy = ( nextYy - y0 ) / dirY;

    // A zero direction component gives an infinite or NaN parameter, so that axis is forced to
    // never be chosen as the next crossing.
    if ( dirX == 0.0 || dirX == -0.0 ) {
      nextTx = Double.POSITIVE_INFINITY;
    }
    if ( dirY == 0.0 || dirY == -0.0 ) {
      nextTy = Double.POSITIVE_INFINITY;
    }

    double prevT = 0.;
    for ( ; ; ) {
      // Walk the crossings in increasing parameter order, adding one point per grid line crossed.
      // On a tie the X crossing is taken first and the Y crossing is then skipped by the nextT <=
      // prevT branch.
      double nextT = Math.min( nextTx, nextTy );
      //Check whether the next crossing is on a vertical grid line
      boolean doX = nextT == nextTx;

      // A crossing at or before the last emitted parameter (start point on an edge, or a corner
      // hit on both axes at once) adds no point; it only advances that axis.
      if ( nextT <= prevT ) {
        prevT = nextT;
        //ignore exact horiz/vert lines
        if ( doX ) {
          cNextX += deltaCX;
          nextXx = tessGrid.getEdgeX( cNextX );
          nextTx += deltaTx;
        } else {
          cNextY += deltaCY;
          nextYy = tessGrid.getEdgeY( cNextY );
          nextTy += deltaTy;
        }
        continue;
      }

      // The end point is always added last, and the start point is never added, so callers must
      // add the start point themselves before calling.
      if ( nextT >= 1.0 ) {
        //we have reached the end of the segment
        tessPoints.add( new TLcdLonLatHeightPoint( x1, y1, z1 ) );
        break;
      }
      double isectX, isectY;
      if ( doX ) {
        isectX = nextXx;
        // At a corner crossing the exact grid value is used for both coordinates. This avoids a
        // rounding drift that would place the point just off the row edge.
        isectY = nextTy == nextT ? nextYy : y0 + dirY * nextT;
      } else {
        isectX = nextTx == nextT ? nextXx : x0 + dirX * nextT;
        isectY = nextYy;
      }
      // Height is interpolated along the original segment so the new point stays on the input
      // line.
      double isectZ = RectangleClipPathTraverser.interpolateZ( x0, y0, z0, x1, y1, z1, isectX, isectY );
      tessPoints.add( new TLcdLonLatHeightPoint( isectX, isectY, isectZ ) );

      prevT = nextT;
      if ( doX ) {
        cNextX += deltaCX;
        nextXx = tessGrid.getEdgeX( cNextX );
        nextTx += deltaTx;
      } else {
        cNextY += deltaCY;
        nextYy = tessGrid.getEdgeY( cNextY );
        nextTy += deltaTy;
      }
    }
  }


  /**
   * Disposes of any resources used by this tile set.
   */
  public void dispose() {
    delegate.dispose();
  }

  public ILcdBounds getBounds() {
    return delegate.getBounds().cloneAs3DEditableBounds();
  }

  /**
   * Returns the number of tile set coverages supported by this tile set.
   *
   * @return the number of tile set coverages supported by this tile set.
   */
  public int getTileSetCoverageCount() {
    return coverages.length;
  }

  /**
   * Returns the tile set coverage with the given index.
   *
   * @param aIndex the index of the tile set coverage to return.
   * @return the tile set coverage with the given index.
   */
  public ILcdEarthTileSetCoverage getTileSetCoverage( int aIndex ) {
    return coverages[ aIndex ];
  }

  /**
   * Indicates if the given tile set coverage supports the given geo reference.
   *
   * @param aCoverage     the coverage for which support should be checked.
   * @param aGeoReference the geo reference for which support should be checked.
   * @return whether the given tile set coverage supports the given geo reference.
   */
  public boolean isGeoReferenceSupported( ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference ) {
    // Every reference is accepted, since produceTile always asks the delegate in geodetic and
    // projects the result itself.
    return true;
  }

  /**
   * Indicates if the given tile set coverage supports the given format.
   *
   * @param aCoverage the coverage for which support should be checked.
   * @param aFormat   the format for which support should be checked.
   * @return whether the given tile set coverage supports the given format.
   */
  public boolean isFormatSupported( ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat ) {
    return delegate.isFormatSupported( aCoverage, aFormat );
  }

  private TLcdGLPath clipPathToCell( double x0, double y0, double x1, double y1,
                                     TLcdGLPath geodeticPath ) {
    // Clip against each side of the cell in turn: left, top, right, then bottom. Each pass uses
    // the previous pass's output.
    TLcdGLPath clippedPathL = new TLcdGLPath();
    EdgeClipPathTraverser pathTraverserL = new EdgeClipPathTraverser( clippedPathL,
                                                                      x0, y0,
                                                                      x1, y1,
                                                                      EdgeClipPathTraverser.LEFT_EDGE );
    pathTraverserL.traverse( geodeticPath, true );

    TLcdGLPath clippedPathLT = new TLcdGLPath();
    EdgeClipPathTraverser pathTraverserT = new EdgeClipPathTraverser( clippedPathLT,
                                                                      x0, y0,
                                                                      x1, y1,
                                                                      EdgeClipPathTraverser.TOP_EDGE );
    pathTraverserT.traverse( clippedPathL, true );

    TLcdGLPath clippedPathLTR = new TLcdGLPath();
    EdgeClipPathTraverser pathTraverserR = new EdgeClipPathTraverser( clippedPathLTR,
                                                                      x0, y0,
                                                                      x1, y1,
                                                                      EdgeClipPathTraverser.RIGHT_EDGE );
    pathTraverserR.traverse( clippedPathLT, true );


    TLcdGLPath clippedPathLTRB = new TLcdGLPath();
    EdgeClipPathTraverser pathTraverserB = new EdgeClipPathTraverser( clippedPathLTRB,
                                                                      x0, y0,
                                                                      x1, y1,
                                                                      EdgeClipPathTraverser.BOTTOM_EDGE );
    pathTraverserB.traverse( clippedPathLTR, true );


    return clippedPathLTRB;
  }

  private static class TileGrid {
    private double originX, originY, maxX, maxY;
    private double cellWidth, cellHeight;
    private int xCellCount;
    private int yCellCount;

    private static final int padding = 2;

    private double[] xEdges;
    private double[] yEdges;

    /**
     * Cell counts are taken as given. A count of zero gives infinite cell sizes, and a zero-size
     * bound gives zero cell sizes.
     */
    public TileGrid(ILcdBounds b, int xRes, int yRes) {
      originX = b.getLocation().getX();
      originY = b.getLocation().getY();

      xCellCount = xRes;
      yCellCount = yRes;

      this.maxX = originX + b.getWidth();
      this.maxY = originY + b.getHeight();

      cellWidth = ( maxX - originX ) / xCellCount;
      cellHeight = ( maxY - originY ) / yCellCount;

      // Two extra edges on each side are cached so that lookups just outside the tile still hit
      // the array; lookups further out fall back to computeEdgeX/Y.
      xEdges = new double[xRes + 1 + padding * 2];
      yEdges = new double[yRes + 1 + padding * 2];

      for (int i = 0; i < xEdges.length; i++) {
        xEdges[i] = computeEdgeX(i - padding);
      }
      for (int i = 0; i < yEdges.length; i++) {
        yEdges[i] = computeEdgeY(i - padding);
      }
    }

    /**
     * Clamped lookups keep out-of-tile points in the border cells, for the cell-containment tests.
     */
    public int getClampedCellX( double xPos ) {
      return clampCellX(getCellX(xPos));
    }

    public int getClampedCellY( double yPos ) {
      return clampCellY(getCellY(yPos));
    }

    public int clampCellX( int cellX ) {
      return Math.max( Math.min( cellX, xCellCount - 1 ), 0 );
    }

    public int clampCellY( int cellY ) {
      return Math.max( Math.min( cellY, yCellCount - 1 ), 0 );
    }

    /**
     * Returns the cell whose lower edge is at or below xPos, so a point exactly on an edge belongs
     * to the cell above it. Example: origin 0 and width 1, x=2.0 gives cell 2 and x=1.7 gives cell
     * 1. Outside the cached range it steps one edge at a time.
     */
    public int getCellX( double xPos ) {
      int index = Arrays.binarySearch(xEdges, xPos);

      if (index >= 0) {
        //exact hit on an edge
        return index - padding;
      }
      int insertionIndex = -(index+1);
      //approx. computed index
      int edgeIndex = insertionIndex - padding;
      if (insertionIndex == 0) {
        //lower than minimal, need to go backward
        while (computeEdgeX(edgeIndex - 1) > xPos) {
          edgeIndex--;
        }
      } else if (insertionIndex == xEdges.length) {
        //greater than maximal, go forward
        while (computeEdgeX(edgeIndex) <= xPos) {
          edgeIndex++;
        }
      }

      return edgeIndex - 1;
    }

    public int getCellY( double yPos ) {
      int index = Arrays.binarySearch(yEdges, yPos);

      if (index >= 0) {
        //exact hit on an edge
        return index - padding;
      }
      int insertionIndex = -(index+1);
      //approx. computed index
      int edgeIndex = insertionIndex - padding;
      if (insertionIndex == 0) {
        //lower than minimal, need to go backward
        while (computeEdgeY(edgeIndex - 1) > yPos) {
          edgeIndex--;
        }
      } else if (insertionIndex == yEdges.length) {
        //greater than maximal, go forward
        while (computeEdgeY(edgeIndex) <= yPos) {
          edgeIndex++;
        }
      }

      return edgeIndex - 1;
    }

    public double getDx() {
      return cellWidth;
    }

    public double getDy() {
      return cellHeight;
    }

    public double getY0() {
      return originY;
    }

    public double getX0() {
      return originX;
    }

    private double computeEdgeX( int n ) {
      return originX + n * cellWidth;
    }

    private double computeEdgeY( int n ) {
      return originY + n * cellHeight;
    }

    public double getEdgeX( int n ) {
      int index = n + padding;
      if (index < 0 || index >= xEdges.length) {
        //outside the cached edges, compute it
        return computeEdgeX(n);
      }

      return xEdges[index];
    }

    public double getEdgeY( int n ) {
      int index = n + padding;
      if (index < 0 || index >= yEdges.length) {
        //outside the cached edges, compute it
        return computeEdgeY(n);
      }

      return yEdges[index];
    }

    public int getYCellCount() {
      return yCellCount;
    }

    public int getXCellCount() {
      return xCellCount;
    }

    public boolean isTriangleInsideCells( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, TLcdLonLatHeightPoint p2,
                                          int cX0, int cY0, int cX1, int cY1, int cX2, int cY2 ) {
      return isEdgeInsideCells( p0, p1, cX0, cY0, cX1, cY1 ) &&
             isEdgeInsideCells( p0, p2, cX0, cY0, cX2, cY2 ) &&
             isEdgeInsideCells( p1, p2, cX1, cY1, cX2, cY2 );
    }

    public boolean isEdgeInsideCells( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, int cX0, int cY0, int cX1, int cY1 ) {
      return isEdgeInsideColumns( p0, p1, cX0, cX1 ) && isEdgeInsideRows( p0, p1, cY0, cY1 );
    }

    /**
     * An edge counts as inside one column if both ends are in the same cell. It also counts if one
     * end lies exactly on the shared grid line of two neighbouring cells, since that end belongs
     * to the next cell by the getCellX rule.
     */
    public boolean isEdgeInsideColumns( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, int cX0, int cX1 ) {
      return cX0 == cX1 ||
             ( getEdgeX( cX0 ) == p0.getX() && cX1 == cX0 - 1 ) ||
             ( getEdgeX( cX1 ) == p1.getX() && cX0 == cX1 - 1 );
    }

    public boolean isEdgeInsideRows( TLcdLonLatHeightPoint p0, TLcdLonLatHeightPoint p1, int cY0, int cY1 ) {
      return cY0 == cY1 ||
             ( getEdgeY( cY0 ) == p0.getY() && cY1 == cY0 - 1 ) ||
             ( getEdgeY( cY1 ) == p1.getY() && cY0 == cY1 - 1 );
    }

    public double getWidth() {
      return this.maxX - originX;
    }

    public double getHeight() {
      return this.maxY - originY;
    }

    /**
     * Debug check that each computed edge maps back to its own cell index, covering well past both
     * ends of the cache.
     */
    public void checkNumericalConsistency() {
      for ( int i = -10; i <= getXCellCount() + 11; i++ ) {
        if ( getCellX( getEdgeX( i ) ) != i ) {
          sLogger.debug( "Tessellation numerical error: expected=" + i + ", result=" + getCellX( getEdgeX( i ) ) );
        }
      }
      for ( int i = -10; i <= getYCellCount() + 11; i++ ) {
        if ( getCellY( getEdgeY( i ) ) != i ) {
          sLogger.debug( "Tessellation numerical error: expected=" + i + ", result=" + getCellY( getEdgeY( i ) ) );
        }
      }
    }
  }

  /**
   * A view onto part of a point list, paired with the vertex buffer index of its first point. When
   * reversed, index 0 is the last point of the range. An empty or inverted range is given length
   * zero.
   */
  private static class PointSpan {
    private ArrayList<TLcdLonLatHeightPoint> points;
    private int startIndex;
    private int endIndex;
    private int vertexOffset;

    private boolean reversed;

    //The point sequence can be traversed in reverse order without copying the points.
    public PointSpan( ArrayList<TLcdLonLatHeightPoint> points, int pointsStartIndex, int pointsEndIndex, int pointsStartVertexIndex, boolean reverseIndexing ) {
      this.points = points;
      reversed = reverseIndexing;
      startIndex = pointsStartIndex;
      endIndex = pointsEndIndex;
      //vertex offset in the vertex buffer for the first chain point
      vertexOffset = pointsStartVertexIndex - pointsStartIndex;
      if ( startIndex >= endIndex ) {
        startIndex = endIndex;
      }
    }

    public PointSpan( PointSpan other ) {
      this( other.points, other.startIndex, other.endIndex, other.vertexOffset, other.reversed );
    }

    public int getLength() {
      return endIndex - startIndex;
    }

    public int getVertexIndex( int i ) {
      return vertexOffset + toPointIndex( i );
    }

    public TLcdLonLatHeightPoint getPoint( int i ) {
      return points.get( toPointIndex( i ) );
    }

    public boolean isEmpty() {
      return getLength() == 0;
    }

    private int toPointIndex( int i ) {
      return reversed ? endIndex - 1 - i : startIndex + i;
    }
  }

  /**
   * A closed ring made of consecutive spans, with one cursor moving forward and another moving
   * backward. Positions wrap to 0 or to pointCount-1 at the ends.
   */
  private static class EdgeChain {

    private int edgeCount = 0;
    private PointSpan[] edges;

    private int pointCount;

    private int forwardIndexInEdge;
    private int forwardPosition;
    private int forwardEdge;
    private int backwardIndexInEdge;
    private int backwardPosition;
    private int backwardEdge;


    public EdgeChain( int maxEdges ) {
      edges = new PointSpan[ maxEdges ];
      pointCount = 0;
    }

    public void clear() {
      edgeCount = 0;
      pointCount = 0;
    }

    public void addEdge( PointSpan e ) {
      int currLength = e.getLength();
      // Empty spans are left out, so cursor steps never land on an edge with no points.
      if ( currLength > 0 ) {
        edges[ edgeCount ] = e;
        edgeCount++;
        pointCount += currLength;
      }
    }

    public void startAt( int edge, int index ) {
      backwardEdge = edge;
      forwardEdge = edge;

      backwardIndexInEdge = index;
      forwardIndexInEdge = index;

      int pathIndex = computeStartPathIndex( edge, index );
      backwardPosition = pathIndex;
      forwardPosition = pathIndex;

      retreatBackward();
    }

    private int computeStartPathIndex( int aEdge, int aEdgeIndex ) {
      int pathIndex = aEdgeIndex;
      for ( int i = 0; i < aEdge; i++ ) {
        pathIndex += edges[ i ].getLength();
      }
      return pathIndex;
    }

    public void advanceForward() {
      forwardPosition++;
      forwardIndexInEdge++;
      if ( forwardIndexInEdge == edges[ forwardEdge ].getLength() ) {
        forwardEdge++;
        if ( forwardEdge == edgeCount ) {
          forwardEdge = 0;
          forwardPosition = 0;
        }
        forwardIndexInEdge = 0;
      }
    }

    public void retreatBackward() {
      backwardPosition--;
      backwardIndexInEdge--;
      if ( backwardIndexInEdge < 0 ) {
        backwardEdge--;
        if ( backwardEdge < 0 ) {
          backwardEdge = edgeCount - 1;
          backwardPosition = pointCount - 1;
        }
        backwardIndexInEdge = edges[ backwardEdge ].getLength() - 1;
      }
    }

    public int getForwardPosition() {
      return forwardPosition;
    }

    public int getBackwardPosition() {
      return backwardPosition;
    }

    public TLcdLonLatHeightPoint getForwardPoint() {
      return edges[ forwardEdge ].getPoint( forwardIndexInEdge );
    }

    public TLcdLonLatHeightPoint getBackwardPoint() {
      return edges[ backwardEdge ].getPoint( backwardIndexInEdge );
    }

    public int getForwardVertexIndex() {
      return edges[ forwardEdge ].getVertexIndex( forwardIndexInEdge );
    }

    public int getBackwardVertexIndex() {
      return edges[ backwardEdge ].getVertexIndex( backwardIndexInEdge );
    }

    public boolean isEmpty() {
      return pointCount == 0;
    }

    public PointSpan getEdge( int i ) {
      return edges[ i ];
    }

    public int getEdgeCount() {
      return edgeCount;
    }

    public TLcdLonLatHeightPoint getPointOnEdge( int edge, int index ) {
      return edges[ edge ].getPoint( index );
    }

    public int getNumPoints() {
      return pointCount;
    }

    /**
     * Linear search through the spans. The index must be below getNumPoints or the lookup runs
     * past the filled edges.
     */
    public TLcdLonLatHeightPoint getPointAt( int index ) {
      int edgeStartIndex = 0;
      int edgeIndex = 0;
      while ( index >= edgeStartIndex + edges[ edgeIndex ].getLength() ) {
        edgeStartIndex += edges[ edgeIndex ].getLength();
        edgeIndex++;
      }
      return edges[ edgeIndex ].getPoint( index - edgeStartIndex );
    }

    public int getEdgeIndexAt( int index ) {
      int edgeStartIndex = 0;
      int edgeIndex = 0;
      while ( index >= edgeStartIndex + edges[ edgeIndex ].getLength() ) {
        edgeStartIndex += edges[ edgeIndex ].getLength();
        edgeIndex++;
      }
      return edgeIndex;
    }

    public int getIndexInEdge( int index ) {
      int edgeStartIndex = 0;
      int edgeIndex = 0;
      while ( index >= edgeStartIndex + edges[ edgeIndex ].getLength() ) {
        edgeStartIndex += edges[ edgeIndex ].getLength();
        edgeIndex++;
      }
      return index - edgeStartIndex;
    }
  }
}
