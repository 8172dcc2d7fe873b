// A small working replacement of the outside library, written for this project.
package com.luciad.transformation;

import com.luciad.model.ILcdModelReference;
import com.luciad.view.ILcdXYZWorldReference;

/** A model-world transformation set up with both references at construction. */
public class TLcdModelXYZWorldTransformation extends TLcdDefaultModelXYZWorldTransformation {
  public TLcdModelXYZWorldTransformation(ILcdModelReference aModelReference, ILcdXYZWorldReference aXYZWorldReference) {
    setModelReference(aModelReference);
    setXYZWorldReference(aXYZWorldReference);
  }
}
