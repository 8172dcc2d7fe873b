// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.view.opengl.ILcdGLCamera;

/** What the host rendered for draping: a colour texture and the camera it was rendered with. */
public class TLinGLDrapeInfo {
  private final int fColorTextureId;
  private final ILcdGLCamera fDrapingCamera;

  public TLinGLDrapeInfo(int aColorTextureId, ILcdGLCamera aDrapingCamera) {
    fColorTextureId = aColorTextureId;
    fDrapingCamera = aDrapingCamera;
  }

  public int getColorTextureId() {
    return fColorTextureId;
  }

  public ILcdGLCamera getDrapingCamera() {
    return fDrapingCamera;
  }
}
