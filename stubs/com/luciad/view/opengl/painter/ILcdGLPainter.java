// A plain stand-in of the GL host's renderer API, written for this project.
package com.luciad.view.opengl.painter;

import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;

import java.beans.PropertyChangeListener;

/** Paints the objects of a layer in a GL view; points and bounds are in world coordinates. */
public interface ILcdGLPainter {
  void paint(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext);

  void anchorPointSFCT(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext,
                       ILcd3DEditablePoint aPointSFCT) throws TLcdNoBoundsException;

  void boundsSFCT(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext,
                  ILcd3DEditableBounds aBoundsSFCT) throws TLcdNoBoundsException;

  void addPropertyChangeListener(PropertyChangeListener aListener);

  void removePropertyChangeListener(PropertyChangeListener aListener);
}
