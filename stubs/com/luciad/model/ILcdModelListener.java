// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import java.util.EventListener;

/** Is told about changes of a model. */
public interface ILcdModelListener extends EventListener {
  void modelChanged(TLcdModelChangedEvent aEvent);
}
