/*
 * Tests the tile sets that the terrain painter stacks, each over a Source that makes string tiles,
 * counts them and can fail or block on a latch. Requests go in through produceTile, either forced
 * synchronous or preferring asynchronous work. Results come out through a Callback that queues
 * each tile or exception and records the thread it arrived on; next() blocks for the next one, so
 * tests read results in delivery order. The tests cover worker versus caller threads, cancelling
 * queued requests, cache refresh and lifetime, outdated tiles on failure, a null update through
 * the exaggeration wrapper, and a worker racing the Swing event thread.
 */
package com.luciad.earth.tileset.util;

import static org.junit.Assert.*;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.opengl.util.ALcdEarthGLAltitudeExaggerationTileSet;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.tileset.util.TLinEarthSoftMemoryCachingTileSet;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.view.opengl.ILcdGLAltitudeExaggerator;
import com.luciad.view.opengl.TLcdGLOffscreenView;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * The asynchronous tile set and the soft memory caching tile set, chained as the terrain painter
 * chains them (cache, then asynchronous tile set, then the source), and the altitude exaggeration
 * tile set the painter puts over them.
 */
public class TileSetChainTest {

  /**
   * Tiles carry String data, matching the string that Source stores in each tile.
   */
  private static final TLcdEarthTileFormat FORMAT = new TLcdEarthTileFormat(String.class);
  private static final TLcdEarthTileOperationMode SYNC = TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS;
  private static final TLcdEarthTileOperationMode ASYNC = TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS;

  @Test
  public void asynchronousRequestsCallBackOnAWorkerThreadAndSynchronousOnesOnTheCaller() throws Exception {
    Source source = new Source();
    TLcdEarthAsynchronousTileSet tileSet = new TLcdEarthAsynchronousTileSet(source, "tiles");
    Callback callback = new Callback();

    // The name given to the asynchronous tile set is checked as the name of the thread that calls
    // back.
    tileSet.produceTile(null, 1, 2, 3, null, FORMAT, ASYNC, callback, null);
    ALcdEarthTile tile = (ALcdEarthTile) callback.next();
    assertEquals(2, tile.getTileX());
    assertEquals("tiles", callback.threads.get(0).getName());

    tileSet.produceTile(null, 1, 2, 3, null, FORMAT, SYNC, callback, null);
    // poll does not wait: a synchronous request must already have called back on the caller's
    // thread.
    assertNotNull(callback.results.poll()); // delivered before produceTile returned
    assertSame(Thread.currentThread(), callback.threads.get(1));

    // A failing source reaches the callback through tileNotAvailable, which queues the exception
    // in place of a tile.
    source.fail = true;
    tileSet.produceTile(null, 1, 2, 3, null, FORMAT, ASYNC, callback, null);
    assertTrue(callback.next() instanceof IOException);
  }

  @Test
  public void cancelDropsAQueuedRequestOfAnEqualCallback() throws Exception {
    Source source = new Source();
    source.gate = new CountDownLatch(1);
    TLcdEarthAsynchronousTileSet tileSet = new TLcdEarthAsynchronousTileSet(source, "tiles");
    Callback callback = new Callback();

    tileSet.produceTile(null, 0, 0, 0, null, FORMAT, ASYNC, callback, null); // runs, waits at the gate
    tileSet.produceTile(null, 0, 1, 0, null, FORMAT, ASYNC, callback, null); // queued
    tileSet.produceTile(null, 0, 2, 0, null, FORMAT, ASYNC, callback, null); // queued
    // Same callback and same tile coordinates: the queued request for tile 1 is removed before it
    // runs.
    tileSet.cancelTile(0, 1, 0, null, null, FORMAT, callback, null);
    tileSet.cancelTile(0, 2, 0, null, null, FORMAT, new Callback(), null); // not an equal callback
    // Once released, the worker finishes tile 0 and then runs only the request for tile 2, so the
    // source produces twice.
    source.gate.countDown();

    assertEquals(0, ((ALcdEarthTile) callback.next()).getTileX());
    assertEquals(2, ((ALcdEarthTile) callback.next()).getTileX());
    assertEquals(2, source.produced);
  }

  @Test
  public void cacheServesFreshTilesAndProducesOutdatedOrClearedOnesAgain() throws Exception {
    Source source = new Source();
    // The cache wraps the asynchronous tile set, which wraps the source, with an entry lifetime of
    // 60000.
    TLinEarthSoftMemoryCachingTileSet cache = new TLinEarthSoftMemoryCachingTileSet(new TLcdEarthAsynchronousTileSet(source, "tiles"), 60000);
    Callback callback = new Callback();

    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    // The second request is served from the cache: the source ran once, and both callbacks receive
    // the same tile object.
    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    assertEquals(1, source.produced);
    assertSame(callback.next(), callback.next());

    // After updateCachedTiles, and again after clearCache, the tile is produced anew, which makes
    // 3 with the first.
    cache.updateCachedTiles();
    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    cache.clearCache();
    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    assertEquals(3, source.produced);

    // With a lifetime of 0 the cached entry is no longer served as fresh, so the source runs a
    // fourth time.
    cache.setCacheEntryLifeTime(0);
    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    assertEquals(4, source.produced);
  }

  @Test
  public void anOutdatedTileIsHandedOutWhenProducingItAgainFailsOnlyIfAllowed() throws Exception {
    Source source = new Source();
    // A lifetime of 0 keeps the tile cached but outdated at once, so every later request goes back
    // to the failing or working source.
    TLinEarthSoftMemoryCachingTileSet cache = new TLinEarthSoftMemoryCachingTileSet(new TLcdEarthAsynchronousTileSet(source, "tiles"), 0);
    List<Exception> handled = new ArrayList<Exception>();
    cache.setExceptionHandler(handled::add);
    Callback callback = new Callback();
    cache.produceTile(null, 0, 1, 1, null, FORMAT, SYNC, callback, null);
    Object tile = callback.next();

    source.fail = true;
    cache.setAllowOutDatedTiles(true);
    // Producing it again fails, so the cached tile is handed out and the IOException goes to the
    // exception handler.
    cache.produceTile(null, 0, 1, 1, null, FORMAT, ASYNC, callback, null);
    assertSame(tile, callback.next());
    assertEquals(1, handled.size());

    cache.setAllowOutDatedTiles(false);
    // Without permission the failure reaches the callback instead, and the handler still holds
    // just one exception.
    cache.produceTile(null, 0, 1, 1, null, FORMAT, ASYNC, callback, null);
    assertTrue(callback.next() instanceof IOException);
    assertEquals(1, handled.size());
  }

  @Test
  public void anExaggeratedTileWhoseSourceTileIsGoneUpdatesToNull() throws Exception {
    ALcdEarthGLAltitudeExaggerationTileSet tileSet = exaggeration(new Source() {
      @Override
      public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) {
        return null;
      }
    });
    // The exaggeration wrapper passes a null from its source's updateTile on as null.
    assertNull(tileSet.updateTile(tileSet.produceTile(null, 0, 1, 1, null, FORMAT, null), null));
  }

  @Test
  public void updatingTheCachedExaggerationOnAWorkerWhileTheEventThreadProducesATileDoesNotDeadlock() throws Exception {
    ALcdEarthGLAltitudeExaggerationTileSet tileSet = exaggeration(new Source());
    // Turns on the cached parameters that the worker below updates.
    tileSet.setCacheAltitudeExaggerationParameters(true);
    CountDownLatch workerWaits = new CountDownLatch(1);
    // The event thread is held at the latch from the start, so it is busy when the worker begins
    // its update.
    SwingUtilities.invokeLater(() -> {
      try {
        workerWaits.await();
        tileSet.produceTile(null, 0, 0, 0, null, FORMAT, null);
      } catch (InterruptedException | IOException e) {
        throw new RuntimeException(e);
      }
    });
    Thread worker = new Thread(tileSet::updateCachedAltitudeExaggerationParameters);
    worker.start();
    // Polls until the worker blocks or ends, so produceTile on the event thread starts only while
    // the worker is inside its update.
    while (worker.isAlive() && worker.getState() != Thread.State.WAITING) { // for the event thread
      Thread.sleep(1);
    }
    workerWaits.countDown();
    // A deadlocked worker is still alive after the 5-second join; the result is read before the
    // interrupt, so the interrupt cannot turn a hang into a pass.
    worker.join(5000);
    boolean finished = !worker.isAlive();
    worker.interrupt(); // ends a deadlock
    assertTrue(finished);
  }

  /**
   * Exaggerates nothing itself: at the view's factor of 1 tiles pass as they are.
   */
  private static ALcdEarthGLAltitudeExaggerationTileSet exaggeration(ILcdEarthTileSet aSource) {
    // An 8 x 8 offscreen view supplies the camera, and exaggerateAltitude returns each tile
    // unchanged, so tests see the source's own tiles.
    return new ALcdEarthGLAltitudeExaggerationTileSet(aSource, new TLcdGLOffscreenView(8, 8)) {
      @Override
      protected ALcdEarthTile exaggerateAltitude(ALcdEarthTile aEarthTile, ILcdGLAltitudeExaggerator aAltitudeExaggerator,
                                                 double aCamAltitudeExaggFact) {
        return aEarthTile;
      }
    };
  }

  /**
   * Produces a tile holding a string, counting the tiles produced; can fail, or wait at a gate.
   */
  private static class Source extends ALcdEarthTileSetWrapper {
    /**
     * Volatile because the worker thread reads fail and gate and writes produced, while the test
     * thread does the reverse.
     */
    volatile boolean fail;
    volatile CountDownLatch gate;
    volatile int produced;

    Source() {
      // The wrapped tile set is null; produceTile below does not use it.
      super(null);
    }

    @Override
    public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                                     ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext) throws IOException {
      if (gate != null) {
        try {
          gate.await();
        } catch (InterruptedException e) {
          // An interrupted wait becomes an IOException, so it surfaces as a failed tile.
          throw new IOException(e);
        }
      }
      if (fail) {
        throw new IOException("source failed");
      }
      produced++;
      // Each tile holds the string "tile" and the requested level, coordinates, coverage,
      // reference and format, so tests can read getTileX back.
      return new TLinEarthMinNoDataTile(null, "tile", aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat);
    }
  }

  /**
   * Collects the tiles and the exceptions of tiles not available, and the threads it was called on.
   */
  private static class Callback implements ILcdEarthTileSetCallback {
    /**
     * Callback keeps Object's identity equality, so only this same instance counts as an equal
     * callback when cancelling.
     */
    final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    final List<Thread> threads = new ArrayList<Thread>();

    @Override
    public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
      // The thread is recorded before the result is queued, so once next() takes the result from
      // the queue the test also sees the thread entry.
      threads.add(Thread.currentThread());
      results.add(aEarthTile);
    }

    @Override
    public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                                 ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext,
                                 String aReason, Exception aException) {
      threads.add(Thread.currentThread());
      results.add(aException);
    }

    Object next() throws InterruptedException {
      // Waits up to 5 seconds; a missing callback then fails with "no callback" instead of hanging
      // the test.
      Object result = results.poll(5, TimeUnit.SECONDS);
      assertNotNull("no callback", result);
      return result;
    }
  }
}
