// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** How a line between two geodetic points runs: along the geodesic or the rhumb line. */
public enum TLcdLineType {
  GEODETIC, RHUMBLINE
}
