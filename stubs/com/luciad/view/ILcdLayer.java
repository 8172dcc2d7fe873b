// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view;

import com.luciad.model.ILcdModel;

/** A layer of a view, showing the objects of a model. */
public interface ILcdLayer {
  ILcdModel getModel();
}
