package com.luciad.earth.view.opengl;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthRasterTileSetCoverage;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.geodesy.TLcdEllipsoid;
import com.luciad.geometry.cartesian.TLcdCartesian;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.internal.earth.view.opengl.TileLevelMap;
import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.util.logging.ILcdLogger;
import com.luciad.util.logging.TLcdLoggerFactory;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ILcdGLCamera;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.ILcdGLViewXYZWorldTransformation;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.util.ILcdGLDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>A clipmap implementation designed to handle textures that are paged in on the fly.</p>
 */
public abstract class ALcdEarthGLTiledClipmap implements ILcdGLDisposable {

  private static final ILcdLogger sLogger = TLcdLoggerFactory.getLogger(ALcdEarthGLTiledClipmap.class);

  /**
   * Stays null until createLevels runs and is set back to null by dispose; isDisposed reports true
   * in both states, and the level loops below would fail on it.
   */
  private ALcdEarthGLTiledClipmapLevel[] levels;

  private ILcdEarthTileSet tileSet;
  private ILcdEarthTileSetCoverage tileSetCoverage;
  private int clipRegionSize;
  private double quality;

  public  enum ClipLevelMode {
    HEIGHT("Height"),
    PIXEL_DENSITY("Pixel density");

    final private String fName;

    ClipLevelMode(String aName) {
      fName = aName;
    }

    public String toString() {
      return fName;
    }
  }

  /**
   * Scratch points shared by getMaximumClipLevel and computeViewPixelDensity; each call overwrites
   * them, so every value is read out before the next transformation reuses the same point.
   */
  private TLcdXYZPoint viewPoint = new TLcdXYZPoint();
  private TLcdXYZPoint worldPoint = new TLcdXYZPoint();
  private TLcdXYZPoint scratchPoint = new TLcdXYZPoint();
  private ClipLevelMode clipLevelMode = ClipLevelMode.PIXEL_DENSITY;

  /**
   * Model-space center of the clip regions; x and y come from setCenter, z from setCenterHeight.
   */
  private TLcdXYZPoint centerPoint = new TLcdXYZPoint();

  /**
   * Creates a new clipmap for the given tile set and tile set coverage.
   * @param aTileSet the tile set for which to create the clipmap
   * @param aCoverage a filter or coverage of the tile set for which to create the clipmap
   * @param aClipRegionSize the width and height of the clip regions, in number of tiles.
   */
  public ALcdEarthGLTiledClipmap(ILcdEarthTileSet aTileSet,
                                 ILcdEarthTileSetCoverage aCoverage,
                                 int aClipRegionSize) {
    tileSet = aTileSet;
    tileSetCoverage = aCoverage;
    clipRegionSize = aClipRegionSize;
    // Default quality; a higher value lets getMaximumClipLevel pick finer levels in both modes.
    quality = 0.5;
  }

  /**
   * Returns the mode that will be used to determine how many levels of the clipmap to render, given the current
   * view settings
   * @return The clipmap's level mode.
   */
  public ClipLevelMode getClipLevelMode() {
    return clipLevelMode;
  }

  /**
   * Sets the mode that will be used to determine how many levels of the clipmap to render, given the current
   * view settings
   * @param aClipLevelMode The clipmap's level mode.
   */
  public void setClipLevelMode(ClipLevelMode aClipLevelMode) {
    if (aClipLevelMode == null) {
      throw new NullPointerException();
    }
    clipLevelMode = aClipLevelMode;
  }

  void setCenterHeight(double aCenterHeight) {
    // Only z changes here; setCenter resets z to 0, so the height must be set after the center to
    // take effect.
    centerPoint.move3D(centerPoint.getX(), centerPoint.getY(), aCenterHeight);
  }

  /**
   * Returns the tile set for which the clipmap is initialized.
   * @return the tile set for which the clipmap is initialized.
   */
  protected final ILcdEarthTileSet getTileSet() {
    return tileSet;
  }

  /**
   * Returns the tile set coverage of the tile set for which the clipmap is initialized.
   * @return the tile set coverage of the tile set for which the clipmap is initialized.
   */
  protected final ILcdEarthTileSetCoverage getTileSetCoverage() {
    return tileSetCoverage;
  }

  /**
   * <p>Creates the {@link com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel} for this clipmap.</p>
   *
   * @param aTileSet the given tile set.
   * @param aCoverage a coverage on the given tile set.
   * @param aClipRegionSize the width and height of the clip regions, in number of tiles.
   * @param aUpdateTiles whether the levels should update their tiles on creation.
   */
  protected void createLevels(ILcdEarthTileSet aTileSet,
                              ILcdEarthTileSetCoverage aCoverage,
                              int aClipRegionSize,
                              boolean aUpdateTiles) {
    int levelCount = aTileSet.getLevelCount();
    levels = new ALcdEarthGLTiledClipmapLevel[levelCount];
    // Built from the last (finest) level down so that levels[level + 1] already exists when the
    // coarser level is created; the finest level gets null as its finer level.
    for (int level = levels.length - 1; level >= 0; level--) {
      levels[level] = createLevel(
              level,
              aClipRegionSize,
              aTileSet,
              aCoverage,
              level < levels.length - 1 ? levels[level + 1] : null,
              aUpdateTiles);
    }
  }

  /**
   * Creates a new level for the clipmap.
   * @param aLevel the level in the clipmap.
   * @param aClipRegionSize the width and height of the clip regions, in number of tiles.
   * @param aTileSet the tiling setup.
   * @param aCoverage a possible filter of the tiling setup.
   * @param aFinerLevel the next clipmap level, or <code>null</code> for the last level.
   * @param aUpdateTiles <code>true</code> if tiles of this level must be updated on creation of this level.
   */
  protected abstract ALcdEarthGLTiledClipmapLevel createLevel(int aLevel,
                                                              int aClipRegionSize,
                                                              ILcdEarthTileSet aTileSet,
                                                              ILcdEarthTileSetCoverage aCoverage,
                                                              ALcdEarthGLTiledClipmapLevel aFinerLevel,
                                                              boolean aUpdateTiles);

  /**
   * Sets the center position of the clipmap clip regions.
   * @param aX the x coordinate of the center of the clipmap world clip.
   * @param aY the y coordinate of the center of the clipmap world clip.
   * @param aGLDrawable the drawable.
   * @param aData additional data passed on to the levels.
   * @param aPaintMode the paint mode.
   * @param aContext the context of the clipmap.
   */
  public void setCenter(double aX,
                        double aY,
                        ILcdGLDrawable aGLDrawable,
                        Object aData,
                        ILcdGLPaintMode aPaintMode,
                        ILcdGLContext aContext) {
    centerPoint.move3D(aX, aY, 0d);
    // Levels are moved finest first, the same order in which they were created.
    for (int i = levels.length - 1; i >= 0; i--) {
      levels[i].setCenter(aX, aY, aGLDrawable, aData, aPaintMode, aContext);
    }
  }

  /**
   * Paints the clipmap onto the given drawable. The world coordinates in the clipmap are interpreted as
   * model coordinates in the given context.
   * @param aGLDrawable the drawable.
   * @param aData additional data passed on to the levels.
   * @param aPaintMode the paint mode.
   * @param aContext the context of the clipmap.
   */
  public void paint(ILcdGLDrawable aGLDrawable,
                    Object aData,
                    ILcdGLPaintMode aPaintMode,
                    ILcdGLContext aContext) {
    // Update the GL textures:
    int maxLevel = getMaximumClipLevel(aContext);
    // Only levels up to maxLevel are updated; finer levels keep their previous textures and are
    // not painted this frame.
    for (int i = 0; i <= maxLevel; i++) {
      levels[i].update(aGLDrawable, aData, aPaintMode, aContext);
    }
    // Paint the clipmap = begin with the first level, and let that propagate through the next levels up to maxLevel:
    ILcdGL gl = aGLDrawable.getGL();
    // 1048575 = 0xFFFFF, all attribute bits
    gl.glPushAttrib(1048575);
    // Saving all server and client GL state lets the levels change it freely; the pops restore it
    // in reverse order of the pushes.
    gl.glPushClientAttrib(1048575);
    // Painting starts at the coarsest level and passes maxLevel on, so the chain of finer levels
    // stops there.
    levels[0].paint(aGLDrawable, aData, aPaintMode, aContext, maxLevel);
    gl.glPopClientAttrib();
    gl.glPopAttrib();
  }

  /**
   * Returns the maximum level of this clipmap instance to render, for the given context.
   * @param aContext the context for which to determine the maximum clip level.
   * @return the maximum clip level according to the current configuration.
   */
  protected int getMaximumClipLevel(ILcdGLContext aContext) {
    int maxLevel;

    switch (clipLevelMode) {
    case HEIGHT:
      double A;
      ILcdXYZWorldReference ref = aContext.getView().getXYZWorldReference();
      // In a geocentric world the eye's height above the ellipsoid is used; otherwise world z is
      // taken as height.
      if (ref instanceof ILcdGeocentricReference) {
        ILcdEllipsoid e = ((ILcdGeocentricReference) ref).getGeodeticDatum().getEllipsoid();
        e.geoc2llhSFCT(aContext.getView().getCamera().getEyePoint(), viewPoint);
        A = viewPoint.getZ();
      } else {
        A = aContext.getView().getCamera().getEyePoint().getZ();
      }

      double fov = aContext.getView().getCamera().getFov();
      // Scales the height to what it would be at a 45 degree field of view. At fov 90: tan(45°) /
      // tan(22.5°) ≈ 1 / 0.414 ≈ 2.41, so the view acts as if it were 2.41 times higher and fewer
      // levels are used.
      if (fov != 45d) {
        double fovFactor = Math.tan(Math.toRadians(fov * 0.5)) / Math.tan(Math.toRadians(22.5));
        A *= fovFactor;
      }

      ILcdBounds bounds = getTileSet().getBounds();

      ILcdPoint point = bounds.getLocation();
      worldPoint.move2D(point);
      scratchPoint.move2D(point.getX() + bounds.getWidth(), point.getY() + bounds.getHeight());
      ILcdModelReference mref = aContext.getLayer().getModel().getModelReference();
      double D;
      if (mref instanceof ILcdGeodeticReference) {
        // D is the diagonal of the tile set bounds, times 2 * clipRegionSize, divided by the level
        // 0 column count, which gives twice the diagonal of one clip region at level 0. Geodetic
        // models measure on the default ellipsoid, not on the model's datum.
        D = TLcdEllipsoid.DEFAULT.geodesicDistance(worldPoint, scratchPoint) * 2d *
            getClipRegionSize() / getTileSet().getTileColumnCount(0);
      } else {
        D = TLcdCartesian.distance2D(worldPoint, scratchPoint) * 2d * getClipRegionSize() /
            getTileSet().getTileColumnCount(0);
      }


      maxLevel = 0;
      // Each finer level halves the clip region size. With D = 1000, quality 0.5 and A = 100: 100
      // < 500, 100 < 250 and 100 < 125 step to level 3, then 100 < 62.5 fails, so maxLevel is 3.
      // It never exceeds the last level.
      while (A < D * quality && maxLevel < levels.length - 1) {
        maxLevel++;
        D = D / 2d;
      }
      break;
    case PIXEL_DENSITY:
      double idealMaxPixelDensity =  computeViewPixelDensity(aContext);
      // Picks the first level whose tile pixel density reaches the view's density scaled by
      // quality, capped at the last level. A NaN view density stops at level 0.
      for (maxLevel = 0; maxLevel < tileSet.getLevelCount() - 1; maxLevel++) {
        double pixelDensity = getPixelDensity(maxLevel);
        // Also stops when the ideal density is NaN
        if (!(pixelDensity < idealMaxPixelDensity * quality)) {
          break;
        }
      }

      if (sLogger.isTraceEnabled()) {
        sLogger.trace(String.format("Pixel density: ideal max = %.3g pixels/area, actual max = %.3g pixels/area", idealMaxPixelDensity, getPixelDensity(maxLevel)));
      }
      break;
    default:
      throw new IllegalStateException("Invalid level mode " + clipLevelMode);
    }

    return maxLevel;
  }

  /**
   * Computes the pixel density of the view of the given context, in terms of the current model coordinate system of that context.
   * @param aContext  the context for which to determine the clip level to use.
   * @return the pixel density of the view of the given context, in pixels/area
   */
  private double computeViewPixelDensity(ILcdGLContext aContext) {
    try {
      ILcdGLView view = aContext.getView();
      ILcdGLCamera camera = view.getCamera();

      ILcdModelXYZWorldTransformation m2w = aContext.getModelXYZWorldTransformation();
      ILcdGLViewXYZWorldTransformation v2w = camera.getViewXYZWorldTransformation();

      // The center is projected to view coordinates, and points 32 pixels to each side of it
      // horizontally and vertically are mapped back to model space. This gives the model length
      // covered by 64 pixels in each direction.
      m2w.modelPoint2worldSFCT(centerPoint, worldPoint);
      v2w.worldPoint2ViewSFCT(worldPoint, scratchPoint);
      double viewCenterX = scratchPoint.getX();
      double viewCenterY = scratchPoint.getY();

      viewPoint.move3D(viewCenterX, viewCenterY, 0);
      viewPoint.translate2D(-32, 0);
      v2w.viewPoint2WorldSFCT(viewPoint, worldPoint);
      m2w.worldPoint2modelSFCT(worldPoint, scratchPoint);
      double mDxX0 = scratchPoint.getX();
      double mDxY0 = scratchPoint.getY();

      viewPoint.move3D(viewCenterX, viewCenterY, 0);
      viewPoint.translate2D(32, 0);
      v2w.viewPoint2WorldSFCT(viewPoint, worldPoint);
      m2w.worldPoint2modelSFCT(worldPoint, scratchPoint);
      double mDxX1 = scratchPoint.getX();
      double mDxY1 = scratchPoint.getY();

      viewPoint.move3D(viewCenterX, viewCenterY, 0);
      viewPoint.translate2D(0, -32);
      v2w.viewPoint2WorldSFCT(viewPoint, worldPoint);
      m2w.worldPoint2modelSFCT(worldPoint, scratchPoint);
      double mDyX0 = scratchPoint.getX();
      double mDyY0 = scratchPoint.getY();

      viewPoint.move3D(viewCenterX, viewCenterY, 0);
      viewPoint.translate2D(0, 32);
      v2w.viewPoint2WorldSFCT(viewPoint, worldPoint);
      m2w.worldPoint2modelSFCT(worldPoint, scratchPoint);
      double mDyX1 = scratchPoint.getX();
      double mDyY1 = scratchPoint.getY();

      double modelDx = TLcdCartesian.distance2D(mDxX0, mDxY0, mDxX1, mDxY1);
      double modelDy = TLcdCartesian.distance2D(mDyX0, mDyY0, mDyX1, mDyY1);

      // Model spans of those lengths, centered on the model center, are then projected forward to
      // view space. Measuring in both directions keeps the result consistent when the mapping is
      // not symmetric.
      viewPoint.move3D(centerPoint);
      viewPoint.translate2D(-modelDx / 2d, 0);
      m2w.modelPoint2worldSFCT(viewPoint, worldPoint);
      v2w.worldPoint2ViewSFCT(worldPoint, scratchPoint);
      double vDxX0 = scratchPoint.getX();
      double vDxY0 = scratchPoint.getY();

      viewPoint.move3D(centerPoint);
      viewPoint.translate2D(modelDx / 2d, 0);
      m2w.modelPoint2worldSFCT(viewPoint, worldPoint);
      v2w.worldPoint2ViewSFCT(worldPoint, scratchPoint);
      double vDxX1 = scratchPoint.getX();
      double vDxY1 = scratchPoint.getY();

      viewPoint.move3D(centerPoint);
      viewPoint.translate2D(0, -modelDy / 2d);
      m2w.modelPoint2worldSFCT(viewPoint, worldPoint);
      v2w.worldPoint2ViewSFCT(worldPoint, scratchPoint);
      double vDyX0 = scratchPoint.getX();
      double vDyY0 = scratchPoint.getY();

      viewPoint.move3D(centerPoint);
      viewPoint.translate2D(0, modelDy / 2d);
      m2w.modelPoint2worldSFCT(viewPoint, worldPoint);
      v2w.worldPoint2ViewSFCT(worldPoint, scratchPoint);
      double vDyX1 = scratchPoint.getX();
      double vDyY1 = scratchPoint.getY();

      double viewDx = TLcdCartesian.distance2D(vDxX0, vDxY0, vDxX1, vDxY1);
      double viewDy = TLcdCartesian.distance2D(vDyX0, vDyY0, vDyX1, vDyY1);

      // View area divided by model area gives pixels per model area unit. For example, 64 x 64
      // pixels over 2 x 2 model units gives 1024.
      return viewDx * viewDy / (modelDx * modelDy);
    } catch (TLcdOutOfBoundsException e) {
      // Thrown when a view point does not map onto the model, for example when it falls outside
      // the globe. NaN makes the PIXEL_DENSITY loop stop at level 0.
      return Double.NaN;
    }
  }

  private double getPixelDensity(int aLevel) {
    ILcdEarthTileSetCoverage coverage = getTileSetCoverage();
    // Raster coverages know their own pixel density; any other coverage falls back to an assumed
    // tile size.
    if(coverage instanceof ILcdEarthRasterTileSetCoverage) {
      return ((ILcdEarthRasterTileSetCoverage) coverage).getPixelDensity(aLevel);
    } else {
      // Assume tiles of 128 x 128 pixels.
      return TLinEarthTileSetUtil.getPixelDensity(getTileSet(), aLevel, 128, 128);
    }
  }

  /**
   * Returns the quality factor for the clip level determination.
   * @return the quality factor for the clip level determination.
   */
  public double getQuality() {
    return quality;
  }

  /**
   * Sets the quality factor for the clip level determination. By default this value is 0.5.
   * <p/>
   * A higher value allows higher clip levels to be used.
   * @param aQuality the quality factor for the clip level determination.
   */
  public void setQuality(double aQuality) {
    quality = aQuality;
  }

  /**
   * Returns the number of levels in this clipmap.
   * @return the number of levels in this clipmap.
   */
  public int getLevelCount() {
    return levels.length;
  }

  /**
   * Returns the level at the given index.
   * @param aIndex the level index for which to return the {@link com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel}.
   * @return the level at the given index.
   */
  public ALcdEarthGLTiledClipmapLevel getLevel(int aIndex) {
    return levels[aIndex];
  }

  /**
   * Returns the width and height of the clip regions, in number of tiles.
   * @return the width and height of the clip regions, in number of tiles.
   */
  public int getClipRegionSize() {
    return clipRegionSize;
  }

  /**
   * Clears the caches of all levels.
   */
  public void clearCache() {
    for (ALcdEarthGLTiledClipmapLevel level : levels) {
      level.clearCache();
    }
  }

  /**
   * See {@link com.luciad.earth.view.opengl.ALcdEarthGLTiledClipmapLevel#updateTiles()}.
   */
  public void updateTiles() {
    for (ALcdEarthGLTiledClipmapLevel level : levels) {
      level.updateTiles();
    }
  }

  // Implementation of ILcdGLDisposable.

  public boolean isDisposed() {
    // Also true before createLevels has run.
    return levels == null;
  }

  public void dispose(ILcdGLDrawable aGLDrawable) {
    // Dispose all levels.
    if (levels != null) {
      for (ALcdEarthGLTiledClipmapLevel level : levels) {
        level.dispose(aGLDrawable);
      }
      // Clearing the array marks the clipmap as disposed and makes a second dispose call do
      // nothing.
      levels = null;
    }
  }

  Map<TLcdEarthTileID, ALcdEarthTile> getTiles() {
    List<Map<TLcdEarthTileID, ALcdEarthTile>> levelMaps = new ArrayList<Map<TLcdEarthTileID, ALcdEarthTile>>(getLevelCount());
    for (int i = 0; i < getLevelCount(); i++) {
      levelMaps.add(getLevel(i).getTileMap());
    }

    // The list holds one map per level, in level index order.
    return new TileLevelMap(levelMaps);
  }

  int getPendingTileCount() {
    int count = 0;
    for (int i = 0; i < getLevelCount(); i++) {
      // Sums pending tiles over all levels, including those above the current maximum clip level.
      count += getLevel(i).getPendingTileCount();
    }
    return count;
  }
}
