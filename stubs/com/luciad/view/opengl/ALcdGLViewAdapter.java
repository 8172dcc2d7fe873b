// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

/** A listener of a GL view's paint loop. */
public abstract class ALcdGLViewAdapter {
  /** Called after a frame has been painted. */
  public void postRender(TLcdGLViewEvent aEvent) {
  }
}
