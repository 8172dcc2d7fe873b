/*
 * Provides the transform step of TransformingPathTraverser by sending each point through a
 * model-to-model transformation that fills the target point in place. A point the transformation
 * rejects as out of bounds becomes NaN in all three coordinates. The base class still writes it to
 * the path instead of dropping it.
 */
package com.luciad.earth.tileset.opengl.shape;

import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.transformation.ILcdModelModelTransformation;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.opengl.ILcdGLGeneralPath;

/**
 * Specialized implementation for the model-model space transform.
 */
class ModelTransformPathTraverser extends TransformingPathTraverser {

  private final ILcdModelModelTransformation transformation;

  public ModelTransformPathTraverser(
      ILcdGLGeneralPath outPath, ILcdModelModelTransformation transform,
      ILcd3DEditablePoint srcPt, ILcd3DEditablePoint targetPt, boolean closeShapes) {
    super(outPath, srcPt, targetPt, closeShapes);
    transformation = transform;
  }

  @Override
  protected void transform(ILcdPoint sourcePt, ILcd3DEditablePoint targetPt) {
    try {
      // The base class reads targetPt right after this call returns.
      transformation.sourcePoint2destinationSFCT(sourcePt, targetPt);
    } catch (TLcdOutOfBoundsException outOfBounds) {
      // points that can't be transformed receive the status of a NaN point
      targetPt.move3D(
          Double.NaN, Double.NaN, Double.NaN);
    }
  }

}
