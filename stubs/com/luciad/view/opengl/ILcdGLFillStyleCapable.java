// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.view.opengl.style.ILcdGLStyle;

/** A painter whose fill is styled. */
public interface ILcdGLFillStyleCapable {
  ILcdGLStyle getFillStyle();

  void setFillStyle(ILcdGLStyle aFillStyle);
}
