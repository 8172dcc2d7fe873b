// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

/** An event of a GL view's paint loop. */
public class TLcdGLViewEvent {
  private final ILcdGLView fView;

  public TLcdGLViewEvent(ILcdGLView aView) {
    fView = aView;
  }

  public ILcdGLView getView() {
    return fView;
  }
}
