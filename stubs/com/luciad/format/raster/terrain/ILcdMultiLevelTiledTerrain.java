// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain;

import com.luciad.shape.ILcdBounded;

/** A terrain repository: geometry and textures tiled over several levels, described by a header. */
public interface ILcdMultiLevelTiledTerrain extends ILcdBounded {
  /** The header property aKey, or aDefault when the header lacks it. */
  String getProperty(String aKey, String aDefault);
}
