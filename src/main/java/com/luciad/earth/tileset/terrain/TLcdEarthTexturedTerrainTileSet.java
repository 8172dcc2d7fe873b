package com.luciad.earth.tileset.terrain;

import com.luciad.earth.tileset.ALcdEarthTile;
import com.luciad.earth.tileset.ALcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSet;
import com.luciad.earth.tileset.ILcdEarthTileSetCallback;
import com.luciad.earth.tileset.ILcdEarthTileSetCoverage;
import com.luciad.earth.tileset.TLcdEarthTileFormat;
import com.luciad.earth.tileset.TLcdEarthTileOperationMode;
import com.luciad.earth.tileset.datatype.TLcdEarthElevationData;
import com.luciad.earth.tileset.datatype.TLcdEarthTerrainTileVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthTexturedTerrainTileVertexArray;
import com.luciad.earth.tileset.opengl.terrain.TLcdEarthGLTrnTileSet;
import com.luciad.earth.tileset.util.ALcdEarthTileSetWrapper;
import com.luciad.internal.earth.tileset.TLinEarthMinNoDataTile;
import com.luciad.internal.earth.tileset.util.TLinEarthRasterTileSetCoverage;
import com.luciad.internal.earth.tileset.util.TLinEarthSoftMemoryCachingTileSet;
import com.luciad.internal.earth.util.TLinEarthTileSetUtil;
import com.luciad.reference.ILcdGeoReference;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.shape2D.TLcdXYBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.transformation.TLcdGeoReference2GeoReference;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A tile set with one geometry coverage of textured terrain tiles built from the elevation and image tiles of another
 * tile set, over its tile grid: 17 x 17 vertices (GL_T2F_N3F_V3F) at the heights of the elevation tile, or flat at
 * height 0 without an elevation coverage, with the image tile as texture, or a plain white one without an image
 * coverage. It keeps the tiles it built (in soft memory) until they are older than the tile life time.
 */
public class TLcdEarthTexturedTerrainTileSet extends ALcdEarthTileSetWrapper {

  /**
   * The format in which elevation tiles are read from the source tile set.
   */
  public static final TLcdEarthTileFormat ELEVATION_FORMAT = new TLcdEarthTileFormat(TLcdEarthElevationData.class);

  /**
   * The format in which image tiles are read from the source tile set.
   */
  public static final TLcdEarthTileFormat IMAGE_FORMAT = new TLcdEarthTileFormat(BufferedImage.class);

  private final TLinEarthSoftMemoryCachingTileSet fCache;

  /**
   * Creates a tile set over the given elevation and image coverages of aTileSet (either may be null); the tile grid of
   * aTileSet lies in aGeoReference.
   */
  public TLcdEarthTexturedTerrainTileSet(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aElevationCoverage,
                                         ILcdEarthTileSetCoverage aImageCoverage, ILcdGeoReference aGeoReference) {
    // The cache sits in front of the converter, so a built tile is handed out again instead of
    // built anew; every call of this wrapper goes to the cache.
    this(new TLinEarthSoftMemoryCachingTileSet(new Converter(aTileSet, aElevationCoverage, aImageCoverage, aGeoReference), Long.MAX_VALUE));
  }

  /**
   * Private so that the cache field and the wrapped delegate are always the same object.
   */
  private TLcdEarthTexturedTerrainTileSet(TLinEarthSoftMemoryCachingTileSet aCache) {
    super(aCache);
    fCache = aCache;
  }

  /**
   * Sets the age in milliseconds after which a kept tile is built again.
   */
  public void setTileLifeTime(long aTileLifeTime) {
    fCache.setCacheEntryLifeTime(aTileLifeTime);
  }

  /**
   * Drops the kept tiles.
   */
  public void clearCache() {
    fCache.clearCache();
  }

  /**
   * Marks the kept tiles as outdated, so that each is built again when it is next asked for.
   */
  public void updateCache() {
    fCache.updateCachedTiles();
  }

  /**
   * Builds each textured terrain tile from the source tiles at the same place.
   */
  private static class Converter extends ALcdEarthTileSet {
    // The vertices a side of TLcdEarthGLTrnTileSet.createTerrainVertexArray.
    private static final int SIZE = 17;

    private final ILcdEarthTileSet fTileSet;
    private final ILcdEarthTileSetCoverage fElevationCoverage;
    private final ILcdEarthTileSetCoverage fImageCoverage;
    private final ILcdGeoReference fGeoReference;
    private final ILcdEarthTileSetCoverage fCoverage;

    Converter(ILcdEarthTileSet aTileSet, ILcdEarthTileSetCoverage aElevationCoverage, ILcdEarthTileSetCoverage aImageCoverage,
              ILcdGeoReference aGeoReference) {
      // The grid follows the source: the same level count and the same level-0 row and column
      // counts.
      super(aTileSet.getLevelCount(), aTileSet.getTileRowCount(0), aTileSet.getTileColumnCount(0));
      fTileSet = aTileSet;
      fElevationCoverage = aElevationCoverage;
      fImageCoverage = aImageCoverage;
      fGeoReference = aGeoReference;
      // Each tile is 17 x 17 vertices, in aGeoReference, the reference of the source grid.
      fCoverage = new TLinEarthRasterTileSetCoverage(this, "Textured terrain", ILcdEarthTileSetCoverage.CoverageType.GEOMETRY,
                                                     TLinEarthTileSetUtil.TEXTURED_TERRAIN_GEOMETRY_FORMAT, aGeoReference, SIZE, SIZE);
    }

    @Override
    public ILcdBounds getBounds() {
      return fTileSet.getBounds();
    }

    @Override
    public int getTileSetCoverageCount() {
      return 1;
    }

    @Override
    public ILcdEarthTileSetCoverage getTileSetCoverage(int aIndex) {
      return fCoverage;
    }

    @Override
    public boolean isGeoReferenceSupported(ILcdEarthTileSetCoverage aCoverage, ILcdGeoReference aGeoReference) {
      // Any reference that the grid's reference can be transformed to is accepted; aCoverage is
      // not looked at, since there is only one.
      return new TLcdGeoReference2GeoReference(fGeoReference, aGeoReference).isValid();
    }

    @Override
    public boolean isFormatSupported(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat) {
      // True for TLcdEarthTexturedTerrainTileVertexArray and for any class or interface it is
      // assignable to, such as TLcdEarthTexturedVertexArray or Object.
      return aFormat.getFormatClass().isAssignableFrom(TLcdEarthTexturedTerrainTileVertexArray.class);
    }

    @Override
    public void produceTile(ILcdEarthTileSetCoverage aCoverage, int aLevel, long aTileX, long aTileY,
                            ILcdGeoReference aGeoReference, TLcdEarthTileFormat aFormat,
                            TLcdEarthTileOperationMode aMode, ILcdEarthTileSetCallback aCallback, Object aContext) {
      TLcdEarthElevationData elevation;
      BufferedImage image;
      try {
        // Both source tiles are read on this thread before building, so the callback is called
        // before this returns, whatever aMode says. A null coverage gives null; a missing tile
        // gives an IOException, which is reported and yields no tile.
        elevation = (TLcdEarthElevationData) produceSourceData(fElevationCoverage, ELEVATION_FORMAT, aLevel, aTileX, aTileY, aContext);
        image = (BufferedImage) produceSourceData(fImageCoverage, IMAGE_FORMAT, aLevel, aTileX, aTileY, aContext);
      } catch (IOException e) {
        TLinEarthTileSetUtil.reportTileOperationException(aCoverage, aLevel, aTileX, aTileY, aGeoReference, aFormat, aCallback, aContext, e);
        return;
      }
      TLcdXYBounds bounds = new TLcdXYBounds();
      getTileBoundsSFCT(aLevel, aTileX, aTileY, bounds);
      // The vertex function reuses this one point, so createTerrainVertexArray has to read each
      // point before it asks for the next.
      TLcdXYZPoint point = new TLcdXYZPoint();
      TLcdEarthTerrainTileVertexArray va = TLcdEarthGLTrnTileSet.createTerrainVertexArray(fGeoReference, aGeoReference, (x, y) -> {
        // u and v run from 0 to 1 over the 17 vertices: vertex 8 gives 8 / 16 = 0.5, the middle of
        // the tile.
        double u = x / (SIZE - 1.0);
        double v = y / (SIZE - 1.0);
        point.move3D(bounds.getLocation().getX() + u * bounds.getWidth(), bounds.getLocation().getY() + v * bounds.getHeight(),
                     elevation == null ? 0 : getHeight(elevation, u, v));
        return point;
      });
      TLcdEarthTexturedTerrainTileVertexArray mesh = new TLcdEarthTexturedTerrainTileVertexArray();
      mesh.setVertexArray(va);
      // Without an image the texture is a single white pixel, stretched over the whole tile.
      mesh.setTextureData(TLcdEarthGLTrnTileSet.createTextureData(toByteImage(image)));
      // The tile carries the coverage's native format, not aFormat, and the bounds of the built
      // vertices.
      aCallback.tileAvailable(new TLinEarthMinNoDataTile(va.getBounds(), mesh, aLevel, aTileX, aTileY, aCoverage, aGeoReference,
                                                         aCoverage.getNativeFormat()), aContext);
    }

    private Object produceSourceData(ILcdEarthTileSetCoverage aCoverage, TLcdEarthTileFormat aFormat, int aLevel, long aTileX, long aTileY,
                                     Object aContext) throws IOException {
      if (aCoverage == null) {
        return null;
      }
      // Source tiles are asked for in each coverage's own native reference, not in fGeoReference.
      ALcdEarthTile tile = fTileSet.produceTile(aCoverage, aLevel, aTileX, aTileY, aCoverage.getNativeGeoReference(), aFormat, aContext);
      // A tile without data counts as a failure, so a non-null coverage never yields a null
      // source.
      if (tile == null || tile.getData() == null) {
        throw new IOException("No " + aCoverage.getName() + " tile L" + aLevel + " [" + aTileX + "," + aTileY + "]");
      }
      return tile.getData();
    }

    @Override
    public void dispose() {
      // The source tile set belongs to its model, not to this tile set.
    }

    // The samples sit at the centres of the data's cells (row 0 at the minimum y); in between and towards the tile's
    // edges the height is bilinear, so a linear terrain comes out exactly.
    private static double getHeight(TLcdEarthElevationData aData, double aU, double aV) {
      // With 4 samples and u = 0.5, sx = 1.5, halfway between samples 1 and 2. At u = 0, sx =
      // -0.5, so x0 = 0 and fx = -0.5, which extrapolates beyond sample 0.
      double sx = aU * aData.getWidth() - 0.5;
      double sy = aV * aData.getHeight() - 0.5;
      // Clamping x0 to width - 2 keeps x1 in range; near the far edge fx goes past 1 instead (u =
      // 1 with 4 samples gives x0 = 2 and fx = 1.5).
      int x0 = Math.max(0, Math.min((int) Math.floor(sx), aData.getWidth() - 2));
      int y0 = Math.max(0, Math.min((int) Math.floor(sy), aData.getHeight() - 2));
      // With a single column x0 and x1 are both 0, so any fx gives that one sample.
      int x1 = Math.min(x0 + 1, aData.getWidth() - 1);
      int y1 = Math.min(y0 + 1, aData.getHeight() - 1);
      double fx = sx - x0;
      double fy = sy - y0;
      double h0 = aData.getElevation(x0, y0) * (1 - fx) + aData.getElevation(x1, y0) * fx;
      double h1 = aData.getElevation(x0, y1) * (1 - fx) + aData.getElevation(x1, y1) * fx;
      return h0 * (1 - fy) + h1 * fy;
    }

    // The image with byte samples as the texture data needs them, or a plain white one without image.
    private static BufferedImage toByteImage(BufferedImage aImage) {
      // Images that already use byte samples are passed on unchanged; any other type is drawn into
      // a TYPE_4BYTE_ABGR copy.
      if (aImage != null && (aImage.getType() == BufferedImage.TYPE_4BYTE_ABGR || aImage.getType() == BufferedImage.TYPE_3BYTE_BGR)) {
        return aImage;
      }
      BufferedImage image = new BufferedImage(aImage == null ? 1 : aImage.getWidth(), aImage == null ? 1 : aImage.getHeight(),
                                              BufferedImage.TYPE_4BYTE_ABGR);
      if (aImage == null) {
        // In ARGB, 0xFFFFFFFF is opaque white.
        image.setRGB(0, 0, 0xFFFFFFFF);
      } else {
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(aImage, 0, 0, null);
        graphics.dispose();
      }
      return image;
    }
  }
}
