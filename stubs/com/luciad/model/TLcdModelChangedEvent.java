// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import java.util.EventObject;
import java.util.Map;

/** A change of a model: a code for the whole change and, per object, what happened to it. */
public class TLcdModelChangedEvent extends EventObject {
  /** Per-object change: the object changed. */
  public static final int OBJECT_CHANGED = 1;
  /** Per-object change: the object was added. */
  public static final int OBJECT_ADDED = 2;
  /** Code: objects were added. */
  public static final int OBJECTS_ADDED = 1;
  /** Code: objects changed. */
  public static final int OBJECTS_CHANGED = 4;
  /** Code: all objects changed. */
  public static final int ALL_OBJECTS_CHANGED = 0x10;

  private final int fCode;
  private final Map<Object, Integer> fChanges;

  public TLcdModelChangedEvent(ILcdModel aModel, int aCode, Map<Object, Integer> aChanges) {
    super(aModel);
    fCode = aCode;
    fChanges = aChanges;
  }

  public ILcdModel getModel() {
    return (ILcdModel) getSource();
  }

  public int getCode() {
    return fCode;
  }

  /** The per-object change flags of the given object, 0 if it did not change. */
  public int retrieveChange(Object aObject) {
    Integer change = fChanges.get(aObject);
    return change == null ? 0 : change;
  }
}
