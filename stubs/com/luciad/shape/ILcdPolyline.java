// A small working replacement of the outside library, written for this project.
package com.luciad.shape;

/** An open line through its points. */
public interface ILcdPolyline extends ILcdPolypoint {
}
