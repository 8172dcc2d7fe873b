// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A model holding its objects in a list; it tells its listeners at once about every change (the event mode is ignored). */
public class TLcdVectorModel implements ILcdModel {
  private final ILcdModelReference fReference;
  private final ILcdModelDescriptor fDescriptor;
  private final List<Object> fElements = new ArrayList<Object>();
  private final List<ILcdModelListener> fListeners = new CopyOnWriteArrayList<ILcdModelListener>();

  public TLcdVectorModel(ILcdModelReference aReference, ILcdModelDescriptor aDescriptor) {
    fReference = aReference;
    fDescriptor = aDescriptor;
  }

  public ILcdModelReference getModelReference() {
    return fReference;
  }

  public ILcdModelDescriptor getModelDescriptor() {
    return fDescriptor;
  }

  public synchronized Enumeration elements() {
    return Collections.enumeration(new ArrayList<Object>(fElements));
  }

  /**
   * Fires at once whatever aEventMode is; the real class defers the event for FIRE_LATER and drops
   * it for NO_EVENT.
   */
  public void addElement(Object aElement, int aEventMode) {
    synchronized (this) {
      fElements.add(aElement);
    }
    fire(TLcdModelChangedEvent.OBJECTS_ADDED, aElement, TLcdModelChangedEvent.OBJECT_ADDED);
  }

  /** Tells the listeners that the given element changed. */
  public void elementChanged(Object aElement, int aEventMode) {
    fire(TLcdModelChangedEvent.OBJECTS_CHANGED, aElement, TLcdModelChangedEvent.OBJECT_CHANGED);
  }

  public void addModelListener(ILcdModelListener aListener) {
    fListeners.add(aListener);
  }

  public void removeModelListener(ILcdModelListener aListener) {
    fListeners.remove(aListener);
  }

  private void fire(int aCode, Object aElement, int aChange) {
    TLcdModelChangedEvent event = new TLcdModelChangedEvent(this, aCode, aElement == null ?
        Collections.<Object, Integer>emptyMap() : Collections.<Object, Integer>singletonMap(aElement, aChange));
    for (ILcdModelListener listener : fListeners) {
      listener.modelChanged(event);
    }
  }
}
