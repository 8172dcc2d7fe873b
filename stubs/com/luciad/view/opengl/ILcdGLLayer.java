// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view.opengl;

import com.luciad.transformation.ILcdModelXYZWorldTransformation;
import com.luciad.view.ILcdLayer;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;
import com.luciad.view.opengl.painter.ILcdGLPainter;

/** A layer of a GL view: a model with the painters of its objects. */
public interface ILcdGLLayer extends ILcdLayer {
  ILcdGLPainter getPainter();

  ILcdGLLabelPainter getLabelPainter();

  boolean isLabeled();

  /** The layer's own model-to-world transformation, or null to let the view make one. */
  ILcdModelXYZWorldTransformation getModelXYZWorldTransformation();
}
