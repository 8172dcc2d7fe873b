// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.style;

import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

import java.awt.Color;

/** A style that sets the GL colour. */
public class TLcdGLColorStyle implements ILcdGLStyle {
  private final float[] fColor;

  public TLcdGLColorStyle(Color aColor) {
    fColor = aColor.getRGBComponents(null);
  }

  public void setUp(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLStyleMode aStyleMode, ILcdGLContext aContext) {
    aGLDrawable.getGL().glColor4f(fColor[0], fColor[1], fColor[2], fColor[3]);
  }

  public void cleanUp(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLStyleMode aStyleMode, ILcdGLContext aContext) {
  }
}
