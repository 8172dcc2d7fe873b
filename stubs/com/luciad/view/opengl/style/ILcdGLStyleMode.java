// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.style;

/** Says which part of an object a style is applied for. */
public interface ILcdGLStyleMode {
  boolean isFill();

  boolean isOutline();
}
