// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.util.ILcdCache;

/** What a painter needs to know about the layer and view it paints for. */
public interface ILcdGLContext {
  ILcdGLView getView();

  ILcdGLLayer getLayer();

  ILcdModelXYZWorldTransformation getModelXYZWorldTransformation();

  ILcdGLPathFactory getPathFactory();

  /** A cache kept with the view across frames, one per key. */
  ILcdCache getCache(Object aKey);
}
