// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl.util;

import com.luciad.shape.ILcdPoint;
import com.luciad.view.opengl.paintable.TLcdGLPrimitiveType;

/** Receives the primitives a {@link TLcdGLTessellator} produces. */
public abstract class ALcdGLTessellatorTarget {
  public abstract void begin(TLcdGLPrimitiveType aType);

  public abstract void vertex(ILcdPoint aVertex);

  public abstract void end();
}
