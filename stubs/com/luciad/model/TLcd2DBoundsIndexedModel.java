// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import com.luciad.shape.ILcdBounded;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.util.ILcdFunction;
import java.util.Enumeration;

/** A bounds-indexed model of ILcdBounded objects that scans its elements for each query. */
public class TLcd2DBoundsIndexedModel extends TLcdVectorModel implements ILcd2DBoundsIndexedModel {
  public TLcd2DBoundsIndexedModel(ILcdModelReference aReference, ILcdModelDescriptor aDescriptor) {
    super(aReference, aDescriptor);
  }

  /** The union of the bounds of the elements (empty bounds at the origin without elements). */
  public ILcdBounds getBounds() {
    TLcdXYZBounds union = null;
    for (Enumeration e = elements(); e.hasMoreElements(); ) {
      ILcdBounds b = ((ILcdBounded) e.nextElement()).getBounds();
      if (union == null) {
        union = new TLcdXYZBounds(b);
      } else {
        union.setTo3DUnion(b);
      }
    }
    return union == null ? new TLcdXYZBounds() : union;
  }

  /**
   * This stub compares bounds only and ignores aStrictInteract, aPrecisionX and aPrecisionY,
   * unlike the library, where a strict interact also tests the object's own shape against aBounds.
   */
  public int applyOnInteract2DBounds(ILcdBounds aBounds, boolean aStrictInteract, ILcdFunction aFunction,
                                     double aPrecisionX, double aPrecisionY, double aMinSizeX, double aMinSizeY,
                                     boolean aIncludePoints) {
    ILcdPoint q = aBounds.getLocation();
    int count = 0;
    for (Enumeration e = elements(); e.hasMoreElements(); ) {
      Object element = e.nextElement();
      ILcdBounds b = ((ILcdBounded) element).getBounds();
      ILcdPoint l = b.getLocation();
      boolean touches = l.getX() <= q.getX() + aBounds.getWidth() && q.getX() <= l.getX() + b.getWidth() &&
                        l.getY() <= q.getY() + aBounds.getHeight() && q.getY() <= l.getY() + b.getHeight();
      boolean point = b.getWidth() == 0 && b.getHeight() == 0;
      boolean bigEnough = (aIncludePoints && point) || b.getWidth() >= aMinSizeX || b.getHeight() >= aMinSizeY;
      if (touches && bigEnough) {
        count++;
        if (!aFunction.applyOn(element)) {
          break;
        }
      }
    }
    return count;
  }
}
