package com.luciad.earth.tileset.opengl.terrain2;

import com.luciad.earth.model.ILcdEarthModelDescriptor;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.view.opengl.terrain.TLcdEarthGLTerrainPainter;
import com.luciad.internal.earth.tileset.opengl.terrain.TerrainHeightProvider;
import com.luciad.model.ILcdModel;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.util.height.ILcdHeightProvider;
import com.luciad.util.height.ILcdLayerHeightProviderFactory;
import com.luciad.util.height.TLcdCompositeHeightProvider;
import com.luciad.util.height.TLcdMissingPropertyException;
import com.luciad.util.height.TLcdModelHeightProviderFactoryUtil;
import com.luciad.util.height.TLcdUnsupportedPropertyException;
import com.luciad.view.ILcdLayer;
import com.luciad.view.ILcdView;
import com.luciad.view.opengl.ILcdGLLayer;
import com.luciad.view.opengl.ILcdGLView;
import com.luciad.view.opengl.painter.ILcdGLPainter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Generates {@link ILcdHeightProvider height providers} for layers that render an {@link ILcdEarthTileSet} on a GL terrain model.
 */
public class TLcdEarthGLLayerHeightProviderFactory implements ILcdLayerHeightProviderFactory {

  /**
   * Key for retrieving the "validHeightsOnly" property from an aProperties-map.
   */
  public static final String KEY_VALID_HEIGHTS_ONLY = "validHeightsOnly";

  /**
   * @inheritDoc
   *
   * <p/>
   * This factory creates a {@link TerrainHeightProvider height provider} for every tile set in the model of aLayer if
   *
   *
   * <ul>
   * <li>aView implements the {@link ILcdGLView} interface </li>
   * <li>aLayer implements the {@link ILcdGLLayer} interface </li>
   * <li>the model descriptor of the model in aLayer is a {@link ILcdEarthModelDescriptor}</li>
   * <li>the painter of aLayer is a {@link TLcdEarthGLTerrainPainter TLcdEarthGLTerrainPainter}</li>
   * </ul>
   *
   * <p/>
   * It always returns null otherwise.
   *
   * <p/>
   * The following entries in the properties maps are supported:
   * <dl>
   * <dt>{@link TLcdEarthGLLayerHeightProviderFactory#KEY_VALID_HEIGHTS_ONLY KEY_VALID_HEIGHTS_ONLY} / {@link Boolean}</dt>
   * <dd>Whether valid heights only are returned or not. (default: false)</dd>
   * </dl>
   *
   * <p/>
   * The "geoReference" entry, an {@link ILcdGeoReference}, is mandatory.
   **/
  public ILcdHeightProvider createHeightProvider(ILcdLayer aLayer,
                                                 ILcdView aView,
                                                 Map<String, Object> aRequiredProperties,
                                                 Map<String, Object> aOptionalProperties
  ) throws TLcdMissingPropertyException, TLcdUnsupportedPropertyException {
    // Returns null instead of throwing, so an unsupported view or layer simply yields no height
    // provider from this factory.
    if (!(aView instanceof ILcdGLView) || !(aLayer instanceof ILcdGLLayer)) {
      return null;
    }

    ILcdGLLayer glLayer = (ILcdGLLayer) aLayer;
    ILcdGLView glView = (ILcdGLView) aView;

    ILcdModel model = aLayer.getModel();
    // The model must also carry an Earth descriptor; the layer and view checks alone are not
    // enough.
    if (!(model.getModelDescriptor() instanceof ILcdEarthModelDescriptor)) {
      return null;
    }

    // Looked up once, before the loop, and shared by the height provider of every tile set.
    ILcdGeoReference reference = (ILcdGeoReference) TLcdModelHeightProviderFactoryUtil.retrieveNecessaryProperty("geoReference", aRequiredProperties, aOptionalProperties);

    List<ILcdHeightProvider> heightProviders = new ArrayList<ILcdHeightProvider>();

    for (Enumeration tileSets = model.elements(); tileSets.hasMoreElements();) {
      // Every element of an Earth model is assumed to be a tile set. Any other element fails this
      // cast with a ClassCastException.
      ILcdEarthTileSet tileSet = (ILcdEarthTileSet) tileSets.nextElement();

      // Each tile set gets its own copy of the required properties, because
      // createTileSetHeightProvider receives the map as a side-effect parameter. The
      // verifyRequiredProperties call below then checks only what this tile set's provider left
      // in its copy.
      Map<String, Object> requiredProperties = TLcdModelHeightProviderFactoryUtil.copyProperties(aRequiredProperties);
      ILcdHeightProvider heightProvider = createTileSetHeightProvider(tileSet, glLayer, glView, reference, requiredProperties, aOptionalProperties);

      // One tile set without a provider makes the whole result null. Providers already built for
      // earlier tile sets are dropped, and no partial composite is returned.
      if (heightProvider == null) {
        return null;
      }
      heightProviders.add(heightProvider);
      // Runs after the provider is created, so it sees the copy as that provider left it.
      TLcdModelHeightProviderFactoryUtil.verifyRequiredProperties(requiredProperties);
    }
    return TLcdCompositeHeightProvider.createCompositeHeightProvider(heightProviders);
  }

  /**
   * Creates a {@link TerrainHeightProvider height provider} for a certain {@link ILcdEarthTileSet}.
   * Subclasses can override this method, and use the other `protected` methods to implement compatible
   * height providers.
   *
   * @param aTileSet    tile set for which height will be produced
   * @param aGLLayer    layer containing the tile set
   * @param aGLView     view containing the layer
   * @param aReference    reference of aView
   * @param aRequiredPropertiesSFCT  required properties
   * @param aOptionalProperties optional properties
   *
   * @return an instance of {@link TerrainHeightProvider height provider} that produces heights for tile set
   */
  protected ILcdHeightProvider createTileSetHeightProvider(ILcdEarthTileSet aTileSet,
                                                           ILcdGLLayer aGLLayer,
                                                           ILcdGLView aGLView,
                                                           ILcdGeoReference aReference,
                                                           Map<String, Object> aRequiredPropertiesSFCT,
                                                           Map<String, Object> aOptionalProperties) {
    TLcdEarthGLTerrainPainter terrainPainter = getGLTerrainPainter(aTileSet, aGLLayer, aGLView, aReference, aRequiredPropertiesSFCT, aOptionalProperties);
    // No terrain painter means no provider, which makes the calling method return null for the
    // whole layer.
    if (terrainPainter != null) {
      boolean validHeightsOnly = false;

      // validHeightsOnly stays false unless the key is present in either map. When present, its
      // value must be a Boolean for the cast and unboxing on the next line.
      if (TLcdModelHeightProviderFactoryUtil.containsProperty(KEY_VALID_HEIGHTS_ONLY, aRequiredPropertiesSFCT, aOptionalProperties)) {
        validHeightsOnly = (Boolean) TLcdModelHeightProviderFactoryUtil.retrieveProperty(KEY_VALID_HEIGHTS_ONLY, aRequiredPropertiesSFCT, aOptionalProperties);
      }

      return new TerrainHeightProvider(aTileSet, aGLLayer, aGLView, terrainPainter, aReference, validHeightsOnly);
    } else {
      return null;
    }
  }

  /**
   * Returns the {@link TLcdEarthGLTerrainPainter TLcdEarthGLTerrainPainter} for the requested parameters.
   * Subclasses can override this method to return a different painter based on the parameters passed.
   * The method can also return null.
   *
   * @param aTileSet    tile set for which height will be produced
   * @param aGLLayer    layer containing the tile set
   * @param aGLView     view containing the layer
   * @param aReference    reference of aView
   * @param aRequiredPropertiesSFCT  required properties
   * @param aOptionalProperties optional properties
   *
   * @return The {@link TLcdEarthGLTerrainPainter TLcdEarthGLTerrainPainter} for the requested parameters
   */
  protected TLcdEarthGLTerrainPainter getGLTerrainPainter(ILcdEarthTileSet aTileSet,
                                                          ILcdGLLayer aGLLayer,
                                                          ILcdGLView aGLView,
                                                          ILcdGeoReference aReference,
                                                          Map<String, Object> aRequiredPropertiesSFCT,
                                                          Map<String, Object> aOptionalProperties) {
    // Only the layer's own painter is inspected here; the tile set, view, reference and properties
    // are passed for overriding subclasses.
    ILcdGLPainter painter = aGLLayer.getPainter();

    if (painter instanceof TLcdEarthGLTerrainPainter) {
      return (TLcdEarthGLTerrainPainter) painter;
    }
    return null;
  }
}
