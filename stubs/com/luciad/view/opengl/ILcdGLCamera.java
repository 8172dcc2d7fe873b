// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** A perspective camera in world coordinates. */
public interface ILcdGLCamera {
  ILcdPoint getEyePoint();

  ILcdPoint getReferencePoint();

  ILcdPoint getUpVector();

  /** The vertical field of view in degrees. */
  double getFov();

  double getNear();

  double getFar();

  double getAspectRatio();

  double getAltitudeExaggerationFactor();

  ILcdGLViewXYZWorldTransformation getViewXYZWorldTransformation();

  /** The six frustum planes (a, b, c, d); a point inside has a*x + b*y + c*z + d < 0 for each. */
  double[][] getFrustum();

  /** Whether a world box may be seen (it is not entirely outside one frustum plane). */
  boolean isBoundsVisible(ILcdBounds aWorldBounds);

  /** Loads the projection and model-view matrices into the drawable's GL. */
  void applyCamera(ILcdGLDrawable aGLDrawable);
}
