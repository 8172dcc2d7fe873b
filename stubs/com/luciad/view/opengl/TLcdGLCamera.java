// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A perspective camera with OpenGL conventions (look-at model-view, symmetric frustum projection).
 * Each setter recomputes the matrices, unless changes are collected until {@link #applyCollectedChanges}.
 */
public class TLcdGLCamera implements ILcdGLCamera {
  private final TLcdXYZPoint fEye = new TLcdXYZPoint(0, 0, 1);
  private final TLcdXYZPoint fReference = new TLcdXYZPoint();
  private final TLcdXYZPoint fUp = new TLcdXYZPoint(0, 1, 0);
  private double fFov = 45;
  private double fNear = 1;
  private double fFar = 1e8;
  private int fWidth = 1;
  private int fHeight = 1;
  private double fAltitudeExaggerationFactor = 1;
  private boolean fCollectChanges;

  private final Matrix4d fModelView = new Matrix4d();
  private final Matrix4d fProjection = new Matrix4d();
  private final Matrix4d fViewProjection = new Matrix4d();
  private final Matrix4d fInverseViewProjection = new Matrix4d();
  private final double[][] fFrustum = new double[6][4];
  private final ILcdGLViewXYZWorldTransformation fViewXYZWorldTransformation = new ViewXYZWorldTransformation();

  public TLcdGLCamera() {
    update();
  }

  public ILcdPoint getEyePoint() {
    return fEye;
  }

  public void setEyePoint(double aX, double aY, double aZ) {
    fEye.move3D(aX, aY, aZ);
    changed();
  }

  public ILcdPoint getReferencePoint() {
    return fReference;
  }

  public void setReferencePoint(double aX, double aY, double aZ) {
    fReference.move3D(aX, aY, aZ);
    changed();
  }

  public ILcdPoint getUpVector() {
    return fUp;
  }

  public void setUpVector(ILcdPoint aUpVector) {
    fUp.move3D(aUpVector);
    changed();
  }

  public double getFov() {
    return fFov;
  }

  public void setFov(double aFov) {
    fFov = aFov;
    changed();
  }

  public double getNear() {
    return fNear;
  }

  public void setNear(double aNear) {
    fNear = aNear;
    changed();
  }

  public double getFar() {
    return fFar;
  }

  public void setFar(double aFar) {
    fFar = aFar;
    changed();
  }

  public void setWidth(int aWidth) {
    fWidth = aWidth;
    changed();
  }

  public void setHeight(int aHeight) {
    fHeight = aHeight;
    changed();
  }

  public double getAspectRatio() {
    return (double) fWidth / fHeight;
  }

  public double getAltitudeExaggerationFactor() {
    return fAltitudeExaggerationFactor;
  }

  public void setAltitudeExaggerationFactor(double aFactor) {
    fAltitudeExaggerationFactor = aFactor;
  }

  public void setCollectChanges(boolean aCollectChanges) {
    fCollectChanges = aCollectChanges;
  }

  public void applyCollectedChanges() {
    update();
  }

  /** Copies the model-view matrix into aMatrixSFCT[row][column]. */
  public void getModelViewMatrix(double[][] aMatrixSFCT) {
    copy(fModelView, aMatrixSFCT);
  }

  /** Copies the projection matrix into aMatrixSFCT[row][column]. */
  public void getProjectionMatrix(double[][] aMatrixSFCT) {
    copy(fProjection, aMatrixSFCT);
  }

  public ILcdGLViewXYZWorldTransformation getViewXYZWorldTransformation() {
    return fViewXYZWorldTransformation;
  }

  public double[][] getFrustum() {
    return fFrustum;
  }

  public boolean isBoundsVisible(ILcdBounds aWorldBounds) {
    ILcdPoint p = aWorldBounds.getLocation();
    for (double[] plane : fFrustum) {
      boolean allOutside = true;
      for (int corner = 0; corner < 8 && allOutside; corner++) {
        double x = p.getX() + ((corner & 1) == 0 ? 0 : aWorldBounds.getWidth());
        double y = p.getY() + ((corner & 2) == 0 ? 0 : aWorldBounds.getHeight());
        double z = p.getZ() + ((corner & 4) == 0 ? 0 : aWorldBounds.getDepth());
        allOutside = plane[0] * x + plane[1] * y + plane[2] * z + plane[3] > 0;
      }
      if (allOutside) {
        return false;
      }
    }
    return true;
  }

  public void applyCamera(ILcdGLDrawable aGLDrawable) {
    ILcdGL gl = aGLDrawable.getGL();
    gl.glMatrixMode(ILcdGL.GL_PROJECTION);
    gl.glLoadMatrixd(columnMajor(fProjection));
    gl.glMatrixMode(ILcdGL.GL_MODELVIEW);
    gl.glLoadMatrixd(columnMajor(fModelView));
  }

  /** Returns a matrix as 16 values in column-major order, as GL loads it. */
  public static double[] columnMajor(Matrix4d aMatrix) {
    double[] result = new double[16];
    for (int r = 0; r < 4; r++) {
      for (int c = 0; c < 4; c++) {
        result[c * 4 + r] = aMatrix.getElement(r, c);
      }
    }
    return result;
  }

  private void changed() {
    if (!fCollectChanges) {
      update();
    }
  }

  private void update() {
    Vector3d f = new Vector3d(fReference.getX() - fEye.getX(), fReference.getY() - fEye.getY(), fReference.getZ() - fEye.getZ());
    f.normalize();
    Vector3d s = new Vector3d();
    s.cross(f, new Vector3d(fUp.getX(), fUp.getY(), fUp.getZ()));
    s.normalize();
    Vector3d u = new Vector3d();
    u.cross(s, f);
    Vector3d eye = new Vector3d(fEye.getX(), fEye.getY(), fEye.getZ());
    fModelView.setRow(0, s.x, s.y, s.z, -s.dot(eye));
    fModelView.setRow(1, u.x, u.y, u.z, -u.dot(eye));
    fModelView.setRow(2, -f.x, -f.y, -f.z, f.dot(eye));
    fModelView.setRow(3, 0, 0, 0, 1);

    double cot = 1 / Math.tan(Math.toRadians(fFov) / 2);
    fProjection.setZero();
    fProjection.setElement(0, 0, cot / getAspectRatio());
    fProjection.setElement(1, 1, cot);
    fProjection.setElement(2, 2, (fFar + fNear) / (fNear - fFar));
    fProjection.setElement(2, 3, 2 * fFar * fNear / (fNear - fFar));
    fProjection.setElement(3, 2, -1);

    fViewProjection.mul(fProjection, fModelView);
    fInverseViewProjection.invert(fViewProjection);
    // Planes of the clip-space box -w <= x, y, z <= w, turned outwards: left, right, bottom, top, near, far.
    for (int i = 0; i < 6; i++) {
      double sign = i % 2 == 0 ? 1 : -1;
      double length = 0;
      for (int c = 0; c < 4; c++) {
        fFrustum[i][c] = -(fViewProjection.getElement(3, c) + sign * fViewProjection.getElement(i / 2, c));
        length += c < 3 ? fFrustum[i][c] * fFrustum[i][c] : 0;
      }
      for (int c = 0; c < 4; c++) {
        fFrustum[i][c] /= Math.sqrt(length);
      }
    }
  }

  private static void copy(Matrix4d aMatrix, double[][] aMatrixSFCT) {
    for (int r = 0; r < 4; r++) {
      for (int c = 0; c < 4; c++) {
        aMatrixSFCT[r][c] = aMatrix.getElement(r, c);
      }
    }
  }

  private class ViewXYZWorldTransformation implements ILcdGLViewXYZWorldTransformation {
    public void worldPoint2ViewSFCT(ILcdPoint aWorldPoint, ILcd3DEditablePoint aViewPointSFCT) {
      Vector4d p = new Vector4d(aWorldPoint.getX(), aWorldPoint.getY(), aWorldPoint.getZ(), 1);
      fViewProjection.transform(p);
      aViewPointSFCT.move3D((p.x / p.w + 1) / 2 * fWidth, (p.y / p.w + 1) / 2 * fHeight, (p.z / p.w + 1) / 2);
    }

    public void viewPoint2WorldSFCT(ILcdPoint aViewPoint, ILcd3DEditablePoint aWorldPointSFCT) {
      Vector4d p = new Vector4d(2 * aViewPoint.getX() / fWidth - 1, 2 * aViewPoint.getY() / fHeight - 1, 2 * aViewPoint.getZ() - 1, 1);
      fInverseViewProjection.transform(p);
      aWorldPointSFCT.move3D(p.x / p.w, p.y / p.w, p.z / p.w);
    }
  }
}
