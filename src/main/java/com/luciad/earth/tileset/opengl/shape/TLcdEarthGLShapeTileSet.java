package com.luciad.earth.tileset.opengl.shape;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ALcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthVectorTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.TLcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthVectorTileSetCoverage;
import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.geodesy.TLcdEllipsoidUtil;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.internal.shape.shape3D.TLinVariableGeoBufferUtil;
import com.luciad.model.ILcd2DBoundsIndexedModel;
import com.luciad.model.ILcdModel;
import com.luciad.model.ILcdModelReference;
import com.luciad.model.TLcdVectorModel;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdArc;
import com.luciad.shape.ILcdArcBand;
import com.luciad.shape.ILcdBounded;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdCircle;
import com.luciad.shape.ILcdComplexPolygon;
import com.luciad.shape.ILcdCurve;
import com.luciad.shape.ILcdEllipse;
import com.luciad.shape.ILcdGeoBuffer;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.ILcdPolygon;
import com.luciad.shape.ILcdPolyline;
import com.luciad.shape.ILcdPolypoint;
import com.luciad.shape.ILcdRing;
import com.luciad.shape.ILcdShape;
import com.luciad.shape.ILcdShapeList;
import com.luciad.shape.ILcdSurface;
import com.luciad.shape.ILcdVariableGeoBuffer;
import com.luciad.shape.shape2D.ILcd2DEditableBounds;
import com.luciad.shape.shape2D.ILcd2DEditablePolygon;
import com.luciad.shape.shape2D.TLcdLonLatBuffer;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.ILcd3DEditablePointList;
import com.luciad.shape.shape3D.ILcdExtrudedShape;
import com.luciad.shape.shape3D.TLcd3DEditablePointList;
import com.luciad.shape.shape3D.TLcdLonLatHeightBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightBuffer;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.ILcdFunction;
import com.luciad.util.TLcdLineType;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.collections.TLcdFloatArrayList;
import com.luciad.util.collections.TLcdIntArrayList;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ALcdGLGeneralPathTraverser;
import com.luciad.view.opengl.ILcdGLGeneralPath;
import com.luciad.view.opengl.ILcdGLPathFactory;
import com.luciad.view.opengl.TLcdGLCartesianPathFactory;
import com.luciad.view.opengl.TLcdGLGeodeticPathFactory;
import com.luciad.view.opengl.TLcdGLPath;
import com.luciad.view.opengl.paintable.TLcdGLPrimitiveType;
import com.luciad.view.opengl.util.ALcdGLTessellatorTarget;
import com.luciad.view.opengl.util.TLcdGLTessellator;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

/**
 * <p>A tileset that produces Earth 3D tiles for an ILcd2DBoundsIndexedModel and a subset of its supported shapes.</p>
 *
 * <p>This class produces tiles in the following coverages:</p>
 *
 * <dl>
 *  <dt>Shape fill</dt>
 *  <dd>
 *    <p>Type: {@link ILcdEarthTileSetCoverage.CoverageType#GEOMETRY}<br>
 *    Shape Type: {@link ILcdEarthVectorTileSetCoverage.ShapeType#AREA}<br>
 *    Format Class: {@link TLcdEarthIndexedVertexArray}[]<br>
 *    Geo References: {@link TLcdGeodeticReference}</p>
 *
 *    <p>Tiles of this coverage contain tessellated triangle mesh vertex arrays that correspond to the source model filled
 *    polygon shapes that are partially or fully within the tile.</p>
 *  </dd>
 *
 * <dt>Shape outline</dt>
 *  <dd>
 *    <p>Type: {@link ILcdEarthTileSetCoverage.CoverageType#GEOMETRY}<br>
 *    Shape Type: {@link ILcdEarthVectorTileSetCoverage.ShapeType#LINE}<br>
 *    Format Class: {@link TLcdEarthIndexedVertexArray}[]<br>
 *    Geo References: {@link TLcdGeodeticReference}</p>
 *
 *   <p>Tiles of this coverage contain vertex arrays that correspond to the source model polygon and polyline edges that
 *   are partially or fully within the tile.</p>
 *  </dd>
 *
 * <dt>Shape points</dt>
 *  <dd>
 *    <p>Type: {@link ILcdEarthTileSetCoverage.CoverageType#GEOMETRY}<br>
 *    Shape Type: {@link ILcdEarthVectorTileSetCoverage.ShapeType#POINT}<br>
 *    Format Class: {@link TLcdEarthIndexedVertexArray}[]<br>
 *    Geo References: {@link TLcdGeodeticReference}</p>
 *
 *   <p>Tiles of this coverage contain vertex arrays that correspond to the source model points that are partially or
 *   fully within the tile.</p>
 *  </dd>
 *
 * <dt>Shape objects</dt>
 *  <dd>
 *    <p>Type: {@link ILcdEarthTileSetCoverage.CoverageType#OTHER}<br>
 *    Shape Type: {@link ILcdEarthTileSetCoverage.CoverageType#OTHER}<br>
 *    Format Class: {@link ILcdModel}<br>
 *    Geo Reference: {@link TLcdGeodeticReference}</p>
 *
 *   <p>Tiles of this coverage contain objects of the source model which are partially or fully within the tile. Note
 *   that the geometry of the objects is not clipped.</p>
 *  </dd>
 * </dl>
 *
 */
public class TLcdEarthGLShapeTileSet extends ALcdEarthTileSet {

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger(TLcdEarthGLShapeTileSet.class.getName());
  private static final TLcdGeodeticReference geodeticReference = new TLcdGeodeticReference();

  private final ILcdEarthVectorTileSetCoverage fillCoverage;
  private final ILcdEarthVectorTileSetCoverage outlineCoverage;
  private final ILcdEarthVectorTileSetCoverage pointCoverage;
  private final ILcdEarthTileSetCoverage objectCoverage;

  private final ILcd2DBoundsIndexedModel model;
  // Bounds in lon/lat coordinates
  private final ILcdBounds fBounds;

  private boolean cacheModelObjects;
  // Outline path cache
  private Map<Object, ILcdGLGeneralPath[]> outlinePathCache;
  // Fill path cache
  private Map<Object, ILcdGLGeneralPath[]> fillPathCache;

  private int minLevel;
  private double minRelativeObjectSize;

  private ILcdGLPathFactory pathFactory;
  private final TLcdGeoReference2GeoReference modelToGeodetic;

  /**
   * Creates a new {@link TLcdEarthGLShapeTileSet}.
   *
   * <p>This constructor calls the second constructor with a {@link com.luciad.shape.ILcdBounds} based on the model
   * (in model reference coordinates) converted to lon/lat.</p>
   *
   * @param aModel  the model
   * @param aLevels the number of levels at which tiles are available
   *
   * @see TLcdEarthGLShapeTileSet#TLcdEarthGLShapeTileSet(ILcd2DBoundsIndexedModel, int, com.luciad.shape.ILcdBounds)
   */
  public TLcdEarthGLShapeTileSet(ILcd2DBoundsIndexedModel aModel,
                                 int aLevels) {
    // The model bounds are converted from the model reference to lon/lat before they become the
    // tileset bounds.
    this(aModel, aLevels, toLonLatBounds(aModel.getBounds(), aModel.getModelReference()));
  }

  private static ILcdBounds toLonLatBounds(ILcdBounds aBounds, ILcdModelReference aModelReference) {
    TLcdGeoReference2GeoReference g2g = new TLcdGeoReference2GeoReference(
        (ILcdGeoReference) aModelReference,
        geodeticReference);
    TLcdLonLatHeightBounds lonlatBounds = new TLcdLonLatHeightBounds();
    try {
      g2g.sourceBounds2destinationSFCT(aBounds, lonlatBounds);
    } catch (TLcdNoBoundsException e) {
      // A model whose bounds cannot be expressed in lon/lat cannot be tiled at all.
      throw new IllegalStateException("Model is not visible in a geodetic reference?!", e);
    }
    return lonlatBounds;
  }

  /**
   * Creates a new {@link TLcdEarthGLShapeTileSet}.
   *
   * @param aModel        the model
   * @param aLevels       the number of levels at which tiles are available
   * @param aLonLatBounds the lon/lat bounds of the tile set
   */
  public TLcdEarthGLShapeTileSet(ILcd2DBoundsIndexedModel aModel,
                                 int aLevels,
                                 ILcdBounds aLonLatBounds) {
    this(aModel, aLevels, 2, 2, aLonLatBounds);
  }

  /**
   * Creates a new {@link TLcdEarthGLShapeTileSet}.
   *
   * @param aModel        the model
   * @param aLevels       the number of levels at which tiles are available
   * @param aLevel0Rows   the number of tile rows at level 0
   * @param aLevel0Columns   the number of tile columns at level 0
   * @param aLonLatBounds the lon/lat bounds of the tile set
   */
  public TLcdEarthGLShapeTileSet(ILcd2DBoundsIndexedModel aModel, int aLevels, long aLevel0Rows, long aLevel0Columns, ILcdBounds aLonLatBounds) {
    super(aLevels, aLevel0Rows, aLevel0Columns);
    model = aModel;
    // A geodetic model gets a geodetic path factory. The rhumb line handling in getPathsForObject
    // applies only to that factory.
    if (model.getModelReference() instanceof ILcdGeodeticReference) {
      pathFactory = new TLcdGLGeodeticPathFactory();
    } else {
      pathFactory = new TLcdGLCartesianPathFactory();
    }
    fBounds = aLonLatBounds;
    fillCoverage = new TLcdEarthVectorTileSetCoverage(
        "Shape fill",
        ILcdEarthTileSetCoverage.CoverageType.GEOMETRY,
        new TLcdEarthTileFormat(TLcdEarthIndexedVertexArray[].class),
        geodeticReference,
        ILcdEarthVectorTileSetCoverage.ShapeType.AREA);
    outlineCoverage = new TLcdEarthVectorTileSetCoverage(
        "Shape outline",
        ILcdEarthTileSetCoverage.CoverageType.GEOMETRY,
        new TLcdEarthTileFormat(TLcdEarthIndexedVertexArray[].class),
        geodeticReference,
        ILcdEarthVectorTileSetCoverage.ShapeType.LINE);
    pointCoverage = new TLcdEarthVectorTileSetCoverage(
        "Shape points",
        ILcdEarthTileSetCoverage.CoverageType.GEOMETRY,
        new TLcdEarthTileFormat(TLcdEarthIndexedVertexArray[].class),
        geodeticReference,
        ILcdEarthVectorTileSetCoverage.ShapeType.POINT);
    objectCoverage = new TLcdEarthTileSetCoverage(
        "Shape objects",
        ILcdEarthTileSetCoverage.CoverageType.OTHER,
        new TLcdEarthTileFormat(ILcdModel.class),
        geodeticReference);
    cacheModelObjects = false;
    // Called so that both caches start out absent, in line with the false flag.
    setCacheModelObjects(false);
    minLevel = 0;
    minRelativeObjectSize = 0.0;
    // When the model reference equals the geodetic reference, no transformation is kept and points
    // are used as they are.
    if (!model.getModelReference().equals(geodeticReference)) {
      modelToGeodetic = new TLcdGeoReference2GeoReference(
          (ILcdGeoReference) model.getModelReference(),
          geodeticReference);
    } else {
      modelToGeodetic = null;
    }
  }

  /**
   * Returns whether this tileset will cache produced model objects.
   *
   * @return {@code true} if objects are kept in memory when produced, {@code false} otherwise.
   */
  public boolean isCacheModelObjects() {
    return cacheModelObjects;
  }

  /**
   * Sets whether this tileset will cache produced model objects or not.
   *
   * @param aCacheModelObjects {@code true} to keep objects in memory after they have been produced, {@code false} to not keep them.
   */
  public void setCacheModelObjects(boolean aCacheModelObjects) {
    cacheModelObjects = aCacheModelObjects;
    if (cacheModelObjects) {
      if (outlinePathCache == null) {
        // The maps are wrapped so that each individual get and put is synchronized.
        outlinePathCache = Collections.synchronizedMap(new HashMap<Object, ILcdGLGeneralPath[]>());
      }
      if (fillPathCache == null) {
        fillPathCache = Collections.synchronizedMap(new HashMap<Object, ILcdGLGeneralPath[]>());
      }
    } else {
      // Turning caching off discards all cached paths. Turning it back on starts with empty maps.
      if (outlinePathCache != null) {
        outlinePathCache.clear();
        outlinePathCache = null;
      }
      if (fillPathCache != null) {
        fillPathCache.clear();
        fillPathCache = null;
      }
    }
  }

  /**
   * Returns the minimum level for which tiles will be produced.
   *
   * @return the minimum level for which tiles will be produced
   */
  public int getMinLevel() {
    return minLevel;
  }

  /**
   * Sets the minimum level for which tiles will be produced.
   *
   * @param aMinLevel the minimum level
   */
  public void setMinLevel(int aMinLevel) {
    minLevel = aMinLevel;
  }

  /**
   * Returns the minimum size a model object must be in a tile (relative to the tile size) before it is considered for the
   * tile.
   * <p>
   * The criteria for a model object to be part of a tile are: the bounding box of the model object should be fully within the
   * tile, or partially overlapping with the tile, and the {@code size of the object/tile size} ratio should be larger than
   * {@code aMinRelativeObjectSize}.
   * <p>
   * The default value is {@code 0.0}.
   *
   * @return the minimum relative (w.r.t. the tile) size of model objects to be considered for the tile
   */
  public double getMinRelativeObjectSize() {
    return minRelativeObjectSize;
  }

  /**
   * Sets the minimum size a model object must be in a tile (relative to the tile size) before it is considered for the tile.
   * <p>
   * The criteria for a model object to be part of a tile are: the bounding box of the model object should be fully within
   * the tile, or partially overlapping with the tile, and the {@code size of the object/tile size} ratio should be larger than
   * {@code aMinRelativeObjectSize}.
   * <p>
   * The default value is {@code 0.0}.
   *
   * @param aMinRelativeObjectSize the minimum relative (w.r.t. the tile) size of model objects to be considered for the tile
   */
  public void setMinRelativeObjectSize(double aMinRelativeObjectSize) {
    minRelativeObjectSize = aMinRelativeObjectSize;
  }

  /**
   * Returns the coverage for filled geometries.
   *
   * @return the coverage for filled geometries
   */
  public ILcdEarthVectorTileSetCoverage getFillCoverage() {
    return fillCoverage;
  }

  /**
   * Returns the coverage for outlined geometries.
   *
   * @return the coverage for outlined geometries
   */
  public ILcdEarthVectorTileSetCoverage getOutlineCoverage() {
    return outlineCoverage;
  }

  /**
   * Returns the coverage for point geometries.
   *
   * @return the coverage for point geometries
   */
  public ILcdEarthVectorTileSetCoverage getPointCoverage() {
    return pointCoverage;
  }

  /**
   * Returns the coverage for model objects.
   *
   * @return the coverage for model objects
   */
  public ILcdEarthTileSetCoverage getObjectCoverage() {
    return objectCoverage;
  }

  @Override
  public void produceTile(final ILcdEarthTileSetCoverage aCoverage,
                          final int aLevel, final long aTileX, final long aTileY,
                          ILcdGeoReference aTargetReference, TLcdEarthTileFormat aFormat,
                          TLcdEarthTileOperationMode aMode,
                          ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Has this coverage been created in our tile set?
    if (aCoverage != fillCoverage &&
        aCoverage != outlineCoverage &&
        aCoverage != pointCoverage &&
        aCoverage != objectCoverage) {
      TLinEarthTileSetUtil.reportTileOperationException(
          aCoverage, aLevel, aTileX, aTileY, aTargetReference, aFormat, aCallback, aContext,
          new IllegalArgumentException("invalid coverage [" + aCoverage + "]")
      );
      return;
    }
    if (!isGeoReferenceSupported(aCoverage, aTargetReference)) {
      TLinEarthTileSetUtil.reportTileOperationException(
          aCoverage, aLevel, aTileX, aTileY, aTargetReference, aFormat, aCallback, aContext,
          new IllegalArgumentException("unsupported georeference [" + aTargetReference + "]")
      );
      return;
    }

    // The bounds of this tile in world coordinates (always geodetic coordinates).
    ILcd2DEditableBounds tileBoundsGeodetic = getBounds().cloneAs2DEditableBounds();
    getTileBoundsSFCT(aLevel, aTileX, aTileY, tileBoundsGeodetic);

    // Calculate the model tile bounds in model reference
    TLcdGeoReference2GeoReference model2geodetic = new TLcdGeoReference2GeoReference(
        (ILcdGeoReference) model.getModelReference(),
        geodeticReference
    );
    // The model bounds are cloned only to get an editable 3D instance. The inverse transformation
    // fills in its values.
    ILcd3DEditableBounds tileBoundsModel = model.getBounds().cloneAs3DEditableBounds();
    boolean tileVisibleInModelReference;
    try {
      // The geodetic tile is converted back into model coordinates so that the model's spatial
      // index can be queried in its own reference.
      model2geodetic.destinationBounds2sourceSFCT(tileBoundsGeodetic, tileBoundsModel);
      tileVisibleInModelReference = true;
    } catch (TLcdNoBoundsException e) {
      if (sLogger.isTraceEnabled()) {
        sLogger.trace("Model " + model + " not visible in tile [" + aTileX + "," + aTileY + "] @ " + aLevel);
      }
      tileVisibleInModelReference = false;
    }

    // Collect all shapes that are at least partially within the given tile bounds
    final ArrayList<Object> overlappingObjects = new ArrayList<Object>();

    // Below minLevel, or when the tile cannot be expressed in the model reference, nothing is
    // collected and an empty tile is produced.
    if (aLevel >= minLevel && tileVisibleInModelReference) {
      ILcdFunction function = new ILcdFunction() {
        @Override
        public boolean applyOn(Object aSFCTObject) {
          overlappingObjects.add(aSFCTObject);
          return true;
        }
      };
      // The minimum sizes are fractions of the tile's extent in model coordinates. With
      // minRelativeObjectSize 0.01 and a tile 2 units wide, objects narrower than 0.02 are
      // skipped. Points, and the default size 0, pass the last flag as true.
      model.applyOnInteract2DBounds(tileBoundsModel, true, function,
                                    minRelativeObjectSize * tileBoundsModel.getWidth(),
                                    minRelativeObjectSize * tileBoundsModel.getHeight(),
                                    minRelativeObjectSize * tileBoundsModel.getWidth(),
                                    minRelativeObjectSize * tileBoundsModel.getHeight(),
                                    aCoverage == pointCoverage || minRelativeObjectSize == 0.0);
    }

    // Convert the tile bounds to the target georeference
    TLcdGeoReference2GeoReference geodetic2target = new TLcdGeoReference2GeoReference(geodeticReference, aTargetReference);
    ILcd3DEditableBounds tileBoundsTarget;
    if (aTargetReference instanceof ILcdGeodeticReference) {
      tileBoundsTarget = new TLcdLonLatHeightBounds();
    } else {
      tileBoundsTarget = new TLcdXYZBounds();
    }
    try {
      // On failure the target bounds keep their freshly constructed value, and tiles are still
      // produced with them.
      geodetic2target.sourceBounds2destinationSFCT(tileBoundsGeodetic, tileBoundsTarget);
    } catch (TLcdNoBoundsException e) {
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Requested tile [" + aTileX + "," + aTileY + "] @ " + aLevel + " with geodetic bounds " + tileBoundsGeodetic + " that is not visible in the target reference " + aTargetReference, e);
      }
    }

    // If the collection of overlapping objects is empty, create a NODATA tile.
    if (overlappingObjects.isEmpty()) {
      createEmptyTile(aLevel, aTileX, aTileY, aCoverage, aTargetReference, aCallback, tileBoundsTarget, aFormat, aContext);
      return;
    }

    // Create the tile for the requested coverage
    if (aCoverage == outlineCoverage || aCoverage == fillCoverage) {
      createGeometryTile(aCoverage, aLevel, aTileX, aTileY, aTargetReference, aFormat, aCallback, aContext, tileBoundsGeodetic, overlappingObjects, geodetic2target, tileBoundsTarget);
    } else if (aCoverage == pointCoverage) {
      createPointTile(aCoverage, aLevel, aTileX, aTileY, aTargetReference, aFormat, aCallback, aContext, tileBoundsGeodetic, overlappingObjects, geodetic2target, tileBoundsTarget);
    } else {
      createObjectTile(aCoverage, aLevel, aTileX, aTileY, aTargetReference, aFormat, aCallback, aContext, tileBoundsGeodetic, overlappingObjects, tileBoundsTarget);
    }
  }

  /**
   * Creates a tile that contains the clipped fill or outline geometry of the shapes in the tile bounds.
   */
  private void createGeometryTile(ILcdEarthTileSetCoverage aCoverage, final int aLevel, final long aTileX, final long aTileY,
                                  ILcdGeoReference aTargetReference, TLcdEarthTileFormat aFormat,
                                  ILcdEarthTileSetCallback aCallback, Object aContext, ILcd2DEditableBounds aTileBoundsGeodetic, ArrayList<?> aOverlappingObjects, TLcdGeoReference2GeoReference aGeodetic2target, ILcd3DEditableBounds aTileBoundsTarget) {

    // Paths are expressed in geodetic world coordinates.
    boolean forFillCoverage = aCoverage == fillCoverage;

    // Initialize model-to-world and world-to-geodetic transformation once.
    final ILcdXYZWorldReference xyzReference = new TLcdGeocentricReference();
    TLcdDefaultModelXYZWorldTransformation model2xyz = new TLcdDefaultModelXYZWorldTransformation();
    model2xyz.setModelReference(model.getModelReference());
    model2xyz.setXYZWorldReference(xyzReference);
    TLcdGeoReference2GeoReference xyz2geodetic = new TLcdGeoReference2GeoReference((ILcdGeoReference) xyzReference, geodeticReference);

    // Collect paths for all objects in the tile
    final ArrayList<ILcdGLGeneralPath[]> objectPaths = new ArrayList<ILcdGLGeneralPath[]>(aOverlappingObjects.size());
    collectPaths(aOverlappingObjects, model2xyz, xyz2geodetic, aCoverage, objectPaths);

    // Builders for the vertex array, created on first use.
    TLcdGLTessellator tessellator = null;
    TessellatorTarget tessTarget = null;
    VertexArrayBuilder toVertexArrayTraverser = null;

    // Contiguous triangulated blocks from within one vertex array can belong to different objects;
    // keep track of where shapes from objects land in the final vertex arrays
    final int[] overlappingObjectStartIndices = new int[aOverlappingObjects.size()];
    // Never reached with an empty list, because produceTile emits an empty tile before calling
    // this method. Index 0 therefore always exists.
    overlappingObjectStartIndices[0] = 0;

    for (int objIndex = 0; objIndex < aOverlappingObjects.size(); objIndex++) {
      ILcdGLGeneralPath[] currPaths = objectPaths.get(objIndex);

      // The next object starts where this one starts, unless this object adds vertices
      if (objIndex < aOverlappingObjects.size() - 1) {
        // The next object's start is first copied from this one. An object whose paths are all
        // clipped away then occupies an empty range, and the start array stays non-decreasing.
        overlappingObjectStartIndices[objIndex + 1] = overlappingObjectStartIndices[objIndex];
      }
      for (ILcdGLGeneralPath currPath : currPaths) {
        ILcdGLGeneralPath clippedPath = clipPath(aLevel, aTileX, aTileY, forFillCoverage, currPath, aTileBoundsGeodetic);
        int totPathLength = countVertices(clippedPath);

        if (totPathLength != 0) {
          if (forFillCoverage) {
            // Feed path to tessellator to get a triangle list
            // Create tessellator only if at least one object produced triangles in the tile
            if (tessellator == null) {
              tessellator = new TLcdGLTessellator();
              tessTarget = new TessellatorTarget(aTileBoundsGeodetic, aTileBoundsTarget, aGeodetic2target);
              tessellator.setTarget(tessTarget);
            }
            tessellator.tessellate(clippedPath);
            // Increment where the shapes of the next object start in the vertex arrays
            if (objIndex < aOverlappingObjects.size() - 1) {
              // The next object starts after all triangle indices emitted so far, including those
              // of every earlier path of this object. A later object that adds nothing inherits
              // this value through the copy at the start of the loop.
              overlappingObjectStartIndices[objIndex+1] = tessTarget.getNextIndex();
            }
          } else {
            // Transform the path to the target reference and feed it to the vertex array builder
            ILcdGLGeneralPath transformedBackPath = createEmptyPath(clippedPath);
            ALcdGLGeneralPathTraverser transformBackPathTraverser = new ModelTransformPathTraverser(
                transformedBackPath, aGeodetic2target, new TLcdLonLatHeightPoint(),
                aTileBoundsTarget.getLocation().cloneAs3DEditablePoint(), forFillCoverage);
            transformBackPathTraverser.traverse(clippedPath, forFillCoverage);
            if (toVertexArrayTraverser == null) {
              toVertexArrayTraverser = new VertexArrayBuilder(forFillCoverage);
            }
            toVertexArrayTraverser.traverse(transformedBackPath, forFillCoverage);
            // Increment where the shapes of the next object start in the vertex arrays
            if (objIndex < aOverlappingObjects.size() - 1) {
              overlappingObjectStartIndices[objIndex + 1] = toVertexArrayTraverser.getNextIndex();
            }
          }
        }
      }
    }

    // All geometry of the tile goes into one vertex array
    TLcdEarthIndexedVertexArray va = null;
    // Vertex positions are stored relative to the centre of the target tile bounds so that float
    // precision is spent on the small offsets. For example, bounds at x 100 with width 20 put the
    // origin at x 110.
    TLcdXYZPoint vaCoordOrigin = new TLcdXYZPoint(
        aTileBoundsTarget.getLocation().getX() + aTileBoundsTarget.getWidth() * 0.5,
        aTileBoundsTarget.getLocation().getY() + aTileBoundsTarget.getHeight() * 0.5,
        aTileBoundsTarget.getLocation().getZ() + aTileBoundsTarget.getDepth() * 0.5);
    if (tessTarget != null) {
      ArrayList<TLcdEarthIndexedVertexArray> list = new ArrayList<TLcdEarthIndexedVertexArray>();
      // Generate normals only for filled tiles in an XYZ world target reference
      boolean generateNormals = forFillCoverage && aTargetReference instanceof ILcdXYZWorldReference;
      tessTarget.buildVertexArray(list, vaCoordOrigin, generateNormals);
      if (!list.isEmpty()) {
        va = list.get(0);
      }
    } else if (toVertexArrayTraverser != null) {
      va = toVertexArrayTraverser.toVertexArray(vaCoordOrigin);
    }
    if (va != null) {
      TLcdEarthObjectMappedIndexedVertexArray ova = new TLcdEarthObjectMappedIndexedVertexArray();
      ova.setBounds(va.getBounds());
      ova.setCoordinateOrigin(va.getCoordinateOrigin());
      ova.setIndices(va.getIndices());
      ova.setPrimitiveType(va.getPrimitiveType());
      ova.setVertices(va.getVertices());
      ova.setVertexFormat(va.getVertexFormat());
      // Each object i owns the indices from overlappingObjectStartIndices[i] up to the next
      // object's start, or up to the end for the last object. The objects array and the start
      // array must keep the same order and length.
      ova.setObjects(aOverlappingObjects.toArray(), overlappingObjectStartIndices);
      va = ova;
    }
    ALcdEarthTile tile = new TLinEarthMinNoDataTile(
        aTileBoundsTarget,
        va != null ? new TLcdEarthIndexedVertexArray[]{va} : new TLcdEarthIndexedVertexArray[]{},
        aLevel, aTileX, aTileY, aCoverage, aTargetReference, aFormat);
    aCallback.tileAvailable(tile, aContext);
  }

  /**
   * Creates a tile that contains the points of the shapes in the tile bounds.
   *
   * @param aCoverage      the coverage of the produced tile
   * @param aLevel         the level of the produced tile
   * @param aTileX         the column index of the produced tile
   * @param aTileY         the row index of the produced tile
   * @param aTargetReference the geo reference of the produced tile
   * @param aFormat        the format of the produced tile
   * @param aCallback      the callback object to call when the tile is available
   * @param aContext       the context of the operation
   * @param aTileBoundsGeodetic the tile bounds in geodetic coordinates
   * @param aOverlappingObjects a collection with the objects that are within the tile bounds
   * @param aGeodetic2target the geo reference transformation from geodetic to target reference
   * @param aTileBoundsTarget the tile bounds in target reference coordinates. This will be updated to represent the actual used tile bounds by this method
   */
  private void createPointTile(ILcdEarthTileSetCoverage aCoverage,
                               int aLevel,
                               long aTileX,
                               long aTileY,
                               ILcdGeoReference aTargetReference,
                               TLcdEarthTileFormat aFormat,
                               ILcdEarthTileSetCallback aCallback,
                               Object aContext,
                               ILcd2DEditableBounds aTileBoundsGeodetic,
                               ArrayList<?> aOverlappingObjects,
                               TLcdGeoReference2GeoReference aGeodetic2target,
                               ILcd3DEditableBounds aTileBoundsTarget) {
    TLcdEarthObjectMappedIndexedVertexArray ova = new PointIndexedVertexArray();

    // Float array list for point coordinates encoded in the produced vertex arrays
    TLcdFloatArrayList vertices = new TLcdFloatArrayList(aOverlappingObjects.size() * 3);

    final int[] overlappingObjectStartIndices = new int[aOverlappingObjects.size()];

    for (int i = 0; i < aOverlappingObjects.size(); i++) {
      Object currObj = aOverlappingObjects.get(i);
      Collection<? extends ILcdPoint> currPoints = getPointsForObject(currObj, aCoverage);
      // Point tiles record start positions as vertex counts (floats divided by 3). This matches
      // the identity index buffer built below.
      overlappingObjectStartIndices[i] = vertices.size() / 3;
      for (ILcdPoint currPoint : currPoints) {
        if (currPoint == null) {
          continue;
        }
        try {
          // modelToGeodetic is null when the model is already geodetic. transformPoint then
          // returns the point unchanged.
          ILcdPoint ptGeodetic = transformPoint(currPoint, modelToGeodetic);
          ILcdPoint ptTarget = transformPoint(ptGeodetic, aGeodetic2target);
          // Only points inside the tile's geodetic bounds are kept. The caller's target bounds are
          // then grown in 3D to cover their heights, and the grown bounds become the tile bounds.
          if (aTileBoundsGeodetic.contains2D(ptGeodetic)) {
            // Set coordinate origin on first point
            if (ova.getCoordinateOrigin() == null) {
              ova.setCoordinateOrigin(ptTarget);
            }
            aTileBoundsTarget.setToIncludePoint3D(ptTarget);
            vertices.addFloat((float) (ptTarget.getX() - ova.getCoordinateOrigin().getX()));
            vertices.addFloat((float) (ptTarget.getY() - ova.getCoordinateOrigin().getY()));
            vertices.addFloat((float) (ptTarget.getZ() - ova.getCoordinateOrigin().getZ()));
          }
        } catch (TLcdOutOfBoundsException aE) {
          // The point could not be transformed; ignore.
        }
      }
    }

    // Point indices are simply 0..n-1, one per stored vertex.
    IntBuffer indices = IntBuffer.allocate(vertices.size() / 3);
    for (int i = 0; i < indices.capacity(); i++) {
      indices.put(i);
    }
    ova.setIndices(indices);
    ova.setVertices(FloatBuffer.wrap(vertices.toFloatArray()));
    ova.setBounds(aTileBoundsTarget);
    ova.setObjects(aOverlappingObjects.toArray(), overlappingObjectStartIndices);
    ALcdEarthTile tile = new TLinEarthMinNoDataTile(
        aTileBoundsTarget,
        vertices.size() > 0 ? new TLcdEarthIndexedVertexArray[]{ova} : new TLcdEarthIndexedVertexArray[]{},
        aLevel,
        aTileX,
        aTileY,
        aCoverage,
        aTargetReference,
        aFormat);

    aCallback.tileAvailable(tile, aContext);
  }

  private ILcdPoint transformPoint(ILcdPoint aPoint, TLcdGeoReference2GeoReference aTransformation) throws TLcdOutOfBoundsException {
    if (aTransformation != null) {
      // Coordinate type 1 is geodetic: use a lon/lat/height point
      ILcd3DEditablePoint ptTarget = aTransformation.getDestinationReference().getCoordinateType() == 1 ?
                                     new TLcdLonLatHeightPoint() :
                                     new TLcdXYZPoint();
      // The destination point type follows the destination reference: lon/lat/height for geodetic
      // and XYZ otherwise.
      aTransformation.sourcePoint2destinationSFCT(aPoint, ptTarget);
      return ptTarget;
    }
    return aPoint;
  }

  /**
   * Creates a tile that contains the model objects whose focus point lies within the tile bounds.
   *
   * @param aCoverage       the coverage of the produced tile
   * @param aLevel          the level of the produced tile
   * @param aTileX          the column index of the produced tile
   * @param aTileY          the row index of the produced tile
   * @param aTargetReference      the geo reference of the produced tile
   * @param aFormat         the format of the produced tile
   * @param aCallback       the callback object to call when the tile is available
   * @param aContext        the context of the operation
   * @param aTileBoundsGeodetic   the tile bounds in geodetic coordinates
   * @param aOverlappingObjects a collection with the objects that are within the tile bounds
   * @param aTileBoundsTarget the tile bounds in the target georeference coordinates
   */
  private void createObjectTile(ILcdEarthTileSetCoverage aCoverage,
                                int aLevel,
                                long aTileX,
                                long aTileY,
                                ILcdGeoReference aTargetReference,
                                TLcdEarthTileFormat aFormat,
                                ILcdEarthTileSetCallback aCallback,
                                Object aContext,
                                ILcd2DEditableBounds aTileBoundsGeodetic,
                                ArrayList aOverlappingObjects,
                                ILcd3DEditableBounds aTileBoundsTarget) {
    TLcdVectorModel tileModel = new TLcdVectorModel(model.getModelReference(), model.getModelDescriptor());
    for (Object currObj : aOverlappingObjects) {
      ILcdPoint pt = null;
      if (currObj instanceof ILcdShape) {
        // Shapes use their own focus point. Other bounded objects use the centre point of their
        // bounds, and anything else gets no point and is never added.
        pt = ((ILcdShape) currObj).getFocusPoint();
      } else if (currObj instanceof ILcdBounded) {
        pt = ((ILcdBounded) currObj).getBounds().getFocusPoint();
      }
      // Without a transformation the focus point is already in geodetic coordinates, because the
      // model reference then equals the geodetic reference.
      if (pt != null && modelToGeodetic != null) {
        try {
          ILcd3DEditablePoint ptGeodetic = new TLcdLonLatHeightPoint();
          modelToGeodetic.sourcePoint2destinationSFCT(pt, ptGeodetic);
          pt = ptGeodetic;
        } catch (TLcdOutOfBoundsException e) {
          // The point could not be transformed; skip this object.
          continue;
        }
      }
      // An object is placed only in the tile that contains its focus point. This keeps an object
      // spanning several tiles from being listed in each of them.
      if (pt != null && aTileBoundsGeodetic.contains2D(pt)) {
        tileModel.addElement(currObj, 2);
      }
    }
    ALcdEarthTile tile = new TLinEarthMinNoDataTile(
        aTileBoundsTarget,
        tileModel,
        aLevel,
        aTileX,
        aTileY,
        aCoverage,
        aTargetReference,
        aFormat);
    aCallback.tileAvailable(tile, aContext);
  }

  /**
   * Creates an empty geodetic TLcdGLPath that can hold at least the number of elements of {@code aSourcePath}.
   * Operations such as interpolating and clipping are likely to increase the number of coordinates of the path.
   * @param aSourcePath the source path
   * @return an empty path big enough to hold at least the size of {@code aSourcePath}
   */
  private TLcdGLPath createEmptyPath(ILcdGLGeneralPath aSourcePath) {
    // Leave room for the vertices that clipping may add
    return new TLcdGLPath(10 + (countVertices(aSourcePath) * 2));
  }

  private int countVertices(ILcdGLGeneralPath aPath) {
    int len = 0;
    for (int i = 0; i < aPath.subPathCount(); i++) {
      len += aPath.subPathLength(i);
    }
    return len;
  }

  private ILcdGLGeneralPath clipPath(int aLevel, long aTileX, long aTileY, boolean asPolygon, ILcdGLGeneralPath geodeticPath, ILcdBounds tileBoundsGeodetic) {
    double x0, x1, y0, y1;
    x0 = tileBoundsGeodetic.getLocation().getX();
    y0 = tileBoundsGeodetic.getLocation().getY();
    x1 = tileBoundsGeodetic.getLocation().getX() + tileBoundsGeodetic.getWidth();
    y1 = tileBoundsGeodetic.getLocation().getY() + tileBoundsGeodetic.getHeight();
    // Make sure that areas are not clipped exactly by the boundary by providing a margin on the outside edges of the Earth.
    if (aTileX == 0) {
      // Tiles on the outer edge of the tile set get a margin so that shapes reaching the world
      // border are not cut exactly on it. The margin is 10% of the tile size but at least 1. A
      // 45-wide tile gets 4.5, while a 5-wide tile gets 1.
      x0 -= Math.max(1, 0.1 * tileBoundsGeodetic.getWidth());
    }
    if (aTileY == 0) {
      y0 -= Math.max(1, 0.1 * tileBoundsGeodetic.getHeight());
    }
    if (aTileX == getTileColumnCount(aLevel) - 1) {
      x1 += Math.max(1, 0.1 * tileBoundsGeodetic.getWidth());
    }
    if (aTileY == getTileRowCount(aLevel) - 1) {
      y1 += Math.max(1, 0.1 * tileBoundsGeodetic.getHeight());
    }

    ILcdGLGeneralPath clippedPath;
    if (asPolygon) {
      // Clip polygons successively against the left (0), top (1), right (2) and bottom (3) edges
      ILcdGLGeneralPath clippedPathL = createEmptyPath(geodeticPath);
      EdgeClipPathTraverser pathTraverserL = new EdgeClipPathTraverser(clippedPathL, x0, y0, x1, y1, EdgeClipPathTraverser.LEFT_EDGE);
      pathTraverserL.traverse(geodeticPath, asPolygon);
      ILcdGLGeneralPath clippedPathLT = createEmptyPath(clippedPathL);
      EdgeClipPathTraverser pathTraverserT = new EdgeClipPathTraverser(clippedPathLT, x0, y0, x1, y1, EdgeClipPathTraverser.TOP_EDGE);
      pathTraverserT.traverse(clippedPathL, asPolygon);
      ILcdGLGeneralPath clippedPathLTR = createEmptyPath(clippedPathLT);
      EdgeClipPathTraverser pathTraverserR = new EdgeClipPathTraverser(clippedPathLTR, x0, y0, x1, y1, EdgeClipPathTraverser.RIGHT_EDGE);
      pathTraverserR.traverse(clippedPathLT, asPolygon);
      ILcdGLGeneralPath clippedPathLTRB = createEmptyPath(clippedPathLTR);
      EdgeClipPathTraverser pathTraverserB = new EdgeClipPathTraverser(clippedPathLTRB, x0, y0, x1, y1, EdgeClipPathTraverser.BOTTOM_EDGE);
      pathTraverserB.traverse(clippedPathLTR, asPolygon);
      clippedPath = clippedPathLTRB;
    } else {
      // Lines are first clipped against the outer edges of the Earth where the tile touches them,
      // then against the tile rectangle.
      ILcdGLGeneralPath preClippedPath = geodeticPath;
      if (aTileX == 0) {
        ILcdGLGeneralPath clippedPathL = createEmptyPath(preClippedPath);
        EdgeClipPathTraverser pathTraverserL = new EdgeClipPathTraverser(clippedPathL, x0, y0, x1, y1, EdgeClipPathTraverser.LEFT_EDGE, false);
        pathTraverserL.traverse(preClippedPath, false);
        preClippedPath = clippedPathL;
      }
      if (aTileY == 0) {
        ILcdGLGeneralPath clippedPathB = createEmptyPath(preClippedPath);
        EdgeClipPathTraverser pathTraverserB = new EdgeClipPathTraverser(clippedPathB, x0, y0, x1, y1, EdgeClipPathTraverser.BOTTOM_EDGE, false);
        pathTraverserB.traverse(preClippedPath, false);
        preClippedPath = clippedPathB;
      }
      if (aTileX == getTileColumnCount(aLevel) - 1) {
        ILcdGLGeneralPath clippedPathR = createEmptyPath(preClippedPath);
        EdgeClipPathTraverser pathTraverserR = new EdgeClipPathTraverser(clippedPathR, x0, y0, x1, y1, EdgeClipPathTraverser.RIGHT_EDGE, false);
        pathTraverserR.traverse(preClippedPath, false);
        preClippedPath = clippedPathR;
      }
      if (aTileY == getTileRowCount(aLevel) - 1) {
        ILcdGLGeneralPath clippedPathT = createEmptyPath(preClippedPath);
        EdgeClipPathTraverser pathTraverserT = new EdgeClipPathTraverser(clippedPathT, x0, y0, x1, y1, EdgeClipPathTraverser.TOP_EDGE, false);
        pathTraverserT.traverse(preClippedPath, false);
        preClippedPath = clippedPathT;
      }
      clippedPath = createEmptyPath(preClippedPath);
      RectangleClipPathTraverser clipTraverser = new RectangleClipPathTraverser(clippedPath, x0, y0, x1, y1);
      clipTraverser.traverse(preClippedPath, false);
    }
    return clippedPath;
  }

  private void createEmptyTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference targetReference, ILcdEarthTileSetCallback aCallback, ILcdBounds tileBoundsTarget, TLcdEarthTileFormat aFormat, Object aContext) {
    Object data;
    if (aCoverage == fillCoverage || aCoverage == outlineCoverage || aCoverage == pointCoverage) {
      data = new TLcdEarthIndexedVertexArray[]{};
    } else {
      data = new TLcdVectorModel(model.getModelReference(), model.getModelDescriptor());
    }
    ALcdEarthTile tile = new TLinEarthMinNoDataTile(
        tileBoundsTarget.cloneAs3DEditableBounds(), data, aLevel, aTileX, aTileY, aCoverage, targetReference, aFormat);
    aCallback.tileAvailable(tile, aContext);
  }

  @Override
  public void dispose() {
  }

  @Override
  public ILcdBounds getBounds() {
    return fBounds;
  }

  @Override
  public int getTileSetCoverageCount() {
    return 4;
  }

  @Override
  public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
    // The index order here is fill, outline, objects, points. Callers that enumerate coverages see
    // points last.
    switch (aIndex) {
      case 0:
        return fillCoverage;
      case 1:
        return outlineCoverage;
      case 2:
        return objectCoverage;
      case 3:
        return pointCoverage;
    }
    return null;
  }

  @Override
  public boolean isGeoReferenceSupported(ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference) {
    // Every reference is accepted, so the check in produceTile never rejects a request.
    return true;
  }

  @Override
  public boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat) {
    Class formatClass = aFormat.getFormatClass();
    if (formatClass == null) {
      return false;
    }
    if (aCoverage.equals(fillCoverage)) {
      // The requested format class must be a supertype of the object-mapped vertex array array. A
      // point tile can also be requested as a point list, which PointIndexedVertexArray
      // implements.
      return formatClass.isAssignableFrom(TLcdEarthObjectMappedIndexedVertexArray[].class);
    } else if (aCoverage.equals(outlineCoverage)) {
      return formatClass.isAssignableFrom(TLcdEarthObjectMappedIndexedVertexArray[].class);
    } else if (aCoverage.equals(pointCoverage)) {
      return formatClass.isAssignableFrom(TLcdEarthObjectMappedIndexedVertexArray[].class) || formatClass.isAssignableFrom(ILcdPointList.class);
    } else if (aCoverage.equals(objectCoverage)) {
      return formatClass.isAssignableFrom(ILcdModel.class);
    } else {
      return false;
    }
  }

  private void collectPaths(ArrayList<?> aShapes, ILcdModelXYZWorldTransformation aTransformation, TLcdGeoReference2GeoReference aWorldToGeodetic, ILcdEarthTileSetCoverage aCoverage, ArrayList<ILcdGLGeneralPath[]> aPathsSFCT) {
    for (Object o : aShapes) {
      // Cached paths are already in geodetic coordinates. The cache is keyed by the model object
      // and is kept separate per coverage.
      ILcdGLGeneralPath[] paths = getCachedPaths(o, aCoverage);
      if (paths == null) {
        Collection<? extends ILcdGLGeneralPath> tmpPaths = getPathsForObject(o, pathFactory, aTransformation, aCoverage);
        paths = tmpPaths.toArray(new ILcdGLGeneralPath[tmpPaths.size()]);
        for (int j = 0; j < paths.length; j++) {
          ILcdGLGeneralPath path = paths[j];
          ILcdGLGeneralPath transformedPath = createEmptyPath(path);
          // Paths are produced in geocentric world coordinates and converted to geodetic here.
          // Clipping against the geodetic tile bounds needs geodetic input.
          ALcdGLGeneralPathTraverser transformPathTraverser = new ModelTransformPathTraverser(
              transformedPath, aWorldToGeodetic, new TLcdXYZPoint(), new TLcdLonLatHeightPoint(), aCoverage == fillCoverage);
          transformPathTraverser.traverse(path, aCoverage == fillCoverage);
          paths[j] = transformedPath;
        }
        // Only fill and outline paths are cached. Other coverages pass through cachePaths with no
        // effect.
        cachePaths(o, paths, aCoverage);
      }
      aPathsSFCT.add(paths);
    }
  }

  /**
   * Tries to generate a list of points in model coordinates for the given model object and coverage.
   *
   * @param aObject   a model object
   * @param aCoverage a coverage
   *
   * @return a collection of points in model coordinates for the model object
   */
  protected Collection<? extends ILcdPoint> getPointsForObject(Object aObject, ILcdEarthTileSetCoverage aCoverage) {
    // Add all points if the specified shape is a point or a point list.
    if (aObject instanceof ILcdPoint) {
      return Collections.singletonList((ILcdPoint) aObject);
    } else if (aObject instanceof ILcdPolypoint && !((aObject instanceof ILcdPolygon) || (aObject instanceof ILcdPolyline))) {
      ILcdPolypoint polypoint = (ILcdPolypoint) aObject;
      List<ILcdPoint> points = new ArrayList<ILcdPoint>(polypoint.getPointCount());
      for (int i = 0; i < polypoint.getPointCount(); i++) {
        points.add(polypoint.getPoint(i));
      }
      return points;
    } else if (aObject instanceof ILcdShapeList) {
      ILcdShapeList shapeList = (ILcdShapeList) aObject;
      List<ILcdPoint> points = new ArrayList<ILcdPoint>();
      for (int i = 0; i < shapeList.getShapeCount(); i++) {
        // Points from nested shape lists are flattened into one list.
        points.addAll(getPointsForObject(shapeList.getShape(i), aCoverage));
      }
      return points;
    }
    return Collections.emptyList();
  }

  /**
   * Tries to generate a list of paths for the given model object and coverage.
   *
   * @param aObject   the object for which to generate the paths
   * @param aPathFactory the path factory to generate the paths with
   * @param aTransformation the transformation to use for coordinate transformations
   * @param aCoverage the coverage for which to generate the paths
   * @return a collection of paths for the given model object and coverage
   */
  protected Collection<? extends ILcdGLGeneralPath> getPathsForObject(Object aObject,
                                                                      ILcdGLPathFactory aPathFactory,
                                                                      ILcdModelXYZWorldTransformation aTransformation,
                                                                      ILcdEarthTileSetCoverage aCoverage) {
    boolean fill = aCoverage == fillCoverage;
    Collection<? extends ILcdGLGeneralPath> ret = Collections.emptyList();

    // Rhumb line curves temporarily switch a geodetic path factory to rhumb lines.
    TLcdLineType lineTypeToRestore = null;
    // Curves with rhumb interpolation are drawn with rhumb lines, but only by a geodetic factory.
    // The factory's line type is changed on a shared instance and put back at the end of this method.
    if (aObject instanceof ILcdCurve) {
      ILcdCurve curve = (ILcdCurve) aObject;
      if ("rhumb".equals(curve.getInterpolation()) && aPathFactory instanceof TLcdGLGeodeticPathFactory) {
        TLcdGLGeodeticPathFactory geodeticPathFactory = (TLcdGLGeodeticPathFactory) aPathFactory;
        lineTypeToRestore = geodeticPathFactory.getLineType();
        geodeticPathFactory.setLineType(TLcdLineType.RHUMBLINE);
      }
    }

    if (aObject instanceof ILcdArc) {
      if (!fill) {
        ILcdGLGeneralPath path = new TLcdGLPath();
        aPathFactory.append((ILcdArc) aObject, aTransformation, path);
        // Arcs are open lines
        path.breakLine();
        ret = Collections.singletonList(path);
      }
    } else if (aObject instanceof ILcdArcBand) {
      ILcdGLGeneralPath path = new TLcdGLPath();
      aPathFactory.append((ILcdArcBand) aObject, aTransformation, path);
      path.closePolygon();
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdCircle) {
      ILcdGLGeneralPath path = new TLcdGLPath();
      aPathFactory.append((ILcdCircle) aObject, aTransformation, path);
      path.closePolygon();
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdEllipse) {
      ILcdGLGeneralPath path = new TLcdGLPath();
      aPathFactory.append((ILcdEllipse) aObject, aTransformation, path);
      path.closePolygon();
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdComplexPolygon) {
      ILcdGLGeneralPath path = new TLcdGLPath();
      aPathFactory.append((ILcdComplexPolygon) aObject, aTransformation, path);
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdPolygon) {
      ILcdGLGeneralPath path = new TLcdGLPath();
      aPathFactory.append((ILcdPolygon) aObject, aTransformation, path);
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdPolyline) {
      if (!fill) {
        ILcdGLGeneralPath path = new TLcdGLPath();
        aPathFactory.append((ILcdPolyline) aObject, aTransformation, path);
        // A polyline is an open line, even if the first and last point are the same.
        path.breakLine();
        ret = Collections.singletonList(path);
      }
    } else if (aObject instanceof ILcdGeoBuffer) {
      ILcdGeoBuffer buffer = (ILcdGeoBuffer) aObject;
      ILcdComplexPolygon polygon = TLcdEllipsoidUtil.computeBufferContour2D(buffer, ((ILcdGeoReference) model.getModelReference()).getGeodeticDatum().getEllipsoid());
      // Create paths for the buffer contour
      ret = getPathsForObject(polygon, aPathFactory, aTransformation, aCoverage);
    } else if (aObject instanceof ILcdVariableGeoBuffer) {
      final ILcdVariableGeoBuffer variableGeoBuffer = (ILcdVariableGeoBuffer) aObject;
      // The capacity of 4n-2 paths is only a sizing hint for n base points.
      final List<ILcdGLGeneralPath> paths = new ArrayList<ILcdGLGeneralPath>(variableGeoBuffer.getBaseShape().getPointCount() * 4 - 2);
      final ILcdEllipsoid ellipsoid = ((ILcdGeoReference) model.getModelReference()).getGeodeticDatum().getEllipsoid();
      TLinVariableGeoBufferUtil.LonLatHeightVariableGeoBufferTraverser traverser =
          new TLinVariableGeoBufferUtil.LonLatHeightVariableGeoBufferTraverser(variableGeoBuffer, ellipsoid) {
        @Override
        public void addPolygon(ILcdPoint aP0, ILcdPoint aP1, ILcdPoint aP2, ILcdPoint aP3) throws TLcdOutOfBoundsException {
          TLcd3DEditablePointList pointListBottom = new TLcd3DEditablePointList();
          pointListBottom.insert3DPoint(0, aP0.getX(), aP0.getY(), aP0.getZ());
          pointListBottom.insert3DPoint(1, aP1.getX(), aP1.getY(), aP1.getZ());
          pointListBottom.insert3DPoint(2, aP2.getX(), aP2.getY(), aP2.getZ());
          pointListBottom.insert3DPoint(3, aP3.getX(), aP3.getY(), aP3.getZ());
          ILcdGLGeneralPath pathBottom = new TLcdGLPath();
          aPathFactory.append(pointListBottom, aTransformation, pathBottom);
          pathBottom.closePolygon();
          paths.add(pathBottom);
        }
      };
      // If any segment fails to transform, the whole buffer yields no paths rather than a partial
      // outline.
      try {
        traverser.traverse();
      } catch (TLcdOutOfBoundsException aE) {
        // skip whole buffer!
        paths.clear();
      }
      ret = paths;
    } else if (aObject instanceof ILcdVariableGeoBuffer) {
      final ILcdVariableGeoBuffer variableGeoBuffer = (ILcdVariableGeoBuffer) aObject;
      final List<ILcdGLGeneralPath> paths = new ArrayList<ILcdGLGeneralPath>(variableGeoBuffer.getBaseShape().getPointCount() * 4 - 2);
      final ILcdEllipsoid ellipsoid = ((ILcdGeoReference) model.getModelReference()).getGeodeticDatum().getEllipsoid();
      TLinVariableGeoBufferUtil.LonLatHeightVariableGeoBufferTraverser traverser =
          new TLinVariableGeoBufferUtil.LonLatHeightVariableGeoBufferTraverser(variableGeoBuffer, ellipsoid) {
            @Override
            public void addPolygon(ILcdPoint aP0, ILcdPoint aP1, ILcdPoint aP2, ILcdPoint aP3) throws TLcdOutOfBoundsException {
              TLcd3DEditablePointList pointListBottom = new TLcd3DEditablePointList();
              pointListBottom.insert3DPoint(0, aP0.getX(), aP0.getY(), aP0.getZ());
              pointListBottom.insert3DPoint(1, aP1.getX(), aP1.getY(), aP1.getZ());
              pointListBottom.insert3DPoint(2, aP2.getX(), aP2.getY(), aP2.getZ());
              pointListBottom.insert3DPoint(3, aP3.getX(), aP3.getY(), aP3.getZ());
              ILcdGLGeneralPath pathBottom = new TLcdGLPath();
              aPathFactory.append(pointListBottom, aTransformation, pathBottom);
              pathBottom.closePolygon();
              paths.add(pathBottom);
            }
          };
      try {
        traverser.traverse();
      } catch (TLcdOutOfBoundsException aE) {
        // skip whole buffer!
        paths.clear();
      }
      ret = paths;
    } else if (aObject instanceof TLcdLonLatBuffer) {
      TLcdLonLatBuffer buffer = (TLcdLonLatBuffer) aObject;
      ILcd2DEditablePolygon polygon = buffer.getContour();
      // Create paths for the buffer contour
      ret = getPathsForObject(polygon, aPathFactory, aTransformation, aCoverage);
    } else if (aObject instanceof TLcdLonLatHeightBuffer) {
      TLcdLonLatHeightBuffer buffer = (TLcdLonLatHeightBuffer) aObject;
      double height = buffer.getHeight();
      ILcd3DEditablePointList pointList = buffer.getContour();
      int nContourPts = pointList.getPointCount();
      int nBufferPts = buffer.getPointCount();
      List<ILcdGLGeneralPath> paths = new ArrayList<ILcdGLGeneralPath>(nContourPts * 3);
      for (int i = 0; i < nContourPts; i++) {
        ILcdPoint p0 = pointList.getPoint(i);
        // The modulo closes the contour, so the last point connects back to point 0.
        ILcdPoint p1 = pointList.getPoint((i + 1) % nContourPts);
        // Contour points i and nContourPts-1-i lie on opposite sides of the base line. Each of the
        // first nBufferPts-1 steps forms a quad across the buffer. For nContourPts 10, i=0 pairs
        // points 0 and 1 with 8 and 9.
        if (i < nBufferPts - 1) {
          ILcdPoint p2 = pointList.getPoint(nContourPts - 1 - i - 1);
          ILcdPoint p3 = pointList.getPoint(nContourPts - 1 - i);
          TLcd3DEditablePointList pointListBottom = new TLcd3DEditablePointList();
          // Bottom and top faces sit at the contour height minus and plus the buffer height.
          pointListBottom.insert3DPoint(0, p0.getX(), p0.getY(), p0.getZ() - height);
          pointListBottom.insert3DPoint(1, p1.getX(), p1.getY(), p1.getZ() - height);
          pointListBottom.insert3DPoint(2, p2.getX(), p2.getY(), p2.getZ() - height);
          pointListBottom.insert3DPoint(3, p3.getX(), p3.getY(), p3.getZ() - height);
          ILcdGLGeneralPath pathBottom = new TLcdGLPath();
          aPathFactory.append(pointListBottom, aTransformation, pathBottom);
          pathBottom.closePolygon();
          paths.add(pathBottom);

          TLcd3DEditablePointList pointListTop = new TLcd3DEditablePointList();
          pointListTop.insert3DPoint(0, p0.getX(), p0.getY(), p0.getZ() + height);
          pointListTop.insert3DPoint(1, p1.getX(), p1.getY(), p1.getZ() + height);
          pointListTop.insert3DPoint(2, p2.getX(), p2.getY(), p2.getZ() + height);
          pointListTop.insert3DPoint(3, p3.getX(), p3.getY(), p3.getZ() + height);
          ILcdGLGeneralPath pathTop = new TLcdGLPath();
          aPathFactory.append(pointListTop, aTransformation, pathTop);
          pathTop.closePolygon();
          paths.add(pathTop);
        }

        // Every contour segment also gets a vertical side wall between the bottom and top heights.
        TLcd3DEditablePointList pointListSide = new TLcd3DEditablePointList();
        pointListSide.insert3DPoint(0, p0.getX(), p0.getY(), p0.getZ() - height);
        pointListSide.insert3DPoint(1, p0.getX(), p0.getY(), p0.getZ() + height);
        pointListSide.insert3DPoint(2, p1.getX(), p1.getY(), p1.getZ() + height);
        pointListSide.insert3DPoint(3, p1.getX(), p1.getY(), p1.getZ() - height);
        ILcdGLGeneralPath pathSide = new TLcdGLPath();
        aPathFactory.append(pointListSide, aTransformation, pathSide);
        pathSide.closePolygon();
        paths.add(pathSide);
      }
      ret = paths;
    } else if (aObject instanceof ILcdExtrudedShape) {
      ILcdExtrudedShape extrudedShape = (ILcdExtrudedShape) aObject;
      Collection<? extends ILcdGLGeneralPath> tmpPaths = getPathsForObject(extrudedShape.getBaseShape(), aPathFactory, aTransformation, aCoverage);
      boolean addBaseShape = true;
      boolean tmpIsFilled = fill;
      // A base shape without an area, such as a polyline, gives no fill paths. Its outline is used
      // instead, extruded as walls only, without caps.
      if (fill && tmpPaths.isEmpty()) {
        // The base shape produced no fill paths; use its outline paths instead.
        addBaseShape = false;
        tmpIsFilled = false;
        tmpPaths = getPathsForObject(extrudedShape.getBaseShape(), aPathFactory, aTransformation, outlineCoverage);
      }
      List<ILcdGLGeneralPath> paths = new ArrayList<ILcdGLGeneralPath>(tmpPaths.size() * 2);
      for (ILcdGLGeneralPath tmpPath : tmpPaths) {
        ILcdGLGeneralPath geodeticBasePath = new TLcdGLPath();
        ILcdGeoReference worldRef = (ILcdGeoReference) aTransformation.getXYZWorldReference();
        // The base paths come out in world coordinates. They are converted to geodetic here so
        // that the Z offsets below add height in metres above the ellipsoid.
        ModelTransformPathTraverser toGeodetic = new ModelTransformPathTraverser(geodeticBasePath, new TLcdGeoReference2GeoReference(worldRef, geodeticReference), new TLcdXYZPoint(), new TLcdLonLatHeightPoint(), tmpIsFilled);
        toGeodetic.traverse(tmpPath, tmpIsFilled);

        double minZ = extrudedShape.getMinimumZ();
        double maxZ = extrudedShape.getMaximumZ();

        // This is created without an output path. setOutPath must run before each traverse.
        ModelTransformPathTraverser toWorld = new ModelTransformPathTraverser(null, new TLcdGeoReference2GeoReference(geodeticReference, worldRef), new TLcdLonLatHeightPoint(), new TLcdXYZPoint(), fill);
        if (addBaseShape) {
          // Add the shape itself both at min and max z offset location
          tmpPath.reset();
          // The base shape is placed at minimum Z to form the bottom cap.
          new ZOffsetTraverser(tmpPath, fill, minZ).traverse(geodeticBasePath, fill);
          ILcdGLGeneralPath minZPath = new TLcdGLPath();
          toWorld.setOutPath(minZPath);
          toWorld.traverse(tmpPath, fill);
          paths.add(minZPath);

          // Add the shape at the max z offset
          tmpPath.reset();
          new ZOffsetTraverser(tmpPath, fill, maxZ).traverse(geodeticBasePath, fill);
          ILcdGLGeneralPath maxZPath = new TLcdGLPath();
          toWorld.setOutPath(maxZPath);
          toWorld.traverse(tmpPath, fill);
          paths.add(maxZPath);
        }

        // Add extrusion outlines
        ExtrusionTraverser extrudeTraverser = new ExtrusionTraverser(fill, minZ, maxZ);
        // The walls are built from the geodetic base path so that minZ and maxZ are applied as
        // height offsets before the conversion back to world coordinates.
        extrudeTraverser.traverse(geodeticBasePath, tmpIsFilled);
        List<? extends ILcdGLGeneralPath> extrusionPaths = extrudeTraverser.getExtrusionPaths();
        for (ILcdGLGeneralPath extrusionPath : extrusionPaths) {
          ILcdGLGeneralPath extrusionPathWorld = new TLcdGLPath();
          toWorld.setOutPath(extrusionPathWorld);
          toWorld.traverse(extrusionPath, fill);
          paths.add(extrusionPathWorld);
        }
      }
      ret = paths;
    } else if (aObject instanceof ILcdShapeList) {
      ILcdShapeList shapeList = (ILcdShapeList) aObject;
      List<ILcdGLGeneralPath> paths = new ArrayList<ILcdGLGeneralPath>();
      for (int i = 0; i < shapeList.getShapeCount(); i++) {
        paths.addAll(getPathsForObject(shapeList.getShape(i), aPathFactory, aTransformation, aCoverage));
      }
      ret = paths;
    } else if (aObject instanceof ILcdSurface) {
      TLcdGLPath path = new TLcdGLPath();
      ILcdSurface surface = (ILcdSurface) aObject;
      aPathFactory.append(surface.getExteriorRing(), aTransformation, path);
      path.closePolygon();
      // The interior rings are closed one after the other into the same path as the exterior ring.
      // The tessellator can then treat them as holes.
      for (ILcdRing interiorRing : (List<ILcdRing>) (List) surface.getInteriorRings()) {
        aPathFactory.append(interiorRing, aTransformation, path);
        path.closePolygon();
      }
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdRing) {
      TLcdGLPath path = new TLcdGLPath();
      // Rings are tested before the general curve branch so that they become closed polygons
      // instead of open lines.
      aPathFactory.append((ILcdCurve) aObject, aTransformation, path);
      path.closePolygon();
      ret = Collections.singletonList(path);
    } else if (aObject instanceof ILcdCurve) {
      if (!fill) {
        // A curve is an open line, even if the first and last point are the same.
        TLcdGLPath path = new TLcdGLPath();
        aPathFactory.append((ILcdCurve) aObject, aTransformation, path);
        path.breakLine();
        ret = Collections.singletonList(path);
      }
    } else if (sLogger.isDebugEnabled()) {
      sLogger.debug("Unsupported shape " + aObject + "(class=" + (aObject != null ? aObject.getClass() : null) + ")");
    }

    // Restores the factory's line type so that the next object is not drawn as a rhumb line.
    if (lineTypeToRestore != null) {
      ((TLcdGLGeodeticPathFactory) aPathFactory).setLineType(lineTypeToRestore);
    }

    return ret;
  }

  private ILcdGLGeneralPath[] getCachedPaths(Object aObject, ILcdEarthTileSetCoverage aCoverage) {
    // The cache maps are non-null exactly when cacheModelObjects is true. setCacheModelObjects
    // keeps the flag and the maps in step.
    if (cacheModelObjects) {
      if (aCoverage == fillCoverage) {
        return fillPathCache.get(aObject);
      } else if (aCoverage == outlineCoverage) {
        return outlinePathCache.get(aObject);
      }
    }
    return null;
  }

  private void cachePaths(Object aObject, ILcdGLGeneralPath[] aPaths, ILcdEarthTileSetCoverage aCoverage) {
    if (cacheModelObjects) {
      if (aCoverage == fillCoverage) {
        fillPathCache.put(aObject, aPaths);
      } else if (aCoverage == outlineCoverage) {
        outlinePathCache.put(aObject, aPaths);
      }
    }
  }

  /**
   * Collects vertices from begin(), vertex() and end() calls and
   * turns them into Earth vertex arrays.
   */
  private static class TessellatorTarget extends ALcdGLTessellatorTarget {
    private ILcdBounds tileBoundsGeodetic, tileBoundsTarget;
    private TLcdGeoReference2GeoReference geodeticToTarget;
    private TLcdGLPrimitiveType primitiveMode;
    private int primitiveStartIndex;
    private ArrayList<ILcdPoint> vertices;
    private TLcdIntArrayList indices; // triangle indices

    public TessellatorTarget(ILcdBounds aTileBoundsGeodetic, ILcdBounds aTileBoundsTarget, TLcdGeoReference2GeoReference aGeodeticToTarget) {
      tileBoundsGeodetic = aTileBoundsGeodetic;
      tileBoundsTarget = aTileBoundsTarget;
      geodeticToTarget = aGeodeticToTarget;
      vertices = new ArrayList<ILcdPoint>();
      indices = new TLcdIntArrayList();
    }

    public void vertex(ILcdPoint aVertex) {
      // A copy is stored so that later changes to aVertex by the caller do not alter collected
      // vertices.
      vertices.add(new TLcdLonLatHeightPoint(aVertex));
    }

    public void begin(TLcdGLPrimitiveType aMode) {
      primitiveMode = aMode;
      // Records where this primitive's vertices start, so that end() indexes only the vertices
      // added since begin().
      primitiveStartIndex = vertices.size();
    }

    public void end() {
      // A begin/end pair that delivered no vertices adds no indices. Without this return the strip
      // and fan loops would still be skipped, but the warning branch would log for unknown modes.
      if (vertices.size() == primitiveStartIndex) {
        return;
      }
      switch (primitiveMode.getGLEnumerant()) {
        case 4: // GL_TRIANGLES
          // The vertices of this primitive are taken three at a time. A count that is not a
          // multiple of three would produce indices past the end of the vertex list.
          for (int i = primitiveStartIndex; i < vertices.size(); i += 3) {
            indices.addInt(i + 0);
            indices.addInt(i + 1);
            indices.addInt(i + 2);
          }
          break;
        case 5: // GL_TRIANGLE_STRIP
          // Swap the last two indices of every other triangle to keep the winding consistent
          for (int i = primitiveStartIndex; i < vertices.size() - 2; i++) {
            indices.addInt(i + 0);
            // A triangle strip flips winding on every other triangle, so odd triangles swap their
            // last two indices. With primitiveStartIndex 0 and five vertices this emits (0,1,2),
            // (1,3,2) and (2,3,4), and all three triangles keep the orientation of the first one.
            indices.addInt(i + 1 + ((i - primitiveStartIndex) & 1));
            indices.addInt(i + 2 - ((i - primitiveStartIndex) & 1));
          }
          break;
        case 6: // GL_TRIANGLE_FAN
          // A fan shares its first vertex across all triangles. Five vertices starting at s give
          // (s,s+1,s+2), (s,s+2,s+3) and (s,s+3,s+4), which is vertex count minus two triangles.
          for (int i = primitiveStartIndex; i < vertices.size() - 2; i++) {
            indices.addInt(primitiveStartIndex);
            indices.addInt(i + 1);
            indices.addInt(i + 2);
          }
          break;
        default:
          sLogger.warn("Unsupported gl primitive type", primitiveMode);

      }
    }

    /**
     * Builds an Earth vertex array from the collected triangles and adds it to {@code vaDst}.
     */
    public void buildVertexArray(ArrayList<TLcdEarthIndexedVertexArray> vaDst, ILcdPoint aCoordOrigin, boolean aGenerateNormals) {
      if (vertices.isEmpty()) {
        return;
      }

      TLcdEarthIndexedVertexArray va = new TLcdEarthIndexedVertexArray();
      // 4: GL_TRIANGLES
      va.setPrimitiveType(4);
      // 10795: GL_T2F_N3F_V3F, 10791: GL_T2F_V3F
      va.setVertexFormat(aGenerateNormals ? 10795 : 10791);
      va.setCoordinateOrigin(aCoordOrigin);

      ArrayList<Vector3d> normals = null;
      if (aGenerateNormals) {
        int numVerts = vertices.size();
        // Each face normal is normalised before it is summed into its three vertices. Every
        // triangle therefore weighs equally regardless of its area, and the vertex normal is the
        // normalised average.
        int numTriangles = indices.size() / 3;
        normals = new ArrayList<Vector3d>(numVerts);
        for (int i = 0; i < numVerts; i++) {
          normals.add(new Vector3d());
        }
        TLcdXYZPoint p0T = new TLcdXYZPoint();
        TLcdXYZPoint p1T = new TLcdXYZPoint();
        TLcdXYZPoint p2T = new TLcdXYZPoint();
        Vector3d vs = new Vector3d();
        Vector3d vt = new Vector3d();
        Vector3d n = new Vector3d();
        for (int i = 0; i < numTriangles; i++) {
          int i0 = indices.getInt(3 * i + 0);
          int i1 = indices.getInt(3 * i + 1);
          int i2 = indices.getInt(3 * i + 2);
          try {
            geodeticToTarget.sourcePoint2destinationSFCT(vertices.get(i0), p0T);
            geodeticToTarget.sourcePoint2destinationSFCT(vertices.get(i1), p1T);
            geodeticToTarget.sourcePoint2destinationSFCT(vertices.get(i2), p2T);
          } catch (TLcdOutOfBoundsException e) {
            // ignore, as for the vertices below: the previous positions are kept
          }
          vs.set(p1T.getX() - p0T.getX(), p1T.getY() - p0T.getY(), p1T.getZ() - p0T.getZ());
          vt.set(p2T.getX() - p0T.getX(), p2T.getY() - p0T.getY(), p2T.getZ() - p0T.getZ());
          // Get cross product
          n.cross(vs, vt);
          double len = n.length();
          // A degenerate triangle with collinear or coincident points has a zero cross product. It
          // contributes nothing instead of dividing by zero.
          if (len > 0) {
            n.scale(1 / len);
          } else {
            n.set(0, 0, 0);
          }
          normals.get(i0).add(n);
          normals.get(i1).add(n);
          normals.get(i2).add(n);
        }
        for (int i = 0 ; i < numVerts; i++) {
          Vector3d currN = normals.get(i);
          double len = currN.length();
          // A vertex touched only by degenerate triangles keeps a zero normal rather than becoming
          // NaN.
          if (len > 0) {
            currN.scale(1 / len);
          } else {
            currN.set(0, 0, 0);
          }
        }
      }

      // Each vertex takes 2 texture floats plus 3 position floats, and 3 normal floats in between
      // when normals are generated. That is 8 floats per vertex with normals and 5 without,
      // matching the order of the puts below.
      FloatBuffer fb = FloatBuffer.allocate(vertices.size() * (aGenerateNormals ? 8 : 5));
      ILcd3DEditableBounds bounds = tileBoundsTarget.cloneAs3DEditableBounds();
      // The bounds are shrunk to zero size here and then moved onto the first vertex in the loop below.
      // The result therefore encloses exactly the emitted vertices, not the whole tile.
      bounds.setWidth(0);
      bounds.setHeight(0);
      bounds.setDepth(0);
      double tileBoundsX = tileBoundsGeodetic.getLocation().getX();
      double tileBoundsW = tileBoundsGeodetic.getWidth();
      double tileBoundsY = tileBoundsGeodetic.getLocation().getY();
      double tileBoundsH = tileBoundsGeodetic.getHeight();
      TLcdXYZPoint tmpPt = new TLcdXYZPoint();
      for (int i = 0; i < vertices.size(); i++) {
        ILcdPoint currPt = vertices.get(i);
        // The texture coordinate is the vertex's fractional position inside the geodetic tile. A
        // tile from lon 10 to 20 maps lon 12.5 to 0.25. Vertices in the clipping margin fall
        // slightly outside the range 0 to 1.
        fb.put((float) ((currPt.getX() - tileBoundsX) / tileBoundsW));
        fb.put((float) ((currPt.getY() - tileBoundsY) / tileBoundsH));
        try {
          // If the transformation fails, tmpPt keeps the previous vertex's position, and that
          // position is written for this vertex.
          geodeticToTarget.sourcePoint2destinationSFCT(currPt, tmpPt);
        } catch (TLcdOutOfBoundsException e) {
          if (sLogger.isTraceEnabled()) {
            sLogger.trace("Point " + currPt + " is not visible in target reference " + geodeticToTarget.getDestinationReference(), e);
          }
        }
        if (aGenerateNormals) {
          fb.put((float) normals.get(i).x);
          fb.put((float) normals.get(i).y);
          fb.put((float) normals.get(i).z);
        }
        fb.put((float) (tmpPt.getX() - aCoordOrigin.getX()));
        fb.put((float) (tmpPt.getY() - aCoordOrigin.getY()));
        fb.put((float) (tmpPt.getZ() - aCoordOrigin.getZ()));

        // Calculate the target bounds
        if (i == 0) {
          bounds.move3D(tmpPt);
        } else {
          bounds.setToIncludePoint3D(tmpPt);
        }
      }
      // Reset array list to remove references to produced objects
      vertices.clear();
      if (aGenerateNormals) {
        normals.clear();
      }
      va.setVertices(fb);
      va.setBounds(bounds);
      va.setIndices(IntBuffer.wrap(indices.toIntArray()));
      // Prepare indices array for next vertex array that will be generated for the same tile
      indices.clear();

      vaDst.add(va);

    }

    public int getNextIndex() {
      // This counts indices, not vertices. For the fill coverage the object start positions stored
      // by createGeometryTile are therefore offsets into the index buffer, while the outline coverage
      // records whatever the vertex array builder reports.
      return indices.size();
    }
  }

  private static class ZOffsetTraverser extends TransformingPathTraverser {
    private final double zOffset;

    public ZOffsetTraverser(ILcdGLGeneralPath path, boolean closeShapes, double zOffset) {
      super(path, new TLcdXYZPoint(), new TLcdXYZPoint(), closeShapes);
      this.zOffset = zOffset;
    }

    @Override
    protected void transform(ILcdPoint sourcePt, ILcd3DEditablePoint targetPt) {
      // Only Z is shifted. X and Y pass through unchanged.
      targetPt.move3D(
          sourcePt.getX(),
          sourcePt.getY(),
          sourcePt.getZ() + this.zOffset
      );
    }
  }

  private static class ExtrusionTraverser extends ALcdGLGeneralPathTraverser {
    private ArrayList<TLcdGLPath> contours;
    private TLcdGLPath currentContour;

    private boolean closeShapes;

    private double minZ;
    private double maxZ;

    private boolean firstPoint;
    private double previousX, previousY, previousZ;

    public ExtrusionTraverser(boolean closeShapes, double minZ, double maxZ) {
      contours = new ArrayList<TLcdGLPath>();
      this.closeShapes = closeShapes;
      this.minZ = minZ;
      this.maxZ = maxZ;
    }

    @Override
    protected void beginContour() {
      firstPoint = true;
      currentContour = new TLcdGLPath();
    }

    @Override
    protected void endContour() {
      // Closed shapes already added their quads in addPoint. The empty contour left over at the
      // end is dropped.
      if (!closeShapes) {
        contours.add(currentContour);
      }
    }

    @Override
    protected void addPoint(double aX, double aY, double aZ) {
      // For closed shapes each consecutive point pair becomes a wall quad from previousZ+minZ to
      // Z+maxZ. The first point only primes previousX/Y/Z.
      if (closeShapes) {
        if (firstPoint) {
          firstPoint = false;
        } else {
          currentContour.moveTo(previousX, previousY, previousZ + minZ);
          currentContour.lineTo(previousX, previousY, previousZ + maxZ);
          currentContour.lineTo(aX, aY, aZ + maxZ);
          currentContour.lineTo(aX, aY, aZ + minZ);
          currentContour.closePolygon();
          contours.add(currentContour);
          currentContour = new TLcdGLPath();
        }
        previousX = aX;
        previousY = aY;
        previousZ = aZ;
      } else {
        // Open shapes get one vertical segment per vertex. breakLine keeps these segments from
        // being joined to each other.
        currentContour.moveTo(aX, aY, aZ + minZ);
        currentContour.lineTo(aX, aY, aZ + maxZ);
        currentContour.breakLine();
      }
    }

    public List<? extends TLcdGLPath> getExtrusionPaths() {
      return contours;
    }
  }

  /**
   * A TLcdEarthObjectMappedIndexedVertexArray of points that also exposes its vertices
   * as an ILcdPointList.
   */
  private static class PointIndexedVertexArray extends TLcdEarthObjectMappedIndexedVertexArray implements ILcdPointList {
    private ILcdPoint[] points = null;

    public PointIndexedVertexArray() {
      // 0: GL_POINTS
      setPrimitiveType(0);
      // 10785: GL_V3F
      setVertexFormat(10785);
    }

    @Override
    public int getPointCount() {
      // The point count equals the number of indices, one per stored vertex.
      return getIndices().capacity();
    }

    @Override
    public ILcdPoint getPoint(int aIndex) throws IndexOutOfBoundsException {
      int vertexIndex = getIndices().get(aIndex) * 3;
      // Absolute points are built lazily on first access and then reused for the same index.
      if (points == null) {
        points = new ILcdPoint[getPointCount()];
      }
      ILcdPoint ret = points[aIndex];
      if (ret == null) {
        // Stored vertices are offsets, so the coordinate origin is added back here.
        points[aIndex] = ret = new TLcdXYZPoint(
            getCoordinateOrigin().getX() + getVertices().get(vertexIndex),
            getCoordinateOrigin().getY() + getVertices().get(vertexIndex + 1),
            getCoordinateOrigin().getZ() + getVertices().get(vertexIndex + 2)
        );
      }
      return ret;
    }
  }

}
