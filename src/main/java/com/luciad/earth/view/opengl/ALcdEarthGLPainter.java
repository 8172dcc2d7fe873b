/*
 * Serves a painter for Earth tile sets through the GL painter interface: anchor points and bounds
 * come from the painted object's bounds, mapped through the context's model-to-world
 * transformation, and painting goes to the base class's clipmap routine.
 */
package com.luciad.earth.view.opengl;

import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/**
 * A common super class for {@code ILcdGLPainter} implementations.
 */
public abstract class ALcdEarthGLPainter extends ALcdEarthGLPainterBase implements ILcdGLPainter {

  /**
   * The painted object is cast to ILcdEarthTileSet, so any other object type fails with a
   * ClassCastException.
   */
  public void anchorPointSFCT(ILcdGLDrawable aGLDrawable, Object aObject,
                              ILcdGLPaintMode aPaintMode, ILcdGLContext aContext,
                              ILcd3DEditablePoint aAnchorPointSFCT)
      throws TLcdNoBoundsException {
    // Set the anchor point to the focus point of our model bounds.
    try {
      aContext.getModelXYZWorldTransformation().modelPoint2worldSFCT(((ILcdEarthTileSet) aObject).getBounds().getFocusPoint(), aAnchorPointSFCT);
    } catch (TLcdOutOfBoundsException e) {
      // The original exception is not kept as a cause; only its message is carried over.
      throw new TLcdNoBoundsException(e.getMessage());
    }
  }

  /**
   * Fills aBoundsSFCT in place instead of returning new bounds.
   */
  public void boundsSFCT(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode,
                         ILcdGLContext aContext, ILcd3DEditableBounds aBoundsSFCT)
      throws TLcdNoBoundsException {
    // Transform my bounds to world context.
    aContext.getModelXYZWorldTransformation().modelBounds2worldSFCT(((ILcdEarthTileSet) aObject).getBounds(), aBoundsSFCT);
  }

  @Override
  public void paint(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode, ILcdGLContext aContext) {
    // aMode is passed on unchanged, so every paint mode is drawn by the clipmap routine.
    super.paintClipmap(aGLDrawable, aObject, aMode, aContext);
  }

}
