// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;

import java.util.List;

/** A path factory for cartesian models: straight edges, circles in the model plane. */
public class TLcdGLCartesianPathFactory extends PathFactorySupport {

  protected void pointAt(ILcdPoint aCenter, double aDistance, double aAngle, ILcdModelXYZWorldTransformation aTransformation, ILcd3DEditablePoint aPointSFCT) {
    double angle = Math.toRadians(aAngle);
    aPointSFCT.move3D(aCenter.getX() + aDistance * Math.cos(angle), aCenter.getY() + aDistance * Math.sin(angle), aCenter.getZ());
  }

  protected void interpolate(ILcdPoint aFrom, ILcdPoint aTo, ILcdModelXYZWorldTransformation aTransformation, List<ILcdPoint> aPointsSFCT) {
  }
}
