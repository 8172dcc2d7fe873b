// A plain stand-in of the GL host's view, written for this project.
package com.luciad.view.opengl;

import com.luciad.geodesy.ILcdEllipsoid;
import com.luciad.internal.view.opengl.TLinGLDrapeInfo;
import com.luciad.reference.ILcdGeocentricReference;
import com.luciad.reference.TLcdGeocentricReference;
import com.luciad.shape.shape3D.TLcdLonLatHeightPoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.ILcdCache;
import com.luciad.util.TLcdCache;
import com.luciad.view.ILcdXYZWorldReference;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.binding.TLcdGLRecordingGL;
import com.luciad.view.opengl.painter.ILcdGLLabelPainter;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GL view that draws into a {@link TLcdGLRecordingGL}. {@link #paint()} paints one frame: per layer
 * its painter paints each object of the model, then the label painters of the labeled layers label
 * them, then the view listeners get {@code postRender}. {@link #repaint()} only asks for a frame;
 * the host paints it, for instance while {@link #waitForRepaint} says one was asked.
 */
public class TLcdGLOffscreenView implements ILcdGLView {
  private static final ILcdGLPaintMode PAINT = () -> false;

  private final TLcdGLRecordingGL fGL = new TLcdGLRecordingGL();
  private final ILcdGLDrawable fDrawable = () -> fGL;
  private final TLcdGLCamera fCamera = new TLcdGLCamera();
  private final TLcdGLContext fContext = new TLcdGLContext();
  private final List<ILcdGLLayer> fLayers = new ArrayList<ILcdGLLayer>();
  private final List<ALcdGLViewAdapter> fListeners = new CopyOnWriteArrayList<ALcdGLViewAdapter>();
  private final Map<Object, ILcdCache> fCaches = new HashMap<Object, ILcdCache>();
  private final int fWidth;
  private final int fHeight;
  private ILcdXYZWorldReference fXYZWorldReference = new TLcdGeocentricReference();
  private TLinGLDrapeInfo fDrapeInfo;
  private boolean fRepaintRequested;

  /** A view of the given size in pixels, with a geocentric world looking down on lon 0, lat 0 from 10000 km. */
  public TLcdGLOffscreenView(int aWidth, int aHeight) {
    fWidth = aWidth;
    fHeight = aHeight;
    fCamera.setWidth(aWidth);
    fCamera.setHeight(aHeight);
    lookAt(0, 0, 1e7);
  }

  public TLcdGLRecordingGL getRecordingGL() {
    return fGL;
  }

  public ILcdGLDrawable getGLDrawable() {
    return fDrawable;
  }

  public TLcdGLCamera getCamera() {
    return fCamera;
  }

  public ILcdXYZWorldReference getXYZWorldReference() {
    return fXYZWorldReference;
  }

  public void setXYZWorldReference(ILcdXYZWorldReference aXYZWorldReference) {
    fXYZWorldReference = aXYZWorldReference;
  }

  public int getWidth() {
    return fWidth;
  }

  public int getHeight() {
    return fHeight;
  }

  public void addLayer(ILcdGLLayer aLayer) {
    fLayers.add(aLayer);
  }

  public void addViewListener(ALcdGLViewAdapter aListener) {
    fListeners.add(aListener);
  }

  public void removeViewListener(ALcdGLViewAdapter aListener) {
    fListeners.remove(aListener);
  }

  public TLinGLDrapeInfo getDrapeInfo() {
    return fDrapeInfo;
  }

  /** Registers what the host rendered for draping (null for none). */
  public void setDrapeInfo(TLinGLDrapeInfo aDrapeInfo) {
    fDrapeInfo = aDrapeInfo;
  }

  /**
   * Points the camera straight down at (aX, aY) from aDistance above it, north (or +y) up: in a
   * geocentric world aX, aY are lon, lat in degrees, otherwise world x, y with z up.
   */
  public void lookAt(double aX, double aY, double aDistance) {
    fCamera.setCollectChanges(true);
    if (fXYZWorldReference instanceof ILcdGeocentricReference) {
      ILcdEllipsoid ellipsoid = ((ILcdGeocentricReference) fXYZWorldReference).getGeodeticDatum().getEllipsoid();
      TLcdXYZPoint p = new TLcdXYZPoint();
      ellipsoid.llh2geocSFCT(new TLcdLonLatHeightPoint(aX, aY, 0), p);
      fCamera.setReferencePoint(p.getX(), p.getY(), p.getZ());
      ellipsoid.llh2geocSFCT(new TLcdLonLatHeightPoint(aX, aY, aDistance), p);
      fCamera.setEyePoint(p.getX(), p.getY(), p.getZ());
      double lon = Math.toRadians(aX), lat = Math.toRadians(aY);
      fCamera.setUpVector(new TLcdXYZPoint(-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat)));
      fCamera.setFar(aDistance + 2 * ellipsoid.getA());
    } else {
      fCamera.setReferencePoint(aX, aY, 0);
      fCamera.setEyePoint(aX, aY, aDistance);
      fCamera.setUpVector(new TLcdXYZPoint(0, 1, 0));
      fCamera.setFar(aDistance * 10);
    }
    fCamera.setNear(aDistance / 100);
    fCamera.applyCollectedChanges();
    fCamera.setCollectChanges(false);
  }

  /** Paints one frame; the recording GL's draw calls are those of this frame. */
  public void paint() {
    synchronized (this) {
      fRepaintRequested = false;
    }
    fGL.drawCalls.clear();
    fCamera.applyCamera(fDrawable);
    for (ILcdGLLayer layer : new ArrayList<ILcdGLLayer>(fLayers)) {
      ILcdGLPainter painter = layer.getPainter();
      fContext.resetFor(layer, this);
      for (Enumeration e = layer.getModel().elements(); painter != null && e.hasMoreElements(); ) {
        painter.paint(fDrawable, e.nextElement(), PAINT, fContext);
      }
    }
    for (ILcdGLLayer layer : new ArrayList<ILcdGLLayer>(fLayers)) {
      ILcdGLLabelPainter labelPainter = layer.getLabelPainter();
      fContext.resetFor(layer, this);
      for (Enumeration e = layer.getModel().elements(); labelPainter != null && layer.isLabeled() && e.hasMoreElements(); ) {
        labelPainter.paintLabel(fDrawable, e.nextElement(), PAINT, fContext);
      }
    }
    TLcdGLViewEvent event = new TLcdGLViewEvent(this);
    for (ALcdGLViewAdapter listener : fListeners) {
      listener.postRender(event);
    }
  }

  public synchronized ILcdCache getCache(Object aKey) {
    return fCaches.computeIfAbsent(aKey, k -> new TLcdCache());
  }

  public synchronized void repaint() {
    fRepaintRequested = true;
    notifyAll();
  }

  /** Waits at most aTimeoutMillis for a repaint request; returns whether one was made since the last paint. */
  public synchronized boolean waitForRepaint(long aTimeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + aTimeoutMillis;
    while (!fRepaintRequested && System.currentTimeMillis() < end) {
      wait(Math.max(1, end - System.currentTimeMillis()));
    }
    return fRepaintRequested;
  }

  public ILcdGLAltitudeExaggerator getAltitudeExaggerator() {
    return (aWorldPoint, aWorldPointSFCT, aFactor) -> {
      if (fXYZWorldReference instanceof ILcdGeocentricReference) {
        ILcdEllipsoid ellipsoid = ((ILcdGeocentricReference) fXYZWorldReference).getGeodeticDatum().getEllipsoid();
        TLcdXYZPoint llh = new TLcdXYZPoint();
        ellipsoid.geoc2llhSFCT(aWorldPoint, llh);
        llh.move3D(llh.getX(), llh.getY(), llh.getZ() * aFactor);
        ellipsoid.llh2geocSFCT(llh, aWorldPointSFCT);
      } else {
        aWorldPointSFCT.move3D(aWorldPoint.getX(), aWorldPoint.getY(), aWorldPoint.getZ() * aFactor);
      }
    };
  }
}
