// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

/** A painter that can paint the outline of its objects. */
public interface ILcdGLOutlineCapable {
  boolean isPaintOutlineSupported();

  void setPaintOutline(boolean aPaintOutline);
}
