// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

/** A painter that can drape what the view renders for draping onto what it paints. */
public interface ILcdGLDrapingCapable {
  boolean isDraping();

  void setDraping(boolean aDraping);
}
