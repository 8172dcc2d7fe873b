// A small working replacement of the outside library, written for this project.
package com.luciad.util;

import java.util.HashMap;
import java.util.Map;

/** A thread-safe ILcdCache over a hash map. */
public class TLcdCache implements ILcdCache {
  private final Map<Object, Object> fMap = new HashMap<Object, Object>();

  public synchronized void insertIntoCache(Object aKey, Object aObject) {
    fMap.put(aKey, aObject);
  }

  public synchronized Object getCachedObject(Object aKey) {
    return fMap.get(aKey);
  }

  public synchronized Object removeCachedObject(Object aKey) {
    return fMap.remove(aKey);
  }

  public synchronized int size() {
    return fMap.size();
  }
}
