// A small working replacement of the outside library, written for this project.
package com.luciad.geodesy;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/** An ellipsoid given by its semi-major axis and flattening; DEFAULT is WGS84. */
public class TLcdEllipsoid implements ILcdEllipsoid {
  public static final TLcdEllipsoid DEFAULT = new TLcdEllipsoid(6378137.0, 1 / 298.257223563);

  private final double a, f, b, e2;

  public TLcdEllipsoid(double aA, double aFlattening) {
    a = aA;
    f = aFlattening;
    b = a * (1 - f);
    e2 = f * (2 - f);
  }

  public double getA() {
    return a;
  }

  public double getE2() {
    return e2;
  }

  public void llh2geocSFCT(ILcdPoint aLLH, ILcd3DEditablePoint aXYZSFCT) {
    double lon = Math.toRadians(aLLH.getX()), lat = Math.toRadians(aLLH.getY()), h = aLLH.getZ();
    double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
    double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
    aXYZSFCT.move3D((n + h) * cosLat * Math.cos(lon), (n + h) * cosLat * Math.sin(lon), (n * (1 - e2) + h) * sinLat);
  }

  public void geoc2llhSFCT(ILcdPoint aXYZ, ILcd3DEditablePoint aLLHSFCT) {
    double x = aXYZ.getX(), y = aXYZ.getY(), z = aXYZ.getZ();
    double p = Math.hypot(x, y);
    double lat = Math.atan2(z, p * (1 - e2));
    for (int i = 0; i < 10; i++) {
      double sinLat = Math.sin(lat);
      double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
      lat = Math.atan2(z + e2 * n * sinLat, p);
    }
    double sinLat = Math.sin(lat);
    double h = p * Math.cos(lat) + z * sinLat - a * Math.sqrt(1 - e2 * sinLat * sinLat);
    aLLHSFCT.move3D(Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(lat), h);
  }

  public double geodesicDistance(ILcdPoint aP1, ILcdPoint aP2) {
    return inverse(aP1, aP2)[0];
  }

  /** The azimuth in degrees, clockwise from north, of the geodesic from aP1 to aP2 at aP1. */
  public double forwardAzimuth2D(ILcdPoint aP1, ILcdPoint aP2) {
    return inverse(aP1, aP2)[1];
  }

  /** Vincenty's inverse formula: {distance, forward azimuth in degrees}; nearly antipodal points use the last iterate. */
  private double[] inverse(ILcdPoint aP1, ILcdPoint aP2) {
    double l = Math.toRadians(aP2.getX() - aP1.getX());
    double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(aP1.getY())));
    double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(aP2.getY())));
    double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
    double lambda = l, sinLambda = 0, cosLambda = 1, sinSigma = 0, cosSigma = 1, sigma = 0, cos2Alpha = 1, cos2SigmaM = 0;
    for (int i = 0; i < 200; i++) {
      sinLambda = Math.sin(lambda);
      cosLambda = Math.cos(lambda);
      sinSigma = Math.hypot(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
      if (sinSigma == 0) {
        return new double[]{0, 0};
      }
      cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
      sigma = Math.atan2(sinSigma, cosSigma);
      double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
      cos2Alpha = 1 - sinAlpha * sinAlpha;
      cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
      double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
      double previous = lambda;
      lambda = l + (1 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
      if (Math.abs(lambda - previous) < 1e-12) {
        break;
      }
    }
    double uSq = cos2Alpha * (a * a - b * b) / (b * b);
    double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                                           - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
    double azimuth = Math.toDegrees(Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
    return new double[]{b * bigA * (sigma - deltaSigma), azimuth};
  }

  /**
   * Vincenty's direct formula: moves aPointSFCT (x, y) to the end of the geodesic of length aDistance
   * metres leaving aStart at aAzimuth degrees clockwise from north; z is taken from aStart.
   */
  public void geodesicPointSFCT(ILcdPoint aStart, double aDistance, double aAzimuth, ILcd3DEditablePoint aPointSFCT) {
    double alpha1 = Math.toRadians(aAzimuth), sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);
    double tanU1 = (1 - f) * Math.tan(Math.toRadians(aStart.getY()));
    double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1), sinU1 = tanU1 * cosU1;
    double sigma1 = Math.atan2(tanU1, cosAlpha1);
    double sinAlpha = cosU1 * sinAlpha1, cos2Alpha = 1 - sinAlpha * sinAlpha;
    double uSq = cos2Alpha * (a * a - b * b) / (b * b);
    double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double sigma = aDistance / (b * bigA), sinSigma = 0, cosSigma = 1, cos2SigmaM = 0;
    for (int i = 0; i < 200; i++) {
      cos2SigmaM = Math.cos(2 * sigma1 + sigma);
      sinSigma = Math.sin(sigma);
      cosSigma = Math.cos(sigma);
      double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                                             - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
      double previous = sigma;
      sigma = aDistance / (b * bigA) + deltaSigma;
      if (Math.abs(sigma - previous) < 1e-12) {
        break;
      }
    }
    sinSigma = Math.sin(sigma);
    cosSigma = Math.cos(sigma);
    double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
    double lat = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - f) * Math.hypot(sinAlpha, tmp));
    double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
    double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
    double l = lambda - (1 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    double lon = Math.IEEEremainder(aStart.getX() + Math.toDegrees(l), 360);
    aPointSFCT.move3D(lon, Math.toDegrees(lat), aStart.getZ());
  }

  @Override
  public boolean equals(Object aObject) {
    return aObject instanceof TLcdEllipsoid && ((TLcdEllipsoid) aObject).a == a && ((TLcdEllipsoid) aObject).f == f;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(a) * 31 + Double.hashCode(f);
  }
}
