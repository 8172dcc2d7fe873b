// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.shape.ILcdPoint;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.TLcdGLCamera;
import com.luciad.view.opengl.binding.ILcdGL;

import javax.vecmath.Matrix4d;

/** Camera helpers. */
public final class TLinGLCameraUtil {
  private TLinGLCameraUtil() {
  }

  /** Loads the view's camera for vertices given relative to aOrigin (world coordinates). */
  public static void applyCameraRelativeToOrigin(ILcdGLView aView, ILcdPoint aOrigin) {
    TLcdGLCamera camera = (TLcdGLCamera) aView.getCamera();
    double[][] m = new double[4][4];
    camera.getModelViewMatrix(m);
    Matrix4d modelView = new Matrix4d();
    for (int r = 0; r < 4; r++) {
      modelView.setRow(r, m[r]);
    }
    Matrix4d translation = new Matrix4d();
    translation.setIdentity();
    translation.setColumn(3, aOrigin.getX(), aOrigin.getY(), aOrigin.getZ(), 1);
    modelView.mul(translation);
    camera.applyCamera(aView.getGLDrawable());
    ILcdGL gl = aView.getGLDrawable().getGL();
    gl.glMatrixMode(ILcdGL.GL_MODELVIEW);
    gl.glLoadMatrixd(TLcdGLCamera.columnMajor(modelView));
  }
}
