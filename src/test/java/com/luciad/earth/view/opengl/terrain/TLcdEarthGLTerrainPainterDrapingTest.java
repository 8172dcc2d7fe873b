/*
 * Checks the terrain painter with draping on. When the view carries drape info, each terrain draw
 * call binds the drape texture on unit 1 beside the tile texture on unit 0, with three texture
 * coordinates per vertex and a texture matrix that projects each vertex through the drape camera.
 * The texture environment blends the drape over the terrain colour. Without drape info, or while
 * painting into the draped drawable itself, unit 1 stays empty. Scenes are built by
 * TLcdEarthGLTerrainPainterTest.scene over a repository written once per class.
 */
package com.luciad.earth.view.opengl.terrain;

import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.llh;
import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.Scene;
import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.internal.view.opengl.TLinGLDrapeInfo;
import com.luciad.internal.view.opengl.TLinGLDrapingUtil;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.TLcdGLOffscreenView;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * Draping onto the terrain: TLcdEarthGLTerrainPainter with draping on, in a view with drape info.
 */
public class TLcdEarthGLTerrainPainterDrapingTest {

  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();
  /**
   * The texture name given in the drape info; tests only check that it is bound on unit 1 and
   * never on unit 0.
   */
  private static final int DRAPE_TEXTURE = 77;
  private static String sPath;

  @BeforeClass
  public static void writeRepository() throws Exception {
    sPath = TLcdEarthGLTerrainPainterTest.writeRepository(sFolder);
  }

  private static Scene drapedScene() {
    TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
    painter.setDraping(true);
    // Looks at lon 4.1, lat 51.1 from 1000 km over a fresh tile set of the class repository.
    return scene(painter, new TLcdEarthGLTrnTileSet(sPath), 4.1, 51.1, 1e6);
  }

  @Test
  public void drapedPaintProjectsTheDrapeTextureFromTheDrapeCamera() throws Exception {
    Scene scene = drapedScene();
    // The host rendered the draped layers 400 km straight above lon 4, lat 51 into a 256 x 256 texture.
    TLcdGLOffscreenView drapeView = new TLcdGLOffscreenView(256, 256);
    drapeView.lookAt(4, 51, 4e5);
    scene.view.setDrapeInfo(new TLinGLDrapeInfo(DRAPE_TEXTURE, drapeView.getCamera()));
    scene.paintUntilIdle();
    scene.view.paint();
    TLcdGLRecordingGL gl = scene.view.getRecordingGL();
    assertFalse(gl.drawCalls.isEmpty());
    for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
      assertEquals(DRAPE_TEXTURE, call.boundTextures[1]);
      assertTrue(call.boundTextures[0] != DRAPE_TEXTURE);
      double[][] vertices = llh(scene, call);
      float[] coordinates = call.texCoords[1];
      // Three draping coordinates per vertex.
      assertEquals(3 * vertices.length, coordinates.length);
      Matrix4d toWorld = TLcdEarthGLTerrainPainterTest.toWorld(scene, call);
      Matrix4d texture = new Matrix4d();
      for (int i = 0; i < 16; i++) {
        // The recorded matrix is column-major as in OpenGL: element i goes to row i % 4, column i
        // / 4.
        texture.setElement(i % 4, i / 4, call.textureMatrices[1][i]);
      }
      for (int i = 0; i < vertices.length; i++) {
        // The draping coordinate is the vertex brought down onto the ellipsoid.
        Point3d world = new Point3d(coordinates[3 * i], coordinates[3 * i + 1], coordinates[3 * i + 2]);
        toWorld.transform(world);
        TLcdXYZPoint worldPoint = new TLcdXYZPoint(world.x, world.y, world.z), ground = new TLcdXYZPoint();
        TLcdEllipsoid.DEFAULT.geoc2llhSFCT(worldPoint, ground);
        assertEquals(vertices[i][0], ground.getX(), 1e-5);
        assertEquals(vertices[i][1], ground.getY(), 1e-5);
        // The height tolerance is 1 m: the draping coordinate sits on the ellipsoid, not at the
        // terrain height.
        assertEquals(0, ground.getZ(), 1);
        // The texture matrix maps it where the drape camera sees it, in [0, 1].
        Vector4d st = new Vector4d(coordinates[3 * i], coordinates[3 * i + 1], coordinates[3 * i + 2], 1);
        texture.transform(st);
        TLcdXYZPoint view = new TLcdXYZPoint();
        drapeView.getCamera().getViewXYZWorldTransformation().worldPoint2ViewSFCT(worldPoint, view);
        // Dividing the drape view's pixel position by its 256-pixel size gives the texture
        // coordinate in [0, 1].
        assertEquals(view.getX() / 256, st.x / st.w, 1e-3);
        assertEquals(view.getY() / 256, st.y / st.w, 1e-3);
        assertTrue(st.x / st.w > 0 && st.x / st.w < 1 && st.y / st.w > 0 && st.y / st.w < 1);
      }
    }
  }

  @Test
  public void theTerrainShowsWhereTheDrapeIsTransparent() throws Exception {
    Scene scene = drapedScene();
    // Only the texture environment is checked here, so the drape camera can stay where a new view
    // puts it.
    scene.view.setDrapeInfo(new TLinGLDrapeInfo(DRAPE_TEXTURE, new TLcdGLOffscreenView(256, 256).getCamera()));
    scene.paintUntilIdle();
    // Unit 1 weighs the terrain colour of unit 0 by one minus the drape's alpha; unit 2 adds the drape colour.
    TLcdGLRecordingGL gl = scene.view.getRecordingGL();
    // The recording GL keys texture environment values as "unit:parameter".
    assertEquals(ILcdGL.GL_ONE_MINUS_SRC_ALPHA, (int) gl.texEnv.get("1:" + ILcdGL.GL_OPERAND1_RGB));
    assertEquals(ILcdGL.GL_ADD, (int) gl.texEnv.get("2:" + ILcdGL.GL_COMBINE_RGB));
  }

  @Test
  public void withoutDrapeInfoOrOnADrapedDrawableNothingIsBoundOnUnitOne() throws Exception {
    Scene scene = drapedScene();
    scene.paintUntilIdle();
    scene.view.paint();
    TLcdGLRecordingGL gl = scene.view.getRecordingGL();
    assertNoDrape(gl);
    // The index count of the first tile with its full geometry, to compare against the draped
    // paint.
    int fullCount = gl.drawCalls.get(0).count;
    // Painting into the drape texture itself: no drape, and the tiles without their curtains.
    scene.view.setDrapeInfo(new TLinGLDrapeInfo(DRAPE_TEXTURE, new TLcdGLOffscreenView(256, 256).getCamera()));
    // Marks the drawable as painting into the drape; it is reset right after so later paints are
    // normal again.
    TLinGLDrapingUtil.setDraped(scene.view.getGLDrawable(), true);
    scene.view.paint();
    TLinGLDrapingUtil.setDraped(scene.view.getGLDrawable(), false);
    assertNoDrape(gl);
    // The first tile draws fewer indices when it is painted into the drape.
    assertTrue(gl.drawCalls.get(0).count < fullCount);
  }

  private static void assertNoDrape(TLcdGLRecordingGL aGL) {
    // Also fails when nothing was drawn, so an empty paint cannot pass as one without a drape.
    assertFalse(aGL.drawCalls.isEmpty());
    for (TLcdGLRecordingGL.DrawCall call : aGL.drawCalls) {
      assertEquals(0, call.boundTextures[1]);
      assertNull(call.texCoords[1]);
    }
  }
}
