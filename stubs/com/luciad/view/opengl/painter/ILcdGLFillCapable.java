// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

/** A painter that can paint the fill of its objects. */
public interface ILcdGLFillCapable {
  boolean isPaintFillSupported();

  void setPaintFill(boolean aPaintFill);
}
