// A small working replacement of the outside library, written for this project.
package com.luciad.shape.shape2D;

import com.luciad.shape.ILcdPolygon;

/** An editable polygon. */
public interface ILcd2DEditablePolygon extends ILcdPolygon {
}
