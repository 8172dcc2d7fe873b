package com.luciad.internal.earth.view.opengl;

import static com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.AABB_CACHE_KEY;
import static com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.OBB_CACHE_KEY;
import static com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.createLLH2World;
import static com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.exaggerateBounds;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.AxisAlignedBBox;
import com.luciad.internal.earth.util.TLinEarthGLTileBBoxUtil.OrientedBBox;
import com.luciad.internal.earth.util.TLinOBB;
import com.luciad.internal.view.opengl.TLinGLGeocentricCullingUtil;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.transformation.TLcdGeoReference2GeoReference;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.ILcdGLView;

import java.util.List;

/**
 * Implements culling of tiles.
 */
public class TileCuller {

  /**
   * Created on the first exaggerated bounds and reused afterwards, even when a later view has
   * another world reference.
   */
  private TLcdDefaultModelXYZWorldTransformation llhToWorldTransformation;
  /**
   * Built from the first tile and view that needed it and reused afterwards; the source and
   * destination references are fixed at that first call.
   */
  private TLcdGeoReference2GeoReference geoToGeoTransformation;

  /**
   * Checks whether a tile is visible in a given <code>GLView</code>
   *
   * @param aTile    The tile.
   * @param aGLView  The GLView.
   *
   * @return <code>true</code> if the tile is in the current view frustum; <code>false</code> otherwise.
   */
  public boolean isTileVisible(ALcdEarthTile aTile, ILcdGLView aGLView) {
    ILcdXYZWorldReference worldReference = aGLView.getXYZWorldReference();
    double altitudeExaggerationFactor = aGLView.getCamera().getAltitudeExaggerationFactor();

    // The AABB is cached on the tile and is rebuilt only when it is missing or no longer fits the
    // exaggeration or reference of this view.
    AxisAlignedBBox alignedBBox = (AxisAlignedBBox) aTile.getCachedObject(AABB_CACHE_KEY);
    //perform first fast check before any OBB check
    if (alignedBBox == null || !isAlignedBBoxValid(alignedBBox, aGLView)) {
      try {
        ILcdBounds bounds = computeWorldBounds(aTile, aGLView, altitudeExaggerationFactor);
        alignedBBox = new AxisAlignedBBox(
            bounds,
            (ILcdGeoReference) worldReference,
            altitudeExaggerationFactor,
            false);
        aTile.insertIntoCache(AABB_CACHE_KEY, alignedBBox);
      } catch (TLcdOutOfBoundsException e) {
        // A tile whose bounds cannot be transformed or computed is treated as invisible.
        return false;
      } catch (TLcdNoBoundsException e) {
        return false;
      }
    }

    // OBB and horizon tests only make sense for geocentric references; other references use the
    // AABB alone.
    if (worldReference instanceof ILcdGeocentricReference) {
      OrientedBBox orientedBBox = (OrientedBBox) aTile.getCachedObject(OBB_CACHE_KEY);
      // Without a usable OBB the test falls back to the AABB frustum check plus the horizon check.
      if (orientedBBox == null || !isOrientedBBoxValid(orientedBBox, aGLView)) {
        return alignedBBox.getBounds() != null && aGLView
            .getCamera()
            .isBoundsVisible(alignedBBox.getBounds()) &&
               !TLinGLGeocentricCullingUtil.isBoundsBehindHorizon(aGLView, alignedBBox.getBounds());
      }

      // The cheap OBB frustum test runs first, so most tiles outside the view are rejected before
      // the other checks.
      return isOBBInFrustum(orientedBBox.getObb(), aGLView) &&
             aGLView.getCamera().isBoundsVisible(alignedBBox.getBounds()) &&
             !isOBBBehindHorizon(orientedBBox.getObb(), aGLView);
    } else {
      return aGLView.getCamera().isBoundsVisible(alignedBBox.getBounds());
    }
  }

  /**
   * Computes the bounds of the given tile in the geo reference of the given GL View.
   *
   * @param aTile                     The tile
   * @param aGLView                   The GL View
   * @param aAltitudeExaggerationFactor The altitude exaggeration factor of the view
   * @return The bounds of the tile
   * @throws TLcdOutOfBoundsException Thrown if the bounds can't be computed by a reference transformer
   * @throws TLcdNoBoundsException    Thrown if no bounds can be created
   */
  private ILcdBounds computeWorldBounds(ALcdEarthTile aTile, ILcdGLView aGLView, double aAltitudeExaggerationFactor)
      throws TLcdOutOfBoundsException, TLcdNoBoundsException {
    //transform the bounds to the view reference
    ILcdBounds worldBounds;
    // Bounds are transformed only when the tile reference differs from the view reference;
    // otherwise the tile bounds are used as they are.
    if (!aTile.getGeoReference().equals(aGLView.getXYZWorldReference())) {
      if (geoToGeoTransformation == null) {
        geoToGeoTransformation = new TLcdGeoReference2GeoReference(
            aTile.getGeoReference(),
            (ILcdGeoReference) aGLView.getXYZWorldReference());
      }
      ILcd3DEditableBounds editableWorldBounds = new TLcdXYZBounds();
      geoToGeoTransformation.sourceBounds2destinationSFCT(aTile.getBounds(), editableWorldBounds);
      worldBounds = editableWorldBounds;
    } else {
      worldBounds = aTile.getBounds();
    }

    //scale the bounds with the altitude exaggeration factor
    if (aAltitudeExaggerationFactor == 1.0d) {
      return worldBounds;
    }
    return applyAltitudeExaggeration(
        aAltitudeExaggerationFactor,
        worldBounds,
        (ILcdGeoReference) aGLView.getXYZWorldReference());
  }

  /**
   * Applies altitude exaggeration to the bounds.
   *
   * @param aAltitudeExaggerationFactor The altitude exaggeration factor
   * @param aWorldBounds                The bounds of the tile in the GLView geo reference
   * @param aGeoReference               The geo reference of the bounds
   * @return The exaggerated bounds
   * @throws TLcdOutOfBoundsException Thrown if the bounds can't be transformed
   * @throws TLcdNoBoundsException    Thrown if no bounds can be created
   */
  private ILcdBounds applyAltitudeExaggeration(double aAltitudeExaggerationFactor,
                                               ILcdBounds aWorldBounds,
                                               ILcdGeoReference aGeoReference)
      throws TLcdOutOfBoundsException, TLcdNoBoundsException {
    // Transform with altitude exaggeration factor applied
    if (llhToWorldTransformation == null) {
      llhToWorldTransformation = createLLH2World((ILcdXYZWorldReference) aGeoReference);
    }
    return exaggerateBounds(aWorldBounds, aGeoReference, aAltitudeExaggerationFactor, llhToWorldTransformation);
  }

  /**
   * Checks that the AABB can be used with the given GL View.
   * <p/>
   * This is necessary because:
   * <p/>
   * <ul>
   * <li>The altitude exaggeration of the tile data can be different from the GL View's altitude exaggeration</li>
   * <li>It is possible to use two views with different geo references for the same tileset, therefore the geo
   * reference of the AABB of a tile can be different from the geo reference of the GL View</li>
   * </ul>
   *
   * @param aAlignedBBox AABB of the tile
   * @param aGLView      GL View
   * @return {@code true} if the AABB can be used with the GL View, {@code false} otherwise
   * @see AxisAlignedBBox#isAltitudeExaggerationInData()
   */
  private boolean isAlignedBBoxValid(AxisAlignedBBox aAlignedBBox, ILcdGLView aGLView) {
    // The AABB is usable when its data already holds the exaggeration or its factor matches the
    // camera, and when its reference is the view's reference, checked by identity first and then
    // by equals.
    return aAlignedBBox != null && (
        aAlignedBBox.isAltitudeExaggerationInData()
        || aAlignedBBox.getAltitudeExaggerationFactor() == aGLView.getCamera().getAltitudeExaggerationFactor()
    )
           && (
               aAlignedBBox.getGeoReference() == aGLView.getXYZWorldReference()
               ||
               aAlignedBBox.getGeoReference().equals(aGLView.getXYZWorldReference())
           );
  }

  /**
   * Checks that the OBB can be used with the given GL View.
   *
   * @param aOrientedBBox OBB of the tile
   * @param aGLView       GL View
   * @return {@code true} if the OBB can be used with the GL View, {@code false} otherwise
   * @see #isAlignedBBoxValid(AxisAlignedBBox, ILcdGLView)
   */
  private boolean isOrientedBBoxValid(OrientedBBox aOrientedBBox, ILcdGLView aGLView) {
    // The same rules as the AABB check, applied to the OBB.
    return aOrientedBBox != null && (
        aOrientedBBox.isAltitudeExaggerationInTileData()
        || aOrientedBBox.getAltitudeExaggerationFactor() == aGLView.getCamera().getAltitudeExaggerationFactor()
    )
           && (
               aOrientedBBox.getGeoReference() == aGLView.getXYZWorldReference()
               ||
               aOrientedBBox.getGeoReference().equals(aGLView.getXYZWorldReference())
           );
  }

  /**
   * Checks whether a given oriented bounding box is in the view frustum of the <code>GLView</code> camera.
   *
   * @param aOBB     The Oriented bounding box to test.
   * @param aGLView  The GLView
   *
   * @return <code>true</code> if the bounding box is in the view frustum, <code>false</code> otherwise.
   */
  public static boolean isOBBInFrustum(TLinOBB aOBB, ILcdGLView aGLView) {
    double[][] frustum = aGLView.getCamera().getFrustum();
    List<ILcdPoint> points = aOBB.getCorners();
    // The frustum has six planes. A box is rejected only when all its corners lie on the failing
    // side of one plane, that is, when no corner gives a negative value for that plane.
    for (int plane_index = 0; plane_index < 6; plane_index++) {
      boolean ok = false;
      for (ILcdPoint p : points) {
        // A corner with a negative plane value meets this plane's test; one such corner is enough,
        // so the loop stops.
        if (frustum[plane_index][0] * p.getX() + frustum[plane_index][1] * p.getY() +
            frustum[plane_index][2] * p.getZ() + frustum[plane_index][3] < 0.0) {
          ok = true;
          break;
        }
      }
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether a given oriented bounding box is behind the horizon of the given GL View.
   *
   * @param aOBB     The Oriented bounding box to test.
   * @param aGLView  The GLView
   *
   * @return <code>true</code> if the bounding box is behind the horizon, <code>false</code> otherwise.
   */
  public static boolean isOBBBehindHorizon(TLinOBB aOBB, ILcdGLView aGLView) {
    List<ILcdPoint> corners = aOBB.getCorners();
    // One corner in front of the horizon makes the box visible, so the box is behind only when all
    // corners are.
    for (ILcdPoint p : corners) {
      if (!TLinGLGeocentricCullingUtil.isPointBehindHorizon(aGLView, p)) {
        return false;
      }
    }
    return true;
  }
}
