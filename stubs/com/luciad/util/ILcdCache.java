// A small working replacement of the outside library, written for this project.
package com.luciad.util;

/** A key-value cache. */
public interface ILcdCache {
  void insertIntoCache(Object aKey, Object aObject);

  Object getCachedObject(Object aKey);

  Object removeCachedObject(Object aKey);
}
