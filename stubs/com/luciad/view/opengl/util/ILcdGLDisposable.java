// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.util;

import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** An object holding GL resources that must be released on a drawable. */
public interface ILcdGLDisposable {
  boolean isDisposed();

  void dispose(ILcdGLDrawable aGLDrawable);
}
