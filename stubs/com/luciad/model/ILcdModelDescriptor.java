// A small working replacement of the outside library, written for this project.
package com.luciad.model;

/** Describes the data of a model. */
public interface ILcdModelDescriptor {
}
