package com.luciad.internal.earth.tileset.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.util.ILcdExceptionHandler;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile set that keeps the tiles its wrapped tile set produced, per request (coverage, level,
 * column, row, reference, format), and serves a request from that cache while the entry is younger
 * than the cache entry life time and not marked by {@link #updateCachedTiles}. An outdated entry is
 * produced again; when that fails and outdated tiles are allowed, the old tile is handed out and
 * the exception goes to the exception handler. Subclasses choose how an entry holds its tile.
 */
public abstract class ALinEarthCachingTileSet extends ALcdEarthTileSetWrapper {

  /**
   * Key under which a cached tile keeps its cache key, so that an update can replace the entry.
   */
  private final Object fCacheKeyKey = new Object();
  /**
   * Keys are Arrays.asList lists, compared element by element. Level and column/row are boxed to
   * Integer and Long. Both produceTile methods must build the key in the same order, or lookups
   * miss.
   */
  private final Map<List<Object>, Entry> fEntries = new HashMap<List<Object>, Entry>();
  /**
   * Volatile so setter changes are seen by other threads. Entry.isOutdated reads the life time on
   * every check, so a new value also applies to entries already cached.
   */
  private volatile long fLifeTime;
  private volatile boolean fAllowOutdatedTiles;
  private volatile ILcdExceptionHandler fExceptionHandler;

  /**
   * Creates a cache in front of the given tile set, with the given entry life time in milliseconds.
   */
  protected ALinEarthCachingTileSet(ILcdEarthTileSet aDelegate, long aLifeTime) {
    super(aDelegate);
    fLifeTime = aLifeTime;
  }

  /**
   * Returns the reference through which a cache entry holds the given tile.
   */
  protected abstract Reference<ALcdEarthTile> createReference(ALcdEarthTile aTile);

  /**
   * Sets the age in milliseconds after which a cached tile is produced again.
   */
  public void setCacheEntryLifeTime(long aLifeTime) {
    fLifeTime = aLifeTime;
  }

  /**
   * Sets whether an outdated tile is handed out when producing or updating it again fails.
   */
  public void setAllowOutDatedTiles(boolean aAllowOutdatedTiles) {
    fAllowOutdatedTiles = aAllowOutdatedTiles;
  }

  /**
   * Sets the handler of the exceptions hidden by handing out an outdated tile; may be null.
   */
  public void setExceptionHandler(ILcdExceptionHandler aExceptionHandler) {
    fExceptionHandler = aExceptionHandler;
  }

  /**
   * Drops all cached tiles.
   */
  public void clearCache() {
    synchronized (fEntries) {
      fEntries.clear();
    }
  }

  /**
   * Marks all cached tiles as outdated, so that the next request of each produces it again.
   */
  public void updateCachedTiles() {
    synchronized (fEntries) {
      for (Entry entry : fEntries.values()) {
        // Marked entries stay in the map. They are no longer served fresh but can still be handed
        // out as outdated fallbacks.
        entry.fOutdated = true;
      }
    }
  }

  @Override
  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                          ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                          TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    List<Object> key = Arrays.asList(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat);
    // First look for a fresh tile. If there is none, the outdated tile, if any, is captured for
    // the callback to fall back on should production fail.
    ALcdEarthTile tile = getCachedTile(key, true);
    if (tile != null) {
      aCallback.tileAvailable(tile, aContext);
    } else {
      super.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aMode,
                        new CachingCallback(aCallback, key, getCachedTile(key, false)), aContext);
    }
  }

  @Override
  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                                   ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                                   Object aContext) throws IOException {
    List<Object> key = Arrays.asList(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat);
    ALcdEarthTile tile = getCachedTile(key, true);
    if (tile != null) {
      return tile;
    }
    ALcdEarthTile oldTile = getCachedTile(key, false);
    try {
      // The multi-catch variable is effectively final, so throw e rethrows the original
      // IOException or RuntimeException unchanged.
      tile = super.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aContext);
    } catch (IOException | RuntimeException e) {
      if (useOutdatedTile(oldTile, e)) {
        return oldTile;
      }
      throw e;
    }
    // A null result counts as a failure with no exception. The exception handler is not called in
    // that case.
    return storeOrFallBack(key, tile, oldTile);
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback,
                         Object aContext) {
    // getKey gives null for a tile this cache never stored. Such a tile is then passed on but not
    // cached. The tile being updated is the fallback.
    super.updateTile(aTile, aMode, new CachingCallback(aCallback, getKey(aTile), aTile), aContext);
  }

  @Override
  public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException {
    ALcdEarthTile tile;
    try {
      tile = super.updateTile(aTile, aContext);
    } catch (IOException | RuntimeException e) {
      if (useOutdatedTile(aTile, e)) {
        return aTile;
      }
      throw e;
    }
    return storeOrFallBack(getKey(aTile), tile, aTile);
  }

  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Equal to the callback made in produceTile, since equality only looks at the wrapped callback.
    super.cancelTile(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat,
                     new CachingCallback(aCallback, null, null), aContext);
  }

  /**
   * Caches and returns the new tile, or returns the old tile when there is no new one and outdated
   * tiles are allowed.
   */
  private ALcdEarthTile storeOrFallBack(List<Object> aKey, ALcdEarthTile aTile, ALcdEarthTile aOldTile) {
    if (aTile != null) {
      store(aKey, aTile);
      return aTile;
    }
    // No exception here, so the fallback is taken silently.
    return useOutdatedTile(aOldTile, null) ? aOldTile : null;
  }

  private boolean useOutdatedTile(ALcdEarthTile aOldTile, Exception aException) {
    // The handler only gets the exception when the old tile hides it. Otherwise the caller sees
    // the failure itself.
    if (aOldTile == null || !fAllowOutdatedTiles) {
      return false;
    }
    // Read the volatile field once, so the null check and the call use the same handler.
    ILcdExceptionHandler handler = fExceptionHandler;
    if (handler != null && aException != null) {
      handler.handleException(aException);
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private List<Object> getKey(ALcdEarthTile aTile) {
    // Null for a tile that never went through store.
    return (List<Object>) aTile.getCachedObject(fCacheKeyKey);
  }

  /**
   * Returns the cached tile of the key (only when it is not outdated if aFreshOnly), or null.
   */
  private ALcdEarthTile getCachedTile(List<Object> aKey, boolean aFreshOnly) {
    synchronized (fEntries) {
      Entry entry = fEntries.get(aKey);
      // The reference may have been cleared. The entry is then removed, and the request counts as
      // a miss, with no fallback either.
      ALcdEarthTile tile = entry == null ? null : entry.fReference.get();
      if (entry != null && tile == null) {
        fEntries.remove(aKey);
      }
      // With aFreshOnly false, an outdated tile is still returned, for use as a fallback.
      return aFreshOnly && entry != null && entry.isOutdated() ? null : tile;
    }
  }

  private void store(List<Object> aKey, ALcdEarthTile aTile) {
    if (aKey == null) {
      return;
    }
    // The key goes on the tile before the entry is made, so a later updateTile of this tile can
    // find and replace its entry.
    aTile.insertIntoCache(fCacheKeyKey, aKey);
    synchronized (fEntries) {
      // Replaces any earlier entry. The new one has a fresh timestamp and is not marked outdated.
      fEntries.put(aKey, new Entry(createReference(aTile)));
    }
  }

  private class Entry {
    private final Reference<ALcdEarthTile> fReference;
    /**
     * Age counts from the moment the tile was stored, not from when it was requested.
     */
    private final long fTime = System.currentTimeMillis();
    private volatile boolean fOutdated;

    Entry(Reference<ALcdEarthTile> aReference) {
      fReference = aReference;
    }

    boolean isOutdated() {
      // With a life time of 0, 0 >= 0 makes every entry outdated at once. The cache then only
      // serves as a fallback.
      return fOutdated || System.currentTimeMillis() - fTime >= fLifeTime;
    }
  }

  /**
   * Caches the tiles that arrive, or hands out the old tile when none arrives and outdated tiles
   * are allowed. Equal to another one when their wrapped callbacks are equal.
   */
  private class CachingCallback implements ILcdEarthTileSetCallback {
    private final ILcdEarthTileSetCallback fDelegate;
    private final List<Object> fKey;
    private final ALcdEarthTile fOldTile;

    CachingCallback(ILcdEarthTileSetCallback aDelegate, List<Object> aKey, ALcdEarthTile aOldTile) {
      fDelegate = aDelegate;
      fKey = aKey;
      fOldTile = aOldTile;
    }

    @Override
    public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
      // Stored before delegating, so a request made from inside the delegate's callback already
      // hits the cache. With a null key (the cancelTile wrapper) nothing is stored.
      store(fKey, aEarthTile);
      fDelegate.tileAvailable(aEarthTile, aContext);
    }

    @Override
    public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                                 ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext,
                                 String aReason, Exception aException) {
      // A failure is turned into a success with the old tile when the fallback applies.
      if (useOutdatedTile(fOldTile, aException)) {
        fDelegate.tileAvailable(fOldTile, aContext);
      } else {
        fDelegate.tileNotAvailable(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aContext, aReason,
                                   aException);
      }
    }

    @Override
    public boolean equals(Object aObject) {
      // Key and old tile are left out, so the wrapper that cancelTile builds with nulls matches
      // the one passed in produceTile. hashCode must stay on the delegate alone.
      return aObject instanceof CachingCallback && fDelegate.equals(((CachingCallback) aObject).fDelegate);
    }

    @Override
    public int hashCode() {
      return fDelegate.hashCode();
    }
  }
}
