// A small working replacement of the outside library, written for this project.
package com.luciad.reference;

import com.luciad.view.ILcdXYZWorldReference;

/** An earth-centred, earth-fixed cartesian reference in metres. */
public interface ILcdGeocentricReference extends ILcdGeoReference, ILcdXYZWorldReference {
}
