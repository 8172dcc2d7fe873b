package com.luciad.earth.view.opengl.vector;

import com.luciad.view.opengl.style.ILcdGLStyleMode;

/**
 * Style mode for use in conjunction with fill / outline capable painters.
 */
class FillOutlineStyleMode implements ILcdGLStyleMode {
  /**
   * Four shared immutable instances cover every combination of the two flags, so forFillAndOutline
   * never allocates.
   */
  private static final FillOutlineStyleMode FILL_AND_OUTLINE = new FillOutlineStyleMode(true, true);
  private static final FillOutlineStyleMode OUTLINE_ONLY = new FillOutlineStyleMode(false, true);
  private static final FillOutlineStyleMode FILL_ONLY = new FillOutlineStyleMode(true, false);
  private static final FillOutlineStyleMode NEITHER = new FillOutlineStyleMode(false, false);

  private final boolean fill;
  private final boolean  outline;

  /**
   * Returns a shared fill and / or outline style mode, depending on the boolean arguments.
   *
   * @param aFill    Whether the mode fills the object
   * @param aOutline Whether the mode outlines the object
   */
  public static FillOutlineStyleMode forFillAndOutline(boolean aFill, boolean aOutline) {
    if ( aFill && aOutline) {
      return FILL_AND_OUTLINE;
    }
    else if ( aFill ) {
      return FILL_ONLY;
    }
    else if ( aOutline) {
      return OUTLINE_ONLY;
    }
    else {
      return NEITHER;
    }
  }

  FillOutlineStyleMode(boolean aFilled, boolean aOutline) {
    fill = aFilled;
    outline = aOutline;
  }

  public boolean isFill() {
    return fill;
  }

  public boolean isOutline() {
    return outline;
  }
}
