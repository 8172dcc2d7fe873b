// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape3D;

import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape2D.ILcd2DEditableBounds;

/** An editable axis-aligned box in x, y, z. */
public class TLcdXYZBounds implements ILcd3DEditableBounds {
  private final TLcdXYZPoint fLocation = new TLcdXYZPoint();
  private double fWidth, fHeight, fDepth;

  public TLcdXYZBounds() {
  }

  public TLcdXYZBounds(double aX, double aY, double aZ, double aWidth, double aHeight, double aDepth) {
    fLocation.move3D(aX, aY, aZ);
    fWidth = aWidth;
    fHeight = aHeight;
    fDepth = aDepth;
  }

  public TLcdXYZBounds(ILcdPoint aLocation, double aWidth, double aHeight, double aDepth) {
    this(aLocation.getX(), aLocation.getY(), aLocation.getZ(), aWidth, aHeight, aDepth);
  }

  public TLcdXYZBounds(ILcdBounds aBounds) {
    this(aBounds.getLocation().getX(), aBounds.getLocation().getY(), aBounds.getLocation().getZ(),
         aBounds.getWidth(), aBounds.getHeight(), aBounds.getDepth());
  }

  public ILcdPoint getLocation() {
    return fLocation;
  }

  public double getWidth() {
    return fWidth;
  }

  public double getHeight() {
    return fHeight;
  }

  public double getDepth() {
    return fDepth;
  }

  public void setWidth(double aWidth) {
    fWidth = aWidth;
  }

  public void setHeight(double aHeight) {
    fHeight = aHeight;
  }

  public void setDepth(double aDepth) {
    fDepth = aDepth;
  }

  public void move2D(double aX, double aY) {
    fLocation.move2D(aX, aY);
  }

  public void move3D(double aX, double aY, double aZ) {
    fLocation.move3D(aX, aY, aZ);
  }

  public void move3D(ILcdPoint aPoint) {
    fLocation.move3D(aPoint);
  }

  public void translate3D(double aDX, double aDY, double aDZ) {
    fLocation.translate3D(aDX, aDY, aDZ);
  }

  public boolean contains2D(double aX, double aY) {
    double x = fLocation.getX(), y = fLocation.getY();
    return aX >= x && aX <= x + fWidth && aY >= y && aY <= y + fHeight;
  }

  public boolean contains2D(ILcdPoint aPoint) {
    return contains2D(aPoint.getX(), aPoint.getY());
  }

  public void setToIncludePoint3D(double aX, double aY, double aZ) {
    double x = fLocation.getX(), y = fLocation.getY(), z = fLocation.getZ();
    double x1 = Math.max(x + fWidth, aX), y1 = Math.max(y + fHeight, aY), z1 = Math.max(z + fDepth, aZ);
    x = Math.min(x, aX);
    y = Math.min(y, aY);
    z = Math.min(z, aZ);
    fLocation.move3D(x, y, z);
    fWidth = x1 - x;
    fHeight = y1 - y;
    fDepth = z1 - z;
  }

  public void setToIncludePoint3D(ILcdPoint aPoint) {
    setToIncludePoint3D(aPoint.getX(), aPoint.getY(), aPoint.getZ());
  }

  public void setTo3DUnion(ILcdBounds aBounds) {
    ILcdPoint l = aBounds.getLocation();
    setToIncludePoint3D(l);
    setToIncludePoint3D(l.getX() + aBounds.getWidth(), l.getY() + aBounds.getHeight(), l.getZ() + aBounds.getDepth());
  }

  public ILcd2DEditableBounds cloneAs2DEditableBounds() {
    return cloneAs3DEditableBounds();
  }

  public ILcd3DEditableBounds cloneAs3DEditableBounds() {
    return new TLcdXYZBounds(this);
  }

  public ILcdPoint getFocusPoint() {
    return new TLcdXYZPoint(fLocation.getX() + fWidth / 2, fLocation.getY() + fHeight / 2, fLocation.getZ() + fDepth / 2);
  }

  public ILcdBounds getBounds() {
    return this;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fLocation.getX() + ", " + fLocation.getY() + ", " + fLocation.getZ() + ", "
           + fWidth + " x " + fHeight + " x " + fDepth + "]";
  }
}
