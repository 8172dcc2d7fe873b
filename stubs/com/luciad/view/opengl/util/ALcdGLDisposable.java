// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.util;

import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** A disposable that releases its resources once, on the drawable it was given when none is passed. */
public abstract class ALcdGLDisposable implements ILcdGLDisposable {
  private ILcdGLDrawable fGLDrawable;
  private boolean fDisposed;

  protected void setGLDrawable(ILcdGLDrawable aGLDrawable) {
    fGLDrawable = aGLDrawable;
  }

  public boolean isDisposed() {
    return fDisposed;
  }

  public void dispose(ILcdGLDrawable aGLDrawable) {
    if (!fDisposed) {
      fDisposed = true;
      doDispose(aGLDrawable != null ? aGLDrawable : fGLDrawable);
    }
  }

  protected abstract void doDispose(ILcdGLDrawable aGLDrawable);
}
