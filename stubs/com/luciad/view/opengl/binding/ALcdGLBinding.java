// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

/** Entry point of the GL binding. */
public abstract class ALcdGLBinding {
  private static final ALcdGLBinding sInstance = new ALcdGLBinding() {
    private final TLcdGLBufferFactory fFactory = new TLcdGLBufferFactory();

    public TLcdGLBufferFactory getBufferFactory() {
      return fFactory;
    }
  };

  public static ALcdGLBinding getInstance() {
    return sInstance;
  }

  public abstract TLcdGLBufferFactory getBufferFactory();
}
