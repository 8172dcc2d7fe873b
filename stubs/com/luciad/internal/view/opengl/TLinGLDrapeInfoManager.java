// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.TLcdGLOffscreenView;

/** Finds the drape info of a view. */
public final class TLinGLDrapeInfoManager {
  private TLinGLDrapeInfoManager() {
  }

  /** Returns the drape info registered on the view stand-in, or null. */
  public static TLinGLDrapeInfo getDrapeInfo(ILcdGLView aView) {
    return aView instanceof TLcdGLOffscreenView ? ((TLcdGLOffscreenView) aView).getDrapeInfo() : null;
  }
}
