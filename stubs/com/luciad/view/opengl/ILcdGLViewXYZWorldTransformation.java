// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/**
 * Transforms between world points and view points: x in pixels from the left, y in pixels from the
 * bottom, z the depth from 0 (near plane) to 1 (far plane).
 */
public interface ILcdGLViewXYZWorldTransformation {
  void worldPoint2ViewSFCT(ILcdPoint aWorldPoint, ILcd3DEditablePoint aViewPointSFCT);

  void viewPoint2WorldSFCT(ILcdPoint aViewPoint, ILcd3DEditablePoint aWorldPointSFCT);
}
