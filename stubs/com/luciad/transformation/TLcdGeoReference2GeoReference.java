// A small working replacement of the outside library, written for this project.
package com.luciad.transformation;

import com.luciad.reference.ILcdGeoReference;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import java.util.Arrays;

/**
 * Transforms between geodetic and geocentric references (each on its own ellipsoid, no datum shift);
 * between equal references it is the identity.
 */
public class TLcdGeoReference2GeoReference implements ILcdModelModelTransformation {
  private final ILcdGeoReference fSource, fDestination;

  public TLcdGeoReference2GeoReference(ILcdGeoReference aSource, ILcdGeoReference aDestination) {
    fSource = aSource;
    fDestination = aDestination;
  }

  public ILcdGeoReference getSourceReference() {
    return fSource;
  }

  public ILcdGeoReference getDestinationReference() {
    return fDestination;
  }

  /** Whether points can be transformed from the source to the destination reference. */
  public boolean isValid() {
    return fSource.equals(fDestination) || (isSupported(fSource) && isSupported(fDestination));
  }

  public void sourcePoint2destinationSFCT(ILcdPoint aPoint, ILcd3DEditablePoint aPointSFCT) throws TLcdOutOfBoundsException {
    transform(fSource, fDestination, aPoint, aPointSFCT);
  }

  public void sourceBounds2destinationSFCT(ILcdBounds aBounds, ILcd3DEditableBounds aBoundsSFCT) throws TLcdNoBoundsException {
    transformBounds(fSource, fDestination, aBounds, aBoundsSFCT);
  }

  public void destinationBounds2sourceSFCT(ILcdBounds aBounds, ILcd3DEditableBounds aBoundsSFCT) throws TLcdNoBoundsException {
    transformBounds(fDestination, fSource, aBounds, aBoundsSFCT);
  }

  private static boolean isSupported(ILcdGeoReference aReference) {
    return aReference instanceof ILcdGeodeticReference || aReference instanceof ILcdGeocentricReference;
  }

  private static void transform(ILcdGeoReference aFrom, ILcdGeoReference aTo, ILcdPoint aPoint, ILcd3DEditablePoint aPointSFCT)
      throws TLcdOutOfBoundsException {
    if (aFrom.equals(aTo)) {
      aPointSFCT.move3D(aPoint);
      return;
    }
    // Any reference other than a geodetic or geocentric one is rejected here. The library's class
    // also converts grid (projected) references.
    if (!isSupported(aFrom) || !isSupported(aTo)) {
      throw new TLcdOutOfBoundsException("Cannot transform from " + aFrom + " to " + aTo);
    }
    if (Double.isNaN(aPoint.getX()) || Double.isNaN(aPoint.getY()) || Double.isNaN(aPoint.getZ())) {
      throw new TLcdOutOfBoundsException("Point " + aPoint + " has no coordinates");
    }
    ILcdPoint llh = aPoint;
    if (aFrom instanceof ILcdGeocentricReference) {
      TLcdXYZPoint p = new TLcdXYZPoint();
      aFrom.getGeodeticDatum().getEllipsoid().geoc2llhSFCT(aPoint, p);
      llh = p;
    } else if (Math.abs(aPoint.getY()) > 90) {
      throw new TLcdOutOfBoundsException("Latitude out of range: " + aPoint);
    }
    if (aTo instanceof ILcdGeocentricReference) {
      aTo.getGeodeticDatum().getEllipsoid().llh2geocSFCT(llh, aPointSFCT);
    } else {
      // Geodetic to geodetic only copies lon, lat and height, wrapping longitude into -180..180
      // (190 becomes -170). It applies no datum shift, whereas the library's class transforms
      // between datums.
      double lon = llh.getX();
      aPointSFCT.move3D(lon > 180 || lon < -180 ? Math.IEEEremainder(lon, 360) : lon, llh.getY(), llh.getZ());
    }
  }

  /**
   * Geodetic bounds: the exact extremes lie at the lon/lat/height bounds, at the quadrant longitudes and
   * at the equator inside them. Other bounds: a grid over the box's faces is transformed.
   */
  private static void transformBounds(ILcdGeoReference aFrom, ILcdGeoReference aTo, ILcdBounds aBounds,
                                      ILcd3DEditableBounds aBoundsSFCT) throws TLcdNoBoundsException {
    ILcdPoint l = aBounds.getLocation();
    if (aFrom.equals(aTo)) {
      aBoundsSFCT.move3D(l);
      aBoundsSFCT.setWidth(aBounds.getWidth());
      aBoundsSFCT.setHeight(aBounds.getHeight());
      aBoundsSFCT.setDepth(aBounds.getDepth());
      return;
    }
    boolean faces = !(aFrom instanceof ILcdGeodeticReference);
    double[] xs, ys, zs = samples(l.getZ(), aBounds.getDepth(), faces ? 8 : 1);
    if (!faces) {
      xs = withSpecial(l.getX(), aBounds.getWidth(), -270, 90);
      ys = withSpecial(l.getY(), aBounds.getHeight(), 0, 360);
    } else {
      xs = samples(l.getX(), aBounds.getWidth(), 8);
      ys = samples(l.getY(), aBounds.getHeight(), 8);
    }
    TLcdXYZPoint p = new TLcdXYZPoint(), q = new TLcdXYZPoint();
    double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (int i = 0; i < xs.length; i++) {
      for (int j = 0; j < ys.length; j++) {
        for (int k = 0; k < zs.length; k++) {
          boolean onFace = i == 0 || j == 0 || k == 0 || i == xs.length - 1 || j == ys.length - 1 || k == zs.length - 1;
          if (faces && !onFace) {
            continue;
          }
          p.move3D(xs[i], ys[j], zs[k]);
          try {
            transform(aFrom, aTo, p, q);
          } catch (TLcdOutOfBoundsException e) {
            continue;
          }
          double[] c = {q.getX(), q.getY(), q.getZ()};
          for (int d = 0; d < 3; d++) {
            min[d] = Math.min(min[d], c[d]);
            max[d] = Math.max(max[d], c[d]);
          }
        }
      }
    }
    if (min[0] > max[0]) {
      throw new TLcdNoBoundsException("Bounds " + aBounds + " are not visible in " + aTo);
    }
    aBoundsSFCT.move3D(min[0], min[1], min[2]);
    aBoundsSFCT.setWidth(max[0] - min[0]);
    aBoundsSFCT.setHeight(max[1] - min[1]);
    aBoundsSFCT.setDepth(max[2] - min[2]);
  }

  private static double[] samples(double aMin, double aSize, int aCount) {
    if (aSize == 0) {
      return new double[]{aMin};
    }
    double[] result = new double[aCount + 1];
    for (int i = 0; i <= aCount; i++) {
      result[i] = aMin + aSize * i / aCount;
    }
    return result;
  }

  /** The two ends of an interval plus the multiples of aStep (from aFirst) inside it. */
  private static double[] withSpecial(double aMin, double aSize, double aFirst, double aStep) {
    double[] result = new double[8];
    int n = 0;
    result[n++] = aMin;
    for (double v = aFirst; v <= 270; v += aStep) {
      if (v > aMin && v < aMin + aSize) {
        result[n++] = v;
      }
    }
    result[n++] = aMin + aSize;
    return Arrays.copyOf(result, n);
  }
}
