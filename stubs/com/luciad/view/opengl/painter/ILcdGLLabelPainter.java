// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** Paints the label of an object of a layer in a GL view. */
public interface ILcdGLLabelPainter {
  void paintLabel(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext);
}
