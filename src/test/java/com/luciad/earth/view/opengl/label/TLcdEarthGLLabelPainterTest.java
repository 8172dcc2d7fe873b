/*
 * Paints a shape tile set in an offscreen view through TLcdEarthGLLabelPainter and checks which
 * objects its delegate is asked to label, and where. Three 2-degree squares sit in a world grid of
 * 22.5-degree tiles. The painter's clip region keeps only the tiles around the view centre, so the
 * square at lon 60, visible from that height, gets no label. The delegate looks up each anchor
 * point through the layer's painter, and each anchor must match the square's focus point converted
 * to the view's geocentric world coordinates.
 */
package com.luciad.earth.view.opengl.label;

import static org.junit.Assert.assertEquals;

import com.luciad.earth.model.TLcdEarthModelDescriptor;
import com.luciad.earth.tileset.opengl.shape.TLcdEarthGLShapeTileSet;
import com.luciad.model.TLcd2DBoundsIndexedModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.model.TLcdVectorModel;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.shape2D.TLcdLonLatPolygon;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.view.opengl.TLcdGLLayer;
import com.luciad.view.opengl.TLcdGLOffscreenView;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * Labels the objects of a shape tile set with TLcdEarthGLLabelPainter and a caller's delegate label painter.
 */
public class TLcdEarthGLLabelPainterTest {

  private static TLcdLonLatPolygon square(double aLon, double aLat) {
    // Corners run from aLon to aLon+2 and from aLat to aLat+2, all at height 0.
    return new TLcdLonLatPolygon(new TLcdLonLatHeightPoint(aLon, aLat, 0), new TLcdLonLatHeightPoint(aLon + 2, aLat, 0),
                                 new TLcdLonLatHeightPoint(aLon + 2, aLat + 2, 0), new TLcdLonLatHeightPoint(aLon, aLat + 2, 0));
  }

  @Test
  public void objectsOfTheVisibleTilesOfTheClipRegionAreLabelledAtTheirAnchorPoint() throws Exception {
    TLcdLonLatPolygon near = square(4, 4);
    // Lon and lat -12..-10 lie inside the clip region but in a different tile from near, which
    // covers 4..6.
    TLcdLonLatPolygon southWest = square(-12, -12);
    // Lon 60..62 lies east of the clip region's lon range.
    TLcdLonLatPolygon outside = square(60, 10);
    TLcd2DBoundsIndexedModel shapes = new TLcd2DBoundsIndexedModel(new TLcdGeodeticReference(), new TLcdModelDescriptor());
    shapes.addElement(near, 0);
    shapes.addElement(southWest, 0);
    shapes.addElement(outside, 0);
    // One level of 16 x 8 tiles of 22.5 degrees.
    TLcdEarthGLShapeTileSet tileSet = new TLcdEarthGLShapeTileSet(shapes, 1, 8, 16, new TLcdXYBounds(-180, -90, 360, 180));

    // The delegate asks the layer it is given for each object's anchor point, as a caller's label painter does.
    final Map<Object, TLcdXYZPoint> labels = new HashMap<Object, TLcdXYZPoint>();
    // Records one anchor per object; an object without bounds becomes an AssertionError, so it
    // fails the test.
    ILcdGLLabelPainter delegate = (aDrawable, aObject, aMode, aContext) -> {
      TLcdXYZPoint anchor = new TLcdXYZPoint();
      try {
        aContext.getLayer().getPainter().anchorPointSFCT(aDrawable, aObject, aMode, aContext, anchor);
      } catch (TLcdNoBoundsException e) {
        throw new AssertionError(e);
      }
      labels.put(aObject, anchor);
    };
    TLcdEarthGLLabelPainter painter = new TLcdEarthGLLabelPainter(delegate);
    // A clip region of 2 x 2 tiles around the center (lon 10, lat 10): lon -22.5..22.5, lat -22.5..22.5.
    painter.setClipRegionSize(2);

    TLcdVectorModel model = new TLcdVectorModel(new TLcdGeodeticReference(), new TLcdEarthModelDescriptor());
    model.addElement(tileSet, 0);
    TLcdGLLayer layer = new TLcdGLLayer(model);
    layer.setLabelPainter(painter);
    layer.setLabeled(true);
    TLcdGLOffscreenView view = new TLcdGLOffscreenView(400, 400);
    view.addLayer(layer);
    // From 20000 km the object at lon 60 is in view too; only the clip region leaves it out.
    view.lookAt(10, 10, 2e7);
    // Paints up to 100 frames, stopping once no tiles are pending and no repaint is queued;
    // otherwise waits up to a second for the next repaint.
    for (int frames = 0; frames < 100; frames++) {
      view.paint();
      if (painter.getTileContext(tileSet).getPendingTileCount() == 0 && !view.waitForRepaint(0)) {
        break;
      }
      view.waitForRepaint(1000);
    }

    // Checked again because the loop also ends after 100 frames with tiles still pending.
    assertEquals(0, painter.getTileContext(tileSet).getPendingTileCount());
    assertEquals(new HashSet<Object>(Arrays.asList(near, southWest)), labels.keySet());
    for (Object labelled : labels.keySet()) {
      TLcdXYZPoint expected = new TLcdXYZPoint();
      ((ILcdGeocentricReference) view.getXYZWorldReference()).getGeodeticDatum().getEllipsoid()
          .llh2geocSFCT(((TLcdLonLatPolygon) labelled).getFocusPoint(), expected);
      TLcdXYZPoint anchor = labels.get(labelled);
      // The straight-line distance between the anchor and the expected point must be within 1e-3
      // world units.
      assertEquals(0, Math.sqrt(Math.pow(anchor.getX() - expected.getX(), 2) + Math.pow(anchor.getY() - expected.getY(), 2) +
                                Math.pow(anchor.getZ() - expected.getZ(), 2)), 1e-3);
    }
  }
}
