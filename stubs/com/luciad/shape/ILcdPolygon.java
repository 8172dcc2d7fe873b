// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A closed area bounded by its points. */
public interface ILcdPolygon extends ILcdPolypoint {
}
