package com.luciad.earth.tileset.datatype;

import java.nio.Buffer;

/**
 * The pixels of a texture with the OpenGL enumerants that describe them, ready to be uploaded with
 * glTexImage2D.
 */
public class TLcdEarthTextureData {

  /**
   * The GL enumerants are stored as given and never checked; they have to describe the buffer's
   * layout for glTexImage2D to read it correctly.
   */
  private final int fInternalFormat;
  private final int fWidth;
  private final int fHeight;
  private final int fBorder;
  private final int fPixelFormat;
  private final int fPixelType;
  private final Buffer fBuffer;

  /**
   * Creates texture data.
   *
   * @param aInternalFormat the GL internal format, e.g. GL_RGB8
   * @param aWidth          the width in pixels
   * @param aHeight         the height in pixels
   * @param aBorder         the border width in pixels
   * @param aPixelFormat    the GL format of the pixels in the buffer, e.g. GL_BGR
   * @param aPixelType      the GL type of the pixel components, e.g. GL_UNSIGNED_BYTE
   * @param aMipmap         whether the buffer holds mipmap levels too (not read here)
   * @param aCompressed     whether the buffer is compressed (not read here)
   * @param aBuffer         the pixels, row 0 at the bottom
   */
  public TLcdEarthTextureData(int aInternalFormat, int aWidth, int aHeight, int aBorder, int aPixelFormat,
                              int aPixelType, boolean aMipmap, boolean aCompressed, Buffer aBuffer) {
    fInternalFormat = aInternalFormat;
    fWidth = aWidth;
    fHeight = aHeight;
    fBorder = aBorder;
    fPixelFormat = aPixelFormat;
    fPixelType = aPixelType;
    // The buffer is kept, not copied, so later writes to it show in this texture data.
    fBuffer = aBuffer;
  }

  /**
   * Returns the GL internal format.
   */
  public int getInternalFormat() {
    return fInternalFormat;
  }

  /**
   * Returns the width in pixels.
   */
  public int getWidth() {
    return fWidth;
  }

  /**
   * Returns the height in pixels.
   */
  public int getHeight() {
    return fHeight;
  }

  /**
   * Returns the border width in pixels.
   */
  public int getBorder() {
    return fBorder;
  }

  /**
   * Returns the GL format of the pixels in the buffer.
   */
  public int getPixelFormat() {
    return fPixelFormat;
  }

  /**
   * Returns the GL type of the pixel components.
   */
  public int getPixelType() {
    return fPixelType;
  }

  /**
   * Returns the pixels.
   */
  public Buffer getBuffer() {
    return fBuffer;
  }
}
