package com.luciad.earth.view.opengl;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.internal.earth.util.opengl.LongPoint;
import com.luciad.internal.earth.util.opengl.LongRectangle;
import com.luciad.internal.earth.view.opengl.TileCuller;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.util.ILcdExceptionHandler;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One level of an {@link ALcdEarthGLTiledClipmap}: it keeps the tiles of a square clip region of
 * tiles of one tile set level around the clip center, requests the missing ones, drops those that
 * leave the region, updates outdated ones and paints the visible ones. Subclasses say how a tile is
 * requested, updated, cancelled and painted.
 */
public abstract class ALcdEarthGLTiledClipmapLevel {

  private final ILcdEarthTileSet tileSet;
  private final ILcdEarthTileSetCoverage tileSetCoverage;
  private final int level;
  private final int clipRegionSize;
  private final ALcdEarthGLTiledClipmapLevel finerLevel;
  private ALcdEarthGLTiledClipmapLevel coarserLevel;

  private final LongPoint centerTile = new LongPoint();
  private final LongRectangle clipRegion = new LongRectangle();
  private final TileCuller tileCuller = new TileCuller();

  /**
   * The tiles of this level; written under lock, read from any thread.
   */
  private final Map<TLcdEarthTileID, ALcdEarthTile> tiles = new ConcurrentHashMap<TLcdEarthTileID, ALcdEarthTile>();
  /**
   * The requests in progress, per tile position; a callback only counts while it is the one here.
   */
  private final Map<LongPoint, TileCallback> pending = new HashMap<LongPoint, TileCallback>();
  /**
   * When the tile at a position arrived (or failed), or OUTDATED; a tile older than the update
   * interval is outdated.
   */
  private final Map<LongPoint, Long> settleTimes = new HashMap<LongPoint, Long>();
  private final Object lock = new Object();
  /**
   * A sentinel that no clock reading reaches; it marks a position for refresh at the next update.
   */
  private static final long OUTDATED = Long.MIN_VALUE;

  private boolean asynchronousTileRequestAllowed = true;
  private boolean repaintViewWhenTileAvailable = true;
  private boolean updateTiles;
  /**
   * By default a tile never becomes outdated by age, only through updateTiles().
   */
  private long updateInterval = Long.MAX_VALUE;
  private boolean allowOutdatedTiles = true;
  private ILcdExceptionHandler exceptionHandler;

  // The arguments of the last update, used to cancel requests outside a paint.
  private ILcdGLDrawable lastDrawable;
  private Object lastObject;
  private ILcdGLPaintMode lastPaintMode;
  private ILcdGLContext lastContext;
  private volatile ILcdGLView view;
  private volatile Thread requestingThread;

  /**
   * Creates a clipmap level.
   *
   * @param aTileSet        the tile set of the tiles.
   * @param aCoverage       the coverage of the tiles.
   * @param aLevel          the tile set level of this clipmap level.
   * @param aClipRegionSize the width and height of the clip region, in tiles.
   * @param aNextFinerLevel the next finer clipmap level, or null.
   * @param aUpdateTiles    whether outdated tiles are updated (the old tile stays painted meanwhile)
   *                        rather than dropped and requested again.
   */
  protected ALcdEarthGLTiledClipmapLevel(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel,
                                         int aClipRegionSize, ALcdEarthGLTiledClipmapLevel aNextFinerLevel,
                                         boolean aUpdateTiles) {
    tileSet = aTileSet;
    tileSetCoverage = aCoverage;
    level = aLevel;
    clipRegionSize = aClipRegionSize;
    finerLevel = aNextFinerLevel;
    if (finerLevel != null) {
      // This back link lets isCoveredByCoarser walk up the chain. Levels are therefore built from
      // finest to coarsest.
      finerLevel.coarserLevel = this;
    }
    updateTiles = aUpdateTiles;
  }

  /**
   * Requests the tile at the given column and row; the tile or its failure goes to the callback.
   */
  protected abstract void requestTile(long aX, long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable,
                                      Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext);

  /**
   * Requests an up-to-date version of the given tile; the result goes to the callback.
   */
  protected abstract void updateTile(ALcdEarthTile aTile, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable,
                                     Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext);

  /**
   * Cancels the request of the tile at the given column and row made with an equal callback.
   */
  protected abstract void cancelTile(long aX, long aY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable,
                                     Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext);

  /**
   * Paints the given tile.
   */
  protected abstract void paintTile(ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aMode,
                                    ILcdGLContext aContext);

  /**
   * Returns the tile set of this level.
   */
  public ILcdEarthTileSet getTileSet() {
    return tileSet;
  }

  /**
   * Returns the tile set coverage of this level.
   */
  public ILcdEarthTileSetCoverage getTileSetCoverage() {
    return tileSetCoverage;
  }

  /**
   * Returns the tile set level of this clipmap level.
   */
  public int getLevel() {
    return level;
  }

  /**
   * Returns the width and height of the clip region, in tiles.
   */
  public int getClipRegionSize() {
    return clipRegionSize;
  }

  /**
   * Returns whether tiles may be requested asynchronously.
   */
  public boolean isAsynchronousTileRequestAllowed() {
    return asynchronousTileRequestAllowed;
  }

  /**
   * Sets whether tiles may be requested asynchronously.
   */
  public void setAsynchronousTileRequestAllowed(boolean aAllowed) {
    asynchronousTileRequestAllowed = aAllowed;
  }

  /**
   * Sets whether a tile that arrives later asks the view for a new frame.
   */
  public void setRepaintViewWhenTileAvailable(boolean aRepaint) {
    repaintViewWhenTileAvailable = aRepaint;
  }

  /**
   * Sets whether outdated tiles are updated (keeping the old tile painted meanwhile) rather than
   * dropped and requested again.
   */
  public void setUpdateTiles(boolean aUpdateTiles) {
    updateTiles = aUpdateTiles;
  }

  /**
   * Sets the age, in milliseconds, after which a tile is outdated.
   */
  public void setUpdateInterval(long aUpdateInterval) {
    updateInterval = aUpdateInterval;
  }

  /**
   * Sets whether the old tile is kept when its update fails.
   */
  public void setAllowOutdatedTiles(boolean aAllowOutdatedTiles) {
    allowOutdatedTiles = aAllowOutdatedTiles;
  }

  /**
   * Sets the handler of the exceptions of tiles that are not available; may be null.
   */
  public void setExceptionHandler(ILcdExceptionHandler aExceptionHandler) {
    exceptionHandler = aExceptionHandler;
  }

  /**
   * Centers the clip region on the tile of this level that holds the given model point.
   */
  public void setCenter(double aX, double aY, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode,
                        ILcdGLContext aContext) {
    ILcdBounds bounds = tileSet.getBounds();
    // floor rather than a cast, so points left of the bounds give negative columns. For example,
    // -0.5 gives -1, where a cast would give 0. With bounds starting at -180, 360 wide, and 4
    // columns, x = 10 gives 190 / 360 * 4 = 2.11, so column 2.
    long x = (long) Math.floor((aX - bounds.getLocation().getX()) / bounds.getWidth() * tileSet.getTileColumnCount(level));
    long y = (long) Math.floor((aY - bounds.getLocation().getY()) / bounds.getHeight() * tileSet.getTileRowCount(level));
    synchronized (lock) {
      centerTile.set(x, y);
      // Integer halving. Size 5 around column 10 covers columns 8..12. Size 4 covers 8..11, so the
      // center sits right of the middle.
      clipRegion.set(x - clipRegionSize / 2, y - clipRegionSize / 2, clipRegionSize, clipRegionSize);
    }
  }

  /**
   * Returns the clip region in tile indices; its columns may reach past those of the tile set.
   */
  public Rectangle getClipRegion() {
    synchronized (lock) {
      return clipRegion.getRectangle();
    }
  }

  /**
   * Requests the missing tiles of the clip region, cancels the requests and drops the tiles outside
   * it, and updates the outdated tiles.
   */
  public void update(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext) {
    List<TileCallback> toCancel = new ArrayList<TileCallback>();
    List<TileCallback> toRequest = new ArrayList<TileCallback>();
    long now = System.currentTimeMillis();
    synchronized (lock) {
      lastDrawable = aGLDrawable;
      lastObject = aObject;
      lastPaintMode = aPaintMode;
      lastContext = aContext;
      view = aContext.getView();
      // The requests are only collected here and cancelled after the lock is released.
      for (Iterator<TileCallback> it = pending.values().iterator(); it.hasNext(); ) {
        TileCallback callback = it.next();
        if (!isInClipRegion(callback.x, callback.y)) {
          it.remove();
          toCancel.add(callback);
        }
      }
      // Positions leaving the region lose their tile and their settle time, so they are requested
      // afresh if they come back.
      for (Iterator<LongPoint> it = settleTimes.keySet().iterator(); it.hasNext(); ) {
        LongPoint p = it.next();
        if (!isInClipRegion(p.getX(), p.getY())) {
          it.remove();
          tiles.remove(new TLcdEarthTileID(level, p.getX(), p.getY()));
        }
      }
      long rows = tileSet.getTileRowCount(level);
      // Rows never wrap: the range is clamped to 0..rows-1.
      for (long y = Math.max(0, clipRegion.getY()); y < Math.min(rows, clipRegion.getY() + clipRegion.getHeight()); y++) {
        // On a globe, at most one full turn of columns is walked. A region wider than the globe
        // thus never requests a column twice.
        for (long cx = clipRegion.getX(); cx < clipRegion.getX() + clipColumns(clipRegion.getWidth()); cx++) {
          long x = wrapColumn(cx);
          LongPoint p = new LongPoint(x, y);
          // -1 marks a column past the tile set's columns on a tile set that does not wrap.
          if (x < 0 || pending.containsKey(p)) {
            continue;
          }
          Long time = settleTimes.get(p);
          // OUTDATED is tested first: now - Long.MIN_VALUE would overflow to a negative number and
          // look fresh. A failed position also has a settle time, so it is retried only after the
          // update interval.
          if (time != null && time != OUTDATED && now - time <= updateInterval) {
            continue;
          }
          ALcdEarthTile tile = tiles.get(new TLcdEarthTileID(level, x, y));
          // Without updating, the old tile is dropped and its area stays empty until the new one
          // arrives. With updating, it stays painted and is passed to updateTile.
          if (tile == null || !updateTiles) {
            tiles.remove(new TLcdEarthTileID(level, x, y));
            tile = null;
          }
          settleTimes.remove(p);
          TileCallback callback = new TileCallback(x, y, tile);
          // Marked pending before the request is made: a synchronous answer arrives inside it.
          pending.put(p, callback);
          toRequest.add(callback);
        }
      }
    }
    for (TileCallback callback : toCancel) {
      cancelTile(callback.x, callback.y, callback, aGLDrawable, aObject, aPaintMode, aContext);
    }
    // settle compares against this to skip the repaint for answers that arrive synchronously
    // during this loop.
    requestingThread = Thread.currentThread();
    try {
      for (TileCallback callback : toRequest) {
        if (callback.oldTile != null) {
          updateTile(callback.oldTile, callback, aGLDrawable, aObject, aPaintMode, aContext);
        } else {
          requestTile(callback.x, callback.y, callback, aGLDrawable, aObject, aPaintMode, aContext);
        }
      }
    } finally {
      requestingThread = null;
    }
  }

  /**
   * Paints the visible tiles of the clip region that no finer tiles replace, then lets the finer
   * levels up to the given level paint theirs.
   */
  public void paint(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext,
                    int aMaxLevel) {
    Rectangle clip = getClipRegion();
    long rows = tileSet.getTileRowCount(level);
    // Widened to long so clip.y + clip.height cannot overflow int.
    for (long y = Math.max(0, clip.y); y < Math.min(rows, (long) clip.y + clip.height); y++) {
      for (long cx = clip.x; cx < clip.x + clipColumns(clip.width); cx++) {
        long x = wrapColumn(cx);
        // A coarser tile stays painted until the finer level holds all four (or rx * ry) of its
        // children. That is why a tile is skipped both when finer tiles replace it and when a
        // painted coarser tile already covers its area.
        ALcdEarthTile tile = x < 0 ? null : tiles.get(new TLcdEarthTileID(level, x, y));
        if (tile != null && !isRefined(x, y, aMaxLevel) && !isCoveredByCoarser(x, y, aMaxLevel) &&
            tileCuller.isTileVisible(tile, aContext.getView())) {
          paintTile(aGLDrawable, tile, aPaintMode, aContext);
        }
      }
    }
    if (finerLevel != null && level < aMaxLevel) {
      finerLevel.paint(aGLDrawable, aObject, aPaintMode, aContext, aMaxLevel);
    }
  }

  /**
   * Tells whether the finer level has all the tiles that cover the given tile of this level.
   */
  private boolean isRefined(long aX, long aY, int aMaxLevel) {
    if (finerLevel == null || level >= aMaxLevel) {
      return false;
    }
    // Whole-number ratio of tile counts between levels. For example, 8 finer columns over 4 gives
    // 2, so tile column 1 covers finer columns 2 and 3.
    long rx = tileSet.getTileColumnCount(level + 1) / tileSet.getTileColumnCount(level);
    long ry = tileSet.getTileRowCount(level + 1) / tileSet.getTileRowCount(level);
    for (long y = aY * ry; y < (aY + 1) * ry; y++) {
      for (long x = aX * rx; x < (aX + 1) * rx; x++) {
        if (!finerLevel.tiles.containsKey(new TLcdEarthTileID(level + 1, x, y))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Tells whether a coarser tile that is painted covers the given tile of this level.
   */
  private boolean isCoveredByCoarser(long aX, long aY, int aMaxLevel) {
    if (coarserLevel == null) {
      return false;
    }
    // Parent index by integer division. With ratio 2, column 5 has parent column 2.
    long px = aX / (tileSet.getTileColumnCount(level) / tileSet.getTileColumnCount(level - 1));
    long py = aY / (tileSet.getTileRowCount(level) / tileSet.getTileRowCount(level - 1));
    if (coarserLevel.tiles.containsKey(new TLcdEarthTileID(level - 1, px, py)) &&
        !coarserLevel.isRefined(px, py, aMaxLevel)) {
      return true;
    }
    // Parent absent or refined: an ancestor further up may still be the painted tile.
    return coarserLevel.isCoveredByCoarser(px, py, aMaxLevel);
  }

  /**
   * Tells whether this is a geodetic tile set that spans the globe, whose columns wrap around.
   */
  private boolean isGlobe() {
    // Width is in degrees: 360 or more spans the whole globe.
    return tileSetCoverage.getNativeGeoReference() instanceof ILcdGeodeticReference && tileSet.getBounds().getWidth() >= 360;
  }

  /**
   * Returns the number of clip region columns to walk: no more than the tile columns on a globe.
   */
  private long clipColumns(long aWidth) {
    return isGlobe() ? Math.min(aWidth, tileSet.getTileColumnCount(level)) : aWidth;
  }

  /**
   * Returns the tile column for a clip region column: wrapped around on a globe, -1 past the
   * columns otherwise.
   */
  private long wrapColumn(long aX) {
    long w = tileSet.getTileColumnCount(level);
    if (aX >= 0 && aX < w) {
      return aX;
    }
    // Java's % keeps the sign, hence the second + w. With 8 columns, -1 gives 7 and 9 gives 1.
    return isGlobe() ? ((aX % w) + w) % w : -1;
  }

  private boolean isInClipRegion(long aX, long aY) {
    long w = tileSet.getTileColumnCount(level);
    // On a globe, a column also counts as inside when shifted by one full turn. With 8 columns,
    // region columns -2..2 include columns 6 and 7.
    return clipRegion.contains(aX, aY)
           || isGlobe() && (clipRegion.contains(aX + w, aY) || clipRegion.contains(aX - w, aY));
  }

  /**
   * Returns the tiles of this level by tile id; safe to read from another thread.
   */
  public Map<TLcdEarthTileID, ALcdEarthTile> getTileMap() {
    return Collections.unmodifiableMap(tiles);
  }

  /**
   * Returns the number of tile requests in progress.
   */
  public int getPendingTileCount() {
    synchronized (lock) {
      return pending.size();
    }
  }

  /**
   * Drops all tiles and cancels the requests in progress, so that the next update requests the
   * tiles again.
   */
  public void clearCache() {
    cancelPending(lastDrawable);
    synchronized (lock) {
      tiles.clear();
      settleTimes.clear();
    }
  }

  /**
   * Marks all tiles outdated, so that the next update updates them.
   */
  public void updateTiles() {
    synchronized (lock) {
      for (Map.Entry<LongPoint, Long> entry : settleTimes.entrySet()) {
        entry.setValue(OUTDATED);
      }
    }
  }

  /**
   * Cancels the requests in progress and drops the tiles.
   */
  public void dispose(ILcdGLDrawable aGLDrawable) {
    cancelPending(aGLDrawable);
    synchronized (lock) {
      tiles.clear();
      settleTimes.clear();
    }
  }

  private void cancelPending(ILcdGLDrawable aGLDrawable) {
    List<TileCallback> toCancel;
    synchronized (lock) {
      toCancel = new ArrayList<TileCallback>(pending.values());
      pending.clear();
    }
    // Before the first update there is no context to cancel with. The pending entries are still
    // cleared, so late answers are ignored.
    if (lastContext != null) {
      for (TileCallback callback : toCancel) {
        cancelTile(callback.x, callback.y, callback, aGLDrawable, lastObject, lastPaintMode, lastContext);
      }
    }
  }

  private void settle(TileCallback aCallback, ALcdEarthTile aTile, Exception aException) {
    LongPoint p = new LongPoint(aCallback.x, aCallback.y);
    TLcdEarthTileID id = new TLcdEarthTileID(level, aCallback.x, aCallback.y);
    synchronized (lock) {
      // Compared by identity: answers to cancelled or superseded requests are ignored.
      if (pending.get(p) != aCallback) {
        return;
      }
      pending.remove(p);
      // A failure is also timed, so the position is not requested again on every update.
      settleTimes.put(p, System.currentTimeMillis());
      if (aTile != null) {
        tiles.put(id, aTile);
      } else if (aCallback.oldTile == null || !allowOutdatedTiles) {
        tiles.remove(id);
      }
    }
    // Read once, so a concurrent setExceptionHandler(null) cannot slip between the check and the
    // call.
    ILcdExceptionHandler handler = exceptionHandler;
    if (aException != null && handler != null) {
      handler.handleException(aException);
    }
    ILcdGLView v = view;
    // A synchronous answer arrives during update and is painted in the same frame, so no new frame
    // is asked for.
    if (repaintViewWhenTileAvailable && v != null && Thread.currentThread() != requestingThread) {
      v.repaint();
    }
  }

  /**
   * The callback of one request: it only counts while it is the pending one of its position.
   */
  private class TileCallback implements ILcdEarthTileSetCallback {
    private final long x;
    private final long y;
    private final ALcdEarthTile oldTile;

    TileCallback(long aX, long aY, ALcdEarthTile aOldTile) {
      x = aX;
      y = aY;
      oldTile = aOldTile;
    }

    public void tileAvailable(ALcdEarthTile aTile, Object aContext) {
      settle(this, aTile, null);
    }

    public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                                 ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext,
                                 String aReason, Exception aException) {
      // A bare reason is wrapped so the exception handler always receives an exception.
      settle(this, null, aException != null ? aException : new Exception(aReason));
    }
  }
}
