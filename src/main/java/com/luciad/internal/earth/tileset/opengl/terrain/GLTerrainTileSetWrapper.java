/*
 * Wraps an earth tile set so produced and updated tiles carry draping data: each tile goes through
 * a GeoTextureCoordinateFetcher and is re-wrapped in a DrapingTile that answers DRAPING_DATA_KEY
 * lookups with the result. Synchronous calls wrap the returned tile directly, while asynchronous
 * calls swap in a DrapingCallback that wraps tiles on delivery. Tiles coming in for an update are
 * first unwrapped to the underlying tile, and when the update yields that same tile the existing
 * wrapper is reused.
 */
package com.luciad.internal.earth.tileset.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.internal.earth.tileset.ILinEarthDerivedTile;
import com.luciad.internal.earth.tileset.TLinEarthTileWrapper;
import com.luciad.reference.ILcdGeoReference;

import java.io.IOException;

/**
 * <p>Wrapper for terrain tile sets. It makes sure draping tiles are returned
 * rather than regular tiles coming from the underlying tile set.</p>
 */
public class GLTerrainTileSetWrapper extends ALcdEarthTileSetWrapper {

  /**
   * Identity key: DrapingTile.getCachedObject compares with == and returns its DrapingData only
   * for this exact object.
   */
  public static final Object DRAPING_DATA_KEY = new Object();

  private final GeoTextureCoordinateFetcher fetcher;

  public GLTerrainTileSetWrapper(ILcdEarthTileSet aTileSet) {
    this(aTileSet, new GeoTextureCoordinateFetcher());
  }

  public GLTerrainTileSetWrapper(ILcdEarthTileSet aDelegate, GeoTextureCoordinateFetcher aGeoTextureCoordinateFetcher) {
    super(aDelegate);
    fetcher = aGeoTextureCoordinateFetcher;
  }

  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY, ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    // No previous tile exists here, so the callback gets null for both old tiles and wraps
    // whatever tile arrives.
    super.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aMode, new DrapingCallback(aCallback, null, null, fetcher), aContext);
  }

  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY, ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext) throws IOException {
    ALcdEarthTile tile = super.produceTile(aCoverage, aLevel, aX, aY, aGeoReference, aFormat, aContext);
    if (tile != null) {
      return wrap(tile, fetcher);
    }
    return null;
  }

  public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException {
    // Delegates with the underlying tile, not the wrapper. If the underlying set returns that same
    // tile, the caller's draping tile is returned unchanged so coordinates are not recomputed; a
    // different tile is wrapped afresh, and null stays null.
    ALcdEarthTile originalTile = unwrap(aTile);
    ALcdEarthTile updatedTile = super.updateTile(originalTile, aContext);
    if (updatedTile != null) {
      if (updatedTile != originalTile) {
        return wrap(updatedTile, fetcher);
      } else {
        return aTile;
      }
    }
    return null;
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    ALcdEarthTile originalTile = unwrap(aTile);
    // Keeps both the caller's draping tile and its original so the callback can hand back the
    // existing wrapper when the update delivers the unchanged original.
    super.updateTile(originalTile, aMode, new DrapingCallback(aCallback, aTile, originalTile, fetcher), aContext);
  }

  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, ILcdEarthTileSetCallback aCallback, Object aContext) {
    // A fresh callback works here because DrapingCallback equality depends only on the wrapped
    // delegate, so it equals the one created in produceTile for the same callback.
    super.cancelTile(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, new DrapingCallback(aCallback, null, null, fetcher), aContext);
  }

  private static ALcdEarthTile unwrap(ALcdEarthTile aDrapingTile) {
    // The argument must implement ILinEarthDerivedTile, else the cast throws ClassCastException.
    return ((ILinEarthDerivedTile) aDrapingTile).getOriginalTile();
  }

  private static ALcdEarthTile wrap(ALcdEarthTile aTile, GeoTextureCoordinateFetcher aGeoTextureCoordinateFetcher) {
    // Computed once and shared by both wrappers. A tile that is its own minimal tile needs one
    // wrapper; otherwise the minimal tile is wrapped too and passed to the two-tile constructor,
    // so both expose the same DrapingData.
    GeoTextureCoordinateFetcher.DrapingData coordinates = aGeoTextureCoordinateFetcher.computeCoordinates(aTile);
    ALcdEarthTile minimalTile = aTile.getMinimalTile();
    if (minimalTile == aTile) {
      return new DrapingTile(minimalTile, coordinates);
    } else {
      return new DrapingTile(aTile, new DrapingTile(minimalTile, coordinates), coordinates);
    }
  }

  private static class DrapingTile extends TLinEarthTileWrapper {

    private final GeoTextureCoordinateFetcher.DrapingData data;

    public DrapingTile(ALcdEarthTile aDelegate, GeoTextureCoordinateFetcher.DrapingData aDrapingData) {
      super(aDelegate);
      data = aDrapingData;
    }

    public DrapingTile(ALcdEarthTile aDelegate, ALcdEarthTile aMinimalTile, GeoTextureCoordinateFetcher.DrapingData aDrapingData) {
      super(aDelegate, aMinimalTile);
      data = aDrapingData;
    }

    public Object getCachedObject(Object aKey) {
      // Only the shared DRAPING_DATA_KEY instance yields the data; every other key goes to the
      // wrapped tile's cache.
      if (aKey == DRAPING_DATA_KEY) {
        return data;
      } else {
        return super.getCachedObject(aKey);
      }
    }
  }

  private static class DrapingCallback implements ILcdEarthTileSetCallback {

    private final ILcdEarthTileSetCallback delegate;
    /**
     * Both null for produce and cancel requests; for updates, the caller's wrapper and the tile it
     * wraps.
     */
    private final ALcdEarthTile drapingTile;
    private final ALcdEarthTile oldTile;
    private final GeoTextureCoordinateFetcher fetcher;

    private DrapingCallback(ILcdEarthTileSetCallback aDelegate, ALcdEarthTile aOldDrapingTile, ALcdEarthTile aOldTile, GeoTextureCoordinateFetcher aGeoTextureCoordinateFetcher) {
      delegate = aDelegate;
      drapingTile = aOldDrapingTile;
      oldTile = aOldTile;
      fetcher = aGeoTextureCoordinateFetcher;
    }

    public void tileAvailable(ALcdEarthTile aTile, Object aContext) {
      // Receiving the unchanged original after an update returns the existing draping tile; any
      // other tile, including any non-null tile when oldTile is null, gets new draping data.
      if (oldTile != aTile) {
        delegate.tileAvailable(wrap(aTile, fetcher), aContext);
      } else {
        delegate.tileAvailable(drapingTile, aContext);
      }
    }

    public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext, String aReason, Exception aException) {
      delegate.tileNotAvailable(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aContext, aReason, aException);
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DrapingCallback that = (DrapingCallback) o;

      // Old tiles are ignored, matching hashCode, so two wrappers around the same callback compare
      // equal.
      if (!delegate.equals(that.delegate)) return false;

      return true;
    }

    public int hashCode() {
      return delegate.hashCode();
    }
  }

}
