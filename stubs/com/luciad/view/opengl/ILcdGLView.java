// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.util.ILcdCache;
import com.luciad.view.ILcdView;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** A view drawn with OpenGL, frame by frame. */
public interface ILcdGLView extends ILcdView {
  ILcdGLCamera getCamera();

  ILcdXYZWorldReference getXYZWorldReference();

  ILcdGLDrawable getGLDrawable();

  int getWidth();

  int getHeight();

  ILcdGLAltitudeExaggerator getAltitudeExaggerator();

  void addViewListener(ALcdGLViewAdapter aListener);

  void removeViewListener(ALcdGLViewAdapter aListener);

  /** A cache kept with the view across frames, one per key (what {@link ILcdGLContext#getCache} gives). */
  ILcdCache getCache(Object aKey);

  /** Asks for a new frame; may be called from any thread. */
  void repaint();
}
