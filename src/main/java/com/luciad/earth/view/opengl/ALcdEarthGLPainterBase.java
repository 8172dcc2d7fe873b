package com.luciad.earth.view.opengl;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.view.util.TLcdEarthTileContext;
import com.luciad.internal.earth.tileset.util.ALinEarthCachingTileSet;
import com.luciad.internal.earth.tileset.util.TLinEarthSoftMemoryCachingTileSet;
import com.luciad.internal.util.TLinLogExceptionHandler;
import com.luciad.model.ILcdModelListener;
import com.luciad.model.TLcdModelChangedEvent;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.ILcdCache;
import com.luciad.util.ILcdExceptionHandler;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ALcdGLViewAdapter;
import com.luciad.view.opengl.ILcdGLCamera;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.TLcdGLViewEvent;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.util.ALcdGLDisposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import javax.vecmath.Vector3d;

/**
 * Abstract base class for painters that paint an object using an {@link ALcdEarthGLTiledClipmap}.
 * <p>
 * Derived classes have to provide the object's tile set via {@link #getTileSet}, choose the
 * tile set coverage via {@link #chooseTileSetCoverage}, and create the tiled clipmap via
 * {@link #createClipmap}. The subclasses call {@link #paintClipmap}, which
 * prepares the tiled clipmap by caching it in the GL context cache, optionally wrapping the tile
 * set in a soft memory caching tile set, and finally paints the tiled clipmap by calling {@link #paintClipmap(ALcdEarthGLTiledClipmap,
 * ILcdGLDrawable, Object, ILcdGLPaintMode, ILcdGLContext)}.
 * <p>
 * The soft memory tile set cache keeps tiles for the specified {@link #setUpdateInterval update
 * interval}.
 * <p>
 * The cached tiles are automatically {@link #invalidate(Object) invalidated} when the
 * object's model changes, if {@link #isInvalidateOnModelChange()} is enabled.
 * <p>
 * Subclasses can {@link #firePropertyChange(java.beans.PropertyChangeEvent) fire property change events}
 * about interesting changes. Property names are: <ul> <li>{@link #getClipCenterMode() clipCenterMode}</li>
 * <li>{@link #getQuality() quality}</li> <li>{@link #getClipRegionSize() clipRegionSize}</li>
 * <li>{@link #isRepaintViewWhenTileAvailable() repaintViewWhenTileAvailable}</li>
 * <li>{@link #isUpdateTiles() updateTiles}</li> </ul>
 *
 * @see ALcdEarthGLTiledClipmap
 * @see ALcdEarthGLTiledClipmapLevel
 * @see ILcdEarthTileSet
 * @see ILcdEarthTileSetCoverage
 */
public abstract class ALcdEarthGLPainterBase {

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger(ALcdEarthGLPainterBase.class);

  /**
   * This is the initial clip region size, compared against the clipmap's size in
   * hasMatchingClipRegionSize.
   */
  private static final int DEFAULT_CLIP_REGION_SIZE = 8;

  // world coordinates found by the last depth pick (NaN when unknown)
  private double[] pickedWorldX = new double[1];
  private double[] pickedWorldY = new double[1];
  private double[] pickedWorldZ = new double[1];

  // pitch factor between 0..1, (with 0 => looking vertically straight down and 1 => looking (nearly) horizontally)
  private double pitchFactor;

  // buffer members for speed only
  private Vector3d viewDirection = new Vector3d();
  private Vector3d upDirection = new Vector3d();

  private double quality = 0.5;
  private int clipRegionSize = DEFAULT_CLIP_REGION_SIZE;

  private TLcdXYZPoint clipCenter = new TLcdXYZPoint();
  private TLcdXYZPoint adaptiveCenter = new TLcdXYZPoint();

  private boolean softCachingEnabled = false;
  private long updateInterval = 60000L; // 60s * 1000ms
  private boolean allowOutdatedTiles = true;
  private ILcdExceptionHandler exceptionHandler = new TLinLogExceptionHandler(sLogger, "Exception occurred during tile retrieval");
  private PropertyChangeSupport fPropertyChangeSupport = new PropertyChangeSupport(this);
  private boolean asynchronousTileRequestAllowed = true;
  private boolean repaintViewWhenTileAvailable = true;
  private boolean updateTilesEnabled = true;
  private double altitudeExaggeration = 1.0;
  private ClipCenterMode clipCenterMode = ClipCenterMode.ADAPTIVE;
  private ALcdEarthGLTiledClipmap.ClipLevelMode clipLevelMode = ALcdEarthGLTiledClipmap.ClipLevelMode.PIXEL_DENSITY;

  /**
   * Enumeration for the validity of the tiles in the cache.
   */
  private enum TileState {
    /**
     * The tiles are valid.
     */
    VALID,

    /**
     * The tiles are marked as being outdated.
     */
    OUTDATED,

    /**
     * The tiles are marked as invalid.
     */
    INVALID
  }

  /**
   * Maintain the tile state for all TileSets used in this painter.
   * Weak keys so that this map does not prevent tile sets to be garbage-collected.
   */
  private final WeakHashMap<Object, TileState> tileStates = new WeakHashMap<Object, TileState>();

  /**
   * Cached keys (value) for tile sets (key). This map is used to look up associated ClipmapInfo objects that are stored
   * in the GL context's cache.
   */
  private final WeakHashMap<Object, Object> cacheKeys = new WeakHashMap<Object, Object>();

  /**
   * The ILcdGLContext caches in use (value) for tile sets (key).
   */
  private final WeakHashMap<Object, WeakReference<ILcdCache>> cacheRefs = new WeakHashMap<Object, WeakReference<ILcdCache>>();

  private boolean invalidateOnModelChange = true;

  /**
   * Starts with no pick, so the first ADAPTIVE paint centers on the reference point.
   */
  protected ALcdEarthGLPainterBase() {
    resetClipCenterPick();
  }

  public void addPropertyChangeListener(PropertyChangeListener aListener) {
    fPropertyChangeSupport.addPropertyChangeListener(aListener);
  }

  public void removePropertyChangeListener(PropertyChangeListener aListener) {
    fPropertyChangeSupport.removePropertyChangeListener(aListener);
  }

  protected void firePropertyChange(PropertyChangeEvent aEvent) {
    fPropertyChangeSupport.firePropertyChange(aEvent);
  }

  protected void firePropertyChange(String aPropertyName, boolean aOldValue, boolean aNewValue) {
    fPropertyChangeSupport.firePropertyChange(aPropertyName, aOldValue, aNewValue);
  }

  protected void firePropertyChange(String aPropertyName, int aOldValue, int aNewValue) {
    fPropertyChangeSupport.firePropertyChange(aPropertyName, aOldValue, aNewValue);
  }

  protected void firePropertyChange(String aPropertyName, Object aOldValue, Object aNewValue) {
    fPropertyChangeSupport.firePropertyChange(aPropertyName, aOldValue, aNewValue);
  }

  /**
   * Returns the mode for determining the center of the tiled clipmap.
   *
   * @return the mode for determining the center of the tiled clipmap.
   */
  public ClipCenterMode getClipCenterMode() {
    return clipCenterMode;
  }

  /**
   * Sets the mode for determining the center of the tiled clipmap.
   *
   * @param aClipCenterMode the mode for determining the center of the tiled clipmap.
   *
   * @throws NullPointerException If the specified <code>aClipCenterMode</code> is <code>null</code>.
   */
  public void setClipCenterMode(ClipCenterMode aClipCenterMode) {
    if (aClipCenterMode == null) {
      throw new NullPointerException();
    }
    // The stored pick only describes the previous mode's frame, so it is cleared when the mode
    // actually changes. Setting the same mode keeps it. In that case PropertyChangeSupport also
    // sends no event, since old and new are equal.
    if (clipCenterMode != aClipCenterMode) {
      resetClipCenterPick();
    }
    ClipCenterMode oldValue = clipCenterMode;
    clipCenterMode = aClipCenterMode;
    firePropertyChange(new PropertyChangeEvent(this, "clipCenterMode", oldValue, aClipCenterMode));
  }

  public ALcdEarthGLTiledClipmap.ClipLevelMode getClipLevelMode() {
    return clipLevelMode;
  }

  public void setClipLevelMode(ALcdEarthGLTiledClipmap.ClipLevelMode aClipLevelMode) {
    if (aClipLevelMode == null) {
      throw new NullPointerException();
    }
    clipLevelMode = aClipLevelMode;
  }

  private void resetClipCenterPick() {
    // NaN in any coordinate means there is no usable pick. ADAPTIVE then centers on the camera
    // reference point.
    pickedWorldX[0] = pickedWorldY[0] = pickedWorldZ[0] = Double.NaN;
    pitchFactor = 0;
  }

  /**
   * View listener used by {@code ClipCenterMode.ADAPTIVE}: after rendering, it reads the depth buffer
   * at two points on the vertical center line of the view and stores the nearest world point.
   */
  private static class DepthPickListener extends ALcdGLViewAdapter {
    private float[] depthBuffer = new float[1];
    private final double pitchFactor;
    private final double[] pickedWorldX;
    private final double[] pickedWorldY;
    private final double[] pickedWorldZ;

    /**
     * The one-element arrays are the painter's own arrays, shared by reference. The listener
     * writes its result back through them without holding a reference to the painter. The pitch
     * factor is copied, so later changes do not affect a pending pick.
     */
    public DepthPickListener(double aPitchFactor, double[] aWorldX, double[] aWorldY, double[] aWorldZ) {
      pitchFactor = aPitchFactor;
      pickedWorldX = aWorldX;
      pickedWorldY = aWorldY;
      pickedWorldZ = aWorldZ;
    }

    @Override
    public void postRender(TLcdGLViewEvent aEvent) {
      ILcdGLView view = aEvent.getView();

      // Read z-value along the view vertical line segment at the picking location
      ILcdGL gl = view.getGLDrawable().getGL();
      int x = view.getWidth() / 2;

      int y;
      int y1;
      int y2;
      float z1;
      float z2;
      // Worked example: with a height of 600 and pitchFactor 0.5, the offset is (int)(0.5 * 299) =
      // 149, so y1 = 151 and y2 = 449. At pitchFactor 0 both rows are the center row 300. At
      // pitchFactor 1 they are rows 1 and 599, one pixel inside each edge.
      int vh = view.getHeight();
      // 6402 = GL_DEPTH_COMPONENT, 5126 = GL_FLOAT
      y1 = vh / 2 - (int) (pitchFactor * (vh / 2 - 1));
      gl.glReadPixels(x, y1, 1, 1, 6402, 5126, depthBuffer);
      z1 = depthBuffer[0];
      y2 = vh / 2 + (int) (pitchFactor * (vh / 2 - 1));
      gl.glReadPixels(x, y2, 1, 1, 6402, 5126, depthBuffer);
      z2 = depthBuffer[0];

      // Keeps the row with the smaller depth value, so the point nearer to the camera wins.
      y = z1 < z2 ? y1 : y2;
      float z = z1 < z2 ? z1 : z2;

      // A depth of 1 or more is at the far plane, so no surface was hit at either row. NaN then
      // marks the pick as unknown, and the next paint falls back to the camera reference point.
      if (z < 1f) {
        TLcdXYZPoint wp = new TLcdXYZPoint();
        view.getCamera().getViewXYZWorldTransformation().viewPoint2WorldSFCT(new TLcdXYZPoint(x, y, z), wp);
        pickedWorldX[0] = wp.getX();
        pickedWorldY[0] = wp.getY();
        pickedWorldZ[0] = wp.getZ();
      } else {
        pickedWorldX[0] = pickedWorldY[0] = pickedWorldZ[0] = Double.NaN;
      }
      // view listener only needs to be called once
      view.removeViewListener(this);
    }
  }

  /**
   * Disposable holder of a tiled clipmap and its optional soft memory caching tile set,
   * stored in the GL context's cache.
   */
  private static class ClipmapInfo extends ALcdGLDisposable {
    private final ALcdEarthGLTiledClipmap clipmap;
    private final TLinEarthSoftMemoryCachingTileSet softMemoryCachingTileSet;

    public ClipmapInfo(ALcdEarthGLTiledClipmap aClipmap,
                       ILcdGLDrawable aGLDrawable,
                       TLinEarthSoftMemoryCachingTileSet aSoftMemoryCachingTileSet) {
      clipmap = aClipmap;
      softMemoryCachingTileSet = aSoftMemoryCachingTileSet;
      setGLDrawable(aGLDrawable);
    }

    /**
     * Disposing the cached entry also drops the tiles held by its soft memory cache.
     */
    @Override
    protected void doDispose(ILcdGLDrawable aGLDrawable) {
      clipmap.dispose(aGLDrawable);
      if (softMemoryCachingTileSet != null) {
        softMemoryCachingTileSet.clearCache();
      }
    }

    public ALcdEarthGLTiledClipmap getClipmap() {
      return clipmap;
    }

    public boolean isSoftCachingEnabled() {
      return softMemoryCachingTileSet != null;
    }

    public ALinEarthCachingTileSet getSoftMemoryCachingTileSet() {
      return softMemoryCachingTileSet;
    }
  }

  /**
   * {@code ILcdModelListener} that ensures the tiles in the cache are marked invalid.
   * It removes itself once the painter or the painted object is gone.
   */
  private static class PainterModelListener implements ILcdModelListener {

    /**
     * Weak references keep this listener, which the model holds, from keeping the painter or the
     * painted object alive.
     */
    private final WeakReference<Object> targetRef;
    private final WeakReference<ALcdEarthGLPainterBase> painterRef;

    public PainterModelListener(ALcdEarthGLPainterBase aPainter, Object aObject) {
      targetRef = new WeakReference<Object>(aObject);
      painterRef = new WeakReference<ALcdEarthGLPainterBase>(aPainter);
    }

    @Override
    public void modelChanged(TLcdModelChangedEvent aEvent) {
      Object object = targetRef.get();
      ALcdEarthGLPainterBase painter = painterRef.get();
      if (object != null && painter != null) {
        // Only invalidates when isInvalidateOnModelChange() is enabled at the time of the event.
        if (painter.isInvalidateOnModelChange() && ((aEvent.getCode() & TLcdModelChangedEvent.ALL_OBJECTS_CHANGED) != 0 || (aEvent.retrieveChange(object) & TLcdModelChangedEvent.OBJECT_CHANGED) != 0)) {
          painter.invalidate(object);
        }
      } else {
        // The listener unregisters itself only on the first model event after the painter or
        // object is collected. Until then it stays registered.
        aEvent.getModel().removeModelListener(this);
        targetRef.clear();
        painterRef.clear();
      }
    }
  }

  /**
   * Chooses the center of the tiled clipmap, in model coordinates, according to the
   * {@link #getClipCenterMode() clip center mode}.
   */
  protected void chooseClipCenter(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcd3DEditablePoint aCenterSFCT) {
    ClipCenterMode mode = getClipCenterMode();
    // If a point cannot be converted to model coordinates, aCenterSFCT is left untouched. The clip
    // center then stays where the previous paint put it.
    try {
      if (mode == ClipCenterMode.ADAPTIVE) {

        // Compute the view-direction and up-direction
        // and the angle between viewDirection and upDirection
        ILcdGLCamera camera = aContext.getView().getCamera();
        ILcdPoint eye = camera.getEyePoint();
        ILcdPoint ref = camera.getReferencePoint();
        viewDirection.set(ref.getX() - eye.getX(), ref.getY() - eye.getY(), ref.getZ() - eye.getZ());
        viewDirection.normalize();

        ILcdXYZWorldReference worldRef = aContext.getModelXYZWorldTransformation().getXYZWorldReference();
        // Compute the normalized up-direction
        if (worldRef instanceof TLcdGeocentricReference) {
          // In a geocentric world, up is the direction from the earth's center (the origin)
          // through the eye. Any other world reference uses +Z as up.
          upDirection.set(eye.getX(), eye.getY(), eye.getZ());
          upDirection.normalize();
        } else {
          upDirection.set(0, 0, 1);
        }

        // Compute angle alpha between the down-direction and view-direction,
        // limited to (0..pi/2)
        double viewVerticalProj = viewDirection.dot(upDirection);
        // Acos of the negated dot product is the angle between the view direction and straight
        // down. Angles past pi/2 are mirrored, so looking up by some angle counts the same as
        // looking down by it. Example: 60 degrees gives (60/75)^4 ≈ 0.41, 37.5 degrees gives
        // 0.0625, and 75 degrees or more gives 1.
        double alpha = Math.acos(-viewVerticalProj);
        if (alpha > Math.PI / 2) {
          alpha = Math.PI - alpha;
        }
        if (alpha < 0) {
          alpha = 0;
        }

        // Map the angle to 0 (=looking vertically straight down) .. 1 (=75 degrees or more from straight down),
        // using a power of 4.
        pitchFactor = Math.max(0, Math.min(1, Math.pow(alpha / Math.toRadians(75), 4)));

        // Prepare a view listener to do the read-pixel picking in the depth buffer after the clipmap is rendered.
        aContext.getView().addViewListener(new DepthPickListener(pitchFactor, pickedWorldX, pickedWorldY, pickedWorldZ));

        // If the previous depth pick found a world point, move the clip center there.
        // Otherwise, move the clip center to the reference point.
        if (!Double.isNaN(pickedWorldX[0]) && !Double.isNaN(pickedWorldY[0]) && !Double.isNaN(pickedWorldZ[0])) {
          // The pick read here comes from the depth buffer of the previous frame. The listener
          // added above only fills the arrays after this frame is rendered, so the adaptive center
          // always lags one paint behind.
          adaptiveCenter.move3D(pickedWorldX[0], pickedWorldY[0], pickedWorldZ[0]);
        } else {
          adaptiveCenter.move3D(ref);
        }
        aContext.getModelXYZWorldTransformation().worldPoint2modelSFCT(adaptiveCenter, aCenterSFCT);
      } else if (mode == ClipCenterMode.REFERENCE_POINT) {
        aContext.getModelXYZWorldTransformation().worldPoint2modelSFCT(aContext.getView().getCamera().getReferencePoint(), aCenterSFCT);
      } else if (mode == ClipCenterMode.EYE_POINT) {
        aContext.getModelXYZWorldTransformation().worldPoint2modelSFCT(aContext.getView().getCamera().getEyePoint(), aCenterSFCT);
      }

    } catch (TLcdOutOfBoundsException e) {
      // ignore
      sLogger.debug("Unable to choose clipmap center", e);
    }
  }

  /**
   * Prepares the tiled clipmap for the given object, updates its center and paints it.
   *
   * @param aGLDrawable   the drawable to paint on
   * @param aObject       the object to be painted
   * @param aPaintMode    the paint mode
   * @param aContext      the GL-context for the drawable
   */
  protected final void paintClipmap(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    // A changed exaggeration factor marks every painted object as outdated or invalid. The tiles
    // are then rebuilt by prepareClipmapInfo below, which runs after the new factor is stored.
    double vScale = aContext.getView().getCamera().getAltitudeExaggerationFactor();
    // If the altitude exaggeration factor has changed, the tiles have to be updated again
    if (vScale != altitudeExaggeration) {
      if (isUpdateTiles()) {
        updateTiles();
      } else {
        invalidate();
      }
      altitudeExaggeration = vScale;
    }
    // Prepares the clipmap before choosing its center. The clipmap may be recreated here, and the
    // new one starts centered at 0,0.
    ClipmapInfo clipmapInfo = prepareClipmapInfo(aGLDrawable, aObject, aPaintMode, aContext);
    ALcdEarthGLTiledClipmap clipmap = clipmapInfo.getClipmap();

    // This must run before the clipmap is painted. In ADAPTIVE mode it registers a one-shot depth
    // pick listener, and that listener reads the depth buffer after this frame renders.
    chooseClipCenter(aGLDrawable, aObject, aPaintMode, aContext, clipCenter);

    // Center the clipmap on the chosen point (model coordinates)
    clipmap.setCenter(clipCenter.getX(), clipCenter.getY(), aGLDrawable, aObject, aPaintMode, aContext);
    // Only ADAPTIVE passes the height. In the other modes the clipmap's center height is not set
    // here.
    if (getClipCenterMode() == ClipCenterMode.ADAPTIVE) {
      clipmap.setCenterHeight(clipCenter.getZ());
    }

    paintClipmap(clipmap, aGLDrawable, aObject, aPaintMode, aContext);
  }

  /**
   * Used where no GL context is at hand. Returns null if the object was never painted or if its
   * context cache has been garbage-collected.
   */
  private synchronized ClipmapInfo findCachedClipmapInfo(Object aObject) {
    // Gather the GL context cache
    WeakReference<ILcdCache> cacheRef = cacheRefs.get(aObject);
    ILcdCache cache = cacheRef != null ? cacheRef.get() : null;

    return cache != null ? lookupClipmapInfo(aObject, cache) : null;
  }

  /**
   * The context cache is obtained per painter, so each painter instance has its own clipmap
   * entries.
   */
  private ClipmapInfo getClipmapInfo(Object aObject, ILcdGLContext aGLContext) {
    return lookupClipmapInfo(aObject, aGLContext.getCache(this));
  }

  /**
   * Returns null when no key exists for the object, when the cache is null, or when the cache no
   * longer holds the entry.
   */
  private synchronized ClipmapInfo lookupClipmapInfo(Object aObject, ILcdCache aCache) {
    Object key = cacheKeys.get(aObject);
    return key != null && aCache != null ? ((ClipmapInfo) aCache.getCachedObject(key)) : null;
  }

  /**
   * Each painted object gets its own fresh key object, so entries from different objects never
   * collide in the shared context cache. The cache itself is remembered weakly, so
   * findCachedClipmapInfo can reach it later without a GL context.
   */
  private synchronized void storeClipmapInfo(Object aObject, ILcdGLContext aGLContext, ClipmapInfo aClipmapInfo) {
    // Create the unique key object if necessary, then cache!
    Object key = cacheKeys.get(aObject);
    if (key == null) {
      key = new Object();
      cacheKeys.put(aObject, key);
    }
    ILcdCache cache = aGLContext.getCache(this);
    cacheRefs.put(aObject, new WeakReference<ILcdCache>(cache));
    cache.insertIntoCache(key, aClipmapInfo);
  }

  /**
   * Paints the given tiled clipmap for the given painter arguments.
   */
  protected void paintClipmap(ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    aClipmap.paint(aGLDrawable, aObject, aPaintMode, aContext);
  }

  /**
   * Returns a fully prepared clipmap info object for the given painter arguments.
   */
  private ClipmapInfo prepareClipmapInfo(ILcdGLDrawable aGLDrawable,
                                         Object aObject,
                                         ILcdGLPaintMode aPaintMode,
                                         ILcdGLContext aContext) {
    ClipmapInfo clipmapInfo = getClipmapInfo(aObject, aContext);
    ALcdEarthGLTiledClipmap clipmap = clipmapInfo != null ? clipmapInfo.getClipmap() : null;

    // Look up the state of the tiles in the given TileSet
    TileState state = tileStates.get(aObject);

    // Dispose the clipmap and any other cached resources
    // when the number of tiles in the clip region has changed,
    // or the soft-caching-enabled flag has changed.
    // When the state is null, the clipmap info is just fetched
    // from the cache, so we should also make sure
    // the clipmap info object is not stale.
    if (clipmap != null) {
      if (!hasMatchingClipRegionSize(clipmap) ||
          clipmapInfo.isSoftCachingEnabled() != isSoftCachingEnabled() ||
          state == null) {
        // Clears the caches first, while the old ClipmapInfo is still in the context cache. This
        // is needed because invalidate looks up its soft memory caching tile set by object. Then
        // the GL resources are released.
        invalidate(clipmap, aGLDrawable, aObject, aPaintMode, aContext);
        clipmap.dispose(aGLDrawable);
        clipmap = null;
      }
    }

    // Re-create the clipmap
    if (clipmap == null) {
      ILcdEarthTileSet tileSet = getTileSet(aGLDrawable, aObject, aPaintMode, aContext);
      TLinEarthSoftMemoryCachingTileSet softMemoryCachingTileSet = null;
      if (isSoftCachingEnabled()) {
        // The soft memory cache wraps the tile set returned by getTileSet. It is created only when
        // the clipmap is recreated, so toggling soft caching forces a recreation (see the check
        // above).
        softMemoryCachingTileSet = new TLinEarthSoftMemoryCachingTileSet(tileSet, getUpdateInterval());
        softMemoryCachingTileSet.setAllowOutDatedTiles(isAllowOutdatedTiles());
        // The exception handler is passed on only when outdated tiles are allowed. Otherwise the
        // soft cache gets null.
        softMemoryCachingTileSet.setExceptionHandler(isAllowOutdatedTiles() ? getExceptionHandler(): null);
        tileSet = softMemoryCachingTileSet;
      }
      ILcdEarthTileSetCoverage coverage = chooseTileSetCoverage(tileSet);
      clipmap = createClipmap(tileSet, coverage, isUpdateTiles());
      // Some center is needed before the clipmap is stored. The real one is set by paintClipmap
      // right after this method returns.
      clipmap.setCenter(0, 0, aGLDrawable, aObject, aPaintMode, aContext); // initial center does not matter yet
      clipmapInfo = new ClipmapInfo(clipmap, aGLDrawable, softMemoryCachingTileSet);
      storeClipmapInfo(aObject, aContext, clipmapInfo);

      // Add a listener to make sure any change to the painted object
      // invalidates part or all of the tiled clipmap
      if (state == null) {
        // The model listener is registered only when the object has no tile state yet. This is the
        // case on its first paint here, or after its entry has been lost.
        aContext.getLayer().getModel().addModelListener(new PainterModelListener(this, aObject));
      }

      // Initialize tile state to valid
      tileStates.put(aObject, TileState.VALID);
    }

    // If the state is invalid mark all the tiles in the cache as being invalid
    if (tileStates.get(aObject) == TileState.INVALID) {
      // INVALID is handled before OUTDATED, and each branch resets the state to VALID, so at most
      // one of the two runs per paint.
      invalidate(clipmap, aGLDrawable, aObject, aPaintMode, aContext);
      tileStates.put(aObject, TileState.VALID);
    }

    // If the state is outdated mark all the tiles in the cache as being outdated
    if (tileStates.get(aObject) == TileState.OUTDATED) {
      updateTiles(clipmap, aGLDrawable, aObject, aPaintMode, aContext);
      tileStates.put(aObject, TileState.VALID);
    }

    // Update settings
    long lifeTime = getUpdateInterval();
    // These settings are pushed to the clipmap and every level on each paint. Setter changes
    // therefore take effect on the next paint without recreating the clipmap. Only a changed clip
    // region size or soft caching flag forces recreation.
    if (clipmapInfo.isSoftCachingEnabled()) {
      clipmapInfo.getSoftMemoryCachingTileSet().setCacheEntryLifeTime(lifeTime);
      clipmapInfo.getSoftMemoryCachingTileSet().setAllowOutDatedTiles(isAllowOutdatedTiles());
      clipmapInfo.getSoftMemoryCachingTileSet().setExceptionHandler(isAllowOutdatedTiles() ? getExceptionHandler(): null);
    }
    clipmap.setQuality(getQuality());
    clipmap.setClipLevelMode(getClipLevelMode());
    for (int i = 0; i < clipmap.getLevelCount(); i++) {
      ALcdEarthGLTiledClipmapLevel level = clipmap.getLevel(i);
      level.setAsynchronousTileRequestAllowed(isAsynchronousTileRequestAllowed());
      level.setRepaintViewWhenTileAvailable(isRepaintViewWhenTileAvailable());
      level.setUpdateTiles(isUpdateTiles());
      level.setUpdateInterval(lifeTime);
      level.setAllowOutdatedTiles(isAllowOutdatedTiles());
      level.setExceptionHandler(getExceptionHandler());
    }

    return clipmapInfo;
  }

  /**
   * Invalidates the cache(s) and removes the cached tiles.
   */
  protected void invalidate(ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    // Clears the clipmap's own tiles and also the soft memory cache registered for the object in
    // this context, if there is one.
    aClipmap.clearCache();

    // Find cached clip map info for a context
    ClipmapInfo clipmapInfo = getClipmapInfo(aObject, aContext);
    if (clipmapInfo != null && clipmapInfo.isSoftCachingEnabled()) {
      clipmapInfo.getSoftMemoryCachingTileSet().clearCache();
    }
  }

  /**
   * Updates the cached tiles.
   */
  protected void updateTiles(ALcdEarthGLTiledClipmap aClipmap, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    // Marks the clipmap's tiles for refresh, and the soft memory cache's tiles too when soft
    // caching is enabled for this object's entry.
    aClipmap.updateTiles();

    // Find cached clip map info for a context
    ClipmapInfo clipmapInfo = getClipmapInfo(aObject, aContext);
    if (clipmapInfo != null && clipmapInfo.isSoftCachingEnabled()) {
      clipmapInfo.getSoftMemoryCachingTileSet().updateCachedTiles();
    }
  }

  /**
   * The clipmap keeps the region size it was created with. A mismatch after setClipRegionSize
   * makes prepareClipmapInfo recreate it on the next paint.
   */
  private boolean hasMatchingClipRegionSize(ALcdEarthGLTiledClipmap aClipmap) {
    return aClipmap.getClipRegionSize() == clipRegionSize;
  }

  /**
   * Returns the tile set of the object that is to be painted. By default, the 'object' is treated
   * as the tile set itself.
   *
   * @param aGLDrawable An {@code ILcdGLDrawable}
   * @param aObject     The object to be painted
   * @param aPaintMode  An {@code ILcdGLPaintMode} for the painting
   * @param aContext    An {@code ILcdGLContext} for the painting
   *
   * @return the tile set to be painted and cached, treats <code>aObject</code> as the tile set by default
   */
  protected ILcdEarthTileSet getTileSet(ILcdGLDrawable aGLDrawable,
                                        Object aObject,
                                        ILcdGLPaintMode aPaintMode,
                                        ILcdGLContext aContext) {
    // Throws ClassCastException when aObject is not an ILcdEarthTileSet, so subclasses painting
    // other objects must override this.
    return (ILcdEarthTileSet) aObject;
  }

  /**
   * Chooses the way to cover the specified <code>aTileSet</code> with tiles.
   */
  protected abstract ILcdEarthTileSetCoverage chooseTileSetCoverage(ILcdEarthTileSet aTileSet);

  /**
   * Creates a new {@code ALcdEarthGLTiledClipmap}.
   */
  protected abstract ALcdEarthGLTiledClipmap createClipmap(ILcdEarthTileSet aTileSet,
                                                           ILcdEarthTileSetCoverage aTileSetCoverage,
                                                           boolean aUpdateTiles);

  /**
   * Returns the quality with which objects are rendered, as a fraction between 0 and 1.
   *
   * @return the quality.
   */
  public double getQuality() {
    return quality;
  }

  /**
   * Sets the quality with which texture tiles are rendered, relative to the original. A smaller quality speeds up rendering but degrades the appearance.
   *
   * @param aQuality the quality (value between 0 and 1). Default = 0.5
   */
  public void setQuality(double aQuality) {
    // The doubles are boxed, so this uses the Object overload. PropertyChangeSupport sends no
    // event when the old and new values are equal.
    double oldQ = quality;
    quality = aQuality;
    firePropertyChange("quality", oldQ, quality);
  }

  public int getClipRegionSize() {
    return clipRegionSize;
  }

  /**
   * A new size only takes effect when prepareClipmapInfo recreates the clipmap on the next paint.
   */
  public void setClipRegionSize(int aClipRegionSize) {
    int oldS = clipRegionSize;
    clipRegionSize = aClipRegionSize;
    firePropertyChange("clipRegionSize", oldS, clipRegionSize);
  }

  public boolean isSoftCachingEnabled() {
    return softCachingEnabled;
  }

  /**
   * Takes effect on the next paint, where a mismatch with the cached clipmap forces its
   * recreation.
   */
  public void setSoftCachingEnabled(boolean aSoftCachingEnabled) {
    softCachingEnabled = aSoftCachingEnabled;
  }

  /**
   * Sets the minimum time after which the tiles should be refreshed in the cache.
   *
   * @param aTime the update interval in milliseconds
   *
   * @throws IllegalArgumentException if <code>aTime</code> is negative
   */
  public void setUpdateInterval(long aTime) {
    // Zero is accepted, while negative values are rejected.
    if (aTime < 0l) {
      throw new IllegalArgumentException("The update interval cannot be negative");
    }
    updateInterval = aTime;
  }

  /**
   * Returns the minimum time after which the tiles should be refreshed in the cache.
   *
   * @return the update interval in milliseconds
   */
  public long getUpdateInterval() {
    return updateInterval;
  }

  /**
   * Returns whether tiles that are out of date can still be used in case updating them fails.
   *
   * @return whether tiles that are out of date can still be used in case updating them fails.
   */
  public boolean isAllowOutdatedTiles() {
    return allowOutdatedTiles;
  }

  /**
   * Sets whether tiles that are out of date can still be used in case updating them fails.
   */
  public void setAllowOutdatedTiles(boolean aAllowOutdatedTiles) {
    allowOutdatedTiles = aAllowOutdatedTiles;
  }

  /**
   * Returns the exception handler that will receive any exceptions that occurred during tile
   * retrieval.
   */
  public ILcdExceptionHandler getExceptionHandler() {
    return exceptionHandler;
  }

  /**
   * Sets the new exception handler that will receive any exceptions that occurred during the
   * tile retrieval.
   *
   * @param aExceptionHandler the exception handler, this may be {@code null}.
   */
  public void setExceptionHandler(ILcdExceptionHandler aExceptionHandler) {
    exceptionHandler = aExceptionHandler;
  }

  /**
   * Returns whether changes to the object repainted by this painter invalidate the cached tiles.
   *
   * @return whether changes to the properties of the object to be painted invalidate the cached tiles.
   * @see #invalidate(Object)
   */
  public boolean isInvalidateOnModelChange() {
    return invalidateOnModelChange;
  }

  /**
   * Sets whether changes to the objects to be painted by this painter invalidate the cached data.
   *
   * @param aInvalidateOnModelChange whether changes to the objects to be painted by this painter invalidate the cached data.
   * @see #invalidate(Object)
   */
  public void setInvalidateOnModelChange(boolean aInvalidateOnModelChange) {
    invalidateOnModelChange = aInvalidateOnModelChange;
  }

  /**
   * Invalidates the cached tiles.
   */
  public void invalidate() {
    // Loops over a snapshot of the keys, because the map is modified while iterating.
    ArrayList<Object> objects = new ArrayList<Object>(tileStates.keySet());
    for (Object object : objects) {
      invalidate(object);

    }
  }

  /**
   * Invalidates the cached tiles for the object.
   * Property changes in the object can cause the tiles to become out of date.
   *
   * @param aObject the object to be painted
   */
  public void invalidate(Object aObject) {
    // Only marks the state; the caches are cleared on the next paint of the object. Objects not
    // yet painted by this painter are ignored.
    setTileState(aObject, TileState.INVALID);
  }

  /**
   * Updates all cached tiles.
   * Changing internal model behaviours might make it necessary to refetch or recompute the cached tiles.
   */
  public void updateTiles() {
    ArrayList<Object> objects = new ArrayList<Object>(tileStates.keySet());
    for (Object object : objects) {
      updateTiles(object);
    }
  }

  /**
   * Updates the tiles for the given object.
   * Changing internal model behaviours might make it necessary to refetch or recompute the cached tiles.
   *
   * @param aObject the object to be painted
   */
  public void updateTiles(Object aObject) {
    setTileState(aObject, TileState.OUTDATED);
  }

  private void setTileState(Object aObject,
                            TileState aState) {
    // Only update the state if the object is currently maintained by this painter
    // so that we do not prematurely mark the state for objects that are not in the
    // cache yet as out of date. Otherwise, the validation
    // will fail immediately the first time the object is painted.
    if (tileStates.containsKey(aObject)) {
      tileStates.put(aObject, aState);
    }
  }

  public boolean isAsynchronousTileRequestAllowed() {
    return asynchronousTileRequestAllowed;
  }

  public void setAsynchronousTileRequestAllowed(boolean aAsynchronousTileRequestAllowed) {
    asynchronousTileRequestAllowed = aAsynchronousTileRequestAllowed;
  }

  public boolean isRepaintViewWhenTileAvailable() {
    return repaintViewWhenTileAvailable;
  }

  public void setRepaintViewWhenTileAvailable(boolean aRepaintViewWhenTileAvailable) {
    boolean oldValue = repaintViewWhenTileAvailable;
    repaintViewWhenTileAvailable = aRepaintViewWhenTileAvailable;
    firePropertyChange(new PropertyChangeEvent(this, "repaintViewWhenTileAvailable", oldValue, aRepaintViewWhenTileAvailable));
  }

  public boolean isUpdateTiles() {
    return updateTilesEnabled;
  }

  public void setUpdateTiles(boolean aUpdateTiles) {
    boolean oldValue = updateTilesEnabled;
    updateTilesEnabled = aUpdateTiles;
    firePropertyChange(new PropertyChangeEvent(this, "updateTiles", oldValue, aUpdateTiles));
  }

  /**
   * Returns the {@code TLcdEarthTileContext} that is currently attached to the given object.
   *
   * @param aObject The object to be painted
   *
   * @return the {@code TLcdEarthTileContext}, {@code null} can be returned
   *         if there is no {@code ClipmapInfo} for the given object.
   */
  public TLcdEarthTileContext getTileContext(Object aObject) {
    ClipmapInfo clipmapInfo = findCachedClipmapInfo(aObject);
    if (clipmapInfo == null) {
      return null;
    }
    ALcdEarthGLTiledClipmap clipmap = clipmapInfo.getClipmap();
    return new TLcdEarthTileContext(
            clipmap.getTileSet(),
            clipmap.getTileSetCoverage(),
            clipmap.getTiles(),
            clipmap.getPendingTileCount());
  }

  /**
   * Defines the way in which the center of the clip region is determined.
   */
  public static class ClipCenterMode {
    /**
     * These are the only instances, since the constructor is private. This makes the ==
     * comparisons in chooseClipCenter and setClipCenterMode valid.
     */
    public static final ClipCenterMode EYE_POINT = new ClipCenterMode("Eye point");
    public static final ClipCenterMode REFERENCE_POINT = new ClipCenterMode("Reference point");
    public static final ClipCenterMode ADAPTIVE = new ClipCenterMode("Adaptive");

    private final String fName;

    private ClipCenterMode(String aName) {
      fName = aName;
    }

    public String toString() {
      return fName;
    }
  }
}
