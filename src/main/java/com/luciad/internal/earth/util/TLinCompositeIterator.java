package com.luciad.internal.earth.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of several iterables, one after the other.
 */
public class TLinCompositeIterator<T> implements Iterator<T> {

  private final Iterator<? extends Iterable<? extends T>> fIterables;
  /**
   * Starts empty, so the first hasNext pulls in the first iterable.
   */
  private Iterator<? extends T> fCurrent = Collections.emptyIterator();

  /**
   * Creates an iterator over the elements of the given iterables, in order.
   */
  public TLinCompositeIterator(Iterable<? extends Iterable<? extends T>> aIterables) {
    fIterables = aIterables.iterator();
  }

  @Override
  public boolean hasNext() {
    // Loops so that empty iterables are skipped: for [], [], [a] the first call advances twice.
    // Once an element is available, repeated calls do not advance.
    while (!fCurrent.hasNext() && fIterables.hasNext()) {
      fCurrent = fIterables.next().iterator();
    }
    return fCurrent.hasNext();
  }

  @Override
  public T next() {
    // Calls hasNext to move on to the next non-empty iterable before reading.
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return fCurrent.next();
  }
}
