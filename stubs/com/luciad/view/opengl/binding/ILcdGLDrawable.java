// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

/** A surface that is drawn on through a GL. */
public interface ILcdGLDrawable {
  ILcdGL getGL();
}
