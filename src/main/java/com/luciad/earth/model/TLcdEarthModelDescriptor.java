package com.luciad.earth.model;

import com.luciad.model.TLcdModelDescriptor;

/**
 * A plain descriptor of a model whose elements are earth tile sets.
 */
public class TLcdEarthModelDescriptor extends TLcdModelDescriptor implements ILcdEarthModelDescriptor {
}
