/*
 * Tests TLcdEarthGLTrnTileSet against repositories that TrnRepositoryWriter writes into a
 * temporary folder: geometry over lon 10..12, lat 40..42 with heights from HEIGHTS, plus one
 * texture per requested compression where only the last gets the test's colours. Helpers produce
 * tiles in the tile set's own reference and native format, and read the colour at the centre of a
 * 128 x 128 image tile. The tests cover level and column counts, textured-terrain vertices and
 * texture bytes, averaged elevation tiles, the callback form of produceTile, DXT1 decoding,
 * rejection of a foreign coverage, supported references and formats, choosing a texture by index,
 * non-square textures, read failures and EndianDataReader's unsigned ints.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedVertexArray;
import com.luciad.internal.earth.tileset.TLinSimpleTileSetCallback;
import com.luciad.internal.earth.tileset.util.TLinEarthRasterTileSetCoverage;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.TLcdGeocentricReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import static org.junit.Assert.*;

public class TLcdEarthGLTrnTileSetTest {

  // Colours exact in RGB565, so raw and DXT1 textures give them back unchanged.
  private static final int COLOUR = 0xC86430;
  /**
   * Colour of every texture but the last, and of the south half in the non-square test, so a wrong
   * texture or tile shows up as a mismatch.
   */
  private static final int OTHER = 0x3060A0;
  /**
   * Linear in lon and lat, e.g. (11, 40) gives 100 + 110 + 800 = 1010; being linear, its average
   * over a cell equals its value at the cell's centre.
   */
  private static final DoubleBinaryOperator HEIGHTS = (lon, lat) -> 100 + 10 * lon + 20 * lat;

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Geometry over lon 10..12, lat 40..42 (33x33 vertices at level 0) and one texture per compression. */
  private String repository(int aTextureGridW, int aTextureGridH, TrnRepositoryWriter.Colours aColours, int... aCompressions) throws IOException {
    TrnRepositoryWriter writer = new TrnRepositoryWriter(new File(folder.getRoot(), "t.trn"), 10, 40, 2, 2)
        .geometry(2, 2, 2, 17, HEIGHTS);
    for (int i = 0; i < aCompressions.length; i++) {
      // Only the last texture gets aColours; earlier ones are all OTHER.
      writer.texture(aTextureGridW, aTextureGridH, 9, aCompressions[i], i == aCompressions.length - 1 ? aColours : (lon, lat) -> OTHER);
    }
    return writer.write();
  }

  private static ALcdEarthTile produce(TLcdEarthGLTrnTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY) throws IOException {
    return aTileSet.produceTile(aCoverage, aLevel, aX, aY, aTileSet.getTileSetReference(), aCoverage.getNativeFormat(), null);
  }

  private static int colourAt(TLcdEarthGLTrnTileSet aTileSet, int aLevel, long aX, long aY) throws IOException {
    BufferedImage image = (BufferedImage) produce(aTileSet, aTileSet.getImageCoverage(), aLevel, aX, aY).getData();
    assertEquals(128, image.getWidth());
    assertEquals(128, image.getHeight());
    // The mask drops the alpha byte, leaving the RGB value compared with the colour constants.
    return image.getRGB(64, 64) & 0xFFFFFF;
  }

  @Test
  public void producesTheThreeCoveragesOfARepository() throws IOException {
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.RAW));
    assertEquals(2, tileSet.getLevelCount());
    assertEquals(4, tileSet.getTileColumnCount(1));
    assertEquals(2, tileSet.getBounds().getWidth(), 0);

    // Textured terrain: 17x17 vertices at the written heights, texture of the written colour.
    TLcdEarthTexturedTerrainTileVertexArray mesh = (TLcdEarthTexturedTerrainTileVertexArray)
        produce(tileSet, tileSet.getTexturedTerrainCoverage(), 0, 1, 0).getData();
    TLcdEarthTerrainTileVertexArray va = mesh.getTerrainTileVertexArray();
    assertSame(va, mesh.getVertexArray());
    FloatBuffer vertices = va.getVertices();
    // 17 x 17 = 289 vertices, read as 8 floats each with the position at offsets 5..7.
    assertEquals(289 * 8, vertices.capacity());
    // Level-0 tiles are 1 degree, so tile (1, 0) starts at lon 11, lat 40, in lon/lat since the
    // tile is asked in the tile set's reference.
    assertEquals(11, vertices.get(5), 1e-6);
    assertEquals(40, vertices.get(6), 1e-6);
    for (int i = 0; i < 289; i++) {
      assertEquals(HEIGHTS.applyAsDouble(vertices.get(8 * i + 5), vertices.get(8 * i + 6)), vertices.get(8 * i + 7), 1e-3);
    }
    // Level 1 is finer than the written geometry: its vertices still land on the tile's corners.
    FloatBuffer fine = ((TLcdEarthTexturedTerrainTileVertexArray) produce(tileSet, tileSet.getTexturedTerrainCoverage(), 1, 1, 1).getData())
        .getTerrainTileVertexArray().getVertices();
    // Level-1 tiles are 0.5 degrees, so tile (1, 1) starts at (10.5, 40.5).
    assertEquals(10.5, fine.get(5), 1e-6);
    assertEquals(40.5, fine.get(6), 1e-6);
    assertEquals(128, mesh.getTextureData().getWidth());
    ByteBuffer texture = (ByteBuffer) mesh.getTextureData().getBuffer();
    assertEquals(COLOUR, (texture.get(3) & 0xFF) << 16 | (texture.get(2) & 0xFF) << 8 | texture.get(1) & 0xFF); // ABGR

    // Level-1 tile (3, 3) is the north-east corner of the 4 x 4 grid.
    assertEquals(COLOUR, colourAt(tileSet, 1, 3, 3));

    // Elevation of tile (0, 1) at level 0, lon 10..11, lat 41..42: 2x2 averages, i.e. the heights at the cell centres.
    TLcdEarthElevationData elevation = (TLcdEarthElevationData) produce(tileSet, tileSet.getElevationCoverage(), 0, 0, 1).getData();
    assertEquals(16, elevation.getWidth());
    for (int j = 0; j < 16; j++) {
      for (int i = 0; i < 16; i++) {
        // Sample (i, j) covers 1/16 degree; its centre is at (i + 0.5) / 16, e.g. (0, 0) at lon
        // 10.03125, lat 41.03125.
        assertEquals(HEIGHTS.applyAsDouble(10 + (i + 0.5) / 16, 41 + (j + 0.5) / 16), elevation.getElevation(i, j), 1e-3);
      }
    }

    // The callback form hands the tile to the callback before it returns.
    final List<ALcdEarthTile> received = new ArrayList<ALcdEarthTile>();
    // Even with PREFER_ASYNCHRONOUS the test expects the tile to reach the callback before
    // produceTile returns.
    tileSet.produceTile(tileSet.getImageCoverage(), 0, 1, 1, tileSet.getTileSetReference(), tileSet.getImageCoverage().getNativeFormat(),
                        TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS, new ILcdEarthTileSetCallback() {
          public void tileAvailable(ALcdEarthTile aEarthTile, Object aContext) {
            received.add(aEarthTile);
          }

          public void tileNotAvailable(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference,
                                       TLcdEarthTileFormat aFormat, Object aContext, String aReason, Exception aException) {
            // A tileNotAvailable call fails the test with the reported reason.
            fail(aReason);
          }
        }, null);
    assertEquals(1, received.size());
    assertEquals(1, received.get(0).getTileY());
    assertEquals(COLOUR, ((BufferedImage) received.get(0).getData()).getRGB(0, 0) & 0xFFFFFF);
  }

  @Test
  public void readsDxt1Textures() throws IOException {
    assertEquals(COLOUR, colourAt(new TLcdEarthGLTrnTileSet(repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.DXT1)), 0, 1, 0));
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsACoverageOfAnotherTileSet() throws IOException {
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.RAW));
    ILcdEarthTileSetCoverage terrain = tileSet.getTexturedTerrainCoverage();
    // The coverage copies the terrain coverage's name, type, format and reference but is a new
    // object, so the tile set must reject it.
    produce(tileSet, new TLinEarthRasterTileSetCoverage(tileSet, terrain.getName(), terrain.getCoverageType(), terrain.getNativeFormat(),
                                                        terrain.getNativeGeoReference(), 17, 17), 0, 0, 0);
  }

  @Test
  public void supportsReferencesAndFormatsByCoverage() throws IOException {
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.RAW));
    TLcdGeocentricReference geocentric = new TLcdGeocentricReference();
    assertTrue(tileSet.isGeoReferenceSupported(tileSet.getTexturedTerrainCoverage(), geocentric));
    // Only the textured terrain coverage accepts the geocentric reference; image and elevation
    // tiles come only in the tile set's reference.
    assertFalse(tileSet.isGeoReferenceSupported(tileSet.getImageCoverage(), geocentric));
    assertFalse(tileSet.isGeoReferenceSupported(tileSet.getElevationCoverage(), geocentric));
    assertTrue(tileSet.isGeoReferenceSupported(tileSet.getElevationCoverage(), tileSet.getTileSetReference()));

    // A terrain tile in the geocentric reference lies on the earth's surface.
    TLcdEarthTerrainTileVertexArray va = ((TLcdEarthTexturedTerrainTileVertexArray) tileSet.produceTile(
        tileSet.getTexturedTerrainCoverage(), 0, 0, 0, geocentric, tileSet.getTexturedTerrainCoverage().getNativeFormat(), null).getData()).getTerrainTileVertexArray();
    FloatBuffer v = va.getVertices();
    double r = Math.sqrt(v.get(5) * v.get(5) + v.get(6) * v.get(6) + v.get(7) * v.get(7));
    // The position's distance from the centre must be close to the earth's radius, since the
    // written heights of about 1 km are small against 6.37e6 m.
    assertEquals(6.37e6, r, 0.02e6);

    // Any image tile format matching Object is accepted, and textured-vertex-array formats for the
    // terrain coverage, but not elevation data for images.
    assertTrue(tileSet.isFormatSupported(tileSet.getImageCoverage(), new TLcdEarthTileFormat(Object.class)));
    assertTrue(tileSet.isFormatSupported(tileSet.getTexturedTerrainCoverage(), new TLcdEarthTileFormat(TLcdEarthTexturedVertexArray.class)));
    assertFalse(tileSet.isFormatSupported(tileSet.getImageCoverage(), new TLcdEarthTileFormat(TLcdEarthElevationData.class)));
  }

  @Test
  public void readsTheCompressionOfTheOpenedTexture() throws IOException {
    // The raw texture is all OTHER and the DXT1 texture carries COLOUR, so opening texture index 1
    // must decode DXT1 to give COLOUR back.
    String path = repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.RAW, TrnRepositoryWriter.DXT1);
    assertEquals(COLOUR, colourAt(new TLcdEarthGLTrnTileSet(path, 1), 0, 0, 0));
  }

  @Test
  public void fillsTheImageTilesOfANonSquareTexture() throws IOException {
    // 512x256 pixels at level 0: the north half has COLOUR.
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(repository(2, 1, (lon, lat) -> lat > 41 ? COLOUR : OTHER, TrnRepositoryWriter.RAW));
    assertEquals(OTHER, colourAt(tileSet, 0, 1, 0));
    assertEquals(COLOUR, colourAt(tileSet, 0, 1, 1));
    // Level-1 tile (0, 3) lies in the top row, lat 41.5..42.
    assertEquals(COLOUR, colourAt(tileSet, 1, 0, 3));
  }

  @Test
  public void reportsDataThatCannotBeRead() throws IOException {
    try {
      // Opening a repository that does not exist must throw UncheckedIOException.
      new TLcdEarthGLTrnTileSet(new File(folder.getRoot(), "missing.trn").getPath());
      fail("opened a missing repository");
    } catch (UncheckedIOException expected) {
    }

    // The texture files are gone after opening: the terrain tile is not available, with the reader's exception.
    TLcdEarthGLTrnTileSet tileSet = new TLcdEarthGLTrnTileSet(repository(2, 2, (lon, lat) -> COLOUR, TrnRepositoryWriter.RAW));
    // Removing every file whose name contains .texture after opening leaves the geometry but
    // nothing to read textures from.
    for (File file : folder.getRoot().listFiles((aFolder, aName) -> aName.contains(".texture"))) {
      assertTrue(file.delete());
    }
    TLinSimpleTileSetCallback callback = new TLinSimpleTileSetCallback();
    tileSet.produceTile(tileSet.getTexturedTerrainCoverage(), 0, 0, 0, tileSet.getTileSetReference(),
                        tileSet.getTexturedTerrainCoverage().getNativeFormat(), TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS, callback, null);
    assertFalse(callback.isTileAvailable());
    // The callback records that the tile was not available and the exception it was given.
    assertTrue(callback.getException() instanceof IOException);
  }

  @Test
  public void readsUnsignedIntsWithTheTopBitSet() throws IOException {
    EndianDataReader reader = new EndianDataReader(new ByteArrayInputStream(new byte[]{1, 2, 3, (byte) 0x80}));
    // The bytes are read least significant first, and the top bit of 0x80 must not make the value
    // negative: 0x80030201 comes back as a positive long.
    assertEquals(0x80030201L, reader.readUnsignedInt());
  }
}
