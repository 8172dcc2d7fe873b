// A small working replacement of the outside library, written for this project.
package com.luciad.model;

import java.util.Enumeration;

/** A collection of objects in one model reference. */
public interface ILcdModel {
  Enumeration elements();

  ILcdModelReference getModelReference();

  ILcdModelDescriptor getModelDescriptor();

  void addModelListener(ILcdModelListener aListener);

  void removeModelListener(ILcdModelListener aListener);
}
