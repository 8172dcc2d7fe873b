/*
 * Forwards every call of the tile set interface, unchanged and with the same arguments, to one
 * wrapped tile set, so a subclass overrides only the methods whose behaviour it changes. The only
 * state is that delegate, set once by the constructor. Results, callbacks and exceptions all come
 * straight from the delegate, and disposing the wrapper disposes the delegate too.
 */
package com.luciad.earth.tileset.util;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;

import java.io.IOException;

/**
 * A tile set that passes every call on to the tile set it wraps; subclasses override what they change.
 */
public abstract class ALcdEarthTileSetWrapper implements ILcdEarthTileSet {

  /**
   * Read by every method and never replaced after construction.
   */
  private final ILcdEarthTileSet fDelegate;

  /**
   * Creates a wrapper around the given tile set.
   */
  protected ALcdEarthTileSetWrapper(ILcdEarthTileSet aDelegate) {
    // Stored as given: with a null delegate, every forwarded call throws a NullPointerException.
    fDelegate = aDelegate;
  }

  @Override
  public ILcdBounds getBounds() {
    return fDelegate.getBounds();
  }

  @Override
  public int getLevelCount() {
    return fDelegate.getLevelCount();
  }

  @Override
  public long getTileRowCount(int aLevel) {
    return fDelegate.getTileRowCount(aLevel);
  }

  @Override
  public long getTileColumnCount(int aLevel) {
    return fDelegate.getTileColumnCount(aLevel);
  }

  @Override
  public int getTileSetCoverageCount() {
    return fDelegate.getTileSetCoverageCount();
  }

  @Override
  public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
    return fDelegate.getTileSetCoverage(aIndex);
  }

  @Override
  public boolean isGeoReferenceSupported(ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference) {
    return fDelegate.isGeoReferenceSupported(aCoverage, aGeoReference);
  }

  @Override
  public boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat) {
    return fDelegate.isFormatSupported(aCoverage, aFormat);
  }

  @Override
  public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                          ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                          TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
    // The caller's callback goes straight to the delegate, so the wrapper sees neither the tile
    // nor a failure. A subclass that must alter results has to override both this method and the
    // synchronous overload.
    fDelegate.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aMode, aCallback, aContext);
  }

  @Override
  public ALcdEarthTile produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                                   ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                                   Object aContext) throws IOException {
    return fDelegate.produceTile(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aContext);
  }

  @Override
  public void updateTile(ALcdEarthTile aTile, TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback,
                         Object aContext) {
    fDelegate.updateTile(aTile, aMode, aCallback, aContext);
  }

  @Override
  public ALcdEarthTile updateTile(ALcdEarthTile aTile, Object aContext) throws IOException {
    // Returns whatever the delegate returns, including the same tile instance when nothing
    // changed.
    return fDelegate.updateTile(aTile, aContext);
  }

  @Override
  public void cancelTile(int aLevel, long aTileX, long aTileY, ILcdEarthTileSetCoverage aCoverage,
                         ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                         ILcdEarthTileSetCallback aCallback, Object aContext) {
    // Cancelling takes its arguments in a different order than producing, with level and indices
    // first; they are forwarded in that same order.
    fDelegate.cancelTile(aLevel, aTileX, aTileY, aCoverage, aGeoReference, aFormat, aCallback, aContext);
  }

  @Override
  public void dispose() {
    // Disposing the wrapper also disposes the wrapped tile set, so a subclass whose delegate is
    // owned elsewhere must override this method.
    fDelegate.dispose();
  }
}
