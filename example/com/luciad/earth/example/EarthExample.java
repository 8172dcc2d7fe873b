/*
 * Exercises a terrain repository end to end and prints a report of what each step yields. It
 * produces single tiles of the repository's textured terrain, image and elevation coverages, then
 * tiles a small shape model on the same grid. It paints the terrain in an offscreen view until no
 * tile is pending, reads the painted heights back, lifts the shape tiles onto those heights, and
 * paints the lifted shapes with labels. The static sTerrain must be set before inTile and inBounds
 * run, because both map positions laid out for a sample spanning lon 3..5 lat 50..52 onto whatever
 * repository was opened. describe and TrnElevationProvider read vertex arrays and elevation grids
 * directly to report sizes, areas and heights above the ground.
 */
package com.luciad.earth.example;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.tileset.opengl.shape.TLcdEarthGLAboveGroundTileSet;
import com.luciad.earth.tileset.opengl.shape.TLcdEarthGLShapeTileSet;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.opengl.terrain2.TLcdEarthGLLayerHeightProviderFactory;
import com.luciad.earth.model.TLcdEarthModelDescriptor;
import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedVertexArray;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainter;
import com.luciad.earth.view.opengl.label.TLcdEarthGLLabelPainter;
import com.luciad.earth.view.opengl.vector.TLcdEarthGLVectorPainter;
import com.luciad.earth.view.opengl.vector.TLcdEarthGLVertexArrayPainter;
import com.luciad.model.TLcdVectorModel;
import com.luciad.internal.view.opengl.TLinGLDrapeInfo;
import com.luciad.view.opengl.TLcdGLLayer;
import com.luciad.view.opengl.TLcdGLOffscreenView;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;
import com.luciad.earth.util.ALcdEarthTerrainElevationProvider;
import com.luciad.model.ILcdModel;
import com.luciad.model.TLcd2DBoundsIndexedModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdPointList;
import com.luciad.shape.shape2D.TLcdComplexPolygon;
import com.luciad.shape.shape2D.TLcdLonLatCircle;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape2D.TLcdLonLatPolyline;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.height.ILcdHeightProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs the library's jobs on a terrain repository and prints what they produce.
 * Usage: EarthExample [path/to/NAME.trn] (default example/data/sample.trn, run from the project folder).
 */
public class EarthExample {

  public static void main(String[] aArgs) {
    // The default path is relative to the working directory, so it only resolves when run from the
    // project folder.
    String path = aArgs.length > 0 ? aArgs[0] : "example/data/sample.trn";
    // A directory or a missing path both fail isFile, and the program exits with status 1 before
    // any tile set is built.
    if (!new File(path).isFile()) {
      System.err.println("No terrain repository at " + new File(path).getAbsolutePath());
      System.exit(1);
    }
    // sTerrain is assigned in the same statement because every later step places points through
    // inTile or inBounds, which read it.
    TLcdEarthGLTrnTileSet tileSet = sTerrain = new TLcdEarthGLTrnTileSet(path);
    terrainTiles(tileSet);
    TLcdEarthGLShapeTileSet shapes = shapeTiles(tileSet);
    // The order matters: paintedTerrain supplies the heights that liftedTiles needs, and
    // liftedTiles needs the shape tile set built one line earlier.
    ILcdHeightProvider heights = paintedTerrain(tileSet);
    paintedShapes(shapes, liftedTiles(tileSet, shapes, heights));
  }

  /** Opens the repository and produces one tile of each coverage at the finest level. */
  static void terrainTiles(TLcdEarthGLTrnTileSet aTileSet) {
    ILcdBounds b = aTileSet.getBounds();
    System.out.printf("Terrain: bounds lon %.2f..%.2f lat %.2f..%.2f, %d levels%n", b.getLocation().getX(),
                      b.getLocation().getX() + b.getWidth(), b.getLocation().getY(), b.getLocation().getY() + b.getHeight(), aTileSet.getLevelCount());
    for (int level = 0; level < aTileSet.getLevelCount(); level++) {
      System.out.println("  level " + level + ": " + aTileSet.getTileColumnCount(level) + " x " + aTileSet.getTileRowCount(level) + " tiles");
    }
    int level = aTileSet.getLevelCount() - 1;
    // Picks the middle column and the row just below the middle; for a level of 8 x 8 tiles this
    // is tile (4, 3).
    long x = aTileSet.getTileColumnCount(level) / 2, y = aTileSet.getTileRowCount(level) / 2 - 1;

    // The cast relies on the native format of the textured terrain coverage being this vertex
    // array class.
    FloatBuffer v = ((TLcdEarthTexturedTerrainTileVertexArray) produce(aTileSet, aTileSet.getTexturedTerrainCoverage(), level, x, y))
        .getTerrainTileVertexArray().getVertices();
    // max starts at -MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive value
    // and would hide all-negative heights.
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    // Vertices are 8 floats each; the loop reads the last float of every vertex (indices 7, 15,
    // 23, …) as its height, over the whole capacity rather than the limit.
    for (int i = 7; i < v.capacity(); i += 8) {
      min = Math.min(min, v.get(i));
      max = Math.max(max, v.get(i));
    }
    System.out.printf("  textured terrain tile L%d (%d, %d): %d vertices, heights %.1f..%.1f m%n", level, x, y, v.capacity() / 8, min, max);

    BufferedImage image = (BufferedImage) produce(aTileSet, aTileSet.getImageCoverage(), level, x, y);
    // The mask drops the alpha byte so the colour prints as six hex digits.
    System.out.printf("  image tile: %d x %d, centre pixel #%06X%n", image.getWidth(), image.getHeight(),
                      image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);

    TLcdEarthElevationData elevation = (TLcdEarthElevationData) produce(aTileSet, aTileSet.getElevationCoverage(), level, x, y);
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
    for (int j = 0; j < elevation.getHeight(); j++) {
      for (int i = 0; i < elevation.getWidth(); i++) {
        min = Math.min(min, elevation.getElevation(i, j));
        max = Math.max(max, elevation.getElevation(i, j));
      }
    }
    System.out.printf("  elevation tile: %d x %d, %.1f..%.1f m%n", elevation.getWidth(), elevation.getHeight(), min, max);
  }

  /**
   * GEOCENTRIC is the reference in which lifted tiles are requested; describe and the label
   * delegate convert back from it to GEODETIC.
   */
  private static final TLcdGeodeticReference GEODETIC = new TLcdGeodeticReference();
  private static final TLcdGeocentricReference GEOCENTRIC = new TLcdGeocentricReference();
  /** The repository that the shapes, cameras and points are placed in. */
  private static TLcdEarthGLTrnTileSet sTerrain;

  /** The place in the repository's tile L0 (0, 0) that (aLon, aLat) is in the sample's, lon 3..4 lat 50..51. */
  private static TLcdLonLatHeightPoint inTile(double aLon, double aLat, double aHeight) {
    ILcdBounds b = sTerrain.getBounds();
    // Offsets are counted in level-0 tiles of the sample, which are 1 degree wide, then scaled by
    // one level-0 tile of this repository. For bounds lon 0..8 with 4 columns, inTile(3.75, …)
    // gives 0 + 0.75 * 8 / 4 = 1.5.
    return new TLcdLonLatHeightPoint(b.getLocation().getX() + (aLon - 3) * b.getWidth() / sTerrain.getTileColumnCount(0),
                                     b.getLocation().getY() + (aLat - 50) * b.getHeight() / sTerrain.getTileRowCount(0), aHeight);
  }

  /** The place in the repository that (aLon, aLat) is in the sample repository, lon 3..5 lat 50..52. */
  private static TLcdLonLatHeightPoint inBounds(double aLon, double aLat) {
    ILcdBounds b = sTerrain.getBounds();
    // The offset is taken as a fraction of the sample's 2-degree span and applied to the whole
    // bounds: lon 4.3 is 0.65 of the width, and lon 6.0 is 1.5, past the east edge.
    return new TLcdLonLatHeightPoint(b.getLocation().getX() + (aLon - 3) / 2 * b.getWidth(),
                                     b.getLocation().getY() + (aLat - 50) / 2 * b.getHeight(), 0);
  }

  /** Tiles a model of shapes with the terrain's levels and tiles and prints tile L0 (0, 0) of each coverage. */
  static TLcdEarthGLShapeTileSet shapeTiles(TLcdEarthGLTrnTileSet aTerrain) {
    TLcd2DBoundsIndexedModel model = new TLcd2DBoundsIndexedModel(GEODETIC, new TLcdModelDescriptor());
    // The second square (3.2..3.4, 50.2..50.4) lies inside the first (3.1..3.5, 50.1..50.5), so it
    // forms the hole of the complex polygon.
    model.addElement(new TLcdComplexPolygon(square(3.1, 50.1, 0.4), square(3.2, 50.2, 0.2)), 0);
    // 10 km in the sample, whose tiles at level 0 are 1 degree high.
    double radius = 10000 * aTerrain.getBounds().getHeight() / aTerrain.getTileRowCount(0);
    model.addElement(new TLcdLonLatCircle(inTile(3.75, 50.25, 0), radius), 0);
    model.addElement(new TLcdLonLatPolyline(inTile(3.1, 50.7, 100), inTile(3.5, 50.9, 100), inTile(3.9, 50.7, 100)), 0);
    model.addElement(inTile(3.75, 50.75, 0), 0);
    // Rows are passed before columns, matching the order of the ALcdEarthTileSet constructor.
    TLcdEarthGLShapeTileSet tileSet = new TLcdEarthGLShapeTileSet(model, aTerrain.getLevelCount(), aTerrain.getTileRowCount(0),
                                                                  aTerrain.getTileColumnCount(0), aTerrain.getBounds());
    System.out.printf("Shapes: a polygon with a hole, a circle of %.1f km, a polyline 100 m high and a point, tiled like the terrain%n", radius / 1000);
    // A null ground makes describe report lon/lat areas instead of heights.
    System.out.println("  fill tile L0 (0, 0): " + describe(produce(tileSet, tileSet.getFillCoverage(), GEODETIC), null, 0));
    System.out.println("  outline tile: " + describe(produce(tileSet, tileSet.getOutlineCoverage(), GEODETIC), null, 0));
    // The point coverage yields an array whose first element is the tile's point list.
    ILcdPointList points = (ILcdPointList) ((Object[]) produce(tileSet, tileSet.getPointCoverage(), GEODETIC))[0];
    for (int i = 0; i < points.getPointCount(); i++) {
      System.out.printf("  point tile: (%.4f, %.4f, %.1f)%n", points.getPoint(i).getX(), points.getPoint(i).getY(), points.getPoint(i).getZ());
    }
    StringBuilder objects = new StringBuilder();
    // The object coverage yields a model, and its elements are listed by class name in enumeration
    // order.
    for (Object object : Collections.list(((ILcdModel) produce(tileSet, tileSet.getObjectCoverage(), GEODETIC)).elements())) {
      objects.append(objects.length() == 0 ? "" : ", ").append(object.getClass().getSimpleName());
    }
    System.out.println("  object tile: " + objects);
    return tileSet;
  }

  /** Lifts the shape tiles onto the painted terrain's heights and prints the heights of tile L0 (0, 0). */
  static TLcdEarthGLAboveGroundTileSet liftedTiles(TLcdEarthGLTrnTileSet aTerrain, TLcdEarthGLShapeTileSet aShapes, ILcdHeightProvider aHeights) {
    // Reads the repository's elevation directly, so the output can compare lifted heights with the
    // ground they were lifted from.
    TrnElevationProvider ground = new TrnElevationProvider(aTerrain);
    TLcdEarthGLAboveGroundTileSet lifted = new TLcdEarthGLAboveGroundTileSet(aShapes, aHeights, aTerrain.getElevationCoverage());
    // The resolution at which the lifted tile set asks the ground at level 0.
    double resolution = 1 / Math.sqrt(aTerrain.getElevationCoverage().getPixelDensity(0));
    System.out.println("Lifted onto the painted terrain, geocentric (heights in m above the ellipsoid, and above the repository's elevation):");
    // The coverage objects come from the shape tile set, and the lifted set is asked for them; the
    // result is geocentric, which describe converts back.
    System.out.println("  fill tile L0 (0, 0): " + describe(produce(lifted, aShapes.getFillCoverage(), GEOCENTRIC), ground, resolution));
    System.out.println("  outline tile: " + describe(produce(lifted, aShapes.getOutlineCoverage(), GEOCENTRIC), ground, resolution));
    return lifted;
  }

  private static TLcdLonLatPolygon square(double aLon, double aLat, double aSize) {
    // Corners go south-west, south-east, north-east, north-west.
    return new TLcdLonLatPolygon(inTile(aLon, aLat, 0), inTile(aLon + aSize, aLat, 0), inTile(aLon + aSize, aLat + aSize, 0),
                                 inTile(aLon, aLat + aSize, 0));
  }

  /** Paints the repository with TLcdEarthGLTerrainPainter in the view stand-in until no tile is pending, drapes it and gives its heights. */
  static ILcdHeightProvider paintedTerrain(TLcdEarthGLTrnTileSet aTileSet) {
    TLcdVectorModel model = new TLcdVectorModel(new TLcdGeodeticReference(), new TLcdEarthModelDescriptor());
    model.addElement(aTileSet, 0);
    TLcdGLLayer layer = new TLcdGLLayer(model);
    TLcdEarthGLTerrainPainter painter = new TLcdEarthGLTerrainPainter();
    layer.setPainter(painter);
    TLcdGLOffscreenView view = new TLcdGLOffscreenView(800, 600);
    view.addLayer(layer);
    TLcdLonLatHeightPoint camera = inBounds(4.3, 50.8);
    // 3e5 is the 300 km altitude that the report prints.
    view.lookAt(camera.getX(), camera.getY(), 3e5);
    int frames = 0;
    try {
      do {
        view.paint();
        frames++;
      } while ((painter.getTileContext(aTileSet).getPendingTileCount() > 0 || view.waitForRepaint(0)) && view.waitForRepaint(10000));
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the report then shows the frames painted so far.
      Thread.currentThread().interrupt();
    }
    System.out.printf("Terrain painter: %d frames until no tile was pending, camera 300 km above lon %.1f lat %.1f%n", frames,
                      camera.getX(), camera.getY());
    TLcdGLRecordingGL gl = view.getRecordingGL();
    int[] present = new int[aTileSet.getLevelCount()];
    int[] painted = new int[aTileSet.getLevelCount()];
    for (Map.Entry<TLcdEarthTileID, ALcdEarthTile> entry : painter.getTileContext(aTileSet).getTiles().entrySet()) {
      int level = entry.getKey().getLevel();
      present[level]++;
      // duplicate gives an independent position, so the rewind below leaves the tile's own buffer
      // untouched.
      FloatBuffer vertices = ((TLcdEarthTexturedVertexArray) entry.getValue().getData()).getVertexArray().getVertices().duplicate();
      for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
        // FloatBuffer.equals compares the remaining floats, and rewind resets the position so the
        // whole array is compared against each call. A tile counts once per matching draw call, so
        // a tile drawn twice counts twice.
        painted[level] += FloatBuffer.wrap(call.vertices).equals(vertices.rewind()) ? 1 : 0;
      }
    }
    for (int level = 0; level < present.length; level++) {
      System.out.printf("  level %d: %d tiles in the clip region, %d painted%n", level, present[level], painted[level]);
    }
    // A TreeSet counts distinct texture names bound on unit 0 across all draw calls.
    Set<Integer> bound = new TreeSet<Integer>();
    for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
      bound.add(call.boundTextures[0]);
    }
    // The first upload's size is reported as representative of all uploads.
    TLcdGLRecordingGL.Texture texture = gl.uploads.get(0);
    System.out.printf("  GL: %d draw calls of %d indices, %d texture uploads of %d x %d pixels, %d textures bound%n",
                      gl.drawCalls.size(), gl.drawCalls.get(0).count, gl.uploads.size(), texture.width, texture.height, bound.size());
    // Draping: the host rendered the draped layers into a texture, seen from straight above; the terrain shows it.
    int[] drapeTexture = new int[1];
    gl.glGenTextures(1, drapeTexture);
    TLcdGLOffscreenView drapeHost = new TLcdGLOffscreenView(512, 512);
    drapeHost.lookAt(camera.getX(), camera.getY(), 3e5);
    // The drape host's camera looks down from the same point and altitude as the main view, and
    // its camera goes into the drape info together with the generated texture name.
    view.setDrapeInfo(new TLinGLDrapeInfo(drapeTexture[0], drapeHost.getCamera()));
    painter.setDraping(true);
    view.paint();
    int draped = 0;
    for (TLcdGLRecordingGL.DrawCall call : gl.drawCalls) {
      // A call counts as draped only when the drape texture is on unit 1 and the call also carries
      // a second set of texture coordinates.
      draped += call.boundTextures[1] == drapeTexture[0] && call.texCoords[1] != null ? 1 : 0;
    }
    System.out.printf("  draped: drape texture %d bound on unit 1 for %d of %d tiles, with their draping coordinates%n",
                      drapeTexture[0], draped, gl.drawCalls.size());
    return terrainHeights(layer, view, aTileSet);
  }

  /** The heights of the painted terrain at a few points, next to the repository's elevation there. */
  static ILcdHeightProvider terrainHeights(TLcdGLLayer aLayer, TLcdGLOffscreenView aView, TLcdEarthGLTrnTileSet aTileSet) {
    ILcdHeightProvider heights;
    try {
      // Any failure of the factory is rethrown unchecked, so callers never receive a null
      // provider.
      heights = new TLcdEarthGLLayerHeightProviderFactory().createHeightProvider(
          aLayer, aView, new HashMap<String, Object>(Collections.singletonMap("geoReference", GEODETIC)), Collections.emptyMap());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    TrnElevationProvider elevation = new TrnElevationProvider(aTileSet);
    System.out.println("Heights of the painted terrain (TLcdEarthGLLayerHeightProviderFactory), and of the repository's elevation:");
    // The last point maps to 1.5 of the width, outside the bounds, so its elevation prints as NaN.
    for (double[] p : new double[][]{{4.3, 50.8}, {3.6, 51.4}, {4.8, 50.2}, {6.0, 51.0}}) {
      TLcdLonLatHeightPoint point = inBounds(p[0], p[1]);
      // The contains2D guard keeps TrnElevationProvider from answering outside the bounds, where
      // it would clamp to the edge tile.
      System.out.printf("  lon %.1f lat %.1f: %.1f m, elevation %.1f m%n", point.getX(), point.getY(), heights.retrieveHeightAt(point),
                        aTileSet.getBounds().contains2D(point) ? elevation.retrieveElevationAt(point, GEODETIC, 0) : Double.NaN);
    }
    return heights;
  }

  /**
   * Paints the lifted shape tiles with TLcdEarthGLVectorPainter (fill and outline) in the view stand-in
   * until no tile is pending, and labels the shapes' objects with TLcdEarthGLLabelPainter and a delegate that notes each
   * anchor point (in a layer of its own: the lifted tile set has no object coverage).
   */
  static void paintedShapes(TLcdEarthGLShapeTileSet aShapes, TLcdEarthGLAboveGroundTileSet aLifted) {
    TLcdVectorModel model = new TLcdVectorModel(GEODETIC, new TLcdEarthModelDescriptor());
    model.addElement(aLifted, 0);
    TLcdGLLayer layer = new TLcdGLLayer(model);
    TLcdEarthGLVectorPainter painter = new TLcdEarthGLVectorPainter(new TLcdEarthGLVertexArrayPainter());
    // With outline painting on, a second pass shows up as draw calls in GL_LINE polygon mode.
    painter.setPaintOutline(true);
    layer.setPainter(painter);
    // Insertion order keeps labels in the order objects were first labelled; labelling the same
    // object again overwrites its text in place.
    Map<Object, String> labels = new java.util.LinkedHashMap<Object, String>();
    TLcdGeoReference2GeoReference toGeodetic = new TLcdGeoReference2GeoReference(GEOCENTRIC, GEODETIC);
    TLcdEarthGLLabelPainter labelPainter = new TLcdEarthGLLabelPainter((aDrawable, aObject, aMode, aContext) -> {
      TLcdLonLatHeightPoint anchor = new TLcdLonLatHeightPoint();
      try {
        TLcdXYZPoint world = new TLcdXYZPoint();
        // The anchor is filled in world coordinates by the painter of the layer in the context,
        // and the next line treats it as geocentric.
        aContext.getLayer().getPainter().anchorPointSFCT(aDrawable, aObject, aMode, aContext, world);
        toGeodetic.sourcePoint2destinationSFCT(world, anchor);
      } catch (TLcdNoBoundsException | TLcdOutOfBoundsException e) {
        throw new IllegalStateException(e);
      }
      labels.put(aObject, String.format("%s at lon %.4f lat %.4f height %.1f", aObject.getClass().getSimpleName(), anchor.getX(), anchor.getY(), anchor.getZ()));
    });
    TLcdVectorModel labelModel = new TLcdVectorModel(GEODETIC, new TLcdEarthModelDescriptor());
    labelModel.addElement(aShapes, 0);
    // This layer is added after the vector layer, so it is painted after it in each frame.
    TLcdGLLayer labelLayer = new TLcdGLLayer(labelModel);
    labelLayer.setLabelPainter(labelPainter);
    labelLayer.setLabeled(true);
    TLcdGLOffscreenView view = new TLcdGLOffscreenView(800, 600);
    view.addLayer(layer);
    view.addLayer(labelLayer);
    // The camera sits above the centre of tile L0 (0, 0), where all the shapes were placed.
    TLcdLonLatHeightPoint camera = inTile(3.5, 50.5, 0);
    view.lookAt(camera.getX(), camera.getY(), 3e5);
    int frames = 0;
    try {
      do {
        view.paint();
        frames++;
      } while ((painter.getTileContext(aLifted).getPendingTileCount() + labelPainter.getTileContext(aShapes).getPendingTileCount() > 0 ||
                view.waitForRepaint(0)) && view.waitForRepaint(10000));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    System.out.printf("Vector painter (the lifted shapes): %d frames until no tile was pending, camera 300 km above lon %.1f lat %.1f%n",
                      frames, camera.getX(), camera.getY());
    int fillCalls = 0, fillTriangles = 0, lineCalls = 0, lineTriangles = 0;
    for (TLcdGLRecordingGL.DrawCall call : view.getRecordingGL().drawCalls) {
      // Calls in GL_LINE mode are the outline pass, other indexed calls are the fill pass, and
      // non-indexed filled calls are ignored.
      if (call.polygonMode == ILcdGL.GL_LINE) {
        lineCalls++;
        lineTriangles += call.count / 3;
      } else if (call.indices != null) {
        fillCalls++;
        fillTriangles += call.count / 3;
      }
    }
    System.out.printf("  fill pass: %d draw calls, %d triangles; outline pass: %d draw calls, %d lines (triangle edges)%n",
                      fillCalls, fillTriangles, lineCalls, 3 * lineTriangles);
    System.out.println("Label painter: the delegate was asked to label");
    for (String label : labels.values()) {
      System.out.println("  " + label);
    }
  }

  private static Object produce(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aReference) {
    try {
      // Always requests tile L0 (0, 0) in the coverage's native format, with no context.
      return aTileSet.produceTile(aCoverage, 0, 0, 0, aReference, aCoverage.getNativeFormat(), null).getData();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Per object of a vector tile: its triangles or lines, and their lon/lat area (without aGround) or their heights
   * and heights above aGround.
   */
  private static String describe(Object aTileData, ALcdEarthTerrainElevationProvider aGround, double aResolution) {
    TLcdEarthObjectMappedIndexedVertexArray va = (TLcdEarthObjectMappedIndexedVertexArray) ((Object[]) aTileData)[0];
    boolean triangles = va.getPrimitiveType() == 4; // GL_TRIANGLES, else GL_LINES
    int n = triangles ? 3 : 2;
    // Any other vertex format falls back to a stride of 3 floats.
    int stride = va.getVertexFormat() == 10795 ? 8 : va.getVertexFormat() == 10791 ? 5 : 3; // T2F_N3F_V3F, T2F_V3F, V3F
    TLcdGeoReference2GeoReference toGeodetic = new TLcdGeoReference2GeoReference(GEOCENTRIC, GEODETIC);
    StringBuilder result = new StringBuilder();
    for (int o = 0; o < va.getObjectCount(); o++) {
      double area = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, minAbove = Double.MAX_VALUE, maxAbove = -Double.MAX_VALUE;
      // The end offset is inclusive and each primitive takes n consecutive indices; for a start of
      // 0 and an end of 5 with triangles, k takes 0 and 3.
      for (int k = va.getObjectStartOffset(o); k <= va.getObjectEndOffset(o); k += n) {
        TLcdLonLatHeightPoint[] p = new TLcdLonLatHeightPoint[n];
        for (int c = 0; c < n; c++) {
          // The position is the last three floats of a vertex, relative to the coordinate origin.
          int i = va.getIndices().get(k + c) * stride + stride - 3;
          ILcdPoint origin = va.getCoordinateOrigin();
          p[c] = new TLcdLonLatHeightPoint(origin.getX() + va.getVertices().get(i), origin.getY() + va.getVertices().get(i + 1),
                                           origin.getZ() + va.getVertices().get(i + 2));
          if (aGround != null) {
            try {
              // Only lifted tiles, which were requested geocentric, come with a ground, so only
              // they are converted to lon/lat/height in place; shape tiles are already geodetic.
              toGeodetic.sourcePoint2destinationSFCT(new TLcdXYZPoint(p[c]), p[c]);
            } catch (TLcdOutOfBoundsException e) {
              throw new IllegalStateException(e);
            }
            // The height above ground is the vertex height minus the repository's elevation at the
            // same lon/lat.
            double above = p[c].getZ() - aGround.retrieveElevationAt(p[c], GEODETIC, aResolution);
            min = Math.min(min, p[c].getZ());
            max = Math.max(max, p[c].getZ());
            minAbove = Math.min(minAbove, above);
            maxAbove = Math.max(maxAbove, above);
          }
        }
        if (triangles) {
          // Half the absolute cross product is the triangle's area in square degrees, so vertex
          // order does not matter.
          area += Math.abs((p[1].getX() - p[0].getX()) * (p[2].getY() - p[0].getY()) - (p[2].getX() - p[0].getX()) * (p[1].getY() - p[0].getY())) / 2;
        }
      }
      // Same arithmetic as the loop: (5 - 0 + 1) / 3 gives 2 triangles.
      int count = (va.getObjectEndOffset(o) - va.getObjectStartOffset(o) + 1) / n;
      // An object with no primitives is left out of the result.
      if (count > 0) {
        result.append(result.length() == 0 ? "" : "; ").append(va.getObject(o).getClass().getSimpleName()).append(' ').append(count)
              .append(triangles ? " triangles" : " lines");
        result.append(aGround != null ? String.format(" at %.1f..%.1f (%.1f..%.1f)", min, max, minAbove, maxAbove) :
                      triangles ? String.format(" over %.4f sq deg", area) : "");
      }
    }
    return result.toString();
  }

  /**
   * The terrain's elevation coverage as ground, at the coarsest level whose pixels are no larger than the resolution.
   * The 16 x 16 heights of a tile are the averages of its 16 x 16 cells, read at the cells' centres (and held
   * constant in the outer half cells), and interpolated bilinearly.
   */
  static class TrnElevationProvider extends ALcdEarthTerrainElevationProvider {
    private final TLcdEarthGLTrnTileSet fTerrain;
    /**
     * Elevation tiles keyed "level/x/y" are kept for the provider's lifetime and are never
     * evicted.
     */
    private final Map<String, TLcdEarthElevationData> fTiles = new HashMap<String, TLcdEarthElevationData>();

    TrnElevationProvider(TLcdEarthGLTrnTileSet aTerrain) {
      fTerrain = aTerrain;
    }

    @Override
    public double retrieveElevationAt(ILcdPoint aPoint, ILcdGeoReference aReference, double aResolution) {
      int l = 0;
      // Descends while a level's sample size exceeds the resolution, capped at the last level. For
      // densities 256, 1024 and 4096, sizes are 1/16, 1/32 and 1/64, so a resolution of 0.04 stops
      // at level 1.
      while (l < fTerrain.getLevelCount() - 1 && 1 / Math.sqrt(fTerrain.getElevationCoverage().getPixelDensity(l)) > aResolution) {
        l++;
      }
      // A final copy of the level so the lambda below can capture it.
      int level = l;
      // The point in tile units: 1.25 is a quarter into the second tile.
      ILcdBounds b = fTerrain.getBounds();
      double u = (aPoint.getX() - b.getLocation().getX()) / b.getWidth() * fTerrain.getTileColumnCount(level);
      double v = (aPoint.getY() - b.getLocation().getY()) / b.getHeight() * fTerrain.getTileRowCount(level);
      // Clamping makes points outside the bounds read the nearest edge tile.
      long x = Math.max(0, Math.min(fTerrain.getTileColumnCount(level) - 1, (long) Math.floor(u)));
      long y = Math.max(0, Math.min(fTerrain.getTileRowCount(level) - 1, (long) Math.floor(v)));
      TLcdEarthElevationData tile = fTiles.computeIfAbsent(level + "/" + x + "/" + y, aKey ->
          (TLcdEarthElevationData) produce(fTerrain, fTerrain.getElevationCoverage(), level, x, y));
      // Subtracting 0.5 measures from cell centres, and clamping to 0..width-1 holds the edge
      // value across the outer half cells. With width 16 and u - x = 0.25, s = 3.5.
      double s = Math.max(0, Math.min(tile.getWidth() - 1, (u - x) * tile.getWidth() - 0.5));
      double t = Math.max(0, Math.min(tile.getHeight() - 1, (v - y) * tile.getHeight() - 0.5));
      // Capping at width-2 keeps i+1 inside the grid; at s = width-1, i is width-2 with fs = 1,
      // giving the last sample. For s = 3.5, i = 3 and fs = 0.5 averages samples 3 and 4.
      int i = Math.min((int) s, tile.getWidth() - 2), j = Math.min((int) t, tile.getHeight() - 2);
      double fs = s - i, ft = t - j;
      return (1 - ft) * ((1 - fs) * tile.getElevation(i, j) + fs * tile.getElevation(i + 1, j)) +
             ft * ((1 - fs) * tile.getElevation(i, j + 1) + fs * tile.getElevation(i + 1, j + 1));
    }
  }

  private static Object produce(TLcdEarthGLTrnTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY) {
    try {
      // Unlike the other produce, this reads any level and tile, in the tile set's own reference.
      return aTileSet.produceTile(aCoverage, aLevel, aX, aY, aTileSet.getTileSetReference(), aCoverage.getNativeFormat(), null).getData();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
