// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.view.opengl.binding.ILcdGLDrawable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Knows which drawables are being rendered for draping. */
public final class TLinGLDrapingUtil {
  private static final Set<ILcdGLDrawable> sDraped = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<ILcdGLDrawable, Boolean>()));

  private TLinGLDrapingUtil() {
  }

  public static boolean isDraped(ILcdGLDrawable aGLDrawable) {
    return sDraped.contains(aGLDrawable);
  }

  /** Marks a drawable as being rendered for draping, or not. */
  public static void setDraped(ILcdGLDrawable aGLDrawable, boolean aDraped) {
    if (aDraped) {
      sDraped.add(aGLDrawable);
    } else {
      sDraped.remove(aGLDrawable);
    }
  }
}
