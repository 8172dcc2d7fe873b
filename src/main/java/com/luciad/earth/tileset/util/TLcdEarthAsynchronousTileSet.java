package com.luciad.earth.tileset.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.reference.ILcdGeoReference;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a tile set so that tile requests are carried out on a worker thread: the wrapped tile
 * set's synchronous produceTile/updateTile runs there, and the callback is called there. Requests
 * with {@link TLcdEarthTileOperationMode#FORCE_SYNCHRONOUS} run on the caller's thread instead.
 * Requests wait in a first-in first-out queue; {@link #cancelTile} drops a waiting request.
 */
public class TLcdEarthAsynchronousTileSet extends ALcdEarthTileSetWrapper {

  private final ThreadPoolExecutor fExecutor;

  /**
   * Wraps the given tile set; aName names the worker thread.
   */
  public TLcdEarthAsynchronousTileSet(ILcdEarthTileSet aDelegate, final String aName) {
    super(aDelegate);
    // One core thread, at most one thread, and an unbounded queue: requests run one at a time in
    // arrival order, and execute never turns one away before shutdown. The daemon thread does not
    // keep the JVM alive.
    fExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), aRunnable -> {
      Thread thread = new Thread(aRunnable, aName);
      thread.setDaemon(true);
      return thread;
    });
    // The idle worker ends, so a tile set that is no longer used holds no thread.
    fExecutor.allowCoreThreadTimeOut(true);
  }

  @Override
  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                          ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                          TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    // A produce request carries no tile; run tells the two kinds apart by that null.
    run(new Request(null, aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aCallback, aContext), aMode);
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback,
                         Object aContext) {
    run(new Request(aTile, aTile.getTileSetCoverage(), aTile.getLevel(), aTile.getTileX(), aTile.getTileY(),
                    aTile.getGeoReference(), aTile.getDataFormat(), aCallback, aContext), aMode);
  }

  /**
   * Drops the waiting request (produce or update) for this tile with an equal callback; a request
   * that is already running still calls back.
   */
  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Request.equals ignores the tile and the context, so this null-tile request also matches a
    // waiting update request for the same tile. A request the worker has already taken is not in
    // the queue and is not removed.
    fExecutor.remove(new Request(null, aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aCallback, aContext));
  }

  /**
   * Stops the worker thread, dropping the waiting requests, and disposes the wrapped tile set.
   */
  @Override
  public void dispose() {
    // Waiting requests are dropped without calling their callbacks. A request that is running gets
    // an interrupt. After this, execute rejects new asynchronous requests.
    fExecutor.shutdownNow();
    super.dispose();
  }

  private void run(Request aRequest, TLcdEarthTileOperationMode aMode) {
    if (aMode == TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS) {
      // The callback is called before produceTile or updateTile returns, on the caller's thread.
      aRequest.run();
    } else {
      fExecutor.execute(aRequest);
    }
  }

  /**
   * A produce request (no tile) or an update request (the tile to update). Two requests are equal
   * when they ask for the same tile with an equal callback.
   */
  private class Request implements Runnable {
    private final ALcdEarthTile fTile;
    private final ILcdEarthTileSetCoverage fCoverage;
    private final int fLevel;
    private final long fTileX;
    private final long fTileY;
    private final ILcdGeoReference fGeoReference;
    private final TLcdEarthTileFormat fFormat;
    private final ILcdEarthTileSetCallback fCallback;
    private final Object fContext;

    Request(ALcdEarthTile aTile, ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
            ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, ILcdEarthTileSetCallback aCallback,
            Object aContext) {
      fTile = aTile;
      fCoverage = aCoverage;
      fLevel = aLevel;
      fTileX = aTileX;
      fTileY = aTileY;
      fGeoReference = aGeoReference;
      fFormat = aFormat;
      fCallback = aCallback;
      fContext = aContext;
    }

    @Override
    public void run() {
      ALcdEarthTile tile;
      try {
        // These are the synchronous variants inherited from the wrapper, which give back the tile
        // or null.
        tile = fTile != null ? TLcdEarthAsynchronousTileSet.super.updateTile(fTile, fContext) :
               TLcdEarthAsynchronousTileSet.super.produceTile(fCoverage, fLevel, fTileX, fTileY, fGeoReference, fFormat, fContext);
      } catch (IOException | RuntimeException e) {
        // An IOException or RuntimeException becomes tileNotAvailable with that exception. Errors
        // are not caught, and no callback follows them.
        fCallback.tileNotAvailable(fLevel, fTileX, fTileY, fCoverage, fGeoReference, fFormat, fContext,
                                   "Tile could not be produced: " + e.getMessage(), e);
        return;
      }
      if (tile != null) {
        fCallback.tileAvailable(tile, fContext);
      } else {
        // A null tile means the tile set has no such tile; it is reported without an exception.
        fCallback.tileNotAvailable(fLevel, fTileX, fTileY, fCoverage, fGeoReference, fFormat, fContext,
                                   "The tile set has no such tile", null);
      }
    }

    @Override
    public boolean equals(Object aObject) {
      if (!(aObject instanceof Request)) {
        return false;
      }
      Request that = (Request) aObject;
      // fCallback must not be null. Tile and context take no part in equality, so cancelTile can
      // match both request kinds.
      return fLevel == that.fLevel && fTileX == that.fTileX && fTileY == that.fTileY &&
             Objects.equals(fCoverage, that.fCoverage) && Objects.equals(fGeoReference, that.fGeoReference) &&
             Objects.equals(fFormat, that.fFormat) && fCallback.equals(that.fCallback);
    }

    @Override
    public int hashCode() {
      // This uses only fields that equals compares, so equal requests always hash alike.
      return Objects.hash(fLevel, fTileX, fTileY, fCallback);
    }
  }
}
