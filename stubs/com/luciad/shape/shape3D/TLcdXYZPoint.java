// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;

/** An editable point in a cartesian x, y, z space; equal to points of the same class and coordinates. */
public class TLcdXYZPoint implements ILcd3DEditablePoint {
  private double fX, fY, fZ;

  public TLcdXYZPoint() {
  }

  public TLcdXYZPoint(double aX, double aY, double aZ) {
    move3D(aX, aY, aZ);
  }

  public TLcdXYZPoint(ILcdPoint aPoint) {
    move3D(aPoint);
  }

  public double getX() {
    return fX;
  }

  public double getY() {
    return fY;
  }

  public double getZ() {
    return fZ;
  }

  public void move2D(double aX, double aY) {
    fX = aX;
    fY = aY;
  }

  public void move2D(ILcdPoint aPoint) {
    move2D(aPoint.getX(), aPoint.getY());
  }

  public void move3D(double aX, double aY, double aZ) {
    fX = aX;
    fY = aY;
    fZ = aZ;
  }

  public void move3D(ILcdPoint aPoint) {
    move3D(aPoint.getX(), aPoint.getY(), aPoint.getZ());
  }

  public void translate2D(double aDX, double aDY) {
    move2D(fX + aDX, fY + aDY);
  }

  public void translate3D(double aDX, double aDY, double aDZ) {
    move3D(fX + aDX, fY + aDY, fZ + aDZ);
  }

  public ILcd3DEditablePoint cloneAs3DEditablePoint() {
    return new TLcdXYZPoint(this);
  }

  public ILcdPoint getFocusPoint() {
    return this;
  }

  public ILcdBounds getBounds() {
    return new TLcdXYZBounds(fX, fY, fZ, 0, 0, 0);
  }

  @Override
  public boolean equals(Object aObject) {
    if (aObject == null || aObject.getClass() != getClass()) {
      return false;
    }
    ILcdPoint p = (ILcdPoint) aObject;
    return Double.compare(fX, p.getX()) == 0 && Double.compare(fY, p.getY()) == 0 && Double.compare(fZ, p.getZ()) == 0;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(fX) * 961 + Double.hashCode(fY) * 31 + Double.hashCode(fZ);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fX + ", " + fY + ", " + fZ + "]";
  }
}
