package com.luciad.internal.earth.tileset;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.shape.ILcdBounds;

import java.util.Date;

/**
 * A tile that passes its data, bounds, completeness, creation date and cache on to the tile it
 * wraps; subclasses override what they change. Two wrappers of the same class are equal when
 * their wrapped tiles are.
 */
public class TLinEarthTileWrapper extends ALcdEarthTile implements ILinEarthDerivedTile {

  private final ALcdEarthTile fDelegate;
  private final ALcdEarthTile fMinimalTile;

  /**
   * Wraps the given tile; the wrapper is its own minimal tile.
   */
  public TLinEarthTileWrapper(ALcdEarthTile aDelegate) {
    this(aDelegate, null);
  }

  /**
   * Wraps the given tile, with the given tile as minimal tile (null: the wrapper itself).
   */
  public TLinEarthTileWrapper(ALcdEarthTile aDelegate, ALcdEarthTile aMinimalTile) {
    // aDelegate must not be null. Its identity is copied once, at construction.
    super(aDelegate.getLevel(), aDelegate.getTileX(), aDelegate.getTileY(), aDelegate.getTileSetCoverage(),
          aDelegate.getGeoReference(), aDelegate.getDataFormat());
    fDelegate = aDelegate;
    fMinimalTile = aMinimalTile;
  }

  @Override
  public ALcdEarthTile getOriginalTile() {
    return fDelegate;
  }

  @Override
  public ILcdBounds getBounds() {
    return fDelegate.getBounds();
  }

  @Override
  public Object getData() {
    return fDelegate.getData();
  }

  @Override
  public ALcdEarthTile getMinimalTile() {
    // The wrapper cannot pass itself in the constructor call, so null stands for "this" and is
    // resolved here.
    return fMinimalTile != null ? fMinimalTile : this;
  }

  @Override
  public float getCompleteness() {
    return fDelegate.getCompleteness();
  }

  @Override
  public Date getCreationDate() {
    return fDelegate.getCreationDate();
  }

  @Override
  public void insertIntoCache(Object aKey, Object aObject) {
    // The cache belongs to the wrapped tile. Objects cached through the wrapper are seen through
    // the tile itself and through every other wrapper of it.
    fDelegate.insertIntoCache(aKey, aObject);
  }

  @Override
  public Object getCachedObject(Object aKey) {
    return fDelegate.getCachedObject(aKey);
  }

  @Override
  public Object removeCachedObject(Object aKey) {
    return fDelegate.removeCachedObject(aKey);
  }

  @Override
  public void clearCache() {
    fDelegate.clearCache();
  }

  @Override
  public boolean equals(Object aObject) {
    // Exact class comparison keeps equals symmetric between wrapper subclasses. hashCode uses the
    // same wrapped tile, so equal wrappers hash alike.
    return aObject != null && aObject.getClass() == getClass() &&
           fDelegate.equals(((TLinEarthTileWrapper) aObject).fDelegate);
  }

  @Override
  public int hashCode() {
    return fDelegate.hashCode();
  }
}
