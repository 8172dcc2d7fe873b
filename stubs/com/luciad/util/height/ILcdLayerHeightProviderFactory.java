// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

import com.luciad.view.ILcdLayer;
import com.luciad.view.ILcdView;
import java.util.Map;

/**
 * Creates height providers for layers of a view. Required properties must all be used (the factory removes
 * those it uses from the map); optional ones may be ignored.
 */
public interface ILcdLayerHeightProviderFactory {
  ILcdHeightProvider createHeightProvider(ILcdLayer aLayer, ILcdView aView, Map<String, Object> aRequiredProperties,
                                          Map<String, Object> aOptionalProperties)
      throws TLcdMissingPropertyException, TLcdUnsupportedPropertyException;
}
