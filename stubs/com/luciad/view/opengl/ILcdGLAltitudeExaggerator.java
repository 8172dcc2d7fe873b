// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/** Exaggerates the altitude of world points. */
public interface ILcdGLAltitudeExaggerator {
  /** Writes the world point whose height above the ellipsoid is aFactor times that of aWorldPoint. */
  void exaggerateAltitude(ILcdPoint aWorldPoint, ILcd3DEditablePoint aWorldPointSFCT, double aFactor);
}
