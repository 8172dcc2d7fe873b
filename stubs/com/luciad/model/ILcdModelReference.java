// A small working replacement of the outside library, written for this project.
package com.luciad.model;

/** The reference in which the coordinates of a model's objects are expressed. */
public interface ILcdModelReference {
}
