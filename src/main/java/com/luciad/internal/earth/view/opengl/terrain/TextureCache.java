package com.luciad.internal.earth.view.opengl.terrain;

import com.luciad.earth.tileset.datatype.TLcdEarthTextureData;
import com.luciad.view.opengl.binding.ALcdGLBinding;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLBuffer;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.util.ILcdGLDisposable;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache of textures which are used by the earth globe.
 * Textures are identified by some unique key, and some GL texture data. Multiple keys can
 * be used to refer to the same underlying texture data.
 */
public class TextureCache<K> implements ILcdGLDisposable {

  private final int maxTextures;
  private final boolean generateMipMaps;

  private boolean disposed;

  /**
   * GL texture names filled in by allocateTextures; each one backs exactly one TextureEntry.
   */
  private final int[] glIndices;

  /**
   * Maps keys to textures.
   */
  private final Map<K, TextureEntry> keyToTexture;
  /**
   * Maps texture data to textures.
   */
  private final Map<TLcdEarthTextureData, TextureEntry> textureDataToTexture;
  /**
   * Entries with no users; bind takes them from the end. A freed entry keeps its config, so a
   * later upload of the same size and format can reuse its GL storage.
   */
  private final List<TextureEntry> freeTextures;

  public TextureCache(int aMaxNumTextures, boolean aGenerateMipMaps) {
    maxTextures = aMaxNumTextures;
    generateMipMaps = aGenerateMipMaps;
    glIndices = new int[aMaxNumTextures];

    keyToTexture = new HashMap<K, TextureEntry>();
    // Weak keys: a mapping disappears once its texture data is garbage collected, so this map does
    // not keep pixel data alive.
    textureDataToTexture = new WeakHashMap<TLcdEarthTextureData, TextureEntry>();
    freeTextures = new ArrayList<TextureEntry>(aMaxNumTextures);
  }

  public void release(ILcdGL aGL, K aKey) {
    // Each key holds one user count on its entry; the entry becomes free only when no key refers
    // to it anymore.
    TextureEntry texture = keyToTexture.remove(aKey);
    if (texture != null) {
      texture.removeUser();
      if (texture.isUnused()) {
        TLcdEarthTextureData textureData = texture.getTextureData();
        if (textureData != null) {
          textureDataToTexture.remove(textureData);
        } else { //the textureData is garbage collected
          // The weak reference is already cleared, so the entry is found by value instead of by
          // its data.
          textureDataToTexture.values().remove(texture);
        }
        freeTextures.add(texture);
      }
    }
  }

  public int bind(ILcdGL aGL, K aKey, TLcdEarthTextureData aTextureData) {
    // Texture names are generated on the first bind, because a GL instance is needed for that.
    allocateTextures(aGL);
    TextureEntry texture = keyToTexture.get(aKey);
    if (texture != null) {
      // aTextureData must not be null. Same key with equal data: just rebind. Same key with other
      // data: drop the old use and handle it as a new request.
      if (aTextureData.equals(texture.getTextureData())) {
        aGL.glBindTexture(ILcdGL.GL_TEXTURE_2D, texture.getGlIndex());
        return texture.getGlIndex();
      }
      release(aGL, aKey);
    }

    // Different keys that show equal data share one GL texture.
    texture = textureDataToTexture.get(aTextureData);
    if (texture != null) {
      keyToTexture.put(aKey, texture);
      texture.addUser();
      aGL.glBindTexture(ILcdGL.GL_TEXTURE_2D, texture.getGlIndex());
      return texture.getGlIndex();
    }

    // When all aMaxNumTextures entries are in use, bind throws instead of evicting; callers must
    // release keys to make room.
    if (freeTextures.size() > 0) {

      //obtain a texture and add it to the maps.
      texture = freeTextures.remove(freeTextures.size() - 1);
      textureDataToTexture.put(aTextureData, texture);
      keyToTexture.put(aKey, texture);
      texture.addUser();
      int glIndex = texture.getGlIndex();
      aGL.glBindTexture(ILcdGL.GL_TEXTURE_2D, glIndex);
      aGL.glTexEnvi(ILcdGL.GL_TEXTURE_ENV, ILcdGL.GL_TEXTURE_ENV_MODE, ILcdGL.GL_MODULATE);

      //configure the selected texture
      aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_S, ILcdGL.GL_CLAMP_TO_EDGE);
      aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_WRAP_T, ILcdGL.GL_CLAMP_TO_EDGE);
      aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MAG_FILTER, ILcdGL.GL_LINEAR);
      if (isGenerateMipMaps()) {
        aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MIN_FILTER, ILcdGL.GL_LINEAR_MIPMAP_LINEAR);
        // Set before the image upload so that the mipmap levels are rebuilt from it.
        aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_GENERATE_MIPMAP, ILcdGL.GL_TRUE);
      } else {
        aGL.glTexParameteri(ILcdGL.GL_TEXTURE_2D, ILcdGL.GL_TEXTURE_MIN_FILTER, ILcdGL.GL_LINEAR);
      }

      //wrap the pixel data in a GL buffer
      ILcdGLBuffer buffer;
      // Any buffer that is not a ByteBuffer is cast to IntBuffer; other buffer types fail with a
      // ClassCastException.
      if (aTextureData.getBuffer() instanceof ByteBuffer) {
        buffer = ALcdGLBinding.getInstance().getBufferFactory().wrap((ByteBuffer) aTextureData.getBuffer());
      } else {
        buffer = ALcdGLBinding.getInstance().getBufferFactory().wrap((IntBuffer) aTextureData.getBuffer());
      }

      //check if we need to reallocate a new texture, or if the existing texture can be overwritten instead
      texture.setTextureData(aTextureData);
      TextureConfig textureConfig = texture.getConfig();
      // The existing storage is overwritten only when size, border and format match. For example,
      // a 256x256 GL_RGBA8 texture can take new 256x256 GL_RGB data, but not 512x512 data.
      if (textureConfig != null &&
          aTextureData.getWidth() == textureConfig.getWidth() &&
          aTextureData.getHeight() == textureConfig.getHeight() &&
          aTextureData.getBorder() == textureConfig.getBorder() &&
          isCompatibleFormat(aTextureData.getInternalFormat(), textureConfig.getInternalFormat())) {

        //do a full texture subimage replacement
        aGL.glTexSubImage2D(ILcdGL.GL_TEXTURE_2D,
                            0, // mipmap level
                            0, // xoffset
                            0, // yoffset
                            aTextureData.getWidth(),
                            aTextureData.getHeight(),
                            aTextureData.getPixelFormat(),
                            aTextureData.getPixelType(),
                            buffer);
      } else {
        aGL.glTexImage2D(ILcdGL.GL_TEXTURE_2D,
                         0,
                         aTextureData.getInternalFormat(),
                         aTextureData.getWidth(),
                         aTextureData.getHeight(),
                         aTextureData.getBorder(),
                         aTextureData.getPixelFormat(),
                         aTextureData.getPixelType(),
                         buffer);
        // Remember the allocated storage so that a later reuse of this entry can take the
        // sub-image path.
        texture.updateConfig(aTextureData);
      }

      return glIndex;

    } else {
      throw new IllegalArgumentException("Could not allocate texture");
    }
  }

  /**
   * Tests whether the given replacing format is compatible with the texture at hand.
   * A format is considered compatible if the formats only differ in alpha channel presence.
   *
   * @param aFormat          the new format
   * @param aReplacingFormat the replacing format
   * @return true if the replacement is allowed
   */
  private boolean isCompatibleFormat(int aFormat, int aReplacingFormat) {
    if (aFormat == aReplacingFormat) {
      return true;
    } else if (aReplacingFormat == ILcdGL.GL_RGBA || aReplacingFormat == ILcdGL.GL_RGBA8) {
      return aFormat == ILcdGL.GL_RGB || aFormat == ILcdGL.GL_RGB8;
    } else {
      return false;
    }
  }

  public int getCapacity() {
    return maxTextures;
  }

  public int getInUseCount() {
    // Without keys no entry is in use, also before the first bind and after disposal.
    return keyToTexture.isEmpty() ? 0 : maxTextures - freeTextures.size();
  }

  public boolean isDisposed() {
    // True only once texture names were generated and all maps were emptied again, as
    // disposeTextures does.
    return disposed && textureDataToTexture.isEmpty() && freeTextures.isEmpty();
  }

  public void dispose(ILcdGLDrawable aGLDrawable) {
    disposeTextures(aGLDrawable.getGL());
  }

  public void disposeTextures(ILcdGL aGL) {
    if (disposed && (!keyToTexture.isEmpty() || !freeTextures.isEmpty())) {
      // Names are deleted only if allocateTextures generated them and no earlier call deleted them
      // (every entry is either used by a key or free, and both are emptied below). The flag stays
      // set afterwards, so allocateTextures does not run again and a later bind finds no free
      // entries and throws.
      aGL.glDeleteTextures(maxTextures, glIndices);
    }
    disposed = true;
    keyToTexture.clear();
    textureDataToTexture.clear();
    freeTextures.clear();
  }

  private void allocateTextures(ILcdGL aGL) {
    if (!disposed) {
      aGL.glGenTextures(maxTextures, glIndices);
      for (int i = 0; i < maxTextures; i++) {
        freeTextures.add(new TextureEntry(glIndices[i]));
      }
      disposed = true;
    }
  }

  public boolean isGenerateMipMaps() {
    return generateMipMaps;
  }

  private static class TextureEntry {

    private final int glIndex;
    private int userCount = 0;
    private TextureConfig config;
    private WeakReference<TLcdEarthTextureData> textureDataRef;

    public TextureEntry(int aGLIndex) {
      glIndex = aGLIndex;
    }

    public int getGlIndex() {
      return glIndex;
    }

    public void addUser() {
      userCount++;
    }

    public void removeUser() {
      userCount--;
    }

    public boolean isUnused() {
      return userCount == 0;
    }

    public TextureConfig getConfig() {
      return config;
    }

    public TLcdEarthTextureData getTextureData() {
      return textureDataRef != null ? textureDataRef.get() : null;
    }

    public void setTextureData(TLcdEarthTextureData aTextureData) {
      textureDataRef = new WeakReference<TLcdEarthTextureData>(aTextureData);
    }

    public void updateConfig(TLcdEarthTextureData aTextureData) {
      config = new TextureConfig(aTextureData.getWidth(),
                                 aTextureData.getHeight(),
                                 aTextureData.getBorder(),
                                 aTextureData.getInternalFormat());
    }

    @Override
    public String toString() {
      return "Texture{" + "GLIndex=" + glIndex + ", NumUsers=" + userCount + '}';
    }
  }

  private static class TextureConfig {
    private final int fWidth;
    private final int fHeight;
    private final int border;
    private final int internalFormat;

    public TextureConfig(int aWidth, int aHeight, int aBorder, int aInternalFormat) {
      fWidth = aWidth;
      fHeight = aHeight;
      border = aBorder;
      internalFormat = aInternalFormat;
    }

    public int getWidth() {
      return fWidth;
    }

    public int getHeight() {
      return fHeight;
    }

    public int getBorder() {
      return border;
    }

    public int getInternalFormat() {
      return internalFormat;
    }

    @Override
    public String toString() {
      return "TextureConfig{" +
             "Width=" + fWidth +
             ", Height=" + fHeight +
             ", Border=" + border +
             ", InternalFormat=" + internalFormat +
             '}';
    }
  }
}
