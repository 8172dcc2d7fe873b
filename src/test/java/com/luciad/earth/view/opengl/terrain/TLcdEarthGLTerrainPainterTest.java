package com.luciad.earth.view.opengl.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.luciad.earth.model.TLcdEarthModelDescriptor;
import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.opengl.terrain.TrnRepositoryWriter;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.earth.view.opengl.ALcdEarthGLPainterBase;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmap.ClipLevelMode;
import com.luciad.earth.view.util.TLcdEarthTileContext;
import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.internal.earth.view.opengl.shaders.ShaderProgram;
import com.luciad.model.TLcdVectorModel;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.TLcdGLLayer;
import com.luciad.view.opengl.TLcdGLOffscreenView;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;
import com.luciad.view.opengl.painter.ILcdGLPainter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Paints a written terrain repository with TLcdEarthGLTerrainPainter in the view stand-in.
 */
public class TLcdEarthGLTerrainPainterTest {

  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();

  /** Heights linear in lon/lat, so that interpolated vertices keep them exactly. */
  static final DoubleBinaryOperator HEIGHTS = (lon, lat) -> 100 + 200 * (lon - 3) + 100 * (lat - 50);
  /** One colour per quarter of the repository. */
  static final TrnRepositoryWriter.Colours COLOURS = (lon, lat) -> lon < 4 ? (lat < 51 ? 0xFF0000 : 0x00FF00) : (lat < 51 ? 0x0000FF : 0xFFFF00);
  static String sPath;

  @BeforeClass
  public static void writeRepository() throws Exception {
    sPath = writeRepository(sFolder);
  }

  /** Writes lon 3..5, lat 50..52; 1024 texture pixels a side give tile set levels of 2, 4 and 8 tiles a side. */
  static String writeRepository(TemporaryFolder aFolder) throws Exception {
    return new TrnRepositoryWriter(aFolder.newFile("t.trn"), 3, 50, 2, 2)
        .geometry(2, 2, 2, 33, HEIGHTS).texture(2, 2, 10, TrnRepositoryWriter.RAW, COLOURS).write();
  }

  /** A view looking down on (aLon, aLat) from aDistance metres, with a terrain layer over a new tile set. */
  static Scene scene(ILcdGLPainter aPainter, ILcdEarthTileSet aTileSet, double aLon, double aLat, double aDistance) {
    Scene scene = new Scene();
    // A null tile set needs sPath to be written first.
    scene.tileSet = aTileSet != null ? aTileSet : new TLcdEarthGLTrnTileSet(sPath);
    scene.model = new TLcdVectorModel(new TLcdGeodeticReference(), new TLcdEarthModelDescriptor());
    scene.model.addElement(scene.tileSet, 0);
    TLcdGLLayer layer = scene.layer = new TLcdGLLayer(scene.model);
    layer.setPainter(aPainter);
    scene.view = new TLcdGLOffscreenView(512, 512);
    scene.view.addLayer(layer);
    scene.view.lookAt(aLon, aLat, aDistance);
    // The painter must extend ALcdEarthGLPainterBase, or this cast throws ClassCastException.
    scene.painter = (ALcdEarthGLPainterBase) aPainter;
    return scene;
  }

  static class Scene {
    TLcdGLOffscreenView view;
    TLcdVectorModel model;
    TLcdGLLayer layer;
    ILcdEarthTileSet tileSet;
    ALcdEarthGLPainterBase painter;

    /** Paints frames until no tile is pending, and returns the tile context. */
    TLcdEarthTileContext paintUntilIdle() throws InterruptedException {
      for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
        view.paint();
        // Idle needs both: no pending tile, and no repaint requested. waitForRepaint(0) only
        // polls, so a frame is painted after the last tile arrives.
        if (painter.getTileContext(tileSet).getPendingTileCount() == 0 && !view.waitForRepaint(0)) {
          return painter.getTileContext(tileSet);
        }
        // This waits up to 5 s for a repaint request before painting again. The loop gives up
        // after 60 s.
        view.waitForRepaint(5000);
      }
      throw new AssertionError("tiles still pending");
    }

    int finestLevel() {
      // The result is -1 when the context holds no tile.
      int level = -1;
      for (TLcdEarthTileID id : painter.getTileContext(tileSet).getTiles().keySet()) {
        level = Math.max(level, id.getLevel());
      }
      return level;
    }
  }

  /** From the coordinates of a draw call (relative to its tile's origin) to world coordinates. */
  static Matrix4d toWorld(Scene aScene, TLcdGLRecordingGL.DrawCall aCall) {
    Matrix4d drawn = new Matrix4d();
    for (int i = 0; i < 16; i++) {
      // Column-major, as in the draping test: element i is row i % 4, column i / 4.
      drawn.setElement(i % 4, i / 4, aCall.modelView[i]);
    }
    double[][] m = new double[4][4];
    aScene.view.getCamera().getModelViewMatrix(m);
    Matrix4d toWorld = new Matrix4d();
    for (int r = 0; r < 4; r++) {
      toWorld.setRow(r, m[r]);
    }
    // drawn is camera times tile transform, so inverse(camera) times drawn leaves the transform
    // from the tile's origin to world.
    toWorld.invert();
    toWorld.mul(drawn);
    return toWorld;
  }

  /** The lon, lat, height of the vertices of a draw call, from its model-view matrix and the camera's. */
  static double[][] llh(Scene aScene, TLcdGLRecordingGL.DrawCall aCall) {
    Matrix4d toWorld = toWorld(aScene, aCall);
    // Each vertex takes 8 floats, with the position at floats 5 to 7. For example, vertex 2 has
    // its position at floats 21 to 23.
    double[][] result = new double[aCall.vertices.length / 8][];
    for (int i = 0; i < result.length; i++) {
      Point3d p = new Point3d(aCall.vertices[8 * i + 5], aCall.vertices[8 * i + 6], aCall.vertices[8 * i + 7]);
      toWorld.transform(p);
      TLcdXYZPoint llh = new TLcdXYZPoint();
      TLcdEllipsoid.DEFAULT.geoc2llhSFCT(new TLcdXYZPoint(p.x, p.y, p.z), llh);
      result[i] = new double[]{llh.getX(), llh.getY(), llh.getZ()};
    }
    return result;
  }

  /** The level, column and row of the tile a draw call drew, from the extent of its vertices. */
  static TLcdEarthTileID tileOf(double[][] aLLH) {
    double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE;
    for (double[] v : aLLH) {
      minLon = Math.min(minLon, v[0]);
      maxLon = Math.max(maxLon, v[0]);
      minLat = Math.min(minLat, v[1]);
    }
    // The tile's width in degrees gives the level: 1 degree gives log2(2 / 1) - 1 = 0, and 0.25
    // degrees gives log2(8) - 1 = 2. The column is (minLon - 3) / size, so 4.5 at level 2 is 6.
    double size = maxLon - minLon;
    return new TLcdEarthTileID((int) Math.round(Math.log(2 / size) / Math.log(2)) - 1,
                               Math.round((minLon - 3) / size), Math.round((minLat - 50) / size));
  }

  @Test
  public void paintsTheTilesOfTheClipRegionWithTheirTexturesAndHeights() throws Exception {
    TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
    painter.setClipRegionSize(4);
    Scene scene = scene(painter, null, 4.1, 51.1, 1e6);
    TLcdEarthTileContext context = scene.paintUntilIdle();
    scene.view.paint();
    TLcdGLRecordingGL gl = scene.view.getRecordingGL();
    // Level 2 (8 x 8 tiles) holds the 4 x 4 tiles around tile (4, 4); levels 1 and 0 all theirs.
    assertEquals(2, scene.finestLevel());
    assertEquals(4 + 16 + 16, context.getTiles().size());
    // Painted: the 16 tiles of level 2, and the 12 tiles of level 1 that they do not replace.
    Set<TLcdEarthTileID> expected = new HashSet<TLcdEarthTileID>();
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        // Lon 4.1 gives (4.1 - 3) / 0.25 = 4.4, which is tile 4, so the region of 4 runs from 2 to
        // 5.
        boolean fine = x >= 2 && x < 6 && y >= 2 && y < 6;
        // x / 2 is the level 1 tile over level 2 column x.
        expected.add(fine ? new TLcdEarthTileID(2, x, y) : new TLcdEarthTileID(1, x / 2, y / 2));
      }
    }
    Set<TLcdEarthTileID> drawn = new HashSet<TLcdEarthTileID>();
    Set<Integer> textures = new HashSet<Integer>();
    for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
      double[][] llh = llh(scene, call);
      double lon = 0, lat = 0;
      for (double[] v : llh) {
        assertEquals(HEIGHTS.applyAsDouble(v[0], v[1]), v[2], 0.5);
        lon += v[0] / llh.length;
        lat += v[1] / llh.length;
      }
      drawn.add(tileOf(llh));
      TLcdGLRecordingGL.Texture texture = gl.textures.get(call.boundTextures[0]);
      assertEquals(128, texture.width);
      ByteBuffer pixels = (ByteBuffer) texture.pixels;
      // The byte offsets of red, green and blue in the first pixel: ABGR (0x8000), BGR (0x80E0) or RGB.
      int[] at = texture.format == 0x8000 ? new int[]{3, 2, 1} : texture.format == 0x80E0 ? new int[]{2, 1, 0} : new int[]{0, 1, 2};
      int rgb = (pixels.get(at[0]) & 0xFF) << 16 | (pixels.get(at[1]) & 0xFF) << 8 | pixels.get(at[2]) & 0xFF;
      assertEquals(COLOURS.rgb(lon, lat), rgb);
      textures.add(call.boundTextures[0]);
    }
    // 16 level 2 tiles plus 12 level 1 tiles. Each has its own texture, checked below.
    assertEquals(28, gl.drawCalls.size());
    assertEquals(expected, drawn);
    assertEquals(28, textures.size());
  }

  @Test
  public void afterTheCameraMovesEachPlaceIsPaintedOnceByTilesOfTheClipRegions() throws Exception {
    TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
    painter.setClipRegionSize(4);
    Scene scene = scene(painter, null, 4.2, 51.2, 3e5);
    scene.paintUntilIdle();
    scene.view.lookAt(3.4, 50.4, 3e5);
    TLcdEarthTileContext context = scene.paintUntilIdle();
    scene.view.paint();
    // Each level holds only the tiles of its clip region, which ends one tile past the tile under the camera.
    for (ALcdEarthTile tile : context.getTiles().values()) {
      // Level L has 2^L tiles per degree, and the camera is 0.4 degrees past lon 3 and lat 50. At
      // level 2, 0.4 * 4 = 1.6 gives tile 1, so the last allowed tile is 2.
      long last = (long) (0.4 * (1 << tile.getLevel())) + 1;
      assertTrue(tile.toString(), tile.getTileX() <= last && tile.getTileY() <= last);
    }
    // Each of the 8 x 8 finest cells of the repository is painted by exactly one tile.
    List<TLcdEarthTileID> drawn = new ArrayList<TLcdEarthTileID>();
    for (TLcdGLRecordingGL.DrawCall call : scene.view.getRecordingGL().drawCalls) {
      drawn.add(tileOf(llh(scene, call)));
    }
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        int count = 0;
        for (int level = 0; level <= 2; level++) {
          // x >> (2 - level) is the tile of that level over finest cell x. For example, cell 5
          // falls in level 0 tile 1 and level 1 tile 2.
          count += Collections.frequency(drawn, new TLcdEarthTileID(level, x >> (2 - level), y >> (2 - level)));
        }
        assertEquals("cell " + x + ", " + y, 1, count);
      }
    }
  }

  @Test
  public void chosenLevelGetsFinerAsTheCameraComesNearer() throws Exception {
    for (ClipLevelMode mode : ClipLevelMode.values()) {
      int[] levels = new int[2];
      // From 1e7 m only level 0 is chosen; from 2e5 m level 2 is, in every mode.
      double[] distances = {1e7, 2e5};
      for (int i = 0; i < 2; i++) {
        TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
        painter.setClipLevelMode(mode);
        Scene scene = scene(painter, null, 4, 51, distances[i]);
        scene.paintUntilIdle();
        levels[i] = scene.finestLevel();
      }
      assertEquals(mode.toString(), 0, levels[0]);
      assertEquals(mode.toString(), 2, levels[1]);
    }
  }

  @Test
  public void anExaggerationFactorOfTwoDoublesThePaintedHeights() throws Exception {
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), null, 4, 51, 1e6);
    scene.paintUntilIdle();
    scene.view.getCamera().setAltitudeExaggerationFactor(2);
    scene.paintUntilIdle();
    scene.view.paint();
    assertFalse(scene.view.getRecordingGL().drawCalls.isEmpty());
    for (TLcdGLRecordingGL.DrawCall call : scene.view.getRecordingGL().drawCalls) {
      for (double[] v : llh(scene, call)) {
        // The tolerance is 1 m, twice that of the unexaggerated heights.
        assertEquals(2 * HEIGHTS.applyAsDouble(v[0], v[1]), v[2], 1);
      }
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void aShaderSourceThatCannotBeReadFailsTheFirstEnable() {
    TLcdGLOffscreenView view = new TLcdGLOffscreenView(16, 16);
    // The failure comes on the first enable, not when the program is constructed.
    new ShaderProgram(new String[]{"no-such-shader.glsl"}, new int[]{ShaderProgram.VERTEX}).enable(view.getGLDrawable(), null, null, null);
  }
}
