package com.luciad.earth.tileset.opengl.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.opengl.ILcdGLAltitudeExaggerator;
import com.luciad.view.opengl.ILcdGLView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Earth TileSets that use this abstract class, can work with an altitude exaggeration factor.
 * It uses the altitude exaggeration settings of an ILcdGLView, so that all tiles coming from
 * the tileset will adhere to that altitude exaggeration factor.
 * <p/>
 * If you know that the altitude exaggeration settings of the view will not change, it is
 * safe to cache the parameters by invoking the {@link #setCacheAltitudeExaggerationParameters(boolean)} method
 * with the <code>true</code> value. If these parameters changed in the meantime, an explicit call to
 * {@link #invalidateCachedAltitudeExaggerationParameters()} has to be made. This method will clear
 * the cached parameters. A new retrieval of the parameters will lead to an
 * access to the <code>ILcdGLView</code> object to retrieve the new exaggerator.
 */
public abstract class ALcdEarthGLAltitudeExaggerationTileSet extends ALcdEarthTileSetWrapper {

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger(ALcdEarthGLAltitudeExaggerationTileSet.class);

  /**
   * Private key under which each produced tile stores its unexaggerated source and scale. Only
   * this instance can read those entries back.
   */
  private final Object cacheKey = new Object();
  /**
   * Held weakly so this tile set does not keep a disposed view alive. Once the view is collected,
   * tiles are no longer exaggerated.
   */
  private WeakReference<ILcdGLView> viewReference;

  private boolean cacheParameters;
  private AltitudeExaggerationParameters cachedParameters;

  /**
   * Constructor
   *
   * @param aDelegate The TileSet to which all calls will be delegated
   * @param aGLView   The GL view used for altitude exaggeration
   */
  public ALcdEarthGLAltitudeExaggerationTileSet(ILcdEarthTileSet aDelegate,
                                                ILcdGLView aGLView) {
    super(aDelegate);
    this.viewReference = new WeakReference<ILcdGLView>(aGLView);
    this.cacheParameters = false;
    this.cachedParameters = null;
  }

  /**
   * Indicates if the GL view's altitude exaggeration parameters are cached.
   *
   * @return True if the parameters will be cached.
   */
  public synchronized boolean isCacheAltitudeExaggerationParameters() {
    return this.cacheParameters;
  }

  /**
   * Sets if the GL view's altitude exaggeration parameters should be cached.
   * Cached altitude exaggeration parameters become outdated if
   * the altitude exaggeration settings have changed and
   * <code>invalidateCachedAltitudeExaggerationParameters</code> is not called.
   * Without caching, each time a tile is produced or updated, the altitude exaggeration
   * parameters of the assigned <code>ILcdGLView</code> are requested
   * (using <code>SwingUtilities.invokeAndWait()</code>).
   *
   * @param aCacheParameters True if the parameters should be cached.
   */
  public synchronized void setCacheAltitudeExaggerationParameters(boolean aCacheParameters) {
    this.cacheParameters = aCacheParameters;
    // Clearing on every toggle keeps a stale value from surviving when caching is switched off and
    // later back on.
    invalidateCachedAltitudeExaggerationParameters();
  }

  /**
   * Invalidates the cached GL view's altitude exaggeration parameters. This method
   * needs to be called when the GL view's altitude exaggeration parameters have changed.
   */
  public synchronized void invalidateCachedAltitudeExaggerationParameters() {
    this.cachedParameters = null;
  }

  /**
   * Updates the cached GL view's altitude exaggeration parameters. If the parameters
   * are not cached, this method does nothing.
   */
  public void updateCachedAltitudeExaggerationParameters() {
    // Invalidating first forces the next read to go to the view, and the result is stored because
    // caching is on.
    if (isCacheAltitudeExaggerationParameters()) {
      invalidateCachedAltitudeExaggerationParameters();
      getAltitudeExaggerationParameters();
    }
  }

  /**
   * Creates an equivalent ALcdEarthTile that is exaggerated with respect to the
   * specified {@link ILcdGLAltitudeExaggerator altitude exaggerator} and
   * camera altitude exaggeration factor.
   *
   * @param aEarthTile            The tile to exaggerate.
   * @param aAltitudeExaggerator  The {@link ILcdGLAltitudeExaggerator altitude exaggerator}.
   * @param aCamAltitudeExaggFact The camera altitude exaggeration factor.
   * @return An equivalent exaggerated tile.
   */
  protected abstract ALcdEarthTile exaggerateAltitude(ALcdEarthTile aEarthTile,
                                                      ILcdGLAltitudeExaggerator aAltitudeExaggerator,
                                                      double aCamAltitudeExaggFact);

  @Override
  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX,
                          long aTileY, ILcdGeoReference aGeoReference,
                          TLcdEarthTileFormat aFormat, TLcdEarthTileOperationMode aMode,
                          ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Wrapping the callback makes the asynchronous result reach the caller already exaggerated.
    super.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aMode, new ExaggeratingCallback(aCallback), aContext);
  }

  @Override
  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX,
                                   long aY, ILcdGeoReference aGeoReference,
                                   TLcdEarthTileFormat aFormat, Object aContext) throws IOException {
    ALcdEarthTile tile = super.produceTile(aCoverage, aLevel, aX, aY, aGeoReference, aFormat, aContext);
    // A null from the delegate is passed on as is, because applyExaggeration cannot tag a null
    // tile.
    if (tile != null) {
      return applyExaggeration(tile, getAltitudeExaggerationParameters());
    } else {
      return tile;
    }
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {

    // Tiles that were not produced here carry no info under cacheKey and fall back to a fresh
    // produceTile.
    TileExaggerationInfo unexaggeratedTileInfo = (TileExaggerationInfo) aTile.getCachedObject(cacheKey);
    if (unexaggeratedTileInfo != null) {
      // delegate to the original tile set.
      super.updateTile(unexaggeratedTileInfo.getUnexaggeratedTile(), aMode, new ExaggeratingUpdateCallback(aCallback, unexaggeratedTileInfo, aTile), aContext);
    } else {
      //we do not have a reference to the original tile. Calling produceTile will make
      //sure that the callback we got will be informed by a new exaggerated tile

      //the specified aTile will be used nowhere in the delegate chain.
      //in case the aTile is returned as is by the source (ie. no update necessary),
      //this will cause an infinite loop, as this code will be called again.
      //Therefore, aCallback.tileAvailable() will never be called with aTile as a parameter.
      produceTile(aTile.getTileSetCoverage(), aTile.getLevel(), aTile.getTileX(), aTile.getTileY(), aTile.getGeoReference(), aTile.getDataFormat(), aMode, aCallback, aContext);
    }
  }

  @Override
  public ALcdEarthTile updateTile(ALcdEarthTile aEarthTile, Object aContext) throws IOException {
    TileExaggerationInfo exaggeratedTileInfo =
        (TileExaggerationInfo) aEarthTile.getCachedObject(cacheKey);

    if (exaggeratedTileInfo != null) {
      ALcdEarthTile oldUnExaggeratedTile = exaggeratedTileInfo.getUnexaggeratedTile();
      ALcdEarthTile updatedTile = super.updateTile(oldUnExaggeratedTile, aContext);
      AltitudeExaggerationParameters params = getAltitudeExaggerationParameters();

      // Reuse the given tile only if the source did not change and the scale is unchanged. For
      // example, a tile exaggerated at 2.0 must be rebuilt once the camera factor becomes 3.0,
      // even though the source tile is identical.
      if ((updatedTile == oldUnExaggeratedTile) &&
          (params.getScale() == exaggeratedTileInfo.getScale())) {
        return aEarthTile;
      }
      return updatedTile != null ? applyExaggeration(updatedTile, params) : null;
    } else {
      //we do not have a reference to the original tile. Calling produceTile will make
      //sure that a new exaggerated tile (or null) will be returned.

      //the specified aTile will be used nowhere in the delegate chain.
      //in case the aTile is returned as is by the source (ie. no update necessary),
      //this will cause an infinite loop, as this code will be called again.
      //Therefore, null will never be returned for a non-null aTile.
      return produceTile(aEarthTile.getTileSetCoverage(), aEarthTile.getLevel(), aEarthTile.getTileX(), aEarthTile.getTileY(), aEarthTile.getGeoReference(), aEarthTile.getDataFormat(), aContext);
    }
  }

  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    // The same wrapper type is used here so that cancellation finds the matching request.
    // ExaggeratingCallback compares equal by its delegate, so a new wrapper matches the one made
    // in produceTile.
    super.cancelTile(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, new ExaggeratingCallback(aCallback), aContext);
  }

  /**
   * Returns the view's exaggerator and camera factor, or a cached copy when caching is on and a
   * copy exists. The view is read on the event dispatch thread, and the lock is not held during
   * that read, so a caller holding the lock while another thread waits on the EDT cannot deadlock
   * here.
   */
  private AltitudeExaggerationParameters getAltitudeExaggerationParameters() {
    synchronized (this) {
      if (isCacheAltitudeExaggerationParameters() && cachedParameters != null) {
        return cachedParameters;
      }
    }

    final AltitudeExaggerationParameters[] params = new AltitudeExaggerationParameters[1];
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ILcdGLView view = viewReference.get();
        if (view != null) {
          params[0] = new AltitudeExaggerationParameters(
              view.getAltitudeExaggerator(), view.getCamera().getAltitudeExaggerationFactor());
        } else {
          // With the view garbage collected, a scale of 1.0 makes applyExaggeration pass tiles
          // through unchanged. The same fallback, not cached, is used when the read is interrupted
          // or throws.
          params[0] = new AltitudeExaggerationParameters(null, 1.0);
        }
      }
    };
    try {
      // invokeAndWait may not be called from the event dispatch thread itself, so the read runs
      // directly there.
      if (SwingUtilities.isEventDispatchThread()) {
        runnable.run();
      } else {
        SwingUtilities.invokeAndWait(runnable);
      }
    } catch (InterruptedException e) {
      sLogger.warn("Interrupted while retrieving altitude exaggeration parameters", e);
      Thread.currentThread().interrupt();
      return new AltitudeExaggerationParameters(null, 1.0);
    } catch (InvocationTargetException e) {
      sLogger.warn("Error while retrieving altitude exaggeration parameters", e);
      return new AltitudeExaggerationParameters(null, 1.0);
    }

    // Another thread may have filled the cache while this one was reading the view. The first
    // stored value wins and is returned, so all callers see one set of parameters until the cache
    // is invalidated.
    synchronized (this) {
      if (isCacheAltitudeExaggerationParameters()) {
        if (cachedParameters == null) {
          cachedParameters = params[0];
        } else {
          params[0] = cachedParameters;
        }
      }
    }
    return params[0];
  }

  /**
   * Every tile leaving this tile set passes through here, even when the scale is 1.0 and the tile
   * is returned as is. This tags the tile, so a later update can find its unexaggerated source
   * instead of producing it again.
   */
  private ALcdEarthTile applyExaggeration(ALcdEarthTile aEarthTile, AltitudeExaggerationParameters aParams) {
    ALcdEarthTile ret = aEarthTile;
    if (aParams.getScale() != 1.0) {
      ret = exaggerateAltitude(
          aEarthTile, aParams.getAltitudeExaggerator(), aParams.getScale());
    }

    // Remember the unexaggerated tile and the scale used, so that updates can refer back to them.
    ret.insertIntoCache(cacheKey,
                        new TileExaggerationInfo(aParams.getScale(),
                                                 aEarthTile));

    return ret;
  }

  /*
   * A class to hold all altitude exaggeration parameters
   */
  private static class AltitudeExaggerationParameters {
    private final ILcdGLAltitudeExaggerator altitudeExaggerator;
    private final double scale;

    public AltitudeExaggerationParameters(ILcdGLAltitudeExaggerator aAltitudeExaggerator,
                                          double aScale) {
      altitudeExaggerator = aAltitudeExaggerator;
      scale = aScale;
    }

    public ILcdGLAltitudeExaggerator getAltitudeExaggerator() {
      return altitudeExaggerator;
    }

    public double getScale() {
      return scale;
    }
  }

  /*
   * A class to hold the information for a tile exaggerated with a given scale
   */
  private static class TileExaggerationInfo {
    private final double scale;
    private final ALcdEarthTile unexaggeratedTile;

    public TileExaggerationInfo(double aScale, ALcdEarthTile aUnexaggeratedTile) {
      this.scale = aScale;
      this.unexaggeratedTile = aUnexaggeratedTile;
    }

    public double getScale() {
      return scale;
    }

    public ALcdEarthTile getUnexaggeratedTile() {
      return unexaggeratedTile;
    }
  }

  /*
   * Callback that makes sure all tiles are passed to the delegate callback in altitude exaggerated form
   */
  private class ExaggeratingCallback implements ILcdEarthTileSetCallback {
    private final ILcdEarthTileSetCallback delegateCallback;

    public ExaggeratingCallback(ILcdEarthTileSetCallback aDelegateCallback) {
      delegateCallback = aDelegateCallback;
    }

    @Override
    public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
      delegateCallback.tileAvailable(
          applyExaggeration(aEarthTile, getAltitudeExaggerationParameters()), aContext);

    }

    @Override
    public void tileNotAvailable(int aLevel, long aTileX, long aTileY,
                                 ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference,
                                 TLcdEarthTileFormat aFormat, Object aContext, String aReason,
                                 Exception aException) {
      delegateCallback.tileNotAvailable(
          aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aContext, aReason, aException);
    }

    public ILcdEarthTileSetCallback getDelegateCallback() {
      return delegateCallback;
    }

    /**
     * Equality and hash follow the wrapped callback only. Two wrappers of one callback are
     * interchangeable, which cancelTile depends on.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || !(o instanceof ExaggeratingCallback)) {
        return false;
      }
      ExaggeratingCallback that = (ExaggeratingCallback) o;
      return delegateCallback.equals(that.delegateCallback);
    }

    @Override
    public int hashCode() {
      return delegateCallback.hashCode();
    }
  }

  /*
   * Callback that makes sure all tiles are passed to the delegate callback in altitude exaggerated form, in case
   * of calls to updateTile
   */
  private class ExaggeratingUpdateCallback extends ExaggeratingCallback {
    /**
     * Holds the source tile and scale recorded when the old tile was produced, to compare against
     * the update result.
     */
    private final TileExaggerationInfo unexaggeratedTileInfo;
    private final ALcdEarthTile exaggeratedTile;

    public ExaggeratingUpdateCallback(ILcdEarthTileSetCallback aDelegateCallback,
                                      TileExaggerationInfo aUnexaggeratedTileInfo,
                                      ALcdEarthTile aOldExaggeratedTile) {
      super(aDelegateCallback);
      this.unexaggeratedTileInfo = aUnexaggeratedTileInfo;
      this.exaggeratedTile = aOldExaggeratedTile;
    }

    @Override
    public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
      AltitudeExaggerationParameters params = getAltitudeExaggerationParameters();
      // The source returned the same tile at the same scale, so the earlier exaggerated tile is
      // handed on again instead of being rebuilt.
      if ((aEarthTile == unexaggeratedTileInfo.getUnexaggeratedTile()) &&
          (params.getScale() == unexaggeratedTileInfo.getScale())) {
        //optimization. The tile will remain the same.
        getDelegateCallback().tileAvailable(exaggeratedTile, aContext);
      } else {
        getDelegateCallback().tileAvailable(applyExaggeration(aEarthTile, params), aContext);
      }
    }
  }

}
