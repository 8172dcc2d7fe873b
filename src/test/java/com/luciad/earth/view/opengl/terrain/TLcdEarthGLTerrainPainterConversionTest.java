package com.luciad.earth.view.opengl.terrain;

import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.COLOURS;
import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.HEIGHTS;
import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.llh;
import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.opengl.terrain.TrnRepositoryWriter;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.Scene;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints a tile set that offers only the elevation and/or image coverage of a written repository: the painter converts
 * it into textured terrain.
 */
public class TLcdEarthGLTerrainPainterConversionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The repository's tile set offering only the chosen coverages, as a caller's tile set would. Its geometry levels
   * have the vertices of the tile set's levels, so that the elevation tiles hold the written heights exactly.
   */
  private ILcdEarthTileSet offering(boolean aElevation, boolean aImage) throws Exception {
    TLcdEarthGLTrnTileSet trn = new TLcdEarthGLTrnTileSet(new TrnRepositoryWriter(folder.newFile("t.trn"), 3, 50, 2, 2)
        .geometry(2, 2, 3, 65, HEIGHTS).texture(2, 2, 10, TrnRepositoryWriter.RAW, COLOURS).write());
    List<ILcdEarthTileSetCoverage> coverages = new ArrayList<ILcdEarthTileSetCoverage>();
    if (aElevation) {
      coverages.add(trn.getElevationCoverage());
    }
    if (aImage) {
      coverages.add(trn.getImageCoverage());
    }
    // The wrapper hides the terrain geometry coverage. Only the listed coverages are counted and
    // returned by index.
    return new ALcdEarthTileSetWrapper(trn) {
      @Override
      public int getTileSetCoverageCount() {
        return coverages.size();
      }

      @Override
      public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
        return coverages.get(aIndex);
      }
    };
  }

  /** Every drawn tile has the written heights (or 0) and a texture of the written colour (or white). */
  private void assertPainted(boolean aElevation, boolean aImage) throws Exception {
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), offering(aElevation, aImage), 4, 51, 1e6);
    scene.paintUntilIdle();
    scene.view.paint();
    TLcdGLRecordingGL gl = scene.view.getRecordingGL();
    assertFalse(gl.drawCalls.isEmpty());
    for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
      double[][] llh = llh(scene, call);
      double lon = 0, lat = 0;
      for (double[] v : llh) {
        // Without an elevation coverage the terrain is flat at height 0.
        assertEquals(aElevation ? HEIGHTS.applyAsDouble(v[0], v[1]) : 0, v[2], 0.5);
        // The vertex average picks the tile's colour. Level 0 tiles are 1 degree wide with edges
        // at lon 4 and lat 51, so no tile straddles two quarters.
        lon += v[0] / llh.length;
        lat += v[1] / llh.length;
      }
      TLcdGLRecordingGL.Texture texture = gl.textures.get(call.boundTextures[0]);
      // Without an image coverage the plain texture is one pixel wide.
      assertEquals(aImage ? 128 : 1, texture.width);
      // GL_ABGR_EXT: the first pixel's bytes are A, B, G, R.
      ByteBuffer pixels = (ByteBuffer) texture.pixels;
      assertEquals(0x8000, texture.format);
      // The red, green and blue bytes must give the quarter's colour, or white where there is no
      // image.
      assertEquals(aImage ? COLOURS.rgb(lon, lat) : 0xFFFFFF, (pixels.get(3) & 0xFF) << 16 | (pixels.get(2) & 0xFF) << 8 | pixels.get(1) & 0xFF);
    }
  }

  @Test
  public void paintsTheElevationAndImageOfATileSetWithoutTerrainGeometry() throws Exception {
    assertPainted(true, true);
  }

  @Test
  public void paintsAPlainTextureWithoutImageCoverage() throws Exception {
    assertPainted(true, false);
  }

  @Test
  public void paintsFlatTerrainWithoutElevationCoverage() throws Exception {
    assertPainted(false, true);
  }
}
