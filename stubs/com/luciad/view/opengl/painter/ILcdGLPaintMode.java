// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

/** The kind of paint pass. */
public interface ILcdGLPaintMode {
  /** Whether the pass selects objects rather than drawing them. */
  boolean isSelecting();
}
