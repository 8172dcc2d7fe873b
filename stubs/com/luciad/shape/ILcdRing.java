// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** A closed curve. */
public interface ILcdRing extends ILcdCurve {
}
