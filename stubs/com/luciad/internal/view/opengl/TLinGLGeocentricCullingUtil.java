// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.ILcdGLView;

/** Horizon culling in a geocentric view: what the ellipsoid hides from the eye. */
public final class TLinGLGeocentricCullingUtil {
  private TLinGLGeocentricCullingUtil() {
  }

  /**
   * Whether the ellipsoid hides a world point from the camera's eye: the point lies beyond the
   * horizon plane and inside the cone of lines from the eye that touch the ellipsoid.
   */
  public static boolean isPointBehindHorizon(ILcdGLView aView, ILcdPoint aPoint) {
    if (!(aView.getXYZWorldReference() instanceof ILcdGeocentricReference)) {
      return false;
    }
    ILcdEllipsoid ellipsoid = ((ILcdGeocentricReference) aView.getXYZWorldReference()).getGeodeticDatum().getEllipsoid();
    // Scaled so that the ellipsoid becomes the unit sphere.
    double a = ellipsoid.getA();
    double b = a * Math.sqrt(1 - ellipsoid.getE2());
    ILcdPoint eye = aView.getCamera().getEyePoint();
    double ex = eye.getX() / a, ey = eye.getY() / a, ez = eye.getZ() / b;
    double horizon2 = ex * ex + ey * ey + ez * ez - 1;
    if (horizon2 <= 0) {
      return false;
    }
    double tx = aPoint.getX() / a - ex, ty = aPoint.getY() / a - ey, tz = aPoint.getZ() / b - ez;
    double toCenter = -(tx * ex + ty * ey + tz * ez);
    return toCenter > horizon2 && toCenter * toCenter / (tx * tx + ty * ty + tz * tz) > horizon2;
  }

  /** Whether all corners of a world box, and so the whole box, are behind the horizon. */
  public static boolean isBoundsBehindHorizon(ILcdGLView aView, ILcdBounds aBounds) {
    ILcdPoint p = aBounds.getLocation();
    for (int corner = 0; corner < 8; corner++) {
      double x = p.getX() + ((corner & 1) == 0 ? 0 : aBounds.getWidth());
      double y = p.getY() + ((corner & 2) == 0 ? 0 : aBounds.getHeight());
      double z = p.getZ() + ((corner & 4) == 0 ? 0 : aBounds.getDepth());
      if (!isPointBehindHorizon(aView, new TLcdXYZPoint(x, y, z))) {
        return false;
      }
    }
    return true;
  }
}
