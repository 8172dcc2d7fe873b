/*
 * Clipmap level whose tiles carry an ILcdModel and whose painting draws one label per element of a
 * tile's model. Tile requests, updates and cancels go straight to the tile set in the coverage's
 * native reference, either preferring asynchronous work or forcing synchronous work depending on
 * what the base class allows. To paint a tile, a throwaway context is built around a temporary
 * layer that holds the tile model. That context has a transformation from the model's reference to
 * the view's world reference, and the label painter is called for each element through it. The
 * nested point painter is that layer's painter and gives anchor points at each object's focus
 * point.
 */
package com.luciad.earth.view.opengl.label;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel;
import com.luciad.model.ILcdModel;
import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.reference.ILcdGridReference;
import com.luciad.shape.ILcdBounded;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.ILcdShape;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.ILcdGLLayer;
import com.luciad.view.opengl.ILcdGLPathFactory;
import com.luciad.view.opengl.TLcdGLCartesianPathFactory;
import com.luciad.view.opengl.TLcdGLContext;
import com.luciad.view.opengl.TLcdGLGeodeticPathFactory;
import com.luciad.view.opengl.TLcdGLLayer;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;

public class TLcdEarthGLLabelClipmapLevel extends ALcdEarthGLTiledClipmapLevel {

  /**
   * Asks the tile set for tiles whose data is an ILcdModel; paintTile relies on this when it casts
   * the tile data. It is static, so one instance is shared by all levels.
   */
  private static final TLcdEarthTileFormat TILE_FORMAT = new TLcdEarthTileFormat(ILcdModel.class);
  private ILcdEarthTileSetCoverage coverage;

  private ILcdGLLabelPainter labelPainter;
  /**
   * One anchor painter per level, reused by every context this level builds in paintTile.
   */
  private final ILcdGLPainter anchorPainter;

  /**
   * Creates a clipmap level.
   *
   * @param aTileSet                       the model tile provider that provides the tiles.
   * @param aCoverage                      the model tile set coverage of the tiles.
   * @param aLevel                         the level.
   * @param aClipRegionSize                the clip region size.
   * @param aFinerLevel                    the next finer level.
   * @param aLabelPainter                  the label painter used to paint the labels of the tile models.
   * @param aUpdateTiles                   whether outdated tiles are updated rather than requested again.
   */
  public TLcdEarthGLLabelClipmapLevel(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aCoverage, int aLevel, int aClipRegionSize, ALcdEarthGLTiledClipmapLevel aFinerLevel, ILcdGLLabelPainter aLabelPainter, boolean aUpdateTiles) {
    super(aTileSet, aCoverage, aLevel, aClipRegionSize, aFinerLevel, aUpdateTiles);
    labelPainter = aLabelPainter;
    anchorPainter = new AnchorPointPainter();
    coverage = aCoverage;
  }

  /**
   * Produces the tile at this level and column/row in the coverage's native reference; the result
   * arrives through aCallback. The drawable, object, paint mode and GL context are not used here.
   */
  @Override
  protected void requestTile(long aTileX, long aTileY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext) {
    getTileSet().produceTile(getTileSetCoverage(), getLevel(), aTileX, aTileY,
                             getTileSetCoverage().getNativeGeoReference(), TILE_FORMAT,
                             isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
                             aCallback, null);
  }

  /**
   * Refreshes an existing tile through the tile set instead of producing a new one, with the same
   * synchronous/asynchronous choice as requestTile.
   */
  @Override
  protected void updateTile(ALcdEarthTile aTile, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext) {
    getTileSet().updateTile(aTile,
                            isAsynchronousTileRequestAllowed() ? TLcdEarthTileOperationMode.PREFER_ASYNCHRONOUS : TLcdEarthTileOperationMode.FORCE_SYNCHRONOUS,
                            aCallback, null);
  }

  /**
   * Uses the same level, coverage, native reference and tile format that requestTile uses for this
   * column and row.
   */
  @Override
  protected void cancelTile(long aTileX, long aTileY, ILcdEarthTileSetCallback aCallback, ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext) {
    getTileSet().cancelTile(getLevel(), aTileX, aTileY, getTileSetCoverage(), getTileSetCoverage().getNativeGeoReference(), TILE_FORMAT, aCallback, null);
  }

  /**
   * Only tiles produced in TILE_FORMAT are expected here, since the data is cast to ILcdModel
   * without a check.
   */
  @Override
  protected void paintTile(ILcdGLDrawable aGLDrawable, ALcdEarthTile aTile, ILcdGLPaintMode aPaintMode, ILcdGLContext aGLContext) {
    ILcdModel model = (ILcdModel) aTile.getData();
    // A tile without data paints nothing.
    if (model == null) {
      return;
    }

    // hasMoreElements does not consume an element, so the loop below still starts at the first
    // one.
    Enumeration elems = model.elements();
    if (!elems.hasMoreElements()) {
      // no need to create a GL layer for an empty model
      return;
    }
    // create a GL layer on the fly that holds the model
    TLcdGLContext context = new LabelModelContext(model, anchorPainter, labelPainter, aGLContext);
    // Each element is labeled through the temporary context, so the label painter sees the tile
    // model's layer and transformation instead of those of the calling context.
    for (; elems.hasMoreElements(); ) {
      labelPainter.paintLabel(aGLDrawable, elems.nextElement(), aPaintMode, context);
    }
  }

  /**
   * Minimal painter for the temporary layer: it draws a single GL point at an object's anchor and
   * reports anchors and bounds in world coordinates. It keeps no listeners, so property change
   * registration has no effect.
   */
  private static class AnchorPointPainter implements ILcdGLPainter {

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    /**
     * For a shape the anchor is its own focus point, and for any other bounded object it is the
     * focus point of its bounds. Either way it is converted to world coordinates with the
     * context's model-to-world transformation.
     */
    @Override
    public void anchorPointSFCT(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcd3DEditablePoint aPtSFCT) throws TLcdNoBoundsException {
      ILcdPoint modelPt = null;
      // The ILcdShape check comes first, so a shape is anchored at its own focus point rather than
      // at the focus point of its bounds.
      if (aObject instanceof ILcdShape) {
        modelPt = ((ILcdShape) aObject).getFocusPoint();
      } else if (aObject instanceof ILcdBounded) {
        modelPt = ((ILcdBounded) aObject).getBounds().getFocusPoint();
      }
      if (modelPt != null) {
        try {
          aContext.getModelXYZWorldTransformation().modelPoint2worldSFCT(modelPt, aPtSFCT);
        } catch (TLcdOutOfBoundsException e) {
          // A transformation failure is reported as a no-bounds failure, so callers only need to
          // handle the exception type this method declares.
          throw new TLcdNoBoundsException(e.getMessage());
        }
      } else {
        // Objects that are neither shapes nor bounded have no anchor.
        throw new TLcdNoBoundsException("not an ILcdBounded");
      }
    }

    /**
     * Converts the object's model bounds to world bounds with the context's transformation;
     * objects that are not bounded throw TLcdNoBoundsException.
     */
    @Override
    public void boundsSFCT(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcd3DEditableBounds aBoundsSFCT) throws TLcdNoBoundsException {
      if (aObject instanceof ILcdBounded) {
        ILcdBounds modelBounds = ((ILcdBounded) aObject).getBounds();
        aContext.getModelXYZWorldTransformation().modelBounds2worldSFCT(modelBounds, aBoundsSFCT);
      } else {
        throw new TLcdNoBoundsException("not an ILcdBounded");
      }
    }

    /**
     * Draws a single vertex at the world anchor point. Objects without an anchor are silently
     * skipped because the exception is swallowed.
     */
    @Override
    public void paint(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aGlContext) {
      try {
        TLcdXYZPoint pt = new TLcdXYZPoint();
        anchorPointSFCT(aGLDrawable, aObject, aMode, aGlContext, pt);
        ILcdGL gl = aGLDrawable.getGL();
        gl.glBegin(0); // GL_POINTS
        {
          gl.glVertex3d(pt.getX(), pt.getY(), pt.getZ());
        }
        gl.glEnd();
      } catch (TLcdNoBoundsException ignore) {
      }
    }
  }

  /**
   * GL context built for one tile model: it carries a temporary labeled layer for that model, a
   * transformation from the model reference to the view's world reference, and a path factory
   * chosen from the model reference.
   */
  private static class LabelModelContext extends TLcdGLContext {

    /**
     * Holds whatever setLayer last received; the constructor sets it to the temporary layer.
     */
    private ILcdGLLayer layer;

    public LabelModelContext(ILcdModel aModel, ILcdGLPainter aPainter, ILcdGLLabelPainter aLabelPainter, ILcdGLContext aContext) {
      ILcdModelReference modelModelReference = aModel.getModelReference();
      // Only the world reference is taken from the caller's context; the model side comes from the
      // tile model itself, so tiles in another reference still map into the same world.
      ILcdXYZWorldReference xyzWorldReference = aContext.getModelXYZWorldTransformation().getXYZWorldReference();

      TLcdDefaultModelXYZWorldTransformation modelModelXYZWorldTransformation = new TLcdDefaultModelXYZWorldTransformation();
      modelModelXYZWorldTransformation.setModelReference(modelModelReference);
      modelModelXYZWorldTransformation.setXYZWorldReference(xyzWorldReference);

      // Labeling is switched on here, on top of setting the painter and label painter.
      TLcdGLLayer tmpLayer = new TLcdGLLayer(aModel);
      tmpLayer.setModelXYZWorldTransformation(modelModelXYZWorldTransformation);
      tmpLayer.setPainter(aPainter);
      tmpLayer.setLabelPainter(aLabelPainter);
      tmpLayer.setLabeledSupported(true);
      tmpLayer.setLabeled(true);
      setLayer(tmpLayer);

      setView(aContext.getView());
      setModelXYZWorldTransformation(modelModelXYZWorldTransformation);
      // Throws IllegalArgumentException when the model reference is not geodetic, grid or
      // geocentric.
      setPathFactory(createPathFactory(modelModelReference));
    }

    /**
     * The override keeps its own copy of the layer, and getLayer returns that copy.
     */
    @Override
    public void setLayer(ILcdGLLayer aGLLayer) {
      super.setLayer(aGLLayer);
      layer = aGLLayer;
    }

    @Override
    public ILcdGLLayer getLayer() {
      return layer;
    }
  }

  /**
   * Geodetic references get geodetic paths; grid and geocentric references both get Cartesian
   * paths. Any other reference type fails, and a null reference reaches the last branch, where
   * getClass throws NullPointerException.
   */
  private static ILcdGLPathFactory createPathFactory(ILcdModelReference aModelReference) {
    if (aModelReference instanceof ILcdGeodeticReference) {
      return new TLcdGLGeodeticPathFactory();
    } else if (aModelReference instanceof ILcdGridReference) {
      return new TLcdGLCartesianPathFactory();
    } else if (aModelReference instanceof ILcdGeocentricReference) {
      return new TLcdGLCartesianPathFactory();
    } else {
      throw new IllegalArgumentException("Unrecognized model reference: " + aModelReference.getClass().getName());
    }
  }
}
