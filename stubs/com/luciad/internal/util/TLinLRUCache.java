// A small working replacement of the outside library, written for this project.
package com.luciad.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A thread-safe cache that drops the least recently used entry beyond its capacity. */
public class TLinLRUCache<K, V> {
  private final Map<K, V> fMap;

  public TLinLRUCache(final int aCapacity) {
    fMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> aEldest) {
        return size() > aCapacity;
      }
    };
  }

  public synchronized V get(K aKey) {
    return fMap.get(aKey);
  }

  public synchronized void put(K aKey, V aValue) {
    fMap.put(aKey, aValue);
  }
}
