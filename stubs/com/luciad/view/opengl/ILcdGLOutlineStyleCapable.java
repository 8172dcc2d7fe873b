// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.view.opengl.style.ILcdGLStyle;

/** A painter whose outline is styled. */
public interface ILcdGLOutlineStyleCapable {
  ILcdGLStyle getOutlineStyle();

  void setOutlineStyle(ILcdGLStyle aOutlineStyle);
}
