// A small working replacement of the outside library, written for this project.
package com.luciad.format.raster.terrain;

import com.luciad.model.ILcdModel;
import com.luciad.model.TLcdModelDescriptor;
import com.luciad.model.TLcdVectorModel;
import com.luciad.reference.TLcdGeodeticReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.shape3D.TLcdLonLatHeightBounds;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the header (NAME.trn, a properties file) of a terrain repository into a model of one terrain. */
public class TLcdTerrainModelDecoder {

  /** A model in the repository's reference whose one element is the ILcdMultiLevelTiledTerrain. */
  public ILcdModel decode(String aSourceName) throws IOException {
    final Properties header = new Properties();
    try (InputStream in = new FileInputStream(aSourceName)) {
      header.load(in);
    }
    if (!"geodetic".equals(header.getProperty("reference", "").trim())) {
      throw new IOException("Unsupported terrain reference [" + header.getProperty("reference") + "] in " + aSourceName);
    }
    String[] b = header.getProperty("bounds", "").trim().split("\\s+");
    if (b.length != 4) {
      throw new IOException("Terrain bounds must be 'minLon minLat width height' in " + aSourceName);
    }
    final ILcdBounds bounds = new TLcdLonLatHeightBounds(Double.parseDouble(b[0]), Double.parseDouble(b[1]), 0,
                                                         Double.parseDouble(b[2]), Double.parseDouble(b[3]), 0);
    TLcdVectorModel model = new TLcdVectorModel(new TLcdGeodeticReference(), new TLcdModelDescriptor());
    model.addElement(new ILcdMultiLevelTiledTerrain() {
      public ILcdBounds getBounds() {
        return bounds;
      }

      public String getProperty(String aKey, String aDefault) {
        return header.getProperty(aKey, aDefault);
      }
    }, 0);
    return model;
  }
}
