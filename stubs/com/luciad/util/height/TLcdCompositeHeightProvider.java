// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import java.util.ArrayList;
import java.util.List;

/** Height providers (in one geo reference) combined: the first one with a height at a point answers. */
public class TLcdCompositeHeightProvider implements ILcdHeightProvider {
  private final List<ILcdHeightProvider> fProviders;

  private TLcdCompositeHeightProvider(List<? extends ILcdHeightProvider> aProviders) {
    fProviders = new ArrayList<ILcdHeightProvider>(aProviders);
  }

  public static ILcdHeightProvider createCompositeHeightProvider(List<? extends ILcdHeightProvider> aProviders) {
    return new TLcdCompositeHeightProvider(aProviders);
  }

  public double retrieveHeightAt(ILcdPoint aPoint) {
    for (ILcdHeightProvider provider : fProviders) {
      double height = provider.retrieveHeightAt(aPoint);
      if (!Double.isNaN(height)) {
        return height;
      }
    }
    return Double.NaN;
  }

  /** The union of the providers' bounds (empty bounds without providers). */
  public ILcdBounds getBounds() {
    TLcdXYZBounds union = null;
    for (ILcdHeightProvider provider : fProviders) {
      if (union == null) {
        union = new TLcdXYZBounds(provider.getBounds());
      } else {
        union.setTo3DUnion(provider.getBounds());
      }
    }
    return union == null ? new TLcdXYZBounds() : union;
  }

  /** The reference of the first provider, null without providers. */
  public ILcdGeoReference getGeoReference() {
    return fProviders.isEmpty() ? null : fProviders.get(0).getGeoReference();
  }
}
