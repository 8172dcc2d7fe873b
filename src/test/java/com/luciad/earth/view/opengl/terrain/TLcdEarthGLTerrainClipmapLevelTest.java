/*
 * Checks the clipmap levels of the terrain painter against a terrain repository written once into
 * a class-wide temporary folder. The tests cover which tiles each level holds as the camera moves,
 * how often tiles are produced after invalidation, model changes and updates, on which thread
 * synchronous and asynchronous requests run, and how a tile that fails to load is reported. A
 * wrapping tile set records every production by tile ID and thread, throws for chosen IDs and
 * blocks updates on a latch, so tests can count requests and keep updates in flight. The last test
 * exercises the texture cache alone on a recording GL.
 */
package com.luciad.earth.view.opengl.terrain;

import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.Scene;
import com.luciad.internal.earth.view.opengl.terrain.TextureCache;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The rules of the clipmap levels under TLcdEarthGLTerrainPainter: the clip region follows the center,
 * invalidation and updates, synchronous and asynchronous requests, and tiles that are not available.
 */
public class TLcdEarthGLTerrainClipmapLevelTest {

  /**
   * Shared by all tests of the class and deleted after the last one; writeRepository fills it
   * before the first test runs.
   */
  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();

  @BeforeClass
  public static void writeRepository() throws Exception {
    // The path goes into TLcdEarthGLTerrainPainterTest.sPath because both scene() and
    // RecordingTileSet read it from there, so this must run before any scene or RecordingTileSet
    // is built.
    TLcdEarthGLTerrainPainterTest.sPath = TLcdEarthGLTerrainPainterTest.writeRepository(sFolder);
  }

  /** Records the threads and counts of the tiles produced; fails chosen tiles; holds updates until released. */
  static class RecordingTileSet extends ALcdEarthTileSetWrapper {
    /**
     * Concurrent because produceTile runs on worker threads when tile requests are asynchronous.
     */
    final Map<TLcdEarthTileID, Integer> produced = new ConcurrentHashMap<TLcdEarthTileID, Integer>();
    final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    /**
     * A plain set is enough: tests fill it before the scene is built and later only read it.
     */
    final Set<TLcdEarthTileID> failing = new HashSet<TLcdEarthTileID>();
    /**
     * A count of one: every updateTile call blocks until a test counts it down once, after which
     * all updates pass.
     */
    final CountDownLatch updatesReleased = new CountDownLatch(1);

    RecordingTileSet() {
      super(new TLcdEarthGLTrnTileSet(TLcdEarthGLTerrainPainterTest.sPath));
    }

    @Override
    public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY,
                                     ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat, Object aContext) throws IOException {
      TLcdEarthTileID id = new TLcdEarthTileID(aLevel, aX, aY);
      // merge starts a new ID at 1 and adds 1 for each repeat, so re-requests of the same tile
      // show up as counts above 1.
      produced.merge(id, 1, Integer::sum);
      threads.add(Thread.currentThread());
      // The failing tile is counted before the throw, so a test can see that it was asked for
      // exactly once.
      if (failing.contains(id)) {
        throw new IOException("no tile " + id);
      }
      return super.produceTile(aCoverage, aLevel, aX, aY, aGeoReference, aFormat, aContext);
    }

    @Override
    public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException {
      try {
        // Blocks the calling thread; a test that triggers updates must release the latch or those
        // updates never finish.
        updatesReleased.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      // The update produces the tile anew, so it counts as one more production and yields a
      // different tile object.
      return produceTile(aTile.getTileSetCoverage(), aTile.getLevel(), aTile.getTileX(), aTile.getTileY(),
                         aTile.getGeoReference(), aTile.getDataFormat(), aContext);
    }

    /**
     * Sums the counts of all IDs, repeats included; after a first full paint this is 84, and after
     * invalidate it doubles.
     */
    int producedCount() {
      int count = 0;
      for (int c : produced.values()) {
        count += c;
      }
      return count;
    }
  }

  private static Set<TLcdEarthTileID> tilesOfLevel(Scene aScene, int aLevel) {
    Set<TLcdEarthTileID> ids = new HashSet<TLcdEarthTileID>();
    // Reads the tile context's current map, so the result reflects only the tiles held after the
    // last paint.
    for (TLcdEarthTileID id : aScene.painter.getTileContext(aScene.tileSet).getTiles().keySet()) {
      if (id.getLevel() == aLevel) {
        ids.add(id);
      }
    }
    return ids;
  }

  /**
   * For example, square(2, 5, 5, 2) holds (5, 5), (5, 6), (6, 5) and (6, 6) of level 2.
   */
  private static Set<TLcdEarthTileID> square(int aLevel, int aX, int aY, int aSize) {
    Set<TLcdEarthTileID> ids = new HashSet<TLcdEarthTileID>();
    for (int x = aX; x < aX + aSize; x++) {
      for (int y = aY; y < aY + aSize; y++) {
        ids.add(new TLcdEarthTileID(aLevel, x, y));
      }
    }
    return ids;
  }

  @Test
  public void clipRegionFollowsTheCenter() throws Exception {
    TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
    painter.setClipRegionSize(2);
    Scene scene = scene(painter, null, 3.3, 50.3, 2e5);
    scene.paintUntilIdle();
    // The center is in level 2 tile (1, 1): the region of 2 x 2 tiles starts one tile before it.
    assertEquals(square(2, 0, 0, 2), tilesOfLevel(scene, 2));
    // Level 2 has 8 tiles over 2 degrees, 0.25 degrees each: (4.7 - 3) / 0.25 = 6.8 puts the
    // centre in tile 6, so the region starts at 5.
    scene.view.lookAt(4.7, 51.7, 2e5);
    scene.paintUntilIdle();
    assertEquals(square(2, 5, 5, 2), tilesOfLevel(scene, 2));
  }

  @Test
  public void invalidateAndModelChangesRequestTilesAgainWhileUpdatesKeepOldTilesPainted() throws Exception {
    RecordingTileSet tileSet = new RecordingTileSet();
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), tileSet, 4, 51, 1e6);
    scene.paintUntilIdle();
    int tiles = tileSet.producedCount();
    // Every tile of the three levels is produced once: 2 x 2 + 4 x 4 + 8 x 8 = 84.
    assertEquals(4 + 16 + 64, tiles);

    scene.painter.invalidate();
    scene.paintUntilIdle();
    assertEquals(2 * tiles, tileSet.producedCount());
    // A change event on the tile set's model element re-requests every tile, just as invalidate
    // does.
    scene.model.elementChanged(scene.tileSet, 0);
    scene.paintUntilIdle();
    assertEquals(3 * tiles, tileSet.producedCount());

    // A copy, because the context's map changes as the updates finish.
    Map<TLcdEarthTileID, ALcdEarthTile> old = new HashMap<TLcdEarthTileID, ALcdEarthTile>(scene.painter.getTileContext(tileSet).getTiles());
    scene.painter.updateTiles();
    scene.view.paint();
    // The updates wait: the old tiles stay and are painted.
    assertTrue(scene.painter.getTileContext(tileSet).getPendingTileCount() > 0);
    assertEquals(old, scene.painter.getTileContext(tileSet).getTiles());
    // Level 2 has all 64 of its tiles, so each of them is drawn and no coarser tile is.
    assertEquals(64, scene.view.getRecordingGL().drawCalls.size());
    tileSet.updatesReleased.countDown();
    scene.paintUntilIdle();
    assertEquals(64, scene.view.getRecordingGL().drawCalls.size());
    for (Map.Entry<TLcdEarthTileID, ALcdEarthTile> entry : scene.painter.getTileContext(tileSet).getTiles().entrySet()) {
      // Each held tile is replaced by the object its update produced.
      assertNotSame(old.get(entry.getKey()), entry.getValue());
    }
  }

  @Test
  public void synchronousRequestsAnswerInThePaintAsynchronousOnesOnAWorker() throws Exception {
    RecordingTileSet tileSet = new RecordingTileSet();
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), tileSet, 4, 51, 1e6);
    // With asynchronous requests off, the tiles are produced inside the paint on the painting
    // thread, so one paint leaves nothing pending.
    scene.painter.setAsynchronousTileRequestAllowed(false);
    scene.view.paint();
    assertEquals(0, scene.painter.getTileContext(tileSet).getPendingTileCount());
    assertEquals(64, scene.view.getRecordingGL().drawCalls.size());
    assertEquals(Set.of(Thread.currentThread()), tileSet.threads);

    tileSet = new RecordingTileSet();
    scene = scene(new TLcdEarthGLTerrainPainter(), tileSet, 4, 51, 1e6);
    // With the default asynchronous requests, the same 84 tiles arrive, none of them produced on
    // the test thread.
    scene.paintUntilIdle();
    assertEquals(84, scene.painter.getTileContext(tileSet).getTiles().size());
    assertFalse(tileSet.threads.contains(Thread.currentThread()));
  }

  @Test
  public void aTileThatIsNotAvailableGoesToTheExceptionHandler() throws Exception {
    RecordingTileSet tileSet = new RecordingTileSet();
    TLcdEarthTileID missing = new TLcdEarthTileID(2, 3, 3);
    tileSet.failing.add(missing);
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), tileSet, 4, 51, 1e6);
    List<Exception> handled = new CopyOnWriteArrayList<Exception>();
    // Collects the exceptions handed to the painter instead of letting them escape.
    scene.painter.setExceptionHandler(handled::add);
    scene.paintUntilIdle();
    // A second round of paints after the first goes idle checks that the failed tile is not
    // requested again at once.
    scene.paintUntilIdle();
    assertEquals(1, handled.size());
    assertTrue(handled.get(0).getMessage().contains("no tile"));
    assertFalse(scene.painter.getTileContext(tileSet).getTiles().containsKey(missing));
    // Not requested again within the update interval; the level 1 tile over it is painted instead
    // of its four level 2 tiles.
    assertEquals(1, (int) tileSet.produced.get(missing));
    // Tile (2, 3, 3) lies under level 1 tile (1, 1, 1), which covers level 2 columns and rows 2
    // and 3: 64 - 4 level 2 tiles plus that one tile.
    assertEquals(60 + 1, scene.view.getRecordingGL().drawCalls.size());
  }

  @Test
  public void disposingTheTextureCacheTwiceSparesTexturesThatGotItsNamesAgain() {
    TLcdGLRecordingGL gl = new TLcdGLRecordingGL();
    TextureCache<Integer> cache = new TextureCache<Integer>(1, false);
    // bind uploads the 2 x 2 image and returns the GL texture name it got.
    int name = cache.bind(gl, 0, TLcdEarthGLTrnTileSet.createTextureData(new BufferedImage(2, 2, BufferedImage.TYPE_3BYTE_BGR)));
    cache.disposeTextures(gl);
    // GL hands the deleted name out again for another texture.
    gl.textureNames.add(name);
    cache.disposeTextures(gl);
    // The second dispose must leave the name alone, since the cache no longer owns it.
    assertTrue(gl.textureNames.contains(name));
  }
}
