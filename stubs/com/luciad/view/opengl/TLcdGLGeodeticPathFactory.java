// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl;

import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.util.TLcdLineType;

import java.util.List;

/**
 * A path factory for lon/lat models on the model's ellipsoid: edges are subdivided (at most 50 km a
 * piece) along the geodesic, or along the rhumb line when that line type is set; circles, ellipses and
 * arcs are laid out with geodesics from their center. Heights vary linearly along an edge.
 */
public class TLcdGLGeodeticPathFactory extends PathFactorySupport {
  private static final double MAX_SEGMENT_LENGTH = 50000;

  private TLcdLineType fLineType = TLcdLineType.GEODETIC;

  public TLcdLineType getLineType() {
    return fLineType;
  }

  public void setLineType(TLcdLineType aLineType) {
    fLineType = aLineType;
  }

  protected void pointAt(ILcdPoint aCenter, double aDistance, double aAngle, ILcdModelXYZWorldTransformation aTransformation, ILcd3DEditablePoint aPointSFCT) {
    ellipsoid(aTransformation).geodesicPointSFCT(aCenter, aDistance, 90 - aAngle, aPointSFCT);
  }

  protected void interpolate(ILcdPoint aFrom, ILcdPoint aTo, ILcdModelXYZWorldTransformation aTransformation, List<ILcdPoint> aPointsSFCT) {
    ILcdEllipsoid ellipsoid = ellipsoid(aTransformation);
    double distance = ellipsoid.geodesicDistance(aFrom, aTo);
    int steps = (int) Math.ceil(distance / MAX_SEGMENT_LENGTH);
    double azimuth = ellipsoid.forwardAzimuth2D(aFrom, aTo);
    double e = Math.sqrt(ellipsoid.getE2());
    double dLon = Math.IEEEremainder(aTo.getX() - aFrom.getX(), 360);
    double psiFrom = isometricLatitude(aFrom.getY(), e), psiTo = isometricLatitude(aTo.getY(), e);
    for (int i = 1; i < steps; i++) {
      double f = (double) i / steps;
      TLcdLonLatHeightPoint point = new TLcdLonLatHeightPoint();
      double height = aFrom.getZ() + f * (aTo.getZ() - aFrom.getZ());
      if (fLineType == TLcdLineType.RHUMBLINE) {
        point.move3D(aFrom.getX() + f * dLon, latitude(psiFrom + f * (psiTo - psiFrom), e), height);
      } else {
        ellipsoid.geodesicPointSFCT(aFrom, f * distance, azimuth, point);
        point.move3D(point.getX(), point.getY(), height);
      }
      aPointsSFCT.add(point);
    }
  }

  private static ILcdEllipsoid ellipsoid(ILcdModelXYZWorldTransformation aTransformation) {
    return ((ILcdGeoReference) aTransformation.getModelReference()).getGeodeticDatum().getEllipsoid();
  }

  /** The isometric latitude (radians) of a latitude in degrees, on an ellipsoid of eccentricity aE. */
  private static double isometricLatitude(double aLatitude, double aE) {
    double sin = Math.sin(Math.toRadians(aLatitude));
    return atanh(sin) - aE * atanh(aE * sin);
  }

  /** The latitude in degrees of an isometric latitude, by fixed-point iteration. */
  private static double latitude(double aPsi, double aE) {
    double lat = Math.asin(Math.tanh(aPsi));
    for (int i = 0; i < 8; i++) {
      lat = Math.asin(Math.tanh(aPsi + aE * atanh(aE * Math.sin(lat))));
    }
    return Math.toDegrees(lat);
  }

  private static double atanh(double aX) {
    return 0.5 * Math.log((1 + aX) / (1 - aX));
  }
}
