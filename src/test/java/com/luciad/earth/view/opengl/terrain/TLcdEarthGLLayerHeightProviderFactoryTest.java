/*
 * Checks the heights that TLcdEarthGLLayerHeightProviderFactory reports for a layer painted by
 * TLcdEarthGLTerrainPainter. A small repository is written once per class into a temporary folder
 * with TrnRepositoryWriter and the painter test's HEIGHTS slope. Each test builds a scene with the
 * painter test's helper and paints it until idle. Heights exist only where terrain has been
 * painted, and the required properties decide whether the factory creates a provider, throws, or
 * returns null.
 */
package com.luciad.earth.view.opengl.terrain;

import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.HEIGHTS;
import static com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.opengl.terrain.TrnRepositoryWriter;
import com.luciad.earth.tileset.opengl.terrain2.TLcdEarthGLLayerHeightProviderFactory;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainterTest.Scene;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.util.height.ILcdHeightProvider;
import com.luciad.util.height.TLcdMissingPropertyException;
import com.luciad.util.height.TLcdUnsupportedPropertyException;
import com.luciad.view.opengl.TLcdGLLayer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Heights of the terrain painted by TLcdEarthGLTerrainPainter, through TLcdEarthGLLayerHeightProviderFactory.
 */
public class TLcdEarthGLLayerHeightProviderFactoryTest {

  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();
  private static String sPath;

  @BeforeClass
  public static void writeRepository() throws Exception {
    // lon 3..5, lat 50..52 with the painter test's slope; 512 texture pixels a side give levels of 2 and 4 tiles,
    // and 65 vertices a side the finest level's vertices.
    sPath = new TrnRepositoryWriter(sFolder.newFile("h.trn"), 3, 50, 2, 2)
        .geometry(2, 2, 2, 33, HEIGHTS).texture(2, 2, 9, TrnRepositoryWriter.DXT1, (lon, lat) -> 0x808080).write();
  }

  /**
   * Pairs the arguments as key and value; keys must be strings, and a repeated key keeps its last
   * value.
   */
  private static Map<String, Object> properties(Object... aKeysAndValues) {
    Map<String, Object> result = new HashMap<String, Object>();
    for (int i = 0; i < aKeysAndValues.length; i += 2) {
      result.put((String) aKeysAndValues[i], aKeysAndValues[i + 1]);
    }
    return result;
  }

  private static ILcdHeightProvider create(TLcdGLLayer aLayer, Scene aScene, Object... aRequired) throws Exception {
    // The given pairs become the required properties, and no optional ones are passed.
    return new TLcdEarthGLLayerHeightProviderFactory().createHeightProvider(aLayer, aScene.view, properties(aRequired), properties());
  }

  @Test
  public void givesTheHeightOfThePaintedTerrain() throws Exception {
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), new TLcdEarthGLTrnTileSet(sPath), 4, 51, 1e6);
    ILcdHeightProvider provider = create(scene.layer, scene, "geoReference", new TLcdGeodeticReference());
    TLcdLonLatHeightPoint inside = new TLcdLonLatHeightPoint(4.37, 51.61, 0);
    // Nothing has been painted yet, so the provider has no height and returns NaN.
    assertTrue(Double.isNaN(provider.retrieveHeightAt(inside)));
    scene.paintUntilIdle();
    // Interpolated in world space between vertices 1/32 degree apart: within a metre of the slope.
    assertEquals(HEIGHTS.applyAsDouble(4.37, 51.61), provider.retrieveHeightAt(inside), 1);
    // Lon 5.5 lies east of the repository's lon 3..5, so no terrain is there and the height is
    // NaN.
    assertTrue(Double.isNaN(provider.retrieveHeightAt(new TLcdLonLatHeightPoint(5.5, 51, 0))));
    // The painted terrain is exaggerated; the height is not.
    scene.view.getCamera().setAltitudeExaggerationFactor(2);
    scene.paintUntilIdle();
    // Still the unexaggerated slope, within a metre.
    assertEquals(HEIGHTS.applyAsDouble(4.37, 51.61), provider.retrieveHeightAt(inside), 1);
  }

  @Test
  public void followsThePropertyAndLayerRules() throws Exception {
    Scene scene = scene(new TLcdEarthGLTerrainPainter(), new TLcdEarthGLTrnTileSet(sPath), 4, 51, 1e6);
    scene.paintUntilIdle();
    try {
      // No properties at all, so geoReference is missing.
      create(scene.layer, scene);
      fail("geoReference is necessary");
    } catch (TLcdMissingPropertyException expected) {
    }
    try {
      // geoReference is given, but the required key other is one the factory does not support.
      create(scene.layer, scene, "geoReference", new TLcdGeodeticReference(), "other", 1);
      fail("a required property that nobody uses");
    } catch (TLcdUnsupportedPropertyException expected) {
    }
    // A required validHeightsOnly is used; every written vertex has a valid height.
    ILcdHeightProvider valid = create(scene.layer, scene, "geoReference", new TLcdGeodeticReference(), "validHeightsOnly", true);
    // A point near the south-west corner, checked against the slope within a metre.
    assertEquals(HEIGHTS.applyAsDouble(3.2, 50.3), valid.retrieveHeightAt(new TLcdLonLatHeightPoint(3.2, 50.3, 0)), 1);
    // A layer over the same model without a terrain painter gets no provider.
    assertNull(create(new TLcdGLLayer(scene.model), scene, "geoReference", new TLcdGeodeticReference()));
  }
}
