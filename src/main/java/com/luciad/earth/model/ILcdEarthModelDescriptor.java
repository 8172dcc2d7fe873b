package com.luciad.earth.model;

import com.luciad.model.ILcdModelDescriptor;

/**
 * Marks the descriptor of a model whose elements are earth tile sets.
 */
public interface ILcdEarthModelDescriptor extends ILcdModelDescriptor {
}
