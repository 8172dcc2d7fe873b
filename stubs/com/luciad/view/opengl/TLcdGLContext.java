// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeodeticReference;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.transformation.TLcdDefaultModelXYZWorldTransformation;
import com.luciad.util.ILcdCache;

/** A settable GL context; its caches are those of its view. */
public class TLcdGLContext implements ILcdGLContext {
  private ILcdGLView fView;
  private ILcdGLLayer fLayer;
  private ILcdModelXYZWorldTransformation fModelXYZWorldTransformation;
  private ILcdGLPathFactory fPathFactory;

  public TLcdGLContext() {
  }

  public TLcdGLContext(ILcdGLContext aContext) {
    fView = aContext.getView();
    fLayer = aContext.getLayer();
    fModelXYZWorldTransformation = aContext.getModelXYZWorldTransformation();
    fPathFactory = aContext.getPathFactory();
  }

  /**
   * Sets the layer and view; the transformation is the layer's own or one from its model reference to
   * the view's world reference, and the path factory matches the model reference.
   */
  public void resetFor(ILcdGLLayer aLayer, ILcdGLView aView) {
    fLayer = aLayer;
    fView = aView;
    ILcdModelReference modelReference = aLayer.getModel().getModelReference();
    fModelXYZWorldTransformation = aLayer.getModelXYZWorldTransformation();
    if (fModelXYZWorldTransformation == null) {
      fModelXYZWorldTransformation = new TLcdDefaultModelXYZWorldTransformation();
      fModelXYZWorldTransformation.setModelReference(modelReference);
      fModelXYZWorldTransformation.setXYZWorldReference(aView.getXYZWorldReference());
    }
    fPathFactory = modelReference instanceof ILcdGeodeticReference ? new TLcdGLGeodeticPathFactory() : new TLcdGLCartesianPathFactory();
  }

  public ILcdGLView getView() {
    return fView;
  }

  public void setView(ILcdGLView aView) {
    fView = aView;
  }

  public ILcdGLLayer getLayer() {
    return fLayer;
  }

  public void setLayer(ILcdGLLayer aLayer) {
    fLayer = aLayer;
  }

  public ILcdModelXYZWorldTransformation getModelXYZWorldTransformation() {
    return fModelXYZWorldTransformation;
  }

  public void setModelXYZWorldTransformation(ILcdModelXYZWorldTransformation aTransformation) {
    fModelXYZWorldTransformation = aTransformation;
  }

  public ILcdGLPathFactory getPathFactory() {
    return fPathFactory;
  }

  public void setPathFactory(ILcdGLPathFactory aPathFactory) {
    fPathFactory = aPathFactory;
  }

  public ILcdCache getCache(Object aKey) {
    return fView.getCache(aKey);
  }
}
