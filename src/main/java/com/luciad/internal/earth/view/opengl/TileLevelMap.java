/*
 * A read-only map that merges a list of per-level tile maps, where a tile id's level is its index
 * in the list. Key lookups go straight to one level map. Size and value searches scan every level.
 * Iteration chains the entry sets of all level maps. put is not overridden, so AbstractMap rejects
 * it.
 */
package com.luciad.internal.earth.view.opengl;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.util.TLcdEarthTileID;
import com.luciad.internal.earth.util.TLinCompositeIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map which looks like a merged map of the given per-level tile maps; the level of a tile id selects its map.
 */
public class TileLevelMap extends AbstractMap<TLcdEarthTileID, ALcdEarthTile> {

  /**
   * The list index equals the tile level. The list and its maps are kept by reference, so later
   * changes to the maps show through this view.
   */
  private final List<Map<TLcdEarthTileID, ALcdEarthTile>> levelMaps;
  /**
   * Filled on the first iteration and reused after that. Only the level maps present at that time
   * are iterated later.
   */
  private List<Set<Entry<TLcdEarthTileID, ALcdEarthTile>>> entrySetCache;

  public TileLevelMap(List<Map<TLcdEarthTileID, ALcdEarthTile>> aLevelMaps) {
    levelMaps = aLevelMaps;
  }

  @Override
  public int size() {
    int size = 0;
    for (Map<TLcdEarthTileID, ALcdEarthTile> map : levelMaps) {
      // Adds up the sizes of the level maps, with no check for the same key in two levels.
      size += map.size();
    }
    return size;
  }

  @Override
  public boolean containsKey(Object key) {
    if (key instanceof TLcdEarthTileID) {
      TLcdEarthTileID tileID = (TLcdEarthTileID) key;
      // A level outside the list gives false instead of an index error; with three maps, level 3
      // is rejected.
      if (tileID.getLevel() >= 0 && tileID.getLevel() < levelMaps.size()) {
        return levelMaps.get(tileID.getLevel()).containsKey(tileID);
      }
    }
    return false;
  }

  @Override
  public boolean containsValue(Object value) {
    for (Map<TLcdEarthTileID, ALcdEarthTile> map : levelMaps) {
      // A value carries no level here, so every level map is searched in turn.
      if (map.containsValue(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks up only the map for the tile's level. Returns null for a non-id key, a level out of
   * range, or a missing id.
   */
  public ALcdEarthTile getTile(Object key) {
    if (key instanceof TLcdEarthTileID) {
      TLcdEarthTileID tileID = (TLcdEarthTileID) key;
      if (tileID.getLevel() >= 0 && tileID.getLevel() < levelMaps.size()) {
        return levelMaps.get(tileID.getLevel()).get(key);
      }
    }
    return null;
  }

  @Override
  public Set<Entry<TLcdEarthTileID, ALcdEarthTile>> entrySet() {
    // A light view is made on each call; its iterator and size delegate to this map.
    return new TileEntrySet();
  }

  @Override
  public ALcdEarthTile get(Object key) {
    // Overridden so lookups use the level index instead of AbstractMap's scan over all entries.
    return getTile(key);
  }

  private class TileEntrySet extends AbstractSet<Map.Entry<TLcdEarthTileID, ALcdEarthTile>> {

    @Override
    public Iterator<Map.Entry<TLcdEarthTileID, ALcdEarthTile>> iterator() {
      if (entrySetCache == null) {
        entrySetCache = new ArrayList<Set<Map.Entry<TLcdEarthTileID, ALcdEarthTile>>>(levelMaps.size());
        for (Map<TLcdEarthTileID, ALcdEarthTile> map : levelMaps) {
          entrySetCache.add(map.entrySet());
        }
      }
      // Chains the cached per-level entry sets into a single iterator.
      return new TLinCompositeIterator<Map.Entry<TLcdEarthTileID, ALcdEarthTile>>(entrySetCache);
    }

    @Override
    public int size() {
      // Uses the summed level sizes, so getting the size never iterates.
      return TileLevelMap.this.size();
    }
  }

}
