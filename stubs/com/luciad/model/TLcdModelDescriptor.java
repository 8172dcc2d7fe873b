// A small working replacement of the outside library, written for this project.
package com.luciad.model;

/** A plain model descriptor. */
public class TLcdModelDescriptor implements ILcdModelDescriptor {
}
