// A small working replacement of the outside library, written for this project.
package com.luciad.transformation;

import com.luciad.model.ILcdModelReference;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.util.TLcdOutOfBoundsException;
import com.luciad.view.ILcdXYZWorldReference;

/** A model-world transformation between a geo model reference and a geo world reference (geodetic or geocentric). */
public class TLcdDefaultModelXYZWorldTransformation implements ILcdModelXYZWorldTransformation {
  private ILcdModelReference fModelReference;
  private ILcdXYZWorldReference fWorldReference;
  private TLcdGeoReference2GeoReference fModel2World;

  public void setModelReference(ILcdModelReference aModelReference) {
    fModelReference = aModelReference;
    fModel2World = null;
  }

  public ILcdModelReference getModelReference() {
    return fModelReference;
  }

  public void setXYZWorldReference(ILcdXYZWorldReference aXYZWorldReference) {
    fWorldReference = aXYZWorldReference;
    fModel2World = null;
  }

  public ILcdXYZWorldReference getXYZWorldReference() {
    return fWorldReference;
  }

  public void modelPoint2worldSFCT(ILcdPoint aModelPoint, ILcd3DEditablePoint aWorldPointSFCT) throws TLcdOutOfBoundsException {
    model2World().sourcePoint2destinationSFCT(aModelPoint, aWorldPointSFCT);
  }

  public void worldPoint2modelSFCT(ILcdPoint aWorldPoint, ILcd3DEditablePoint aModelPointSFCT) throws TLcdOutOfBoundsException {
    TLcdGeoReference2GeoReference m2w = model2World();
    new TLcdGeoReference2GeoReference(m2w.getDestinationReference(), m2w.getSourceReference()).sourcePoint2destinationSFCT(aWorldPoint, aModelPointSFCT);
  }

  public void modelBounds2worldSFCT(ILcdBounds aModelBounds, ILcd3DEditableBounds aWorldBoundsSFCT) throws TLcdNoBoundsException {
    model2World().sourceBounds2destinationSFCT(aModelBounds, aWorldBoundsSFCT);
  }

  private synchronized TLcdGeoReference2GeoReference model2World() {
    if (fModel2World == null) {
      // Both references are cast to geo references, and this stub's TLcdGeoReference2GeoReference
      // supports only geodetic and geocentric ones. As a result, a grid world reference, which the
      // library accepts, makes every point and bounds call throw.
      fModel2World = new TLcdGeoReference2GeoReference((ILcdGeoReference) fModelReference, (ILcdGeoReference) fWorldReference);
    }
    return fModel2World;
  }
}
