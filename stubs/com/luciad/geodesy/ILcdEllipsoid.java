// A small working replacement of the outside library, written for this project.
package com.luciad.geodesy;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;

/** An ellipsoid of revolution; geodetic points are lon, lat in degrees and height in metres. */
public interface ILcdEllipsoid {
  /** Semi-major axis in metres. */
  double getA();

  /** Square of the first eccentricity. */
  double getE2();

  void llh2geocSFCT(ILcdPoint aLonLatHeight, ILcd3DEditablePoint aXYZSFCT);

  void geoc2llhSFCT(ILcdPoint aXYZ, ILcd3DEditablePoint aLonLatHeightSFCT);

  /** The length in metres of the geodesic between two lon/lat points. */
  double geodesicDistance(ILcdPoint aLonLat1, ILcdPoint aLonLat2);

  /** The azimuth in degrees, clockwise from north, of the geodesic from aLonLat1 to aLonLat2 at aLonLat1. */
  double forwardAzimuth2D(ILcdPoint aLonLat1, ILcdPoint aLonLat2);

  /** Moves aPointSFCT to the end of the geodesic of aDistance metres leaving aStart at aAzimuth degrees; z of aStart. */
  void geodesicPointSFCT(ILcdPoint aStart, double aDistance, double aAzimuth, ILcd3DEditablePoint aPointSFCT);
}
