// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

/** An {@link ILcdGLBuffer} of floats. */
public interface ILcdGLFloatBuffer extends ILcdGLBuffer {
  void put(float[] aValues);
}
