// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.model.ILcdModel;
import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/** A GL layer; its labels are painted when it is labeled and labeling is supported. */
public class TLcdGLLayer implements ILcdGLLayer {
  private final ILcdModel fModel;
  private ILcdGLPainter fPainter;
  private ILcdGLLabelPainter fLabelPainter;
  private boolean fLabeled;
  private boolean fLabeledSupported = true;
  private ILcdModelXYZWorldTransformation fModelXYZWorldTransformation;

  public TLcdGLLayer(ILcdModel aModel) {
    fModel = aModel;
  }

  public ILcdModel getModel() {
    return fModel;
  }

  public ILcdGLPainter getPainter() {
    return fPainter;
  }

  public void setPainter(ILcdGLPainter aPainter) {
    fPainter = aPainter;
  }

  public ILcdGLLabelPainter getLabelPainter() {
    return fLabelPainter;
  }

  public void setLabelPainter(ILcdGLLabelPainter aLabelPainter) {
    fLabelPainter = aLabelPainter;
  }

  public boolean isLabeled() {
    return fLabeled && fLabeledSupported;
  }

  public void setLabeled(boolean aLabeled) {
    fLabeled = aLabeled;
  }

  public void setLabeledSupported(boolean aLabeledSupported) {
    fLabeledSupported = aLabeledSupported;
  }

  public ILcdModelXYZWorldTransformation getModelXYZWorldTransformation() {
    return fModelXYZWorldTransformation;
  }

  public void setModelXYZWorldTransformation(ILcdModelXYZWorldTransformation aTransformation) {
    fModelXYZWorldTransformation = aTransformation;
  }
}
