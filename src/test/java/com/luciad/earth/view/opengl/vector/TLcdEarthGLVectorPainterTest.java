/*
 * Checks how the vector painter and its vertex-array painter draw the fill tiles of a shape tile
 * set, by comparing the draw calls of the view's recording GL with the vertex array held in the
 * tile context. Each test builds a tile set of lon/lat squares, puts it or a wrapper over it into
 * a layer of a 400 x 400 offscreen view looking at lon 5, lat 5 from 3000 km, and paints until no
 * tile is pending. The tests cover the fill pass and its origin-relative model-view, the outline
 * as a second line-mode pass, a coverage with another native format, and per-object styles.
 */
package com.luciad.earth.view.opengl.vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.luciad.earth.model.TLcdEarthModelDescriptor;
import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthVectorTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.TLcdEarthVectorTileSetCoverage;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.earth.tileset.opengl.shape.TLcdEarthGLShapeTileSet;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.model.ILcdModel;
import com.luciad.model.TLcd2DBoundsIndexedModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.model.TLcdVectorModel;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.TLcdGLLayer;
import com.luciad.view.opengl.TLcdGLOffscreenView;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL.DrawCall;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.style.ILcdGLStyle;
import com.luciad.view.opengl.style.ILcdGLStyleMode;
import com.luciad.view.opengl.style.TLcdGLColorStyle;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * Paints the fill tiles of a shape tile set with TLcdEarthGLVectorPainter + TLcdEarthGLVertexArrayPainter
 * in the view stand-in.
 */
public class TLcdEarthGLVectorPainterTest {

  /**
   * RGBA colours as the recording GL reports them through glColor4f.
   */
  private static final float[] RED = {1, 0, 0, 1};
  private static final float[] BLUE = {0, 0, 1, 1};
  private static final float[] BLACK = {0, 0, 0, 1};

  private final TLcdGLOffscreenView view = new TLcdGLOffscreenView(400, 400);
  /**
   * The vector painter draws through this painter, so the fill style set on it decides the fill
   * colour.
   */
  private final TLcdEarthGLVertexArrayPainter vertexArrayPainter = new TLcdEarthGLVertexArrayPainter();
  private final TLcdEarthGLVectorPainter painter = new TLcdEarthGLVectorPainter(vertexArrayPainter);
  private TLcdEarthGLShapeTileSet tileSet;
  /** The tile set in the layer: the shape tile set, or one over it. */
  private ILcdEarthTileSet painted;

  private static TLcdLonLatPolygon square(double aLon, double aLat, double aSize) {
    // Corners from the south-west, counter-clockwise in lon/lat, all at height 0; square(2, 2, 4)
    // spans lon and lat 2 to 6.
    return new TLcdLonLatPolygon(new TLcdLonLatHeightPoint(aLon, aLat, 0), new TLcdLonLatHeightPoint(aLon + aSize, aLat, 0),
                                 new TLcdLonLatHeightPoint(aLon + aSize, aLat + aSize, 0), new TLcdLonLatHeightPoint(aLon, aLat + aSize, 0));
  }

  /**
   * A layer over a tile set of the given shapes with one level of 2 x 2 tiles over the globe (narrower than the clip
   * region), looked at from above.
   */
  private void scene(Object... aShapes) {
    layer(tiles(aShapes));
  }

  private TLcdEarthGLShapeTileSet tiles(Object... aShapes) {
    TLcd2DBoundsIndexedModel shapes = new TLcd2DBoundsIndexedModel(new TLcdGeodeticReference(), new TLcdModelDescriptor());
    for (Object shape : aShapes) {
      shapes.addElement(shape, 0);
    }
    // With bounds over the whole globe, 2 x 2 tiles are 180 by 90 degrees, so the squares used
    // here, all between 1 and 9 degrees, fall in one tile.
    return tileSet = new TLcdEarthGLShapeTileSet(shapes, 1, new TLcdXYBounds(-180, -90, 360, 180));
  }

  private void layer(ILcdEarthTileSet aTileSet) {
    painted = aTileSet;
    TLcdVectorModel model = new TLcdVectorModel(new TLcdGeodeticReference(), new TLcdEarthModelDescriptor());
    model.addElement(aTileSet, 0);
    TLcdGLLayer layer = new TLcdGLLayer(model);
    layer.setPainter(painter);
    view.addLayer(layer);
    view.lookAt(5, 5, 3e6);
    // Set after the layer is added; a test may replace it with its own style before painting.
    vertexArrayPainter.setFillStyle(new TLcdGLColorStyle(Color.red));
  }

  /** Paints frames until no tile is pending; returns the draw calls of the last one. */
  private List<DrawCall> paintUntilIdle() throws InterruptedException {
    // At most 100 frames, each waiting up to 1 s for a repaint.
    for (int i = 0; i < 100; i++) {
      view.paint();
      // Idle only when nothing is pending and no repaint is queued, so the last paint drew every
      // tile.
      if (painter.getTileContext(painted).getPendingTileCount() == 0 && !view.waitForRepaint(0)) {
        return view.getRecordingGL().drawCalls;
      }
      view.waitForRepaint(1000);
    }
    throw new AssertionError("tiles still pending");
  }

  /** The vertex array of the one tile that holds shapes. */
  private TLcdEarthObjectMappedIndexedVertexArray tileArray() {
    List<Object> arrays = new ArrayList<Object>();
    for (ALcdEarthTile tile : painter.getTileContext(painted).getTiles().values()) {
      // Collects the arrays of all held tiles; exactly one array must exist, else the assertion
      // fails.
      arrays.addAll(Arrays.asList((Object[]) tile.getData()));
    }
    assertEquals(1, arrays.size());
    return (TLcdEarthObjectMappedIndexedVertexArray) arrays.get(0);
  }

  @Test
  public void fillDrawsTheTileTrianglesInTheFillColourThroughTheOriginRelativeCamera() throws Exception {
    scene(square(2, 2, 4));
    List<DrawCall> calls = paintUntilIdle();
    TLcdEarthObjectMappedIndexedVertexArray va = tileArray();
    assertEquals(1, calls.size());
    DrawCall fill = calls.get(0);
    assertEquals(4, fill.mode); // GL_TRIANGLES
    // One draw call covers every index of the tile's array.
    assertEquals(va.getIndices().capacity(), fill.count);
    assertEquals(ILcdGL.GL_FILL, fill.polygonMode);
    assertArrayEquals(RED, fill.color, 0f);

    // The vertices are relative to the array's origin: the drawn model-view puts them where the
    // view's camera puts their absolute positions.
    FloatBuffer v = va.getVertices();
    // The first vertex's position sits at floats 5 to 7 of its eight-float record.
    Point3d relative = new Point3d(v.get(5), v.get(6), v.get(7));
    Point3d absolute = new Point3d(relative.x + va.getCoordinateOrigin().getX(), relative.y + va.getCoordinateOrigin().getY(),
                                   relative.z + va.getCoordinateOrigin().getZ());
    Matrix4d drawn = new Matrix4d();
    for (int i = 0; i < 16; i++) {
      // Column-major, as OpenGL stores it: element i goes to row i % 4, column i / 4.
      drawn.setElement(i % 4, i / 4, fill.modelView[i]);
    }
    double[][] m = new double[4][4];
    view.getCamera().getModelViewMatrix(m);
    Matrix4d camera = new Matrix4d();
    for (int r = 0; r < 4; r++) {
      camera.setRow(r, m[r]);
    }
    drawn.transform(relative);
    camera.transform(absolute);
    // Within 1 m: the drawn matrix applied to the relative position lands where the camera puts
    // the absolute one.
    assertEquals(0, relative.distance(absolute), 1.0);
  }

  @Test
  public void aCoverageWithAnotherNativeFormatIsRequestedAsObjectArrays() throws Exception {
    // The fill coverage gives its objects natively as a model, and its arrays when asked for Object[].
    final TLcdEarthGLShapeTileSet shapes = tiles(square(2, 2, 4));
    // Declares ILcdModel as the native format, so the painter has to ask for another format to get
    // arrays.
    final ILcdEarthTileSetCoverage fill = new TLcdEarthVectorTileSetCoverage("fill", ILcdEarthTileSetCoverage.CoverageType.GEOMETRY,
        new TLcdEarthTileFormat(ILcdModel.class), new TLcdGeodeticReference(), ILcdEarthVectorTileSetCoverage.ShapeType.AREA);
    layer(new ALcdEarthTileSetWrapper(shapes) {
      public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
        return fill;
      }

      public boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat) {
        // Accepting every format lets the painter request the arrays it draws.
        return true;
      }

      public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aX, long aY, ILcdGeoReference aReference,
                              TLcdEarthTileFormat aFormat, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
        // Requests for ILcdModel go to the object coverage, all others to the fill coverage, which
        // produces the vertex arrays.
        super.produceTile(aFormat.getFormatClass() == ILcdModel.class ? shapes.getObjectCoverage() : shapes.getFillCoverage(),
                          aLevel, aX, aY, aReference, aFormat, aMode, aCallback, aContext);
      }
    });
    // A single draw call shows the painter requested and drew the arrays.
    assertEquals(1, paintUntilIdle().size());
  }

  @Test
  public void outlineIsASecondPassInLineModeAndFillOffDrawsNoFill() throws Exception {
    scene(square(2, 2, 4));
    painter.setPaintOutline(true);
    List<DrawCall> calls = paintUntilIdle();
    int count = tileArray().getIndices().capacity();
    assertEquals(2, calls.size());
    assertEquals(ILcdGL.GL_FILL, calls.get(0).polygonMode);
    assertArrayEquals(RED, calls.get(0).color, 0f);
    assertEquals(ILcdGL.GL_LINE, calls.get(1).polygonMode);
    // The outline pass is drawn in black.
    assertArrayEquals(BLACK, calls.get(1).color, 0f);
    // The outline pass draws the same indices as the fill.
    assertEquals(count, calls.get(1).count);

    painter.setPaintFill(false);
    // Turning fill off leaves only the line-mode pass.
    calls = paintUntilIdle();
    assertEquals(1, calls.size());
    assertEquals(ILcdGL.GL_LINE, calls.get(0).polygonMode);
  }

  @Test
  public void eachObjectOfAnObjectMappedArrayIsDrawnWithItsOwnRangeAndStyle() throws Exception {
    final TLcdLonLatPolygon first = square(1, 1, 3);
    TLcdLonLatPolygon second = square(6, 6, 3);
    scene(first, second);
    vertexArrayPainter.setFillStyle(new ILcdGLStyle() {
      public void setUp(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLStyleMode aStyleMode, ILcdGLContext aContext) {
        // Picks the colour by object identity, so each object's draw call shows which style call
        // it got.
        float[] c = aObject == first ? RED : BLUE;
        aGLDrawable.getGL().glColor4f(c[0], c[1], c[2], c[3]);
      }

      public void cleanUp(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLStyleMode aStyleMode, ILcdGLContext aContext) {
      }
    });
    List<DrawCall> calls = paintUntilIdle();
    TLcdEarthObjectMappedIndexedVertexArray va = tileArray();
    assertEquals(2, va.getObjectCount());
    assertEquals(2, calls.size());
    IntBuffer indices = va.getIndices();
    for (int i = 0; i < 2; i++) {
      int start = va.getObjectStartOffset(i);
      // The end offset is inclusive, hence the + 1; the range is compared with that object's
      // recorded indices.
      int[] range = new int[va.getObjectEndOffset(i) - start + 1];
      for (int j = 0; j < range.length; j++) {
        range[j] = indices.get(start + j);
      }
      assertArrayEquals(range, calls.get(i).indices);
      assertArrayEquals(va.getObject(i) == first ? RED : BLUE, calls.get(i).color, 0f);
    }
    // The two ranges together cover every index, so no index is drawn twice or skipped.
    assertEquals(indices.capacity(), calls.get(0).count + calls.get(1).count);
  }
}
